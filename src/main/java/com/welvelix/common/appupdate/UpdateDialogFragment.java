/*
 * Builds the update prompt for one UpdateController.VersionInfo passed through the fragment
 * arguments, and acts on the version's update mode when the user accepts. The positive button
 * opens a URL or the market page, starts a foreground APK download, or launches the installer for
 * an APK that is already on disk. The negative button hands the decision back to UpdateController.
 * Release notes are shown in a list when the version carries descriptions; otherwise the dialog
 * shows a plain title and message. newInstance must be used so that onCreateDialog finds the
 * VersionInfo under the "versionInfo" key.
 */
package com.welvelix.common.appupdate;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import com.welvelix.common.util.NavUtils;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.welvelix.common.ui.dialog.ThinkDialogFragment;
import com.welvelix.common.util.AndroidUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class UpdateDialogFragment extends ThinkDialogFragment {

    /**
     * Stores the VersionInfo as a Parcelable argument, so it is still there when the fragment is
     * re-created after a configuration change.
     */
    public static UpdateDialogFragment newInstance(UpdateController.VersionInfo versionInfo) {
        UpdateDialogFragment fragment = new UpdateDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable("versionInfo", versionInfo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Missing arguments, no host activity and no VersionInfo each fall back to
        // returnEmptyDialogAndDismiss, so no partly built dialog is ever returned.
        final Bundle arguments = getArguments();
        if (arguments == null) {
            return returnEmptyDialogAndDismiss();
        }

        if (getActivity() == null) {
            return returnEmptyDialogAndDismiss();
        }

        final UpdateController.VersionInfo versionInfo = arguments.getParcelable("versionInfo");
        if(versionInfo == null) {
            return returnEmptyDialogAndDismiss();
        }

        View view = View.inflate(getActivity(), R.layout.dialog_update, null);

        // DownloadBackground means the APK has already been fetched, so the button reads
        // "install"; every other mode reads "update".
        int upgradeButtonStringId = R.string.update;
        if (versionInfo.updateMode == UpdateController.UpdateMode.DownloadBackground) {
            upgradeButtonStringId = R.string.install;
        }

        ThinkDialogFragment.Builder builder = new ThinkDialogFragment.Builder(getActivity());
        builder.mTitleViewResId = R.layout.dialog_title_view;
        builder.mImageTitleBgResId = R.color.white;
        builder.setPositiveButton(upgradeButtonStringId, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        UpdateController controller = UpdateController.getInstance();
                        Fragment fragment = UpdateDialogFragment.this;
                        // The OpenUrl fallback below reads isInChinaMainLand from this callback,
                        // so a click before UpdateController is initialised fails loudly here
                        // instead.
                        if (controller.mInitParamCallback == null) {
                            throw new IllegalStateException("Not inited");
                        }
                        Activity activity = fragment.getActivity();
                        if (activity == null) {
                            return;
                        }
                        UpdateController.UpdateMode updateMode = versionInfo.updateMode;
                        if (updateMode == UpdateController.UpdateMode.OpenUrl) {
                            if (!TextUtils.isEmpty(versionInfo.downloadUrl)) {
                                // FLAG_ACTIVITY_NEW_TASK lets the browser or market app open in
                                // its own task; if no app can handle the URL, the error is only
                                // logged and the dialog stays as it is.
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(versionInfo.downloadUrl));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                try {
                                    fragment.getActivity().startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                    UpdateController.gDebug.e("Exception when open url", e);
                                }
                            } else {
                                // No url given, fall back to the app market page
                                NavUtils.goToMarket(activity, activity.getApplicationContext().getPackageName(), null,
                                        null, null,
                                        !controller.mInitParamCallback.isInChinaMainLand());
                            }
                        } else if (updateMode == UpdateController.UpdateMode.DownloadForeground) {
                            // Both a URL and an MD5 are required before downloading; if either is
                            // empty, nothing starts and only an error is logged.
                            if (!TextUtils.isEmpty(versionInfo.downloadUrl) && !TextUtils.isEmpty(versionInfo.MD5)) {
                                // The target path is written into the same VersionInfo object that
                                // is then handed to the download service, so the path travels with
                                // the download request.
                                versionInfo.apkFilePath = UpdateController.buildDownloadFilePath(
                                        activity.getApplicationContext(), versionInfo.downloadUrl);
                                DownloadForegroundService4Update.startDownloadApk(activity.getApplicationContext(),
                                        versionInfo);
                            } else {
                                UpdateController.gDebug.e("No downloadUrl or md5 information for update");
                            }
                        } else if (updateMode == UpdateController.UpdateMode.DownloadBackground) {
                            // The apk is already downloaded, install it
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(AndroidUtils.getFileUri(activity, new File(versionInfo.apkFilePath)),
                                    "application/vnd.android.package-archive");
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // The installer receives the file through the URI from
                            // AndroidUtils.getFileUri, and this flag grants the receiving activity
                            // read access to that URI.
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            activity.startActivity(intent);
                        }
                    }
                });
        // The label is "skip" when the controller marks this version as skippable and "not now"
        // otherwise, and the click handling is left to onUpdateNegativeButtonClick in either case.
        builder.setNegativeButton(UpdateController.getInstance().isVersionSkippable(versionInfo) ? R.string.skip : R.string.not_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        UpdateController.getInstance().onUpdateNegativeButtonClick(UpdateDialogFragment.this, versionInfo);
                    }
                });

        if (versionInfo.descriptions != null && versionInfo.descriptions.length > 0) {
            ListView listView = view.findViewById(R.id.lv_update);
            String[] from = {"ItemMessage"};
            int[] to = {R.id.tv_list_item_update_content};
            // Each description becomes a one-entry map under "ItemMessage"; SimpleAdapter maps
            // that key to the item's text view through from/to.
            ArrayList<HashMap<String, String>> data = new ArrayList<>();
            for (String description : versionInfo.descriptions) {
                HashMap<String, String> map = new HashMap<>();
                map.put("ItemMessage", description);
                data.add(map);
            }

            SimpleAdapter listAdapter = new SimpleAdapter(getActivity(), data, R.layout.dialog_update_item, from,
                    to);
            listAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {
                @Override
                public boolean setViewValue(View view, Object data, String textRepresentation) {
                    //判断是否为我们要处理的对象
                    if (data == null) {
                        // Returning false hands null values back to SimpleAdapter's default
                        // binding.
                        return false;
                    }
                    if (view.getId() == R.id.tv_list_item_update_content) {
                        ((TextView) view).setText((String) data);
                    }
                    // Returning true tells SimpleAdapter that this view is fully bound, so it
                    // skips its own binding.
                    return true;
                }
            });
            listView.setAdapter(listAdapter);
            TextView tvVersion = view.findViewById(R.id.tv_title);
            tvVersion.setText(getString(R.string.update_title_with_version, versionInfo.versionName));
            builder.mContentView = view;
        } else {
            // Without descriptions, the version title and the generic message are set on the
            // builder directly, and the inflated layout is not used.
            String title = getString(R.string.update_title_with_version, versionInfo.versionName);
            String message = getString(R.string.dialog_message_update_new_version);
            builder.mTitle = title;
            builder.mMessageCharSequence = message;
        }

        return builder.create();
    }

    @Override
    public void onStart() {
        // Runs after super.onStart(), which shows the dialog; the AlertDialog buttons only exist
        // once the dialog has been created and shown.
        super.onStart();

        Context context = getContext();
        if (context != null) {
            ((AlertDialog)getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(context, R.color.th_text_gray));
        }
    }
}
