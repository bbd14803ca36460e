/*
 * Runs the update downloader against a local HTTP server to check resuming, retrying, restarting
 * after a full answer, and digest checks. Each test serves a patterned body through
 * UpdateTestServer. Some tests first leave a partial file where the downloader keeps its temp
 * data. Each then starts a task with a Recorder as the callback and blocks on the recorder's
 * latches. After that it reads the recorded events, the Range headers the server saw and the bytes
 * on disk. The server is stopped in finally so its port is released even when an assertion fails.
 */
package com.welvelix.common.appupdate;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UpdateDownloaderTest {

    /**
     * Records each callback as a short string in arrival order. The list is copy-on-write so the
     * test thread can read events that the callbacks added while the download ran. mDone opens on
     * the first terminal event (complete, error or cancelled), and mIdle opens when the downloader
     * reports it has nothing left to run.
     */
    static class Recorder extends Downloader.DownloadCallbackAdapter {
        final CountDownLatch mDone = new CountDownLatch(1);
        final CountDownLatch mIdle = new CountDownLatch(1);
        final List<String> mEvents = new CopyOnWriteArrayList<>();

        @Override
        public void onComplete(Downloader.DownloadTaskUrl taskUrl) {
            mEvents.add("complete");
            mDone.countDown();
        }

        @Override
        public void onError(Downloader.DownloadTaskUrl taskUrl, int errCode) {
            mEvents.add("error " + errCode);
            mDone.countDown();
        }

        @Override
        public void onProgressUpdate(Downloader.DownloadTaskUrl taskUrl, long totalBytes, long downloadedBytes, long speed) {
            // Progress is kept as downloaded/total, such as "progress 20000/20000". Speed is left
            // out so the strings do not change from run to run.
            mEvents.add("progress " + downloadedBytes + "/" + totalBytes);
        }

        @Override
        public void onCancelled(Downloader.DownloadTaskUrl taskUrl) {
            mEvents.add("cancelled");
            mDone.countDown();
        }

        @Override
        public void onDownloaderIdle() {
            mIdle.countDown();
        }
    }

    private static byte[] body(int size) {
        byte[] body = new byte[size];
        for (int i = 0; i < size; i++) {
            // Fills the body with a varied pattern so that bytes written from a wrong offset fail
            // the comparison. The pattern repeats only every 256 bytes; for example, index 5000
            // holds (byte) 155000, which is 120.
            body[i] = (byte) (i * 31);
        }
        return body;
    }

    /** Leaves the first 5000 bytes as the part of an earlier attempt. */
    private static File writePart(Downloader.DownloadTaskUrl task, byte[] body) throws IOException {
        // Uses the downloader's own temp path for the task, so the part sits exactly where the
        // downloader looks when it resumes. mkdirs is needed because the cache subfolder does not
        // exist yet.
        File temp = Downloader.getTempFile(task);
        temp.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(temp)) {
            // The part holds exactly the first 5000 bytes of the body. A resume from offset 5000
            // plus the served remainder therefore rebuilds the whole body.
            out.write(body, 0, 5000);
        }
        return temp;
    }

    private static Recorder download(Downloader.DownloadTaskUrl task) throws InterruptedException {
        Downloader downloader = new Downloader();
        Recorder recorder = new Recorder();
        // The callback is set before download() so that no early event is missed.
        downloader.mCallback = recorder;
        assertTrue(downloader.download(task));
        // await returns false after 30 seconds, which fails the test instead of letting it hang.
        assertTrue(recorder.mDone.await(30, TimeUnit.SECONDS));
        return recorder;
    }

    @Test
    public void resumesWithRangeAfterRetryAndReportsProgressAndCompletion() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        byte[] body = body(20000);
        UpdateTestServer server = new UpdateTestServer(body);
        try {
            File dest = new File(context.getExternalCacheDir(), "resume/app.apk");
            Downloader.DownloadTaskUrl task = new Downloader.DownloadTaskUrl(1, server.url("app.apk"), dest.getPath(), null, null);
            // A part left by an earlier attempt; the first request then fails with a server error.
            File temp = writePart(task, body);
            // With the counter at 1, only the first request gets a 500; the retry is served.
            server.mFailures.set(1);

            Recorder recorder = download(task);
            // There is one entry per request. Both entries ask for offset 5000, so the part
            // survived the failed attempt rather than being discarded.
            assertEquals("[bytes=5000-, bytes=5000-]", server.mRanges.toString());
            List<String> events = recorder.mEvents;
            // Only the last two events are compared, because the number of earlier progress events
            // depends on how the body arrives in chunks.
            assertEquals("[progress 20000/20000, complete]", events.subList(events.size() - 2, events.size()).toString());
            assertArrayEquals(body, Files.readAllBytes(dest.toPath()));
            // The temp part is gone once the download completes into dest.
            assertFalse(temp.exists());
        } finally {
            server.stop();
        }
    }

    @Test
    public void serverErrorAfterRetriesAndChecksumMismatchAreReported() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        UpdateTestServer server = new UpdateTestServer(body(3000));
        try {
            File dest = new File(context.getExternalCacheDir(), "error/app.apk");
            // Three failures with no success in between: every attempt fails, and the counter ends
            // at 0, so the later download in this test is served.
            server.mFailures.set(3);
            Recorder recorder = download(new Downloader.DownloadTaskUrl(2, server.url("app.apk"), dest.getPath(), null, null));
            assertEquals("[error " + Downloader.DownloadCallback.ERROR_NETWORK + "]", recorder.mEvents.toString());
            // Exactly three requests reached the server, so the downloader gives up after its
            // third attempt and reports ERROR_NETWORK.
            assertEquals(3, server.mRanges.size());
            assertFalse(dest.exists());

            // The file arrives but does not match the expected digest.
            recorder = download(new Downloader.DownloadTaskUrl(3, server.url("app.apk"), dest.getPath(), null, "0"));
            // An MD5 of "0" can never equal a real digest. Only the last event is checked, since
            // progress events come before it.
            assertEquals("error " + Downloader.DownloadCallback.ERROR_CHECKSUM_MISMATCH, recorder.mEvents.get(recorder.mEvents.size() - 1));
        } finally {
            server.stop();
        }
    }

    @Test
    public void fullBodyReplacesThePartAndTheIdleDownloaderTakesTheNextTask() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        byte[] body = body(20000);
        UpdateTestServer server = new UpdateTestServer(body);
        // Set before any request, so the ranged request below gets 200 with all 20000 bytes
        // instead of 206.
        server.mIgnoreRange = true;
        try {
            File dest = new File(context.getExternalCacheDir(), "restart/app.apk");
            Downloader.DownloadTaskUrl task = new Downloader.DownloadTaskUrl(4, server.url("app.apk"), dest.getPath(), null, null);
            // A part left by an earlier attempt; this server answers the range with the whole file.
            writePart(task, body);
            Downloader downloader = new Downloader();
            Recorder recorder = new Recorder();
            downloader.mCallback = recorder;
            assertTrue(downloader.download(task));
            // Waits for idle, not just completion, so the downloader has finished its queue before
            // it is reused. The Recorder is then replaced because its latches are already open.
            assertTrue(recorder.mIdle.await(30, TimeUnit.SECONDS));
            List<String> events = recorder.mEvents;
            assertEquals("[progress 20000/20000, complete]", events.subList(events.size() - 2, events.size()).toString());
            // The result must be exactly the 20000-byte body. Appending the full answer to the
            // 5000-byte part would have given 25000 bytes.
            assertArrayEquals(body, Files.readAllBytes(dest.toPath()));

            // The same downloader takes a later task; the file already there is checked against its MD5.
            recorder = new Recorder();
            downloader.mCallback = recorder;
            assertTrue(downloader.download(new Downloader.DownloadTaskUrl(5, server.url("app.apk"), dest.getPath(), null, "0")));
            assertTrue(recorder.mDone.await(30, TimeUnit.SECONDS));
            // The existing file fails the digest check, so complete is never reported for this
            // task.
            assertFalse(recorder.mEvents.contains("complete"));
            assertEquals("error " + Downloader.DownloadCallback.ERROR_CHECKSUM_MISMATCH, recorder.mEvents.get(recorder.mEvents.size() - 1));
        } finally {
            server.stop();
        }
    }
}
