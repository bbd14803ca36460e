/*
 * Covers the About screen opened from the main toolbar menu. The first test checks the version and
 * rate texts, then clicks each action twice. With no resolvers registered the clicks start
 * nothing; once the shadow package manager resolves the market, mailto and chooser intents, each
 * click starts the expected intent. The second test long-presses the version. While the developer
 * flag is false, a password dialog appears and refuses a wrong entry; once the flag is true, the
 * long press starts the developer screen directly. The flag lives in shared config, so it is reset
 * after each test.
 */
package dev.seltadex.apps.anexplorer;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import org.robolectric.RuntimeEnvironment;

import dev.seltadex.apps.anexplorer.common.MainConfigHost;
import dev.seltadex.apps.anexplorer.ui.dev.DeveloperActivity;

import es.fileexplorer.filebrowser.ezfilemanager.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    @After
    public void closeDoor() {
        // The second test sets the flag to true, and resetting it keeps later tests starting from
        // the closed state.
        MainConfigHost.gConfigProxy.setValue(mApp, "developer_door_opened", false);
    }

    @Test
    public void aboutFromMenuShowsVersionAndEachActionSendsItsIntent() {
        DocumentsActivity main = Robolectric.buildActivity(DocumentsActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // performIdentifierAction returns true only when the menu item was handled.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.menu_about, 0));
        // The menu starts AboutActivity by intent, and that same intent is used to build the
        // screen so it receives whatever extras were set.
        Intent aboutIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), aboutIntent.getComponent().getClassName());

        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, aboutIntent).setup().get();
        assertEquals("1.9.5", text(about, R.id.tv_version_name));
        assertEquals(about.getString(R.string.rate_us_on_play_store, about.getString(R.string.app_name)),
                text(about, R.id.action_rate));

        // While no app takes an intent, the screen drops it rather than failing.
        about.findViewById(R.id.action_rate).performClick();
        about.findViewById(R.id.action_feedback).performClick();
        // Neither click left a started intent in the queue.
        assertNull(shadowOf(about).getNextStartedActivity());

        // Built to match the intent the rate action sends, so registering it makes that intent
        // resolvable.
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + about.getPackageName()))
                .setPackage("com.android.vending");
        ShadowPackageManager pm = shadowOf(about.getPackageManager());
        pm.addResolveInfoForIntent(market, resolveInfo("com.android.vending"));
        // Each entry makes one intent resolvable. The share action starts ACTION_CHOOSER, so the
        // chooser needs its own entry.
        pm.addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), resolveInfo("mail"));
        pm.addResolveInfoForIntent(new Intent(Intent.ACTION_CHOOSER), resolveInfo("android"));

        about.findViewById(R.id.action_rate).performClick();
        Intent rate = shadowOf(about).getNextStartedActivity();
        assertEquals(market.getData(), rate.getData());
        // The rate intent is tied to the market app's package instead of being left open to any
        // handler.
        assertEquals("com.android.vending", rate.getPackage());

        about.findViewById(R.id.action_feedback).performClick();
        assertEquals(Intent.ACTION_SENDTO, shadowOf(about).getNextStartedActivity().getAction());

        about.findViewById(R.id.action_share).performClick();
        Intent chooser = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(about.getString(R.string.app_name), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        // The actual share intent travels inside the chooser as EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // The text is share_content followed directly by the store link for this package.
        assertEquals(about.getString(R.string.share_content)
                        + "https://play.google.com/store/apps/details?id=" + about.getPackageName(),
                share.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
        // Together with the check above, this holds when share_content ends in "phone: ", right
        // before the link.
        assertTrue(share.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("phone: https://"));

        about.findViewById(R.id.privacy_policy).performClick();
        assertEquals(PrivacyPolicyActivity.class.getName(),
                shadowOf(about).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void longPressOnVersionAsksPasswordWhileDoorClosedAndOpensPanelWhenOpen() {
        // Started without an intent; the long press does not depend on how the screen was opened.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        about.findViewById(R.id.tv_version_name).performLongClick();
        shadowOf(getMainLooper()).idle();
        // The dialog is found by tag only after idling, because showing a DialogFragment commits
        // asynchronously.
        DialogFragment door = (DialogFragment) about.getSupportFragmentManager()
                .findFragmentByTag("developerPanelConfirmDialog");
        AlertDialog dialog = (AlertDialog) door.getDialog();
        assertTrue(dialog.isShowing());
        // The field is found by walking the dialog's view tree rather than by id.
        EditText password = findEditText(dialog.getWindow().getDecorView());

        // A wrong password is refused: the field shakes, the dialog stays and the door stays shut.
        password.setText("open sesame");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The shake shows up as an animation set on the field.
        assertNotNull(password.getAnimation());
        // A wrong password keeps the dialog open, so the positive button does not dismiss it.
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(about).getNextStartedActivity());
        assertFalse(MainConfigHost.gConfigProxy.getValue(mApp, "developer_door_opened", false));

        // Setting the flag directly skips the password path.
        MainConfigHost.gConfigProxy.setValue(mApp, "developer_door_opened", true);
        about.findViewById(R.id.tv_version_name).performLongClick();
        assertEquals(DeveloperActivity.class.getName(),
                shadowOf(about).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * A package and an activity name are enough for the shadow package manager to treat a matching
     * intent as handled.
     */
    private static ResolveInfo resolveInfo(String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Handler";
        return info;
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first search that returns the first EditText found, or null when there is none.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
