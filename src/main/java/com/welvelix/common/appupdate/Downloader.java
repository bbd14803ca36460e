/*
 * Downloads files over HTTP on a two-thread pool, one task per id, and reports each task's
 * progress and outcome through a callback. download() queues a task and submits a worker. The
 * worker moves the task from mUrlQueue to mUrlRunning, runs startDownload(), then removes it
 * again; whichever worker empties both lists shuts the pool down and reports idle. startDownload()
 * writes into a temp file next to the destination, resumes it with a Range request, retries up to
 * three attempts on I/O errors, then renames it and checks the hash. Cancel and pause work only
 * through the task's volatile flags, which the read loop polls between chunks.
 */
package com.welvelix.common.appupdate;

import android.os.SystemClock;
import android.text.TextUtils;

import com.welvelix.common.ThLog;
import com.welvelix.common.util.ByteArrayUtils;
import com.welvelix.common.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Downloader {

    public static final ThLog gDebug = ThLog.createCommonLogger(ThLog.getDecryptedLogTag(""));
    /**
     * Chunk size for both the network copy loop and the file hashing loop in calculateMD5().
     */
    private static final int IO_BUFFER_SIZE = 8 * 1024;
    /**
     * Timeouts are in milliseconds: 8 s to connect and 5 s per blocking read.
     */
    private static final int CONNECT_TIMEOUT = 8 * 1000;
    private static final int READ_TIMEOUT = 5 * 1000;
    private static final String HEADER_KEY_USER_AGENT = "user-agent";
    private static final String HEADER_KEY_REFERRER = "Referrer";
    private static final String HEADER_KEY_CONTENT_TYPE = "content-type";
    private static final String HEADER_KEY_RANGE = "Range";
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android 4.4; Nexus 5 Build/_BuildID_) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/30.0.0.0 Mobile Safari/537.36";

    /**
     * Copy-on-write lists let cancel() and cancelAll() iterate while worker threads add and remove
     * entries. A task's id is in at most one of the two lists, because download() refuses an id
     * found in either.
     */
    public final List<DownloadTaskUrl> mUrlQueue = new CopyOnWriteArrayList<>();
    public final List<DownloadTaskUrl> mUrlRunning = new CopyOnWriteArrayList<>();

    /**
     * May be null, in which case every notification is skipped. Methods beyond DownloadCallback
     * are reached by casting this field to DownloadCallbackAdapter.
     */
    public DownloadCallback mCallback;

    /**
     * Two threads, so at most two tasks download at once; the rest wait inside the executor while
     * still listed in mUrlQueue.
     */
    public ExecutorService mExecutor = Executors.newFixedThreadPool(2);

    /**
     * Synchronized with the worker's list updates, so the duplicate check and the add see a
     * consistent pair of lists. Returns false when the id is already queued or running.
     */
    public synchronized boolean download(final DownloadTaskUrl data) {
        long id = data.id;
        boolean needAdd = findTask(mUrlQueue, id) == null &&
                findTask(mUrlRunning, id) == null;

        if (needAdd) {
            gDebug.d("Add into queue task:" + data.url);
            mUrlQueue.add(data);

            if (mCallback != null) {
                ((DownloadCallbackAdapter) mCallback).onInQueue(data);
            }

            // The executor is shut down each time the downloader goes idle.
            if (mExecutor.isShutdown()) {
                mExecutor = Executors.newFixedThreadPool(2);
            }
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // Moved from the queue to the running list in one step, so the idle check
                    // below always finds the task in one of them.
                    synchronized (Downloader.this) {
                        mUrlQueue.remove(data);

                        // A task cancelled or paused while waiting is dropped here without ever
                        // reaching mUrlRunning. cancel() has already sent onCancelled for a
                        // cancelled queued task.
                        if (data.toBeCancelled || data.toBePaused) {
                            return;
                        }

                        mUrlRunning.add(data);
                    }

                    try {
                        // The finally block removes the task from the running list even if
                        // startDownload throws a non-I/O exception.
                        startDownload(data);
                    } finally {
                        gDebug.d("Remove from running task:" + data.url);
                        mUrlRunning.remove(data);
                    }

                    synchronized (Downloader.this) {
                        // With a callback set, whichever worker finishes last shuts down the pool
                        // and clears both lists. download() then builds a new pool on its next
                        // call.
                        if (!hasRunningTasks() && mCallback != null) {
                            mExecutor.shutdownNow();
                            mUrlQueue.clear();
                            mUrlRunning.clear();
                            ((DownloadCallbackAdapter) mCallback).onDownloaderIdle();
                        }
                    }
                }
            });

            return true;
        }

        gDebug.d("Already in tasks, skip");
        return false;
    }

    /**
     * Returns true if the id was found in either list. A queued task is removed and reported
     * cancelled at once. A running task only gets its flag set and an onCancelling notice;
     * startDownload's read loop deletes the temp file and sends onCancelled when it next reads a
     * chunk.
     */
    public boolean cancel(long id) {
        gDebug.d("Cancel " + id);
        DownloadTaskUrl task = findTask(mUrlQueue, id);
        if (task != null) {
            gDebug.d("In queue, just cancel");
            task.toBeCancelled = true;

            mUrlQueue.remove(task);

            if (mCallback != null) {
                mCallback.onCancelled(task);
            }
            return true;
        }

        task = findTask(mUrlRunning, id);
        if (task != null) {
            task.toBeCancelled = true;

            if (mCallback != null) {
                gDebug.d("Downloading, begin cancelling");
                ((DownloadCallbackAdapter) mCallback).onCancelling(task);
            }
            return true;
        }

        gDebug.d("Cannot find task:" + id);
        return false;
    }

    /**
     * Linear search by id; returns the first match or null.
     */
    public final DownloadTaskUrl findTask(List<DownloadTaskUrl> urls, long id) {
        for (DownloadTaskUrl url : urls) {
            if (url.id == id) {
                return url;
            }
        }
        return null;
    }

    /**
     * Counts queued as well as running tasks. The worker uses it to decide when the downloader is
     * idle.
     */
    public boolean hasRunningTasks() {
        return mUrlQueue.size() + mUrlRunning.size() > 0;
    }

    public void cancelAll() {
        // Iterate over a copy, cancel() removes queued tasks from the list
        for (DownloadTaskUrl url : new ArrayList<>(mUrlQueue)) {
            cancel(url.id);
        }

        // Running tasks stay in the list after cancel() and are removed later by their worker, so
        // iterating the live list directly is enough.
        for (DownloadTaskUrl url : mUrlRunning) {
            cancel(url.id);
        }
    }

    /**
     * Runs on a pool thread, and each exit path sends at most one final callback. An existing file
     * with no expected hash counts as complete without any network request.
     */
    public final void startDownload(DownloadTaskUrl taskUrl) {
        gDebug.d("==> startDownload, url:" + taskUrl.url);

        File targetFile = new File(taskUrl.destLocalPath);
        // A file already there counts only when it matches the expected MD5; else it is downloaded again.
        if (targetFile.exists() && (TextUtils.isEmpty(taskUrl.md5) || taskUrl.md5.equalsIgnoreCase(calculateMD5(targetFile)))) {
            gDebug.d("Target file already exist, just complete. TargetFile:" + targetFile);
            if (mCallback != null) {
                mCallback.onComplete(taskUrl);
            }
            return;
        }

        int retryCount = 0;
        InputStream inputStream = null;
        OutputStream outputStream = null;
        HttpURLConnection connection = null;

        // Each pass opens a fresh connection and recomputes downloadedBytes from the temp file's
        // current length. A retry after a mid-transfer failure therefore resumes from whatever was
        // written.
        do {
            try {
                URL url = new URL(taskUrl.url);
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(CONNECT_TIMEOUT);
                connection.setReadTimeout(READ_TIMEOUT);
                String referUrl = taskUrl.referrerUrl;
                if (referUrl != null) {
                    connection.setRequestProperty(HEADER_KEY_REFERRER, referUrl);
                }
                connection.setRequestProperty(HEADER_KEY_USER_AGENT, USER_AGENT);
                File tempFile = getTempFile(taskUrl);

                long downloadedBytes = 0;
                if (!tempFile.exists()) {
                    FileUtils.ensureParentDirectoryOfFile(tempFile);
                } else {
                    gDebug.d("file already exist, goon download");
                    downloadedBytes = tempFile.length();
                    // With 1000 bytes already saved, this requests "bytes=1000-", so the server
                    // sends only the rest.
                    connection.setRequestProperty(HEADER_KEY_RANGE, "bytes=" + downloadedBytes + "-");
                }

                connection.connect();
                // A server that ignores the range sends the whole file, which then replaces the part.
                if (downloadedBytes > 0 && connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                    downloadedBytes = 0;
                }

                String mimeType = connection.getHeaderField(HEADER_KEY_CONTENT_TYPE);
                gDebug.d("get mime type from header:" + mimeType + ", url:" + taskUrl.url);

                // Map a bare "image" content type to "image/*"
                if (mimeType != null && mimeType.equals("image")) {
                    mimeType = "image/*";
                }
                if (mCallback != null) {
                    ((DownloadCallbackAdapter) mCallback).onMimeTypeAvailable(taskUrl, mimeType);
                }

                // Content length here is only the remaining part. Example: 1000 bytes resumed plus
                // 4000 sent gives a total of 5000. When the server reports no length,
                // getContentLength() returns -1, and the total is not positive for a fresh
                // download.
                long fileLength = connection.getContentLength() + downloadedBytes;
                if (mCallback != null) {
                    ((DownloadCallbackAdapter) mCallback).onTotalSizeAvailable(taskUrl, fileLength);
                }

                inputStream = connection.getInputStream();

                if (downloadedBytes > 0) {
                    // Append only when resuming with a 206 reply; otherwise truncate, so a
                    // full-body reply replaces the partial file.
                    outputStream = new FileOutputStream(tempFile, true);
                } else {
                    outputStream = new FileOutputStream(tempFile);
                }

                byte[] data = new byte[IO_BUFFER_SIZE];
                int bytesRead = -1;
                long lastProgressTime = SystemClock.elapsedRealtime();
                long previousDownloadedBytes = downloadedBytes;

                while ((bytesRead = inputStream.read(data)) != -1) {
                    // Flags are checked before the chunk just read is written. Cancelling deletes
                    // the temp file, while pausing keeps it so a later download() of the same task
                    // resumes through the Range request.
                    if (taskUrl.toBeCancelled) {
                        if (tempFile.exists()) {
                            tempFile.delete();
                        }
                        inputStream.close();
                        if (mCallback != null) {
                            mCallback.onCancelled(taskUrl);
                        }
                        gDebug.d("Cancelled, url:" + taskUrl.url);
                        return;
                    }

                    if (taskUrl.toBePaused) {
                        inputStream.close();
                        if (mCallback != null) {
                            ((DownloadCallbackAdapter) mCallback).onPaused(taskUrl);
                        }
                        gDebug.d("Paused, url:" + taskUrl.url);
                        return;
                    }

                    downloadedBytes += bytesRead;

                    long now = SystemClock.elapsedRealtime();
                    // Progress is reported at most about once per second. Speed is in bytes per
                    // whole second, using integer division. Example: 600000 bytes over 2500 ms
                    // gives 2500/1000 = 2, so the speed is 300000. timeSpan > 1000 keeps the
                    // divisor at least 1.
                    if (fileLength > 0 && mCallback != null) {
                        long timeSpan = now - lastProgressTime;
                        if (timeSpan > 1000) {
                            long speed = (downloadedBytes - previousDownloadedBytes)
                                    / (timeSpan / 1000);
                            mCallback.onProgressUpdate(taskUrl, fileLength, downloadedBytes, speed);
                            lastProgressTime = now;
                            previousDownloadedBytes = downloadedBytes;

                        }
                    }
                    outputStream.write(data, 0, bytesRead);
                }

                mUrlQueue.remove(taskUrl);

                // The temp file sits in the destination's own directory (see getTempFile), so this
                // is a rename within one directory. A failed rename leaves the temp file in place
                // and reports ERROR_RENAME_TO_DEST.
                if (tempFile.renameTo(new File(taskUrl.destLocalPath))) {
                    if (mCallback != null) {
                        // Final progress notice that reports the total as fully downloaded with
                        // speed 0, sent before the hash check.
                        mCallback.onProgressUpdate(taskUrl, fileLength, fileLength, 0);
                    }

                    if (TextUtils.isEmpty(taskUrl.md5)) {
                        if (mCallback != null) {
                            mCallback.onComplete(taskUrl);
                        }
                    } else {
                        long startTime = SystemClock.elapsedRealtime();
                        String md5 = calculateMD5(new File(taskUrl.destLocalPath));
                        gDebug.d("Calculate MD5 time: " +
                                (SystemClock.elapsedRealtime() - startTime));

                        if (md5 != null && md5.equalsIgnoreCase(taskUrl.md5)) {
                            if (mCallback != null) {
                                mCallback.onComplete(taskUrl);
                            }
                        } else {
                            gDebug.w("MD5 mismatch. Expected: " + taskUrl.md5 + ", real: " + md5);
                            if (mCallback != null) {
                                mCallback.onError(taskUrl, DownloadCallback.ERROR_CHECKSUM_MISMATCH);
                            }
                            // The renamed file is left at the destination even on a mismatch. The
                            // next startDownload for it rehashes the file, finds it still wrong,
                            // and downloads it again.
                            return;
                        }
                    }
                    gDebug.d("Download Finished. Downloaded: " + downloadedBytes +
                            ", FileLength: " + fileLength);
                } else {
                    if (mCallback != null) {
                        mCallback.onError(taskUrl, DownloadCallback.ERROR_RENAME_TO_DEST);
                    }
                }
                return;
            } catch (IOException e) {
                // Only IOException is retried. The third failure ends the task with ERROR_NETWORK,
                // and other exceptions propagate to the worker.
                retryCount++;

                if (retryCount >= 3) {
                    gDebug.e("Download failed: " + taskUrl.url, e);

                    mUrlQueue.remove(taskUrl);
                    if (mCallback != null) {
                        mCallback.onError(taskUrl, DownloadCallback.ERROR_NETWORK);
                    }
                    return;
                }

                gDebug.d("Download error: " + e.getMessage() + ", retry: " + retryCount);
            } finally {
                // Runs on every pass, including the success and cancel returns, and before each
                // retry. The next attempt opens new streams.
                closeConnection(inputStream, outputStream, connection);
            }
        } while (true);
    }

    /**
     * Closes the specified streams and connection on a background thread.
     *
     * @param inputStream The input stream to close.
     * @param outputStream The output stream to close.
     * @param connection The connection to close.
     */
    public final void closeConnection(final InputStream inputStream,
            final OutputStream outputStream, final HttpURLConnection connection) {
        // Closing and disconnecting on a separate thread keeps the download thread from blocking
        // on them. An IOException from the output stream skips the input close, but disconnect
        // still runs.
        new Thread(new Runnable() {
            public void run() {
                try {
                    if (outputStream != null) {
                        outputStream.close();
                    }
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException e) {

                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }).start();
    }

    /**
     * Returns null when the digest or the file cannot be obtained, and throws RuntimeException on
     * a read error. The digest bytes become a non-negative BigInteger and are rendered in base 16,
     * which drops leading zero digits. The formatted string then has its spaces replaced by '0'.
     * Callers compare the result ignoring case.
     */
    public static String calculateMD5(File destFile) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("");
        } catch (NoSuchAlgorithmException e) {
            gDebug.e("Exception while getting digest", e);
            return null;
        }

        InputStream is;
        try {
            is = new FileInputStream(destFile);
        } catch (FileNotFoundException e) {
            gDebug.e("Exception while getting FileInputStream", e);
            return null;
        }

        byte[] buffer = new byte[IO_BUFFER_SIZE];
        int read;
        try {
            while ((read = is.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            byte[] md5sum = digest.digest();
            BigInteger bigInt = new BigInteger(1, md5sum);
            String output = bigInt.toString(16);
            output = String.format("", output).replace(' ', '0');
            return output;
        } catch (IOException e) {
            throw new RuntimeException("Unable to process file for MD5", e);
        } finally {
            try {
                is.close();
            } catch (IOException e) {

            }
        }
    }

    /**
     * The name is the SHA-1 hex of the URL, then "_", the task id and ".download", placed in the
     * destination's parent directory. Each retry and each later resume of the same task therefore
     * finds the same partial file.
     */
    public static File getTempFile(DownloadTaskUrl taskUrl) {
        StringBuilder tempFileNameBuilder = new StringBuilder("");
        String str = taskUrl.url;
        MessageDigest messageDigest = null;
        try {
            messageDigest = MessageDigest.getInstance("SHA-1");
            messageDigest.update(str.getBytes(), 0, str.length());
            str = ByteArrayUtils.byteToHex(messageDigest.digest());
        }catch(NoSuchAlgorithmException e){
            gDebug.e(e);
            str = null;
        }

        tempFileNameBuilder.append(str).append("_").
                append(taskUrl.id).append(".download");
        File file = new File(new File(taskUrl.destLocalPath).getParentFile(),
                tempFileNameBuilder.toString());
        return file;
    }

    public interface DownloadCallback {

        /**
         * Error codes passed to onError: network failure after retries, failed rename of the temp
         * file, and hash mismatch.
         */
        int ERROR_NETWORK = 1;
        int ERROR_RENAME_TO_DEST = 2;
        int ERROR_CHECKSUM_MISMATCH = 3;

        void onComplete(DownloadTaskUrl taskUrl);

        void onError(DownloadTaskUrl taskUrl, int errCode);

        void onProgressUpdate(DownloadTaskUrl taskUrl, long totalBytes, long downloadedBytes, long speed);

        void onCancelled(DownloadTaskUrl taskUrl);
    }

    /**
     * Optional hooks with empty default bodies, so a subclass overrides only what it needs.
     * Downloader casts mCallback to this type before calling any of them.
     */
    public static abstract class DownloadCallbackAdapter implements DownloadCallback {

        public void onTotalSizeAvailable(DownloadTaskUrl taskUrl, long size) {
        }

        public void onMimeTypeAvailable(DownloadTaskUrl taskUrl, String mimeType) {
        }

        public void onPaused(DownloadTaskUrl taskUrl) {
        }

        public void onCancelling(DownloadTaskUrl taskUrl) {
        }

        public void onInQueue(DownloadTaskUrl taskUrl) {
        }

        public void onDownloaderIdle() {
        }
    }

    /**
     * One download request. id is the key used for duplicate detection, cancel() and the temp file
     * name.
     */
    public static class DownloadTaskUrl {

        public long id;

        public String url;

        // Url from which the link is found.
        public String referrerUrl;

        // Destination file path
        public String destLocalPath;

        /**
         * Expected hash compared ignoring case. When null or empty, no check is done and any
         * existing destination file is taken as complete.
         */
        public String md5;

        /**
         * Volatile because other threads set these flags while the download thread polls them
         * between chunks. Nothing in Downloader sets toBePaused; callers set it directly.
         */
        public volatile boolean toBeCancelled;

        public volatile boolean toBePaused;

        public DownloadTaskUrl() {
        }

        public DownloadTaskUrl(long id, String url, String localPath,
                String referrerUrl, String md5) {
            this.id = id;
            this.url = url;
            this.referrerUrl = referrerUrl;
            this.destLocalPath = localPath;
            this.md5 = md5;
        }
    }
}
