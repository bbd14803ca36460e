/*
 * Decides when to offer an app update and keeps the state of a background APK download across
 * calls. A check first looks for an APK already downloaded in the background and newer than the
 * running build, and shows UpdateDialogFragment for it. Otherwise, at most once a day, it reads
 * the latest version from remote config and, by update mode, either shows the dialog at once or
 * starts DownloadBackgroundService4Update. The onDownloadApk callbacks record a finished
 * background file under the DownloadedApk keys in ConfigProxy, and a static flag keeps a second
 * background download from starting meanwhile. init must come before any check, or the checks
 * throw IllegalStateException.
 */
package com.welvelix.common.appupdate;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.welvelix.common.util.DebugUtils;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.welvelix.common.AppRemoteConfigController;
import com.welvelix.common.ConfigProxy;
import com.welvelix.common.ThLog;
import com.welvelix.common.util.AndroidUtils;
import com.welvelix.common.util.FileUtils;

import java.io.File;
import java.util.Locale;

public class UpdateController {
    public static final ThLog gDebug = ThLog.createCommonLogger(ThLog.getDecryptedLogTag(""));

    public static UpdateController gInstance;
    /**
     * Raised when a background download starts and lowered only by the complete, failed or
     * cancelled callbacks for DownloadBackground mode; while it is true, checkUpdateAutomatically
     * starts no new download, and volatile makes a change on one thread visible to the others.
     */
    public static volatile boolean gIsDownloadingBackground = false;

    /**
     * Key-value store named UpdateController that holds the DownloadedApk entries,
     * SkippedLatestVersionCode and LastUpdateCheckTimeInLocal.
     */
    public ConfigProxy mConfigProxy = new ConfigProxy("UpdateController");
    /**
     * Supplies the running build's version code; it stays null until init, and each method that
     * reads it throws IllegalStateException first.
     */
    public UpdateInitParamCallback mInitParamCallback;

    /**
     * Lazily creates the shared instance on first call, taking the class lock only while it is
     * still null.
     */
    public static UpdateController getInstance() {
        if (gInstance == null) {
            synchronized (UpdateController.class) {
                if (gInstance == null) {
                    gInstance = new UpdateController();
                }
            }
        }
        return gInstance;
    }

    public void init(UpdateInitParamCallback callback) {
        mInitParamCallback = callback;
    }

    // 检查后台已下载的Apk，可用时展示更新对话框
    public boolean checkBackgroundDownloadedApk(FragmentActivity fragmentActivity) {
        // Returns true only when the dialog was shown; a null or finishing activity gives false
        // and changes no stored state.
        if (fragmentActivity == null || fragmentActivity.isFinishing()) {
            return false;
        }

        if (mInitParamCallback == null) {
            throw new IllegalStateException("Not inited");
        }

        // Each failure below (no path, missing file, version not newer) calls resetUpdateInfo,
        // which clears every DownloadedApk entry and deletes the stored file, so the same stale
        // download is not offered again.
        String downloadedApkFilePath = mConfigProxy.getValue(fragmentActivity, "DownloadedApkFilePath", null);
        if (TextUtils.isEmpty(downloadedApkFilePath)) {
            gDebug.i("No DownloadedApkFilePath, reset update info.");
            resetUpdateInfo(fragmentActivity, mConfigProxy);
            return false;
        }

        File downloadedApkFile = new File(downloadedApkFilePath);
        if (!downloadedApkFile.exists()) {
            gDebug.i("DownloadedApkFile does not exist, reset update info, DownloadedApkFilePath=" + downloadedApkFilePath);
            resetUpdateInfo(fragmentActivity, mConfigProxy);
            return false;
        }

        long downloadedApkVersionCode = mConfigProxy.getValue(fragmentActivity, "DownloadedApkVersionCode", 0L);
        int currentVersionCode = mInitParamCallback.getVersionCode();
        // A reset leaves the stored code at 0, which always fails this test; an APK of 120 against
        // a running 120 is also discarded, because it must be strictly newer.
        if (downloadedApkVersionCode <= currentVersionCode) {
            gDebug.i("DownloadedApk version is not bigger than current version, downloadedApkVersionCode=" + downloadedApkVersionCode + ", currentVersionCode=" + currentVersionCode);
            resetUpdateInfo(fragmentActivity, mConfigProxy);
            return false;
        }

        // Downloaded apk is available
        gDebug.i("DownloadedApk for update is available, " + currentVersionCode + " -> " + downloadedApkVersionCode);
        VersionInfo versionInfo = new VersionInfo();
        versionInfo.updateMode = UpdateMode.DownloadBackground;
        versionInfo.versionName = mConfigProxy.getValue(fragmentActivity, "DownloadedApkVersionName", null);
        versionInfo.minSkippableVersionCode = mConfigProxy.getValue(fragmentActivity, "DownloadedApkMinSkippableVersionCode", 0L);
        String joinedDescriptions = mConfigProxy.getValue(fragmentActivity, "DownloadedApkVersionDescription", null);
        // onDownloadApkComplete joins descriptions with a trailing '|'; split rebuilds the array
        // and drops the final empty piece, so "a|b|" gives [a, b].
        if (joinedDescriptions != null) {
            versionInfo.descriptions = joinedDescriptions.split("\\|");
        }
        versionInfo.apkFilePath = downloadedApkFilePath;

        DialogFragment dialogFragment = UpdateDialogFragment.newInstance(versionInfo);
        dialogFragment.show(fragmentActivity.getSupportFragmentManager(), "UpdateDialogFragment");
        return true;
    }


