/*
 * Drives the app's update flow end to end under Robolectric. Remote config announces a newer
 * version, and starting DocumentsActivity runs the daily check. The tests then read the update
 * dialog, the intents and services it starts, the foreground and background download services, and
 * the install prompt that follows. Downloads come from an UpdateTestServer whose body is mApk.
 * latestVersion swaps the controller's fetcher for one that overrides chosen keys. setUp keeps the
 * app's own fetcher and parser, and tearDown puts them back, clears FileProvider roots and resets
 * the static background-download flag, so no case leaks into the next. nextDay moves the stored
 * last-check time back so that a fresh start checks again.
 */
package com.welvelix.common.appupdate;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.IJobCallback;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.welvelix.common.AppRemoteConfigController;
import com.welvelix.common.RemoteConfigFetcher;
import com.welvelix.common.RemoteConfigValueParser;
import com.welvelix.common.util.AndroidUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import dev.seltadex.apps.anexplorer.DocumentsActivity;

import static androidx.core.app.CoreThinkJobIntentServiceTest.startJob;
import static dev.seltadex.apps.anexplorer.ScreenTesting.clearFileProviderRoots;
import static dev.seltadex.apps.anexplorer.ScreenTesting.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The update jobs from the app's start. The newest version comes from remote config: the shipped
 * container, with the LatestVersion* keys of each case laid over it in the controller's fetcher.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateFlowTest {
    /**
     * The MIME type the install intent must carry for the installer to take the apk.
     */
    private static final String APK_TYPE = "application/vnd.android.package-archive";

    /** Keeps the work the app enqueues, so the test can hand it to the job as the scheduler would. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class RecordingJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        /**
         * Static so the test can reach the work that the shadow instance recorded. The background
         * test clears it first so it only sees its own enqueue.
         */
        static final List<JobWorkItem> gWork = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem work) {
            gWork.add(work);
            // Still calls the base shadow so the job stays pending and getPendingJob can find it.
            return super.enqueue(job, work);
        }
    }

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * The exact bytes the server hands out, and that the downloaded apk must equal.
     */
    private final byte[] mApk = "new version apk".getBytes();
    private UpdateTestServer mServer;
    private RemoteConfigFetcher mAppFetcher;
    private RemoteConfigValueParser mAppParser;

    @Before
    public void setUp() throws Exception {
        clearFileProviderRoots();
        // The controller must be ready before its fetcher and parser are read, or setUp would keep
        // incomplete ones.
        waitFor("the remote config", () -> AppRemoteConfigController.getInstance().isReady());
        mAppFetcher = AppRemoteConfigController.getInstance().mFetcher;
        mAppParser = AppRemoteConfigController.getInstance().mValueParser;
        mServer = new UpdateTestServer(mApk);
    }

    @After
    public void tearDown() throws Exception {
        clearFileProviderRoots();
        // Restores the shipped fetcher, because latestVersion replaced it with an overriding one.
        AppRemoteConfigController.getInstance().init(mAppFetcher, mAppParser);
        // A static flag that survives between tests. A case that set it would otherwise make the
        // next one look mid-download.
        UpdateController.gIsDownloadingBackground = false;
        mServer.stop();
    }

    /** The newest version as remote config gives it: the shipped container with these keys over it. */
    private void latestVersion(long code, String mode, String url, String... more) {
        // Sets the keys that every case needs. The description uses a bar, and the dialog shows
        // each side as its own row, as the expected "[New version 2.0, Faster copy, New themes]"
        // shows.
        final Map<String, String> values = new HashMap<>();
        values.put("LatestVersionCode", String.valueOf(code));
        values.put("LatestVersionName", code + ".0");
        values.put("LatestVersionDescription", "Faster copy | New themes");
        values.put("LatestVersionUpdateMode", mode);
        values.put("LatestVersionDownloadUrl", url);
        // more holds key/value pairs. For example, {"LatestVersionApkMd5", "0123…"} adds one key.
        // An odd count throws ArrayIndexOutOfBoundsException on the missing value.
        for (int i = 0; i < more.length; i += 2) {
            values.put(more[i], more[i + 1]);
        }
        // Always wraps the shipped fetcher, never the previous override. Each call therefore
        // replaces all earlier overrides; for example, the skippable-version key set for version 3
        // is gone after the next call.
        final RemoteConfigFetcher app = mAppFetcher;
        AppRemoteConfigController.getInstance().init(new RemoteConfigFetcher() {
            @Override
            public boolean isReady() {
                return app.isReady();
            }

            @Override
            public boolean doesStringKeyExist(String key) {
                return values.containsKey(key) || app.doesStringKeyExist(key);
            }

            @Override
            public long getDefaultLong() {
                return app.getDefaultLong();
            }

            @Override
            public String getDefaultString() {
                return app.getDefaultString();
            }

            @Override
            public String getString(String key) {
                return values.containsKey(key) ? values.get(key) : app.getString(key);
            }

            @Override
            public long getLong(String key) {
                // Overrides are stored as strings and parsed here, so a non-numeric override for a
                // long key throws NumberFormatException.
                return values.containsKey(key) ? Long.parseLong(values.get(key)) : app.getLong(key);
            }
        }, mAppParser);
    }

    private static DocumentsActivity start() {
        // setup() runs create, start and resume. Each call makes a new activity, so each call runs
        // the update check again.
        DocumentsActivity activity = Robolectric.buildActivity(DocumentsActivity.class).setup().get();
        // Runs the work posted to the main looper, such as showing the dialog, before the test
        // inspects the activity.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The last check was a day ago. */
    private void nextDay() {
        // 86400001 is one day in milliseconds (24 × 60 × 60 × 1000 = 86400000) plus 1. The gap is
        // therefore over a day whether the check compares with > or with >=.
        UpdateController.getInstance().mConfigProxy.setValue(mApp, "LastUpdateCheckTimeInLocal", System.currentTimeMillis() - 86400001L);
    }

    private static AlertDialog updateDialog(FragmentActivity activity, String tag) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        // Gives null when no fragment has the tag. Otherwise it assumes the fragment is a
        // DialogFragment holding an AlertDialog.
        return fragment == null ? null : (AlertDialog) ((DialogFragment) fragment).getDialog();
    }

    private static int updateDialogCount(FragmentActivity activity) {
        int count = 0;
        // Counts fragments by class rather than looking one up by tag. This catches duplicates,
        // such as a dialog shown twice on one screen.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof UpdateDialogFragment) {
                count++;
            }
        }
        return count;
    }

    /** The title and the description rows as the dialog's list shows them. */
    private static String texts(AlertDialog dialog) {
        List<CharSequence> texts = new ArrayList<>();
        texts.add(((TextView) dialog.findViewById(R.id.tv_title)).getText());
        ListView listView = dialog.findViewById(R.id.lv_update);
        ListAdapter adapter = listView.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row view is built fresh from the adapter and is assumed to be a TextView.
            texts.add(((TextView) adapter.getView(i, null, listView)).getText());
        }
        return texts.toString();
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idles after the click so the dismissal and any started activity or service are in place
        // before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void dailyCheckOffersNewVersionOnceADayAndNotAgainOnceSkipped() {
        latestVersion(2, "OpenUrl", mServer.url("ez-2.0.apk"));
        DocumentsActivity activity = start();
        // The first start of the day shows the dialog at once, because nothing has recorded a
        // check yet.
        AlertDialog dialog = updateDialog(activity, "UpdateDialogFragment");
        assertTrue(dialog.isShowing());
        assertEquals("[New version 2.0, Faster copy, New themes]", texts(dialog));
        assertEquals("Update", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Skip", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

        // A second check the same day does nothing.
        assertEquals(0, updateDialogCount(start()));

        // Skipped, version 2 is not offered the next day.
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());
        nextDay();
        // The day has passed, yet no dialog appears, because version 2 was skipped.
        assertEquals(0, updateDialogCount(start()));

        // Version 3 may not be skipped by version 1: "Not now" leaves it to be offered the next day.
        latestVersion(3, "OpenUrl", mServer.url("ez-3.0.apk"), "gv_LatestVersionMinSkippableVersionCode", "2");
        nextDay();
        activity = start();
        dialog = updateDialog(activity, "UpdateDialogFragment");
        // With the skippable minimum above the installed version, the negative button offers to
        // defer rather than skip.
        assertEquals("Not now", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        nextDay();
        // Deferring recorded no skip, so the next day's check shows the dialog again.
        assertEquals(1, updateDialogCount(start()));
    }

    @Test
    public void updateOpensUrlOrMarketOrStartsForegroundDownload() {
        String url = mServer.url("ez-2.0.apk");
        latestVersion(2, "OpenUrl", url);
        DocumentsActivity activity = start();
        click(updateDialog(activity, "UpdateDialogFragment"), AlertDialog.BUTTON_POSITIVE);
        // The next started activity is consumed from the shadow's queue, so each later check sees
        // only newer intents.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(url), view.getData());

        // No URL: the store page, on Google Play outside mainland China.
        latestVersion(2, "OpenUrl", "");
        nextDay();
        activity = start();
        click(updateDialog(activity, "UpdateDialogFragment"), AlertDialog.BUTTON_POSITIVE);
        Intent market = shadowOf(activity).getNextStartedActivity();
        // An empty download URL falls back to a market URI built from the package name.
        assertEquals(Uri.parse("market://details?id=" + mApp.getPackageName()), market.getData());
        assertEquals("com.android.vending", market.getPackage());

        // DownloadForeground hands the version to the foreground service, only when it carries an MD5.
        latestVersion(2, "DownloadForeground", url);
        nextDay();
        click(updateDialog(start(), "UpdateDialogFragment"), AlertDialog.BUTTON_POSITIVE);
        // Without an MD5 in the config, the positive button starts no service.
        assertNull(shadowOf(mApp).getNextStartedService());
        latestVersion(2, "DownloadForeground", url, "LatestVersionApkMd5", "0123456789abcdef0123456789abcdef");
        nextDay();
        click(updateDialog(start(), "UpdateDialogFragment"), AlertDialog.BUTTON_POSITIVE);
        Intent service = shadowOf(mApp).getNextStartedService();
        assertEquals(DownloadForegroundService4Update.class.getName(), service.getComponent().getClassName());
        // The service receives the whole VersionInfo as a parcelable extra under "version_info".
        UpdateController.VersionInfo versionInfo = service.getParcelableExtra("version_info");
        assertEquals(url, versionInfo.downloadUrl);
        // The apk path is the external cache dir joined with the URL's file name, here
        // "ez-2.0.apk".
        assertEquals(mApp.getExternalCacheDir() + "/ez-2.0.apk", versionInfo.apkFilePath);
    }

    @Test
    public void foregroundDownloadShowsProgressThenPromptsInstall() throws Exception {
        // Without an MD5 (a given one can't be matched), as the service takes it.
        UpdateController.VersionInfo versionInfo = new UpdateController.VersionInfo();
        versionInfo.versionCode = 2;
        versionInfo.updateMode = UpdateController.UpdateMode.DownloadForeground;
        versionInfo.downloadUrl = mServer.url("ez-2.0.apk");
        // Derives the same cache path the controller would use, here external cache
        // dir/ez-2.0.apk.
        versionInfo.apkFilePath = UpdateController.buildDownloadFilePath(mApp, versionInfo.downloadUrl);
        // Under Robolectric this only records the start intent. The service is then built and
        // started by hand with that intent.
        DownloadForegroundService4Update.startDownloadApk(mApp, versionInfo);
        Intent intent = shadowOf(mApp).getNextStartedService();
        // startCommand(0, 1) passes no flags and start id 1. This runs the service's start
        // handling, which begins the download.
        ServiceController<DownloadForegroundService4Update> controller =
                Robolectric.buildService(DownloadForegroundService4Update.class, intent).create().startCommand(0, 1);
        final DownloadForegroundService4Update service = controller.get();

        // The service must enter the foreground with a notification before downloading.
        Notification foreground = shadowOf(service).getLastForegroundNotification();
        assertEquals("EZ File Manager", foreground.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(mApp.getString(R.string.notification_message_downloading_new_version),
                foreground.extras.getString(Notification.EXTRA_TEXT));
        // The notification must be posted on the "update" channel.
        assertEquals("update", foreground.getChannelId());

        // The service stops itself once the download has ended, so this waits for the whole
        // transfer.
        waitFor("the download", () -> shadowOf(service).isStoppedBySelf());
        // The progress notification is read by the id the service posts it under. It must end at
        // 100 of 100.
        Notification progress = shadowOf(mApp.getSystemService(NotificationManager.class)).getNotification(2016030701);
        assertEquals(100, progress.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(100, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // After the download, the install prompt is started without any click.
        assertInstallPrompt(shadowOf(mApp).getNextStartedActivity());
    }

    /** The installer is handed the downloaded apk through the app's FileProvider. */
    private void assertInstallPrompt(Intent install) throws Exception {
        File apk = new File(mApp.getExternalCacheDir(), "ez-2.0.apk");
        // Confirms the downloaded file matches what the server sent before the intent is checked.
        assertArrayEquals(mApk, Files.readAllBytes(apk.toPath()));
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(APK_TYPE, install.getType());
        // The data must be the FileProvider content URI for the apk, not a file URI. The installer
        // also needs the read grant checked below to open it.
        assertEquals(AndroidUtils.getFileUri(mApp, apk), install.getData());
        assertEquals("content", install.getData().getScheme());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    @Config(shadows = RecordingJobScheduler.class)
    public void backgroundDownloadIsQuietAndNextCheckOffersInstall() throws Exception {
        // Starts from an empty list so that index 0 below is this test's enqueued work.
        RecordingJobScheduler.gWork.clear();
        latestVersion(2, "DownloadBackground", mServer.url("ez-2.0.apk"));
        DocumentsActivity activity = start();
        assertEquals(0, updateDialogCount(activity));
        // The background mode shows no dialog but sets the static flag while work is pending.
        assertTrue(UpdateController.gIsDownloadingBackground);
        // The job is looked up by the id it is scheduled under, and must target the background
        // download service.
        JobInfo job = mApp.getSystemService(JobScheduler.class).getPendingJob(2018112210);
        assertEquals(DownloadBackgroundService4Update.class.getName(), job.getService().getClassName());

        // The scheduler runs the job with the enqueued work.
        final JobWorkItem[] queue = {RecordingJobScheduler.gWork.get(0)};
        // Opened by completeWork, which the service calls once it has finished the work item.
        final CountDownLatch completed = new CountDownLatch(1);
        // A one-slot array lets the anonymous callback hand out the item once and then null. A
        // null from dequeueWork tells the job there is no more work.
        startJob(Robolectric.buildService(DownloadBackgroundService4Update.class).create().get(), 2018112210, new IJobCallback.Default() {
            @Override
            public synchronized JobWorkItem dequeueWork(int jobId) {
                // synchronized because the job's worker thread calls this while the test thread
                // waits.
                JobWorkItem item = queue[0];
                queue[0] = null;
                return item;
            }

            @Override
            public boolean completeWork(int jobId, int workId) {
                completed.countDown();
                return true;
            }
        });
        // Blocks until the work is reported complete, or fails after 30 seconds.
        assertTrue(completed.await(30, TimeUnit.SECONDS));
        // The flag is cleared once the background work has finished.
        assertFalse(UpdateController.gIsDownloadingBackground);
        // The finished download is not announced on the screen that is already open.
        assertEquals(0, updateDialogCount(activity));

        // The next start offers to install what was downloaded, with the version's descriptions.
        activity = start();
        AlertDialog dialog = updateDialog(activity, "UpdateDialogFragment");
        assertEquals("[New version 2.0, Faster copy, New themes]", texts(dialog));
        // With the apk already downloaded, the positive button offers to install instead of to
        // update.
        assertEquals("Install", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertInstallPrompt(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void updateDialogActivityShowsPassedVersion() {
        UpdateController.VersionInfo versionInfo = new UpdateController.VersionInfo();
        versionInfo.versionCode = 5;
        versionInfo.versionName = "5.0";
        versionInfo.descriptions = new String[]{"Cloud drives"};
        versionInfo.updateMode = UpdateController.UpdateMode.OpenUrl;
        // The dialog activity receives the version under KEY_VERSION_INFO rather than reading
        // remote config.
        Intent intent = new Intent(mApp, UpdateDialogActivity.class).putExtra(UpdateDialogActivity.KEY_VERSION_INFO, versionInfo);
        ActivityController<UpdateDialogActivity> controller = Robolectric.buildActivity(UpdateDialogActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog activity uses its own tag, distinct from the one DocumentsActivity uses.
        AlertDialog dialog = updateDialog(controller.get(), "UpdateDialogFragmentInDialogActivity");
        assertTrue(dialog.isShowing());
        assertEquals("[New version 5.0, Cloud drives]", texts(dialog));
        // Rotated, the restored dialog is the only one.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // After recreate, the restored fragment is the only one, so the activity does not add a
        // second dialog on top of it.
        assertEquals(1, updateDialogCount(controller.get()));
    }
}
