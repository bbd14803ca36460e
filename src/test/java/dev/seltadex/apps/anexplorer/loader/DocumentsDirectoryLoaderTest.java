package dev.seltadex.apps.anexplorer.loader;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.welvelix.common.util.DebugUtils;

import dev.seltadex.apps.anexplorer.DocumentsApplication;
import dev.seltadex.apps.anexplorer.model.DirectoryResult;
import dev.seltadex.apps.anexplorer.model.DocumentInfo;
import dev.seltadex.apps.anexplorer.model.RootInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DocumentsDirectoryLoaderTest {

    @Test
    public void loaderListsFolderChildrenThroughProvider() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        final File dir = new File(Environment.getExternalStorageDirectory(), "Docs");
        assertTrue(new File(dir, "Sub").mkdirs());
        try (FileOutputStream out = new FileOutputStream(new File(dir, "a.txt"))) {
            out.write("hello".getBytes());
        }
        final RootInfo root = DocumentsApplication.getRootsCache().getPrimaryRoot();
        final DocumentInfo doc = DocumentInfo.fromFile(context, context.getContentResolver(), dir);
        assertEquals("primary:Docs", doc.documentId);
        assertTrue(doc.isDirectory());

        final Uri uri = DebugUtils.buildChildDocumentsUri(doc.authority, doc.documentId);
        final DirectoryResult result = new DirectoryLoader(context, 1, root, doc, uri).loadInBackground();
        final Map<String, DocumentInfo> children = new HashMap<>();
        while (result.cursor.moveToNext()) {
            final DocumentInfo child = DocumentInfo.fromDirectoryCursor(result.cursor);
            children.put(child.displayName, child);
        }
        result.close();
        assertEquals(2, children.size());
        final DocumentInfo file = children.get("a.txt");
        assertEquals(RootInfo.EXTERNAL_STORAGE_AUTHORITY, file.authority);
        assertEquals(DebugUtils.buildDocumentUri(file.authority, "primary:Docs/a.txt"), file.derivedUri);
        assertEquals(new File(dir, "a.txt").getAbsolutePath(), file.path);
        assertEquals(5, file.size);
        assertFalse(file.isDirectory());
        assertTrue(file.isDeleteSupported() && file.isCopySupported() && file.isArchiveSupported());
        assertTrue(children.get("Sub").isDirectory());

        // A folder gone from the storage gives no cursor instead of a throw; so does a provider
        // that isn't installed.
        final Uri missing = DebugUtils.buildChildDocumentsUri(doc.authority, "primary:Gone");
        assertNull(new DirectoryLoader(context, 1, root, doc, missing).loadInBackground().cursor);
        final Uri noProvider = DebugUtils.buildChildDocumentsUri("no.such.documents", "x");
        assertNull(new DirectoryLoader(context, 1, root, doc, noProvider).loadInBackground().cursor);
    }
}