    /**
     * A pending downloaded APK takes priority. Otherwise the remote check runs only when more than
     * 86,400,000 ms (24 hours) have passed; with a last check at 1,000 ms, the next one runs at
     * 86,401,001 ms or later.
     */
    public void checkDaily(FragmentActivity fragmentActivity) {
        UpdateController updateController = UpdateController.getInstance();
        boolean isShowing = updateController.checkBackgroundDownloadedApk(fragmentActivity);
        if (isShowing) {
            return;
        }

        long now = System.currentTimeMillis();
        long lastCheckTime = mConfigProxy.getValue(fragmentActivity, "LastUpdateCheckTimeInLocal", 0L);
        if ((now - lastCheckTime) > 86400000L) {
            // The time is stored before the check runs, so a check that stops early, for example
            // because remote config is not ready, still uses up the day's slot.
            mConfigProxy.setValue(fragmentActivity, "LastUpdateCheckTimeInLocal", now);

            updateController.checkUpdateAutomatically(fragmentActivity);
        } else {
            gDebug.d("Cancel check version, less than one day");
        }
    }

    // 自动检查更新
    public void checkUpdateAutomatically(FragmentActivity fragmentActivity) {
        if (fragmentActivity == null || fragmentActivity.isFinishing()) {
            return;
        }

        if (mInitParamCallback == null) {
            throw new IllegalStateException("Not inited");
        }

        // The application context serves config reads and the cache-folder lookup; showing dialogs
        // still needs the activity.
        Context context = fragmentActivity.getApplicationContext();

        int currentVersionCode = mInitParamCallback.getVersionCode();
        gDebug.d("Check new version. Current version: " + currentVersionCode);

        // 读取线上的最新版本信息
        VersionInfo latestVersionInfo = loadLatestVersionInfo();
        if (latestVersionInfo == null) {
            return;
        }

        gDebug.d("Version from GTM: " + latestVersionInfo.versionCode);
        if (latestVersionInfo.versionCode <= currentVersionCode) {
            gDebug.d("No new version found");
            return;
        }

        // Three gates apply in order: config ready, remote version newer than the running one, and
        // newer than any version the user skipped. With current 100 and remote 105, a skipped 105
        // stops here, while a skipped 104 goes on.
        long skippedVersionCode = mConfigProxy.getValue(context, "SkippedLatestVersionCode", 0L);
        if (latestVersionInfo.versionCode <= skippedVersionCode) {
            gDebug.i("Version is skipped, skipped version code=" + skippedVersionCode);
        } else {
            gDebug.i("Got new version from GTM, " + latestVersionInfo.versionCode + "-" + latestVersionInfo.versionName);
            // For these modes the dialog is shown at once, after any stored background-download
            // record and the whole download folder, which is the cache directory itself, are
            // removed.
            if (latestVersionInfo.updateMode == UpdateMode.OpenUrl || latestVersionInfo.updateMode == UpdateMode.DownloadForeground) {

                // 清除后台下载的Apk的信息
                resetUpdateInfo(context, mConfigProxy);

                // 清除所有下载的Apk文件
                String folderPath = buildDownloadFolderPath(context);
                File downloadFolder = new File(folderPath);
                FileUtils.deleteRecursively(downloadFolder);

                // 弹出更新提示对话框
                DialogFragment dialogFragment = UpdateDialogFragment.newInstance(latestVersionInfo);
                dialogFragment.show(fragmentActivity.getSupportFragmentManager(), "UpdateDialogFragment");

            } else if (latestVersionInfo.updateMode == UpdateMode.DownloadBackground) {
                // 后台下载

                // 检查是否已经下载过Apk，如果已下载的是这个版本就弹出确定是否安装的对话框
                String downloadedApkFilePath = mConfigProxy.getValue(fragmentActivity, "DownloadedApkFilePath", null);
                if (!TextUtils.isEmpty(downloadedApkFilePath)) {
                    File downloadedApkFile = new File(downloadedApkFilePath);
                    if (downloadedApkFile.exists()) {
                        long backDownloadedApkVersionCode = mConfigProxy.getValue(fragmentActivity, "DownloadedApkVersionCode", 0L);
                        // An apk of an older version is replaced by a download of this one below.
                        if (backDownloadedApkVersionCode == latestVersionInfo.versionCode) {
                            gDebug.i("Apk of this version has already been downloaded, ask user to install it directly.");
                            latestVersionInfo.apkFilePath = downloadedApkFilePath;
                            DialogFragment dialogFragment = UpdateDialogFragment.newInstance(latestVersionInfo);
                            dialogFragment.show(fragmentActivity.getSupportFragmentManager(), "UpdateDialogFragment");

                            return;
                        }
                    }

                }

                // 启动后台升级Service
                if (gIsDownloadingBackground) {
                    gDebug.i("Already being downloading apk background, skip it.");
                } else {
                    // The flag is raised before the service starts, so a check during the download
                    // takes the branch above.
                    gIsDownloadingBackground = true;
                    // The target is the download folder joined with a file name taken from the
                    // URL.
                    latestVersionInfo.apkFilePath = buildDownloadFilePath(fragmentActivity, latestVersionInfo.downloadUrl);
                    DownloadBackgroundService4Update.startDownloadApk(fragmentActivity, latestVersionInfo);
                }
            } else {
                gDebug.e("Should not be here!");
            }

        }
    }

