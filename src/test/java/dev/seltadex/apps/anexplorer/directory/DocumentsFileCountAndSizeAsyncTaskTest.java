package dev.seltadex.apps.anexplorer.directory;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;

import com.welvelix.common.business.TaskManager;

import dev.seltadex.apps.anexplorer.DocumentsActivity;
import dev.seltadex.apps.anexplorer.model.DocumentInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DocumentsFileCountAndSizeAsyncTaskTest {

    private static File write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void countsFilesAndBytesOfTheSelection() throws Exception {
        Activity activity = Robolectric.buildActivity(DocumentsActivity.class).setup().get();
        File base = new File(Environment.getExternalStorageDirectory(), "count");
        File folder = write(new File(base, "folder/one.txt"), "123").getParentFile();
        write(new File(folder, "sub/two.txt"), "12345");
        File file = write(new File(base, "three.txt"), "1234567");
        File other = write(new File(base, "other/four.txt"), "1234").getParentFile();

        ArrayList<DocumentInfo> docs = new ArrayList<>();
        docs.add(DocumentInfo.fromFile(activity, activity.getContentResolver(), folder));
        docs.add(DocumentInfo.fromFile(activity, activity.getContentResolver(), file));
        // A document without a path is counted through its provider's children
        DocumentInfo noPath = DocumentInfo.fromFile(activity, activity.getContentResolver(), other);
        noPath.path = null;
        docs.add(noPath);

        final FileCountAndSizeAsyncTask task = new FileCountAndSizeAsyncTask(activity, docs);
        final List<String> events = new ArrayList<>();
        task.setListener(new FileCountAndSizeAsyncTask.FileCountAndSizeAsyncTaskListener() {
            @Override
            public void onTaskStart(String message) {
                events.add("start " + TaskManager.getInstance().mManagedTasks.containsKey(task.mTaskId));
            }

            @Override
            public void onTaskProgressUpdate(long fileCount, long fileSize) {
                events.add(fileCount + "/" + fileSize);
            }

            @Override
            public void onTaskComplete() {
                events.add("complete");
            }
        });
        task.execute();
        task.get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(4, task.mFileCount);
        assertEquals(19, task.mFileSize);
        assertEquals("start true", events.get(0));
        assertEquals("4/19", events.get(events.size() - 2));
        assertEquals("complete", events.get(events.size() - 1));
        assertFalse(TaskManager.getInstance().mManagedTasks.containsKey(task.mTaskId));
    }
}
