package dev.seltadex.apps.anexplorer.misc;

import android.content.Context;
import android.os.Environment;

import com.welvelix.common.util.NavUtils;

import dev.seltadex.apps.anexplorer.DocumentsApplication;
import dev.seltadex.apps.anexplorer.common.MainConfigHost;
import dev.seltadex.apps.anexplorer.model.RootInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DocumentsRootsCacheTest {

    @Test
    public void rootsCacheListsPrimaryStorageRecycleBinAndAppBackup() {
        final Context context = RuntimeEnvironment.getApplication();
        final RootsCache cache = DocumentsApplication.getRootsCache();
        final File storage = Environment.getExternalStorageDirectory();

        final RootInfo primary = cache.getPrimaryRoot();
        assertEquals(storage.getAbsolutePath(), primary.path);
        assertTrue(RootInfo.isStorage(primary));
        assertFalse(primary.isSecondaryStorage());

        final RootInfo recycleBin = cache.getRecycleBinRoot();
        assertEquals(NavUtils.getRecycleBinPath(context), recycleBin.path);
        assertTrue(recycleBin.isRecycleBin());
        assertTrue(new File(recycleBin.path).isDirectory());

        final RootInfo appBackup = cache.getRoot(RootInfo.EXTERNAL_STORAGE_AUTHORITY, RootInfo.ROOT_ID_APP_BACKUP);
        assertEquals("AppBackup", appBackup.documentId);
        assertEquals(new File(storage, "AppBackup").getAbsolutePath(), appBackup.path);
        assertTrue(appBackup.isAppBackupFolder());

        // No card in the test device.
        assertTrue(cache.getAllSecondaryRoot().isEmpty());
        assertNull(cache.getSecondaryRoot());

        // A recycle bin moved in the settings is listed once the roots are updated.
        final File moved = new File(storage, "MovedBin");
        MainConfigHost.setRecycleBinPath(context, moved.getAbsolutePath());
        RootsCache.updateRoots(context, RootInfo.EXTERNAL_STORAGE_AUTHORITY);
        assertEquals(moved.getAbsolutePath(), cache.getRecycleBinRoot().path);
        assertTrue(moved.isDirectory());
    }
}
