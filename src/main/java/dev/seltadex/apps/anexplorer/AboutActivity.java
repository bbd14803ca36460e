/*
 * Shows the About screen: a toolbar and header tinted with the settings' primary color, the
 * version text, and rate, share, feedback and privacy-policy entries handled in onClick. A long
 * press on the version opens DeveloperActivity directly when the "developer_door_opened" config
 * flag is set. Otherwise it shows a password dialog; when the typed password's hash matches, the
 * dialog stores the flag so later long presses skip it. startActivity is overridden so intents
 * that Utils.isIntentAvailable rejects are dropped.
 */
package dev.seltadex.apps.anexplorer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ShareCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.welvelix.common.ui.dialog.ThinkDialogFragment;

import dev.seltadex.apps.anexplorer.common.MainConfigHost;
import dev.seltadex.apps.anexplorer.misc.AnalyticsManager;
import dev.seltadex.apps.anexplorer.misc.Utils;
import dev.seltadex.apps.anexplorer.setting.SettingsActivity;
import dev.seltadex.apps.anexplorer.ui.dev.DeveloperActivity;

import es.fileexplorer.filebrowser.ezfilemanager.R;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

public class AboutActivity extends AboutVariantFlavour implements View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        int primaryColor = SettingsActivity.getPrimaryColor();
        View toolbar = findViewById(R.id.toolbar);
        // The layout may supply a Toolbar or another view under this id. Only a real Toolbar
        // becomes the support action bar and triggers status bar tinting; any other view is just
        // colored.
        if (toolbar instanceof Toolbar) {
            final Toolbar appBar = (Toolbar) toolbar;
            appBar.setTitleTextAppearance(this, R.style.TextAppearance_AppCompat_Widget_ActionBar_Title);
            appBar.setBackgroundColor(primaryColor);
            setSupportActionBar(appBar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                // The title is cleared, leaving the header area to show the screen's content.
                actionBar.setTitle(null);
            }

            setUpDefaultStatusBar();
        } else {
            toolbar.setBackgroundColor(primaryColor);
        }
        findViewById(R.id.ll_head).setBackgroundColor(SettingsActivity.getPrimaryColor());
        TextView versionName = findViewById(R.id.tv_version_name);
        // The version text is a fixed string, not read from the package info.
        versionName.setText("1.9.5");
        TextView rate = findViewById(R.id.action_rate);
        TextView share = findViewById(R.id.action_share);
        TextView feedback = findViewById(R.id.action_feedback);
        TextView privacypolicy = findViewById(R.id.privacy_policy);
        // The rate label is formatted with the app name.
        rate.setText(getString(R.string.rate_us_on_play_store, getString(R.string.app_name)));
        rate.setOnClickListener(this);
        share.setOnClickListener(this);
        feedback.setOnClickListener(this);
        privacypolicy.setOnClickListener(this);

        Utils.isOtherBuild();
        // On television, share and feedback are hidden; rate and privacy policy stay visible.
        if(DocumentsApplication.isTelevision){
            share.setVisibility(View.GONE);
            feedback.setVisibility(View.GONE);
        }

        // Long press on the version opens the developer panel, asking for a password first
        versionName.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Context context = getApplicationContext();
                // The flag defaults to false and is set to true only by the password dialog after
                // a match.
                boolean openDoor = MainConfigHost.gConfigProxy.getValue(context, "developer_door_opened", false);
                if (openDoor) {
                    Intent intent = new Intent(AboutActivity.this, DeveloperActivity.class);
                    startActivity(intent);
                } else {
                    DialogFragment fragment = new DeveloperPanelConfirmDialogFragment();
                    FragmentManager fragmentManager = (AboutActivity.this).getSupportFragmentManager();
                    fragment.show(fragmentManager, "developerPanelConfirmDialog");
                }
                // Returning true consumes the long press.
                return true;
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Each case matches one of the four views registered in onCreate; any other id is ignored.
        switch (view.getId()){
            case R.id.action_feedback:
                Utils.openFeedback(this);
                break;
            case R.id.action_rate:
                Utils.openPlaystore(this);
                AnalyticsManager.logEvent();
                break;
            case R.id.action_share:
                // The share_content string is joined directly to the app share URI, with no
                // separator added.
                String shareText = this.getString(R.string.share_content) + Utils.getAppShareUri().toString();
                ShareCompat.IntentBuilder shareBuilder = ShareCompat.IntentBuilder.from(this);
                shareBuilder.setText(shareText);
                shareBuilder.setType("text/plain");
                shareBuilder.setChooserTitle(getString(R.string.app_name));
                shareBuilder.startChooser();
                AnalyticsManager.logEvent();
                break;
            case R.id.privacy_policy:
                startActivity(new Intent(this, PrivacyPolicyActivity.class));
                break;
            default:
                break;
        }
    }

    public static class DeveloperPanelConfirmDialogFragment extends ThinkDialogFragment {
        /**
         * Returns null for null input or when an algorithm is unavailable. Otherwise it returns
         * the upper-case hex of the SHA-1 digest followed by the hex of a second digest, both
         * taken over the same bytes. SHA-1 alone adds 40 hex characters.
         */
        public static String passwordToHash(String password) {
            if (password == null) {
                return null;
            } else {
                // algorithm records which digest is being requested, so the log names the one that
                // failed.
                String algorithm = null;

                try {
                    // String.getBytes() uses the platform default charset, which is UTF-8 on
                    // Android.
                    byte[] passwordBytes = password.getBytes();
                    algorithm = "SHA-1";
                    byte[] sha1hash = MessageDigest.getInstance(algorithm).digest(passwordBytes);
                    algorithm = "";
                    byte[] secondHash = MessageDigest.getInstance(algorithm).digest(passwordBytes);
                    String sha1Hex = toHex(sha1hash);
                    String secondHex = toHex(secondHash);
                    return sha1Hex + secondHex;
                } catch (NoSuchAlgorithmException e) {
                    Log.e("About", "Failed to encode string because of missing algorithm: " + algorithm);
                    return null;
                }
            }
        }

        /**
         * Writes each byte as two upper-case hex digits, high nibble first; an empty array gives
         * an empty string. For byte 0xA7 (-89), (b & 240) >> 4 is 10, giving 'A', and b & 15 is 7,
         * giving '7'. Masking before the shift keeps sign extension of negative bytes out of the
         * index.
         */
        public static String toHex(byte[] bytes) {
            StringBuilder buffer = new StringBuilder();

            for (byte b : bytes) {
                buffer.append("0123456789ABCDEF".charAt((b & 240) >> 4));
                buffer.append("0123456789ABCDEF".charAt(b & 15));
            }

            return buffer.toString();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final AlertDialog dialog;
            // The field is built in code and handed to the builder as the dialog's content view.
            final EditText inputEditText = new EditText(getActivity());
            inputEditText.setTextColor(ContextCompat.getColor(getContext(), R.color.th_dialog_content_text));
            inputEditText.setHint("Hello?");
            inputEditText.setSingleLine(true);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            );
            // The dialog content padding dimens are used as margins, so the field lines up with
            // other dialog content.
            params.setMargins(
                    getResources().getDimensionPixelSize(R.dimen.th_dialog_content_padding_horizontal),
                    getResources().getDimensionPixelSize(R.dimen.th_dialog_content_padding_vertical),
                    getResources().getDimensionPixelSize(R.dimen.th_dialog_content_padding_horizontal),
                    getResources().getDimensionPixelSize(R.dimen.th_dialog_content_padding_vertical)
            );
            inputEditText.setLayoutParams(params);

            // set input types
            inputEditText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);

            ThinkDialogFragment.Builder builder = new ThinkDialogFragment.Builder(getActivity());
            builder.mTitle = "Should I open the door for you?";
            builder.mContentView = inputEditText;
            // No listener is given here. The real handler replaces the button's click listener in
            // onShow, so pressing it no longer dismisses the dialog automatically and a wrong
            // password leaves it open.
            builder.setPositiveButton(R.string.ok, null);

            dialog = builder.create();

            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    // getButton returns the button only once the dialog is shown, which is why
                    // this is done in onShow.
                    Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String password = inputEditText.getText().toString();
                            // Empty input goes straight to the shake without hashing.
                            if (!TextUtils.isEmpty(password) && "".equals(passwordToHash(password))) {
                                FragmentActivity activity = DeveloperPanelConfirmDialogFragment.this.getActivity();
                                // Storing the flag lets later long presses on the version open the
                                // panel without this dialog.
                                MainConfigHost.gConfigProxy.setValue(activity, "developer_door_opened", true);
                                Intent intent = new Intent(DeveloperPanelConfirmDialogFragment.this.getActivity(), DeveloperActivity.class);
                                DeveloperPanelConfirmDialogFragment.this.startActivity(intent);
                                // The dialog is dismissed only on a match. On a mismatch it stays
                                // open and the input field shakes.
                                dialog.dismiss();
                            } else {
                                Animation animation =
                                        AnimationUtils.loadAnimation(DeveloperPanelConfirmDialogFragment.this.getActivity(), R.anim.th_shake);
                                inputEditText.startAnimation(animation);
                            }
                        }
                    });
                }
            });

            return dialog;
        }
    }

    @Override
    public void startActivity(Intent intent) {
        // An intent that Utils.isIntentAvailable rejects is silently skipped instead of reaching
        // super.startActivity.
        if(Utils.isIntentAvailable(this, intent)){
            super.startActivity(intent);
        }
    }

    /**
     * The status bar color is derived from the primary color. Lollipop and later set the window
     * color directly, KitKat tints through SystemBarTintManager, and older levels are left
     * unchanged.
     */
    public void setUpDefaultStatusBar() {
        int statusBarColor = Utils.getStatusBarColor(SettingsActivity.getPrimaryColor());
        if (Utils.hasLollipop()) {
            Window window = getWindow();

            window.setStatusBarColor(statusBarColor);
        } else if (Utils.hasKitKat()) {
            SystemBarTintManager systemBarTintManager = new SystemBarTintManager(this);

            systemBarTintManager.setTintColor(statusBarColor);
            systemBarTintManager.setStatusBarTintEnabled(true);
        }
    }
}
