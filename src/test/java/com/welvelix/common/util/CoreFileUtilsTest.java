/*
 * Checks FileUtils moving, naming and deletion inside a folder on Robolectric's external storage,
 * which is removed after every test. The move test covers a plain rename. It then makes a rename
 * fail by hooking the shared observer list so that the target's parent is deleted just before the
 * move. With the flag false that failure throws and leaves the source in place; with the flag true
 * the folder still arrives. The copy test shrinks a 64 MiB source from another thread once the
 * destination starts growing, and expects copyFile to fail with an IOException rather than run on.
 */
package com.welvelix.common.util;

import android.os.Environment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CoreFileUtilsTest {
    /**
     * Every test writes below this folder, so tearDown can clear everything with one call.
     */
    private final File mRoot = new File(Environment.getExternalStorageDirectory(), "core_file_utils");

    @After
    public void tearDown() {
        FileUtils.deleteRecursively(mRoot);
    }

    private static File write(File file, String text) throws IOException {
        FileUtils.saveToFile(text, file, false);
        return file;
    }

    private static String read(File file) throws IOException {
        // Decodes with the platform charset, which is enough because the tests write only ASCII.
        return new String(Files.readAllBytes(file.toPath()));
    }

    @Test
    public void movesByRenameElseByCopyAndDelete() throws IOException {
        File src = write(new File(mRoot, "m.txt"), "move");
        File dest = new File(mRoot, "moved/m.txt");
        // The moved folder does not exist beforehand, and the move still succeeds.
        FileUtils.moveFile(src, dest, false);
        assertFalse(src.exists());
        assertEquals("move", read(dest));

        // The rename fails when its target folder is gone at that moment (as across volumes).
        final File folder = new File(mRoot, "folder");
        write(new File(folder, "sub/x.txt"), "x");
        final File target = new File(mRoot, "target/folder");
        // Observers are called around every move. Deleting the destination's parent here removes
        // the folder the rename needs.
        FileUtils.FileAction breakRename = new FileUtils.FileAction() {
            public void onBeforeMove(File srcFile, File destFile) {
                // For the folder move, destFile is target/folder, so this deletes target.
                destFile.getParentFile().delete();
            }
            public void onAfterMove(File srcFile, File destFile) {}
            public void onBeforeCopy(File srcFile, File destFile) {}
            public void onAfterCopy(File srcFile, File destFile) {}
            public void onBeforeDelete(File file) {}
            public void onAfterDelete(File file) {}
        };
        FileUtils.gFileActionObservers.add(breakRename);
        try {
            // With the flag false, the failed rename surfaces as an IOException.
            assertThrows(IOException.class, () -> FileUtils.moveFile(folder, target, false));
            assertTrue(new File(folder, "sub/x.txt").exists());
            // The hook is still active, so with the flag true the move has to succeed without a
            // plain rename.
            FileUtils.moveFile(folder, target, true);
        } finally {
            // The observer list is static and shared, so the hook is removed even when an
            // assertion fails.
            FileUtils.gFileActionObservers.remove(breakRename);
        }
        assertFalse(folder.exists());
        assertEquals("x", read(new File(target, "sub/x.txt")));
        // A destination that already exists is refused even with the flag set to true.
        assertThrows(IOException.class, () -> FileUtils.moveFile(dest, new File(target, "sub/x.txt"), true));
    }

    @Test
    public void deletesRecursivelyAndFindsFreeName() throws IOException {
        File report = write(new File(mRoot, "report.txt"), "r");
        // Adds _1 before the extension. Once report_1.txt exists, both report.txt and report_1.txt
        // map to report_2.txt, so an existing suffix is counted up rather than stacked.
        assertEquals("report_1.txt", FileUtils.getNewNameIfExists(report).getName());
        File numbered = write(new File(mRoot, "report_1.txt"), "r1");
        assertEquals("report_2.txt", FileUtils.getNewNameIfExists(report).getName());
        assertEquals("report_2.txt", FileUtils.getNewNameIfExists(numbered).getName());
        File free = new File(mRoot, "free.txt");
        // A path that is free comes back as the very same object.
        assertSame(free, FileUtils.getNewNameIfExists(free));

        File dir = new File(mRoot, "dir");
        write(new File(dir, "a/b/c.txt"), "c");
        write(new File(dir, "d.txt"), "d");
        // A folder gets the suffix with no extension handling.
        assertEquals("dir_1", FileUtils.getNewNameIfExists(dir).getName());
        assertTrue(FileUtils.deleteRecursively(dir));
        assertFalse(dir.exists());
        // A missing path counts as deleted.
        assertTrue(FileUtils.deleteRecursively(dir));
    }

    @Test
    public void copyEndsWhenTheSourceShrinksMidway() throws Exception {
        final File src = new File(mRoot, "big.bin");
        src.getParentFile().mkdirs();
        try (RandomAccessFile file = new RandomAccessFile(src, "rw")) {
            // 64 << 20 bytes is 64 MiB, large enough that the copy is still running when the
            // cutter acts.
            file.setLength(64L << 20);
        }
        final File dest = new File(mRoot, "copy/big.bin");
        // Another app empties the source once the copy has begun.
        Thread cutter = new Thread(() -> {
            long end = System.currentTimeMillis() + 10000;
            // Spins until the first bytes land in dest, giving up after 10 s so this thread cannot
            // hang the test.
            while (dest.length() == 0 && System.currentTimeMillis() < end) {
                Thread.onSpinWait();
            }
            try (RandomAccessFile file = new RandomAccessFile(src, "rw")) {
                file.setLength(0);
            } catch (IOException ignored) {
            }
        });
        cutter.start();
        FutureTask<Boolean> copy = new FutureTask<>(() -> FileUtils.copyFile(src, dest, false, false));
        Thread copier = new Thread(copy);
        // Runs as a daemon thread, so a copy that never returns does not keep the JVM alive after
        // the timeout.
        copier.setDaemon(true);
        copier.start();
        // Waits at most 10 s. A timeout would escape as TimeoutException and fail the test, so the
        // copy must stop on its own.
        ExecutionException e = assertThrows(ExecutionException.class, () -> copy.get(10, TimeUnit.SECONDS));
        assertTrue(e.getCause() instanceof IOException);
        // Waits for the cutter to finish with src before tearDown deletes the folder.
        cutter.join();
    }
}
