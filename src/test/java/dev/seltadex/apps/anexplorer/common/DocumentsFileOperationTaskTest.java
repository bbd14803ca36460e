/*
 * Runs the copy and move tasks on real files in emulated storage and checks both the files they
 * leave and the result their listener gets. run installs a listener that captures the result,
 * starts the task, waits for the background work with get and then idles the main looper, because
 * the listener is called on the main thread after that work. The tests cover name clashes solved
 * with numbered suffixes and documents of the media authority. They also cover failures, which
 * must list exactly the items that failed while the others still go through.
 */
package dev.seltadex.apps.anexplorer.common;

import android.app.Application;
import android.os.Environment;
import android.os.Looper;

import dev.seltadex.apps.anexplorer.model.DocumentInfo;
import dev.seltadex.apps.anexplorer.model.RootInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DocumentsFileOperationTaskTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final File base = new File(Environment.getExternalStorageDirectory(), "ops");

    /**
     * Creates the parent folders first, so a nested path is written in one call, and returns the
     * file so that callers can chain getParentFile.
     */
    private static File write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Read from the file each time, so the DocumentInfo matches the file as it is at that moment.
     */
    private DocumentInfo doc(File file) throws IOException {
        return DocumentInfo.fromFile(app, app.getContentResolver(), file);
    }

    /** Runs the task as the copy/move dialog does and returns what its listener gets. */
    private static FileOperationTask.FileOperationResult run(FileOperationTask task) throws Exception {
        // A one-element array, because the anonymous listener can't assign a local variable. It
        // stays null if the listener is never called.
        final FileOperationTask.FileOperationResult[] done = new FileOperationTask.FileOperationResult[1];
        task.mFileOperationTaskListener = new FileOperationTask.FileOperationTaskListener() {
            @Override
            public void onFileOperationTaskDone(FileOperationTask.FileOperationResult result) {
                done[0] = result;
            }

            @Override
            public void onFileOperationTaskStart() {
            }
        };
        task.execute();
        task.get();
        // Without this idle the posted done callback hasn't run yet, and done[0] would still be
        // null.
        shadowOf(Looper.getMainLooper()).idle();
        return done[0];
    }

    @Test
    public void copyAndMoveFoldersAndMediaIntoFolderWithFreeNames() throws Exception {
        File docs = write(new File(base, "src/Docs/b.txt"), "B").getParentFile();
        File dst = new File(base, "dst");
        // Creating Docs in the target beforehand forces a clash, so the copy gets Docs(0) and the
        // later move gets Docs(1).
        new File(dst, "Docs").mkdirs();
        // A media document is taken over by the external-storage provider through its path
        DocumentInfo media = doc(write(new File(base, "src/p.jpg"), "P"));
        media.authority = RootInfo.MEDIA_AUTHORITY;

        FileOperationTask.FileOperationResult copied = run(new CopyToTask(app, Arrays.asList(doc(docs), media), doc(dst)));
        assertTrue(copied.succeed);
        assertEquals("B", read(new File(dst, "Docs(0)/b.txt")));
        assertEquals("P", read(new File(dst, "p.jpg")));
        // Copying leaves the source in place; the move below is what removes it.
        assertTrue(new File(docs, "b.txt").exists());

        run(new MoveToTask(app, Arrays.asList(doc(docs)), doc(dst)));
        // Docs and Docs(0) are both taken by now, so the next free name is Docs(1).
        assertEquals("B", read(new File(dst, "Docs(1)/b.txt")));
        assertFalse(docs.exists());
    }

    @Test
    public void failuresAreReportedWithTheFailedItems() throws Exception {
        File docs = write(new File(base, "bad/Docs/sub/c.txt"), "C").getParentFile().getParentFile();
        File sub = new File(docs, "sub");
        DocumentInfo docsInfo = doc(docs);

        // A folder can't go into its own subfolder
        FileOperationTask.FileOperationResult copied = run(new CopyToTask(app, Arrays.asList(docsInfo), doc(sub)));
        assertFalse(copied.succeed);
        assertEquals(Arrays.asList(docsInfo), copied.failedDocumentInfos);
        // A single entry, c.txt, shows that nothing of Docs was partly copied into its own
        // subfolder.
        assertEquals(1, sub.list().length);

        // A file gone since it was picked fails alone; the others are still moved
        File gone = write(new File(base, "bad/gone.txt"), "G");
        DocumentInfo goneInfo = doc(gone);
        // Deleted after its DocumentInfo was made, so the task is handed an item whose file no
        // longer exists.
        gone.delete();
        File kept = write(new File(base, "bad/kept.txt"), "K");
        FileOperationTask.FileOperationResult moved = run(new MoveToTask(app, Arrays.asList(goneInfo, doc(kept)), doc(sub)));
        assertFalse(moved.succeed);
        assertEquals(Arrays.asList(goneInfo), moved.failedDocumentInfos);
        // kept.txt still arrives, so one failure doesn't stop the rest of the list.
        assertEquals("K", read(new File(sub, "kept.txt")));

        // An album whose listing comes back empty fails too
        File albumDir = new File(base, "bad/Album");
        albumDir.mkdirs();
        DocumentInfo album = doc(albumDir);
        album.authority = RootInfo.MEDIA_AUTHORITY;
        // The media authority plus a bucket document id makes the task list the album through that
        // id and not through its folder.
        album.documentId = "images_bucket:1";
        FileOperationTask.FileOperationResult copiedAlbum = run(new CopyToTask(app, Arrays.asList(album), doc(sub)));
        assertFalse(copiedAlbum.succeed);
        assertEquals(Arrays.asList(album), copiedAlbum.failedDocumentInfos);
    }
}
