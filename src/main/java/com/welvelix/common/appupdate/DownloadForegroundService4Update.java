/*
 * Downloads an update apk inside a foreground service that shows a silent notification with a
 * progress bar. startDownloadApk checks the update mode and starts the service with the
 * VersionInfo as an intent extra. onCreate sets up the notification channel and notification,
 * enters the foreground and builds a Downloader wired to mDownloadCallback. onStartCommand stores
 * the VersionInfo in mVersionInfo, which the callbacks later pass to UpdateController, and starts
 * the download. Progress callbacks redraw the notification, while completion or error reports to
 * UpdateController and stops the service, whose onDestroy removes the notification.
 */
package com.welvelix.common.appupdate;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.welvelix.common.ThLog;

import es.fileexplorer.filebrowser.ezfilemanager.R;

import java.io.File;

/**
 * 下载Service，用于更新的时候利用前台线程下载新的apk
 */
public class DownloadForegroundService4Update extends Service {

    public static final ThLog gDebug = ThLog.createCommonLogger(ThLog.getDecryptedLogTag(""));
    /**
     * The same id is used for startForeground and for each progress notify, so updates replace the
     * one foreground notification instead of posting new ones.
     */
    private static final int NOTIFICATION_ID = 2016030701;

    public Downloader mDownloader;
    public UpdateController.VersionInfo mVersionInfo;

    /**
     * Kept after onCreate so progress updates can change the bar and rebuild the same
     * notification.
     */
    public NotificationCompat.Builder mNotificationBuilder;

    public Downloader.DownloadCallbackAdapter mDownloadCallback = new Downloader.DownloadCallbackAdapter() {

        @Override
        public void onProgressUpdate(Downloader.DownloadTaskUrl downloadTaskUrl, long fileTotalBytes, long downloadedBytes, long deltaBytes) {
            gDebug.i("Download for update progress update, " + downloadedBytes + "/" + fileTotalBytes);
            if(mNotificationBuilder!=null){
                double current = downloadedBytes;
                double total = fileTotalBytes;
                // The percent is computed in doubles so the fraction is not lost to integer
                // division before the cast; for example 3,000,000 of 12,000,000 bytes gives 25 on
                // a determinate bar out of 100.
                mNotificationBuilder.setProgress(100, (int)(current * 100/total), false);
                NotificationManager notificationManager =
                        (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // getSystemService may return null, in which case this update is skipped.
                if(notificationManager != null) {
                    notificationManager.notify(NOTIFICATION_ID, mNotificationBuilder.build());
                }
            }
        }

        @Override
        public void onComplete(Downloader.DownloadTaskUrl downloadTaskUrl) {
            gDebug.i("Download for update complete");
            UpdateController.getInstance().onDownloadApkComplete(DownloadForegroundService4Update.this, mVersionInfo);
            // Stopping here leads to onDestroy, which removes the foreground notification.
            stopSelf();
        }


        @Override
        public void onCancelled(Downloader.DownloadTaskUrl downloadTaskUrl) {
            gDebug.i("Download for update cancelled, url: " + downloadTaskUrl.url);

            UpdateController.getInstance().onDownloadApkCancelled(mVersionInfo);
        }

        @Override
        public void onError(Downloader.DownloadTaskUrl downloadTaskUrl, int error) {
            gDebug.e("Download for update failed, errorCode=" + error);

            // A failed download may leave a partial file; it is removed so no incomplete apk is
            // left at the destination path before the failure is reported.
            File file = new File(downloadTaskUrl.destLocalPath);
            if (file.exists()) {
                if (!file.delete()) {
                    gDebug.e("Fail to delete the error file.");
                }
            }

            UpdateController.getInstance().onDownloadApkFailed(mVersionInfo);
            stopSelf();
        }
    };

    /**
     * 启动下载安装包的service
     */
    public static void startDownloadApk(Context context, UpdateController.VersionInfo versionInfo) {
        // Only DownloadForeground versions are handled here; other modes are logged and ignored,
        // and background-mode updates belong to DownloadBackgroundService4Update.
        if (versionInfo.updateMode != UpdateController.UpdateMode.DownloadForeground) {
            gDebug.e("UpdateMode must be DownloadForeground");
            return;
        }

        Intent intent = new Intent(context, DownloadForegroundService4Update.class);
        intent.putExtra("version_info", versionInfo);
        // startForegroundService lets the service start from the background on Android O and
        // later, provided onCreate then calls startForeground promptly.
        ContextCompat.startForegroundService(context, intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Notification channels exist only from Android O; the channel id "update" must match the
        // one given to the NotificationCompat.Builder below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                String channelId = "update";
                String channelName = getString(com.welvelix.common.appupdate.R.string.update);
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
                // Sound and vibration are switched off on the channel as well as on the builder,
                // because on Android O and later the channel settings govern the notification.
                notificationChannel.setSound(null, null);
                notificationChannel.enableVibration(false);
                notificationManager.createNotificationChannel(notificationChannel);
            }

        }

        // The notification's color and title come from the context UpdateController was
        // initialized with, so UpdateController must be set up before this service starts, or
        // onCreate throws.
        UpdateController.UpdateInitParamCallback initParamCallback = UpdateController.getInstance().mInitParamCallback;
        if(initParamCallback == null) {
            throw new IllegalStateException("UpdateController is not inited");
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "update");
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setColor(ContextCompat.getColor(initParamCallback.getContext().getApplicationContext(), R.color.white));
        builder.setContentTitle(initParamCallback.getContext().getString(R.string.app_name));
        builder.setContentText(getString(com.welvelix.common.appupdate.R.string.notification_message_downloading_new_version));
        // Silent notification: no sound, no vibration
        builder.setSound(null);
        builder.setVibrate(null);
        mNotificationBuilder = builder;

        // Entering the foreground inside onCreate, before any download begins, meets the
        // requirement that follows startForegroundService.
        startForeground(NOTIFICATION_ID, mNotificationBuilder.build());

        // Created once per service instance; it reports through mDownloadCallback.
        mDownloader = new Downloader();
        mDownloader.mCallback = mDownloadCallback;
    }

    @Override
    public void onDestroy() {
        // Passing true removes the progress notification along with the foreground state.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no VersionInfo, so nothing is downloaded.
        if (intent == null) {
            gDebug.d("intent is null");
            return START_NOT_STICKY;
        }

        // The extra key must match the one written by startDownloadApk; the value is kept in a
        // field because the download callbacks report it to UpdateController.
        mVersionInfo = intent.getParcelableExtra("version_info");
        if (mVersionInfo == null) {
            gDebug.d("Can not getParcelableExtra: version_info");
            return START_NOT_STICKY;
        }

        // The task id is the URL's hashCode, so the same URL always maps to the same id; the apk
        // path and MD5 come straight from VersionInfo.
        Downloader.DownloadTaskUrl downloadTaskUrl = new Downloader.DownloadTaskUrl(mVersionInfo.downloadUrl.hashCode(), mVersionInfo.downloadUrl, mVersionInfo.apkFilePath, null, mVersionInfo.MD5);
        // A new start cancels any download still running before starting its own.
        if (mDownloader.hasRunningTasks()) {
            mDownloader.cancelAll();
        }
        mDownloader.download(downloadTaskUrl);

        // START_NOT_STICKY keeps the system from recreating the service after it is killed, so an
        // interrupted download is not resumed on its own.
        return START_NOT_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is driven only through start
        // intents.
        return null;
    }

}
