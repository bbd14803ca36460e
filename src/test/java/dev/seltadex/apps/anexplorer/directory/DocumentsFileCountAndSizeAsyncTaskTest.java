/*
 * Checks that FileCountAndSizeAsyncTask counts a folder correctly when its DocumentInfo has no
 * file path, so the task has to ask the provider for the children. A folder holding one four-byte
 * file is made on emulated storage and its DocumentInfo path is cleared. The task is then run to
 * the end with execute and get, and its count and total size are read from mFileCount and
 * mFileSize.
 */
package dev.seltadex.apps.anexplorer.directory;

import android.app.Activity;
import android.os.Environment;

import dev.seltadex.apps.anexplorer.DocumentsActivity;
import dev.seltadex.apps.anexplorer.model.DocumentInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DocumentsFileCountAndSizeAsyncTaskTest {

    @Test
    public void aDocumentWithoutAPathIsCountedThroughItsProvider() throws Exception {
        // A real DocumentsActivity is set up because the task takes an Activity.
        Activity activity = Robolectric.buildActivity(DocumentsActivity.class).setup().get();
        File other = new File(Environment.getExternalStorageDirectory(), "count/other");
        other.mkdirs();
        Files.write(new File(other, "four.txt").toPath(), "1234".getBytes(StandardCharsets.UTF_8));

        // A document without a path is counted through its provider's children
        ArrayList<DocumentInfo> docs = new ArrayList<>();
        DocumentInfo noPath = DocumentInfo.fromFile(activity, activity.getContentResolver(), other);
        noPath.path = null;
        docs.add(noPath);

        final FileCountAndSizeAsyncTask task = new FileCountAndSizeAsyncTask(activity, docs);
        task.execute();
        task.get();
        // One file holding "1234" in UTF-8 gives a count of 1 and a size of 4 bytes.
        assertEquals(1, task.mFileCount);
        assertEquals(4, task.mFileSize);
    }
}