    // 从远程配置读取最新版本信息，配置未就绪时返回null
    private VersionInfo loadLatestVersionInfo() {

        // Null here makes checkUpdateAutomatically return without doing anything.
        if (!AppRemoteConfigController.getInstance().isReady()) {
            return null;
        }

        // 读取基本信息
        VersionInfo latestVersionInfo = new VersionInfo();
        latestVersionInfo.versionCode = AppRemoteConfigController.getInstance().getLong("LatestVersionCode", 0L);
        latestVersionInfo.versionName = AppRemoteConfigController.getInstance().getString("LatestVersionName", null);

        // 读取versionDescription
        Locale locale = DebugUtils.getLocale();
        if (locale != null) {
            latestVersionInfo.descriptions = AppRemoteConfigController.getInstance().getStringArray(
                    "LatestVersionDescription_" + locale.getLanguage().toLowerCase() + "_" + locale.getCountry().toUpperCase(), null);
            if (latestVersionInfo.descriptions == null) {
                latestVersionInfo.descriptions = AppRemoteConfigController.getInstance().getStringArray(
                        "LatestVersionDescription_" + locale.getLanguage().toLowerCase(), null);
            }
        }

        if (latestVersionInfo.descriptions == null) {
            latestVersionInfo.descriptions = AppRemoteConfigController.getInstance().getStringArray(
                    "LatestVersionDescription", null);
        }

        if (latestVersionInfo.descriptions != null && latestVersionInfo.descriptions.length > 0) {
            for (int i = 0; i < latestVersionInfo.descriptions.length; i++) {
                // Entries are trimmed in place, so stray spaces around each configured line are
                // not shown.
                latestVersionInfo.descriptions[i] = latestVersionInfo.descriptions[i].trim();
            }
        }

        // 读取更新方式
        String downloadModeValue = AppRemoteConfigController.getInstance().getString("LatestVersionUpdateMode", null);
        // Matching ignores case, so "downloadbackground" selects DownloadBackground; a missing
        // value (null) or an unknown value falls back to OpenUrl.
        if (UpdateMode.OpenUrl.mName.equalsIgnoreCase(downloadModeValue)) {
            latestVersionInfo.updateMode = UpdateMode.OpenUrl;
        } else if (UpdateMode.DownloadForeground.mName.equalsIgnoreCase(downloadModeValue)) {
            latestVersionInfo.updateMode = UpdateMode.DownloadForeground;
        } else if (UpdateMode.DownloadBackground.mName.equalsIgnoreCase(downloadModeValue)) {
            latestVersionInfo.updateMode = UpdateMode.DownloadBackground;
        } else {
            latestVersionInfo.updateMode = UpdateMode.OpenUrl;
        }

        latestVersionInfo.downloadUrl = AppRemoteConfigController.getInstance().getString("LatestVersionDownloadUrl", null);
        latestVersionInfo.MD5 = AppRemoteConfigController.getInstance().getString("LatestVersionApkMd5", null);

        // The default of 0 makes any version skippable, because isVersionSkippable compares the
        // running code with >= against it.
        latestVersionInfo.minSkippableVersionCode = AppRemoteConfigController.getInstance().getLong("gv_LatestVersionMinSkippableVersionCode", 0L);

        gDebug.d(latestVersionInfo.toString());
        return latestVersionInfo;
    }

