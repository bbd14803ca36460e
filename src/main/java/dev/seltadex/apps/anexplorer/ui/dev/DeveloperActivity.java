/*
 * Builds a developer settings screen out of three ThinkList lists: an info list that
 * fillDataOfInfos rebuilds, a diagnostic list of toggles plus a Glide cache action, and an
 * advanced list that opens AdsDebugActivity. Clicks are routed by item id: each row gets one of
 * three listener fields, and that listener switches on the tapped row's id, so a row's id must
 * match a case in the listener attached to it. Several toggles write a flag through
 * MainConfigHost.gConfigProxy and then kill the process. Three nested dialog fragments edit the
 * fake region, the first install time and the user random number; the first two reach back into
 * the activity to update its rows.
 */
package dev.seltadex.apps.anexplorer.ui.dev;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.google.firebase.iid.FirebaseInstanceId;
import com.welvelix.common.FrcHelper;
import com.welvelix.common.GtmHelper;
import com.welvelix.common.ThLog;
import com.welvelix.common.ui.activity.ThemedBaseActivity;
import com.welvelix.common.ui.dialog.ThinkDialogFragment;
import com.welvelix.common.ui.thinklist.ThinkList;
import com.welvelix.common.ui.thinklist.ThinkListAdapter;
import com.welvelix.common.ui.thinklist.ThinkListItem;
import com.welvelix.common.ui.thinklist.ThinkListItemView;
import com.welvelix.common.ui.thinklist.ThinkListItemViewOperation;
import com.welvelix.common.ui.thinklist.ThinkListItemViewTextKeyValue;
import com.welvelix.common.ui.thinklist.ThinkListItemViewToggle;
import com.welvelix.common.ui.view.TitleBar;

import dev.seltadex.apps.anexplorer.ads.AdsDebugActivity;
import dev.seltadex.apps.anexplorer.common.FEUtil;
import dev.seltadex.apps.anexplorer.common.MainConfigHost;

import es.fileexplorer.filebrowser.ezfilemanager.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Screen whose rows are built in onCreate and fillDataOfInfos and whose behaviour lives in the
 * listener fields below, keyed by the integer ids given to each row.
 */
public class DeveloperActivity extends ThemedBaseActivity {
    /**
     * Adapter of the diagnostic list, kept so the toggle listener and UseFakeRegionDialogFragment
     * can find the fake region row with getItemByItemId(19); it is null until onCreate assigns it.
     */
    public ThinkListAdapter mDiagnosticAdapter;

