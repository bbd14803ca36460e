/*
 * Downloads an update apk from queued background work, with no visible notification.
 * startDownloadApk checks the update mode and enqueues work carrying the VersionInfo, and onCreate
 * builds a Downloader wired to mDownloadCallback. onHandleWork starts the download, then blocks on
 * a CountDownLatch until onComplete, onCancelled or onError releases it, or ten minutes pass. Each
 * of those callbacks reports to UpdateController using mVersionInfo, the field onHandleWork filled
 * in.
 */
package com.welvelix.common.appupdate;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.ThinkJobIntentService;

import com.welvelix.common.ThLog;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * 下载Service，用于更新的时候利用后台线程下载新的apk
 */
public class DownloadBackgroundService4Update extends ThinkJobIntentService {

    public static final ThLog gDebug = ThLog.createCommonLogger(ThLog.getDecryptedLogTag(""));

    public Downloader mDownloader;

    public Downloader.DownloadCallbackAdapter mDownloadCallback = new Downloader.DownloadCallbackAdapter() {

        @Override
        public void onProgressUpdate(Downloader.DownloadTaskUrl downloadTaskUrl, long fileTotalBytes, long downloadedBytes, long deltaBytes) {
            gDebug.i("Download for update progress update, " + downloadedBytes + "/" + fileTotalBytes);
        }

        @Override
        public void onComplete(Downloader.DownloadTaskUrl downloadTaskUrl) {
            gDebug.i("Download for update complete");
            UpdateController.getInstance().onDownloadApkComplete(DownloadBackgroundService4Update.this, mVersionInfo);
            // Releasing the latch lets onHandleWork return so the work can finish.
            mCountDownLatch.countDown();
        }


        @Override
        public void onCancelled(Downloader.DownloadTaskUrl downloadTaskUrl) {
            gDebug.i("Download for update cancelled, url: " + downloadTaskUrl.url);
            UpdateController.getInstance().onDownloadApkCancelled(mVersionInfo);
            mCountDownLatch.countDown();
        }

        @Override
        public void onError(Downloader.DownloadTaskUrl downloadTaskUrl, int error) {
            gDebug.e("Download for update failed, errorCode=" + error);

            // A failed download may leave a partial file behind; it is deleted so no incomplete
            // apk stays at the target path.
            File file = new File(downloadTaskUrl.destLocalPath);
            if (file.exists()) {
                if (!file.delete()) {
                    gDebug.e("Fail to delete the error file.");
                }
            }

            UpdateController.getInstance().onDownloadApkFailed(mVersionInfo);
            mCountDownLatch.countDown();
        }
    };
    /**
     * Set by onHandleWork and read by the callbacks when they report to UpdateController.
     */
    public UpdateController.VersionInfo mVersionInfo;
    /**
     * Created fresh for each piece of work with a count of one, released by whichever terminal
     * callback fires.
     */
    public CountDownLatch mCountDownLatch;

    /**
     * 启动下载安装包的service
     */
    public static void startDownloadApk(Context context, UpdateController.VersionInfo versionInfo) {
        // Only DownloadBackground versions are queued here; other modes are logged and dropped.
        if (versionInfo.updateMode != UpdateController.UpdateMode.DownloadBackground) {
            gDebug.e("UpdateMode must be DownloadBackground");
            return;
        }

        Intent intent = new Intent(context, DownloadBackgroundService4Update.class);
        intent.putExtra("version_info", versionInfo);
        // The same fixed job id is passed on every call; the extra key must match the one
        // onHandleWork reads.
        enqueueWork(context, DownloadBackgroundService4Update.class, 2018112210, intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created once per service instance, before any work is handled, so onHandleWork can use
        // it directly.
        mDownloader = new Downloader();
        mDownloader.mCallback = mDownloadCallback;
    }

    @Override
    public void onHandleWork(@NonNull Intent intent) {
        mVersionInfo = intent.getParcelableExtra("version_info");
        if (mVersionInfo == null) {
            gDebug.d("Can not getParcelableExtra: version_info");
            return;
        }

        // The task id is the URL's hashCode, so repeated requests for one URL carry the same id;
        // path and MD5 come straight from VersionInfo.
        Downloader.DownloadTaskUrl downloadTaskUrl = new Downloader.DownloadTaskUrl(mVersionInfo.downloadUrl.hashCode(), mVersionInfo.downloadUrl, mVersionInfo.apkFilePath, null, mVersionInfo.MD5);
        // Any download still running is cancelled first, so only this work's apk is being fetched.
        if (mDownloader.hasRunningTasks()) {
            mDownloader.cancelAll();
        }
        // The latch exists before the download starts, so a callback that fires right away already
        // has a latch to count down, and await then returns at once.
        mCountDownLatch = new CountDownLatch(1);
        mDownloader.download(downloadTaskUrl);

        try {
            // Blocking keeps the work alive until the download ends; after ten minutes with no
            // callback the wait times out and the work returns anyway, and an interrupt is only
            // logged.
            mCountDownLatch.await(10, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            gDebug.e(e);
        }
    }
}