    // 判断版本是否可以跳过
    public boolean isVersionSkippable(VersionInfo versionInfo) {
        if (mInitParamCallback == null) {
            throw new IllegalStateException("Not inited");
        }

        // For example, running 100 with a minimum of 90 is skippable, and running 80 with a
        // minimum of 90 is not.
        int versionCode = mInitParamCallback.getVersionCode();
        gDebug.d("versionCode: " + versionCode + ", minSkippableVersionCode: " + versionInfo.minSkippableVersionCode);
        return versionCode >= versionInfo.minSkippableVersionCode;
    }

    // 用户点击跳过更新
    public void onUpdateNegativeButtonClick(UpdateDialogFragment dialogFragment, VersionInfo versionInfo) {
        gDebug.i("User clicked negative button");

        // Without an attached activity there is no context to store the skip, so nothing is
        // changed.
        if (dialogFragment == null || dialogFragment.getActivity() == null) {
            gDebug.e("dialogFragment or activity is null");
            return;
        }

        Context context = dialogFragment.getActivity().getApplicationContext();

        if (isVersionSkippable(versionInfo)) {
            gDebug.i("Version is skippable, reset update info and delete downloaded file");

            // 跳过这个版本的更新
            mConfigProxy.setValue(context, "SkippedLatestVersionCode", versionInfo.versionCode);

            // 清除后台下载的Apk的信息
            resetUpdateInfo(context, mConfigProxy);

            // 清除所有下载的Apk文件
            String folderPath = buildDownloadFolderPath(context);
            File downloadFolder = new File(folderPath);
            FileUtils.deleteRecursively(downloadFolder);

        } else {
            gDebug.i("Version is not skippable, do nothing");
        }
    }

