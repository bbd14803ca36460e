/*
 * Copies a file from the external-storage root into an AppBackup folder that already holds a file
 * with the same name, going through DebugUtils and the app's content resolver. The copy must get a
 * free name with a numbered suffix. The new file must hold the source's bytes, not those of the
 * file that was already there.
 */
package com.welvelix.common.util;

import android.net.Uri;
import android.os.Environment;

import dev.seltadex.apps.anexplorer.model.RootInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DocumentsCopyDocumentTest {

    @Test
    public void copyWithinTheProviderTakesAFreeName() throws Exception {
        final File appBackup = new File(Environment.getExternalStorageDirectory(), "AppBackup");
        appBackup.mkdirs();
        Files.write(new File(appBackup, "Calculator.apk").toPath(), "v1".getBytes(StandardCharsets.UTF_8));
        // This target is addressed by the bare folder path, while the source below uses the
        // primary: prefix.
        final Uri appBackupUri = DebugUtils.buildDocumentUri(RootInfo.EXTERNAL_STORAGE_AUTHORITY, "AppBackup");

        // Within the provider: copied by the provider, a taken name gets a free one.
        final File note = new File(Environment.getExternalStorageDirectory(), "Calculator.apk");
        Files.write(note.toPath(), "v2".getBytes(StandardCharsets.UTF_8));
        final Uri second = DebugUtils.copyDocument(RuntimeEnvironment.getApplication().getContentResolver(),
                DebugUtils.buildDocumentUri(RootInfo.EXTERNAL_STORAGE_AUTHORITY, "primary:Calculator.apk"), appBackupUri);
        // The free name puts " (1)" before the extension, and the returned document id keeps the
        // primary: prefix.
        assertEquals("primary:AppBackup/Calculator (1).apk", DebugUtils.getDocumentId(second));
        // "v2" is the source's content, so the file that was already there was not overwritten or
        // reused.
        assertEquals("v2", new String(Files.readAllBytes(new File(appBackup, "Calculator (1).apk").toPath()), StandardCharsets.UTF_8));
    }
}
