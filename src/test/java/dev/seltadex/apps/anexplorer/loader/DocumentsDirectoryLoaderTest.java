/*
 * Checks that DirectoryLoader returns a result with a null cursor, rather than throwing, when its
 * child-documents Uri names a folder that doesn't exist or an authority with no provider. Both
 * loads use the primary root and the storage folder's DocumentInfo and differ only in that Uri.
 * loadInBackground is called directly on the test thread.
 */
package dev.seltadex.apps.anexplorer.loader;

import android.content.Context;
import android.os.Environment;

import com.welvelix.common.util.DebugUtils;

import dev.seltadex.apps.anexplorer.DocumentsApplication;
import dev.seltadex.apps.anexplorer.model.DocumentInfo;
import dev.seltadex.apps.anexplorer.model.RootInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class DocumentsDirectoryLoaderTest {

    @Test
    public void aGoneFolderOrAMissingProviderGivesNoCursor() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        final RootInfo root = DocumentsApplication.getRootsCache().getPrimaryRoot();
        final DocumentInfo doc = DocumentInfo.fromFile(context, context.getContentResolver(), Environment.getExternalStorageDirectory());

        // A folder gone from the storage gives no cursor instead of a throw; so does a provider
        // that isn't installed.
        assertNull(new DirectoryLoader(context, 1, root, doc, DebugUtils.buildChildDocumentsUri(doc.authority, "primary:Gone")).loadInBackground().cursor);
        // No provider is registered under this authority, so the resolver has nothing to query.
        assertNull(new DirectoryLoader(context, 1, root, doc, DebugUtils.buildChildDocumentsUri("no.such.documents", "x")).loadInBackground().cursor);
    }
}
