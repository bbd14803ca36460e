package com.welvelix.common.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CoreAndroidUtilsTest {

    @Test
    public void fileUnderCacheGetsContentUriThroughFileProvider() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        File file = new File(context.getCacheDir(), "shared/note.txt");
        FileUtils.saveToFile("note", file, false);
        Uri uri = AndroidUtils.getFileUri(context, file);
        assertEquals("content", uri.getScheme());
        assertEquals("es.fileexplorer.filebrowser.ezfilemanager.core.fileProvider", uri.getAuthority());
        // The provider resolves the uri back to the file.
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("note.txt", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(4, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
        // Without the provider a file uri.
        assertEquals(Uri.fromFile(file), AndroidUtils.getFileUri(context, file, false));
    }
}