    /**
     * Handles taps on operation rows with ids 45 (Ads Debug) and 22 (Clear Glide Cache); any other
     * id falls through and does nothing.
     */
    public ThinkListItemView.OnThinkItemClickListener mDeveloperOperationClickListener = new ThinkListItemView.OnThinkItemClickListener() {
        @Override
        public void onThinkItemClick(View view, int position, int itemId) {
            switch (itemId) {
                case 45:
                    startActivity(new Intent(DeveloperActivity.this, AdsDebugActivity.class));
                    break;
                case 22:
                    // Glide's disk cache must be cleared off the main thread, so it runs on a
                    // throwaway thread, while the memory cache is cleared on the main thread
                    // below.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Glide.get(getApplicationContext()).clearDiskCache();
                        }
                    }).start();
                    Glide.get(getApplicationContext()).clearMemory();
                    // The toast is shown right away and does not wait for the disk clearing thread
                    // to finish.
                    Toast.makeText(DeveloperActivity.this, "Glide cache cleared!", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     * Toggle handler shared by the diagnostic toggles and the GTM, FRC and force refresh toggles
     * of the info list.
     */
    public ThinkListItemViewToggle.OnToggleButtonClickListener mDeveloperToggleClickListener = new ThinkListItemViewToggle.OnToggleButtonClickListener() {
        @Override
        public boolean beforeToggleButtonSwitched(View view, int position, int itemId, boolean toggleOn) {
            // Only item 19 with toggleOn false is intercepted; every other toggle is allowed to
            // switch by returning true.
            if (itemId != 19 || toggleOn) {
                return true;
            }
            // Turning fake region on: ask for the region first, the dialog switches the toggle itself
            UseFakeRegionDialogFragment useShareTokenFragment = new UseFakeRegionDialogFragment();
            useShareTokenFragment.show(getSupportFragmentManager(), "UseFakeRegionDialogFragment");
            // Returning false vetoes the switch, so the row stays as it is until the dialog
            // confirms a region.
            return false;
        }

        @Override
        public void afterToggleButtonSwitched(View view, int position, int itemId, boolean toggleOn) {
            // Runs after the switch has happened, with toggleOn as the new state.
            switch (itemId) {
                case 7:
                    // No row built in this class gives a toggle the id 7, so this copy is only
                    // reached if such a toggle exists; the info list's id 7 row is an operation
                    // handled by mInfoOperationClickListener.
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText(null, FirebaseInstanceId.getInstance().getId());
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(DeveloperActivity.this, "Already copied to ClipBoard.", Toast.LENGTH_SHORT).show();
                    break;
                case 43:
                    // The flag is stored first and the process is killed immediately after, so
                    // nothing else in this activity runs and the stored value is what the next
                    // start of the app sees; ids 41 and 5 follow the same pattern.
                    MainConfigHost.gConfigProxy.setValue(DeveloperActivity.this, "frc_test_enabled", toggleOn);
                    android.os.Process.killProcess(android.os.Process.myPid());
                    break;
                case 41:
                    MainConfigHost.gConfigProxy.setValue(DeveloperActivity.this, "frc_force_refresh_enabled", toggleOn);
                    android.os.Process.killProcess(android.os.Process.myPid());
                    break;
                case 5:
                    MainConfigHost.gConfigProxy.setValue(DeveloperActivity.this, "gtm_test_enabled", toggleOn);
                    android.os.Process.killProcess(android.os.Process.myPid());
                    break;
                case 8:
                    // Besides storing the flag, this changes ThLog.gLogLevel in memory at once, so
                    // unlike the test toggles it needs no process restart.
                    MainConfigHost.gConfigProxy.setValue(DeveloperActivity.this, "debug_enabled", toggleOn);
                    if (toggleOn) {
                        ThLog.gLogLevel = 1;
                    } else {
                        ThLog.gLogLevel = 6;
                    }
                    break;
                case 19:
                    // Only the off direction is handled here; turning the region on goes through
                    // UseFakeRegionDialogFragment, which updates the row itself.
                    if (!toggleOn) {
                        // Passing null clears the stored fake region; the row's comment is then
                        // recomputed with FEUtil.getRegion so it shows the region in effect
                        // without the override.
                        MainConfigHost.setFakeRegion(DeveloperActivity.this, null);
                        ((ThinkListItemViewToggle) mDiagnosticAdapter.getItemByItemId(19)).setComment(FEUtil.getRegion(DeveloperActivity.this));
                    }
                    break;
            }
        }
    };

    /**
     * Handles taps on the info list's operation rows: 8 refreshes GTM, 7 copies the Firebase
     * instance id, 6 refreshes remote config, 0 opens the install time dialog and 4 opens the
     * random number dialog.
     */
    public ThinkListItemView.OnThinkItemClickListener mInfoOperationClickListener = new ThinkListItemView.OnThinkItemClickListener() {
        @Override
        public void onThinkItemClick(View view, int position, int itemId) {
            switch (itemId) {
                case 8:
                    GtmHelper.refresh();
                    Toast.makeText(DeveloperActivity.this, "Refreshing GTM...", Toast.LENGTH_SHORT).show();
                    // A Handler created here is bound to the main thread's looper; after 2000 ms
                    // the info list is rebuilt to show the refreshed version id, unless the
                    // activity has been destroyed by then.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isDestroyed()) {
                                return;
                            }
                            fillDataOfInfos();
                        }
                    }, 2000);
                    break;
                case 7:
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText(null, FirebaseInstanceId.getInstance().getId());
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(DeveloperActivity.this, "Already copied to ClipBoard.", Toast.LENGTH_SHORT).show();
                    break;
                case 6:
                    // The fetch is skipped when FrcHelper is not ready or has no remote config
                    // instance, but the toast and the delayed rebuild still happen.
                    if (FrcHelper.isReady() && FrcHelper.mFirebaseRemoteConfig != null) {
                        FrcHelper.firebaseRemoteFetchAndActivate();
                    }
                    Toast.makeText(DeveloperActivity.this, "Refreshing Firebase Remote Config...", Toast.LENGTH_SHORT).show();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isDestroyed()) {
                                return;
                            }
                            fillDataOfInfos();
                        }
                    }, 2000);
                    break;
                case 0:
                    InstallTimeDialogFragment ftd = new InstallTimeDialogFragment();
                    ftd.show(getSupportFragmentManager(), "InstallTimeDialogFragment");
                    break;
                case 4:
                    // The current value is handed to the dialog through the "currentNumber"
                    // argument, which UserRandomNumberDialogFragment reads to preset its picker.
                    int currentNumber = MainConfigHost.getUserRandomNumber(DeveloperActivity.this);
                    UserRandomNumberDialogFragment urnd = new UserRandomNumberDialogFragment();
                    Bundle args = new Bundle();
                    args.putInt("currentNumber", currentNumber);
                    urnd.setArguments(args);
                    urnd.show(getSupportFragmentManager(), "UserRandomNumberDialogFragment");
                    break;
            }
        }
    };

    /**
     * Sets up the title bar, fills the info list, then builds the diagnostic and advanced lists;
     * mDiagnosticAdapter must be assigned here before any toggle or dialog looks up row 19.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_developer);
        TitleBar titleBar = findViewById(R.id.title_bar);
        TitleBar.Configure configure = titleBar.getConfigure();
        configure.setTitleText(TitleBar.TitleMode.View, "Developer");
        configure.showBackButton(v -> finish());
        configure.apply();

        fillDataOfInfos();

        List<ThinkListItem> features = new ArrayList<>();
        ThinkListItemViewToggle frcDebugToggle = new ThinkListItemViewToggle(this,
                8, "Enable Debug Log", MainConfigHost.isDebugEnabled(this));
        frcDebugToggle.setToggleButtonClickListener(mDeveloperToggleClickListener);
        features.add(frcDebugToggle);

        // The fake region counts as on whenever a non-empty region is stored; the row's comment
        // always shows FEUtil.getRegion, whether or not an override is set.
        boolean isUsingFakeRegion = !TextUtils.isEmpty(MainConfigHost.getFakeRegion(this));
        ThinkListItemViewToggle usingFakeRegionToggle = new ThinkListItemViewToggle(this,
                19, "Use Fake Region", isUsingFakeRegion);
        usingFakeRegionToggle.setComment(FEUtil.getRegion(this));
        usingFakeRegionToggle.setToggleButtonClickListener(mDeveloperToggleClickListener);
        features.add(usingFakeRegionToggle);

        ThinkListItemViewOperation cacheItem = new ThinkListItemViewOperation(this,
                22, "Clear Glide Cache");
        cacheItem.setThinkItemClickListener(mDeveloperOperationClickListener);
        features.add(cacheItem);

        ThinkList diagnosticTlv = findViewById(R.id.tlv_diagnostic);
        // Kept in a field, unlike the other two adapters, because later code looks up row 19 in
        // it.
        mDiagnosticAdapter = new ThinkListAdapter(features);
        diagnosticTlv.setAdapter(mDiagnosticAdapter);

        List<ThinkListItem> advancedDebugs = new ArrayList<>();
        ThinkListItemViewOperation enableAdsDebugItem = new ThinkListItemViewOperation(this,
                45, "Ads Debug");
        enableAdsDebugItem.setThinkItemClickListener(mDeveloperOperationClickListener);
        advancedDebugs.add(enableAdsDebugItem);
        ThinkList advancedDebugsTlv = findViewById(R.id.tlv_advanced_debugs);
        advancedDebugsTlv.setAdapter(new ThinkListAdapter(advancedDebugs));
    }

    /**
     * Rebuilds the whole info list from current values and installs a new adapter each time, so
     * callers refresh the displayed values simply by calling it again on the main thread.
     */
    public final void fillDataOfInfos() {
        List<ThinkListItem> infos = new LinkedList<>();
        // The build time is a fixed epoch millisecond value formatted in the device's default time
        // zone with a US locale for the digits; this row has no listener, so its id 0 never
        // reaches mInfoOperationClickListener.
        ThinkListItemViewTextKeyValue buildTime = new ThinkListItemViewTextKeyValue(DeveloperActivity.this,
                0, "Build Time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(1565266397735L)));
        infos.add(buildTime);

        // The stored install time in milliseconds is formatted the same way; tapping this row (id
        // 0) opens InstallTimeDialogFragment.
        String installTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(MainConfigHost.getFreshInstallTime(this)));
        ThinkListItemViewOperation installTimeItem = new ThinkListItemViewOperation(this,
                0, "Install Time");
        installTimeItem.setValue(installTime);
        installTimeItem.setThinkItemClickListener(mInfoOperationClickListener);
        infos.add(installTimeItem);

        ThinkListItemViewOperation userRandomNumberItem = new ThinkListItemViewOperation(this,
                4, "User Random Number");
        userRandomNumberItem.setValue(String.valueOf(MainConfigHost.getUserRandomNumber(this)));
        userRandomNumberItem.setThinkItemClickListener(mInfoOperationClickListener);
        infos.add(userRandomNumberItem);

        ThinkListItemViewToggle gtmTest = new ThinkListItemViewToggle(this,
                5, "Enable GTM Test", MainConfigHost.isGtmTestEnabled(this));
        gtmTest.setToggleButtonClickListener(mDeveloperToggleClickListener);
        infos.add(gtmTest);

        ThinkListItemViewOperation gtmVersionTime = new ThinkListItemViewOperation(this,
                8, "GTM Version ID");
        gtmVersionTime.setValue(String.valueOf(GtmHelper.getGtmVersionId()));
        // The comment shows which container is in use, chosen by the same flag that sets the GTM
        // test toggle above.
        String containerName = MainConfigHost.isGtmTestEnabled(this) ? "GTM-XXXXXXX" : "GTM-YYYYYYY";
        gtmVersionTime.setComment(containerName);
        gtmVersionTime.setThinkItemClickListener(mInfoOperationClickListener);
        infos.add(gtmVersionTime);

        ThinkListItemViewToggle frcTest = new ThinkListItemViewToggle(this,
                43, "Enable FRC Test", FrcHelper.mIsTestMode);
        frcTest.setToggleButtonClickListener(mDeveloperToggleClickListener);
        infos.add(frcTest);

        ThinkListItemView firebaseInstanceIdItem = new ThinkListItemViewOperation(this,
                7, "Firebase Instance ID（Tap to Copy)");
        firebaseInstanceIdItem.setComment(FirebaseInstanceId.getInstance().getId());
        firebaseInstanceIdItem.setThinkItemClickListener(mInfoOperationClickListener);
        infos.add(firebaseInstanceIdItem);

        ThinkListItemViewOperation firebaseFrcVersion = new ThinkListItemViewOperation(this,
                6, "FRC Version ID");
        firebaseFrcVersion.setValue(String.valueOf(FrcHelper.getVersionId()));
        firebaseFrcVersion.setThinkItemClickListener(mInfoOperationClickListener);
        infos.add(firebaseFrcVersion);

        ThinkListItemViewToggle forceRefreshToggle = new ThinkListItemViewToggle(this,
                41, "FRC Force Refresh", FrcHelper.mForceRefresh);
        forceRefreshToggle.setToggleButtonClickListener(mDeveloperToggleClickListener);
        infos.add(forceRefreshToggle);

        // Replacing the adapter discards the previous rows, so any state kept on old row objects
        // is lost on each rebuild.
        ThinkList infoTlv = findViewById(R.id.tlv_infos);
        infoTlv.setAdapter(new ThinkListAdapter(infos));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Asks for a country code and, on confirm, stores it upper-cased as the fake region and turns
     * row 19 on with that code as its comment.
     */
    public static class UseFakeRegionDialogFragment extends ThinkDialogFragment {
        public EditText mEditText;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Context context = getContext();
            // Without a context the fragment returns an empty dialog that dismisses itself instead
            // of building the editor.
            if (context == null) {
                return returnEmptyDialogAndDismiss();
            }

            mEditText = new EditText(getContext());
            mEditText.setTextColor(ContextCompat.getColor(getContext(), R.color.th_dialog_content_text));
            mEditText.setHint("Country Code");
            mEditText.setSingleLine(true);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(getResources().getDimensionPixelSize(R.dimen.th_dialog_content_padding_horizontal),
                    getResources().getDimensionPixelSize(R.dimen.th_dialog_content_padding_vertical),
                    getResources().getDimensionPixelSize(R.dimen.th_dialog_content_padding_horizontal),
                    getResources().getDimensionPixelSize(R.dimen.th_dialog_content_padding_vertical));
            mEditText.setLayoutParams(lp);

            Builder builder = new Builder(getActivity());
            builder.setTitle("Fake Region");
            builder.setContentView(mEditText);

            // The real click handling is set in onResume so that the dialog can stay open
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            return builder.create();
        }

        @Override
        public void onResume() {
            super.onResume();
            AlertDialog alertDialog = (AlertDialog) getDialog();
            Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentActivity activity = getActivity();
                    String text = mEditText.getText().toString().trim();
                    // An empty or whitespace-only entry shakes the field and returns without
                    // dismissing, so the user can try again.
                    if (TextUtils.isEmpty(text)) {
                        // 控制按钮不消失。
                        Animation shake = AnimationUtils.loadAnimation(activity, R.anim.th_shake);
                        mEditText.startAnimation(shake);
                        return;
                    }
                    // Upper-casing with Locale.US keeps the result independent of the device
                    // language, e.g. "us" becomes "US" even under a Turkish locale.
                    MainConfigHost.setFakeRegion(activity, text.toUpperCase(Locale.US));
                    // The row is only updated when hosted by DeveloperActivity; the region is
                    // stored either way.
                    if (activity instanceof DeveloperActivity) {
                        ThinkListItemViewToggle fakeRegionItem = (ThinkListItemViewToggle) ((DeveloperActivity) activity).mDiagnosticAdapter.getItemByItemId(19);
                        fakeRegionItem.setToggleButtonStatus(true);
                        fakeRegionItem.setComment(text.toUpperCase(Locale.US));
                    }

                    // Dismissal is explicit here because the replaced click handler no longer
                    // closes the dialog.
                    dismiss();
                }
            });
        }
    }

    /**
     * Offers two choices that overwrite the first install time, then rebuilds the host activity's
     * info list so the Install Time row shows the new value.
     */
    public static class InstallTimeDialogFragment extends ThinkDialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            List<ListItemData> listItems = new ArrayList<>();
            // Ids are assigned in order with id++, so "Reset to Show Ads" is 0 and "Set to
            // Current" is 1, matching the which values in the click handler.
            int id = 0;
            String name;
            name = "Reset to Show Ads";
            listItems.add(new ListItemData(id++, name));
            name = "Set to Current";
            listItems.add(new ListItemData(id++, name));

            Builder builder = new Builder(getActivity());
            builder.setTitle("Change Install Time");
            builder.setOnListItemClick(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            // 2000-01-01 00:00:00 UTC
                            MainConfigHost.setFirstInstallTime(getActivity(), 946684800000L);
                            if(getActivity() != null){
                                ((DeveloperActivity) getActivity()).fillDataOfInfos();
                            }
                            break;
                        case 1:
                            MainConfigHost.setFirstInstallTime(getActivity(), System.currentTimeMillis());
                            if(getActivity() != null){
                                ((DeveloperActivity) getActivity()).fillDataOfInfos();
                            }
                            break;
                    }
                }
            });
            builder.setListItems(listItems);
            return builder.create();
        }
    }

    /**
     * Lets the user pick a new random number between 0 and 99, stores it and then kills the
     * process.
     */
    public static class UserRandomNumberDialogFragment extends ThinkDialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Needs both a host activity and the "currentNumber" argument; otherwise it returns an
            // empty dialog that dismisses itself.
            if (getActivity() == null || null == getArguments()) {
                return returnEmptyDialogAndDismiss();
            }

            FrameLayout frameLayout = new FrameLayout(getActivity());

            final NumberPicker np = new NumberPicker(getActivity());
            // The range is 0 to 99 without wrapping, so a stored value outside that range is
            // clamped by setValue, e.g. 150 shows as 99.
            np.setMaxValue(99);
            np.setMinValue(0);
            np.setWrapSelectorWheel(false);
            np.setValue(getArguments().getInt("currentNumber"));
            FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            fl.gravity = Gravity.CENTER_HORIZONTAL;
            np.setLayoutParams(fl);

            frameLayout.addView(np);

            Builder builder = new Builder(getActivity());
            builder.setTitle("User Random Number");
            builder.setContentView(frameLayout);
            // A null listener means Cancel just closes the dialog without saving.
            builder.setNegativeButton(R.string.cancel, null);
            builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    int valueToSave = np.getValue();
                    Context context = getContext();
                    // The picked value is saved and the process ends immediately, so the new
                    // number is only picked up on the next start of the app.
                    MainConfigHost.gConfigProxy.setValue(context, "user_random_number", valueToSave);
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            });
            return builder.create();
        }
    }
}