    /**
     * A foreground download opens the installer at once through ACTION_VIEW with the APK MIME type
     * and read access to the file URI; FLAG_ACTIVITY_NEW_TASK is required because the context may
     * not be an activity.
     */
    public void onDownloadApkComplete(Context context, VersionInfo versionInfo) {
        if (versionInfo.updateMode == UpdateMode.DownloadForeground) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(AndroidUtils.getFileUri(context, new File(versionInfo.apkFilePath)), "application/vnd.android.package-archive");
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(i);
        } else if (versionInfo.updateMode == UpdateMode.DownloadBackground) {
            // A background download is only recorded here; checkBackgroundDownloadedApk reads
            // these same keys later, so the key names on both sides must match.
            mConfigProxy.setValue(context, "DownloadedApkVersionCode", versionInfo.versionCode);
            mConfigProxy.setValue(context, "DownloadedApkVersionName", versionInfo.versionName);

            // Entries are joined with a trailing '|', so [a, b] is stored as "a|b|", while a null
            // or empty array stores null. Text that contains '|' comes back as extra entries.
            StringBuilder stringBuilder = null;
            if (versionInfo.descriptions != null && versionInfo.descriptions.length > 0) {
                stringBuilder = new StringBuilder();
                for (String description : versionInfo.descriptions) {
                    stringBuilder.append(description).append("|");
                }
            }
            mConfigProxy.setValue(context, "DownloadedApkVersionDescription", stringBuilder != null ? stringBuilder.toString() : null);


            mConfigProxy.setValue(context, "DownloadedApkFilePath", versionInfo.apkFilePath);
            mConfigProxy.setValue(context, "DownloadedApkMinSkippableVersionCode", versionInfo.minSkippableVersionCode);

            // Lowered only after every key is written, so the next check sees a complete record.
            gIsDownloadingBackground = false;
        } else {
            gDebug.e("Unexpected update mode: " + versionInfo.updateMode);
        }
    }

    public void onDownloadApkFailed(VersionInfo versionInfo) {
        // Only background downloads raise the flag, so only they lower it.
        if (versionInfo.updateMode == UpdateMode.DownloadBackground) {
            gIsDownloadingBackground = false;
        }
    }

    public void onDownloadApkCancelled(VersionInfo versionInfo) {
        if (versionInfo.updateMode == UpdateMode.DownloadBackground) {
            gIsDownloadingBackground = false;
        }
    }

    /**
     * getVersionCode gives the running build's version used in every comparison here.
     */
    public interface UpdateInitParamCallback {
        int getVersionCode();

        Context getContext();

        boolean isInChinaMainLand();
    }

    /**
     * The external cache directory is preferred; when it is unavailable (null), the internal cache
     * directory is used instead.
     */
    public static String buildDownloadFolderPath(Context context) {
        File externalCacheDirFile = context.getExternalCacheDir();
        if (externalCacheDirFile == null) {
            externalCacheDirFile = context.getCacheDir();
        }

        return externalCacheDirFile.getAbsolutePath();
    }

    public static String buildDownloadFilePath(Context context, String downloadUrl) {
        String apkFileName = FileUtils.getFileNameFromUrl(downloadUrl);
        // The URL-derived file name is joined to the download folder, and
        // FileUtils.getNewNameIfExists then picks the final file.
        String apkFilePath = buildDownloadFolderPath(context) + File.separator + apkFileName;

        File file = new File(apkFilePath);
        File newNameIfExist = FileUtils.getNewNameIfExists(file);
        return newNameIfExist.getAbsolutePath();
    }

    /**
     * The stored path is read before it is cleared, so the file it names can still be deleted. The
     * version code reset to 0 makes checkBackgroundDownloadedApk reject any leftover state.
     */
    public static void resetUpdateInfo(Context context, ConfigProxy configProxy) {
        configProxy.setValue(context, "DownloadedApkVersionCode", 0L);
        configProxy.setValue(context, "DownloadedApkVersionName", null);
        configProxy.setValue(context, "DownloadedApkVersionDescription", null);
        configProxy.setValue(context, "DownloadedApkMinSkippableVersionCode", 0L);

        String downloadedApkFile = configProxy.getValue(context, "DownloadedApkFilePath", null);
        if (downloadedApkFile != null) {
            File file = new File(downloadedApkFile);
            if (file.exists()) {
                file.delete();
            }
        }

        configProxy.setValue(context, "DownloadedApkFilePath", null);
    }

    public enum UpdateMode {
        OpenUrl("OpenUrl"),
        DownloadForeground("DownloadForeground"),
        DownloadBackground("DownloadBackground");

        /**
         * mName is the spelling matched against remote config in loadLatestVersionInfo, while
         * parceling uses name(); the two are equal for each constant.
         */
        public String mName;

        UpdateMode(String name) {
            mName = name;
        }
    }

    public static class VersionInfo implements Parcelable {
        public long versionCode;
        public String versionName;

        public String[] descriptions;
        public UpdateMode updateMode;
        public long minSkippableVersionCode = 0;

        public String downloadUrl;
        public String MD5;
        public String apkFilePath;

        public VersionInfo() {
        }

        @Override
        public String toString() {
            return ("versionCode: " + versionCode + "\n")
                    + ("versionName: " + versionName + "\n")
                    + ("descriptions: " + (descriptions != null ? descriptions.length : 0) + "\n")
                    + ("updateMode: " + updateMode + "\n")
                    + ("minSkippableVersionCode: " + minSkippableVersionCode + "\n")
                    + ("downloadUrl: " + downloadUrl + "")
                    + MD5;
        }

        public VersionInfo(Parcel in) {
            // Fields are read in exactly the order writeToParcel writes them; changing one side
            // alone shifts every later field. A mode written as null is restored as null.
            versionCode = in.readLong();
            versionName = in.readString();
            descriptions = in.createStringArray();
            String updateModeStr = in.readString();
            if (updateModeStr != null) {
                updateMode = UpdateMode.valueOf(updateModeStr);
            }
            minSkippableVersionCode = in.readLong();
            downloadUrl = in.readString();
            MD5 = in.readString();
            apkFilePath = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(versionCode);
            dest.writeString(versionName);
            dest.writeStringArray(descriptions);
            dest.writeString(updateMode == null ? null : updateMode.name());
            dest.writeLong(minSkippableVersionCode);
            dest.writeString(downloadUrl);
            dest.writeString(MD5);
            dest.writeString(apkFilePath);
        }

        public static final Creator<VersionInfo> CREATOR = new Creator<VersionInfo>() {
            @Override
            public VersionInfo createFromParcel(Parcel in) {
                return new VersionInfo(in);
            }

            @Override
            public VersionInfo[] newArray(int size) {
                return new VersionInfo[size];
            }
        };
    }
}
