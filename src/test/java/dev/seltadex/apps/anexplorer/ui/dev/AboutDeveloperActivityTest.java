/*
 * Robolectric tests of DeveloperActivity's panels, which are ThinkList lists of rows. row finds a
 * row by list id and item id, and a test clicks it directly or through tap, which also idles the
 * main looper. The result is then read back through MainConfigHost, FEUtil, toasts, dialogs, the
 * clipboard or ShadowProcess. Switches needing a fresh start end the process, which ShadowProcess
 * records instead of exiting. reset restores the switches, the fake region, the log level and the
 * kill record after every test, and the install time and random number are put back by their own
 * test.
 */
package dev.seltadex.apps.anexplorer.ui.dev;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import org.robolectric.RuntimeEnvironment;

import com.google.firebase.iid.FirebaseInstanceId;
import com.welvelix.common.ThLog;
import com.welvelix.common.ui.thinklist.ThinkList;
import com.welvelix.common.ui.thinklist.ThinkListItem;
import com.welvelix.common.ui.thinklist.ThinkListItemView;
import com.welvelix.common.ui.thinklist.ThinkListItemViewToggle;

import dev.seltadex.apps.anexplorer.ads.AdsDebugActivity;
import dev.seltadex.apps.anexplorer.common.FEUtil;
import dev.seltadex.apps.anexplorer.common.MainConfigHost;

import es.fileexplorer.filebrowser.ezfilemanager.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AboutDeveloperActivityTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    @After
    public void reset() {
        // Every switch flag that a test may turn on is written back to false.
        for (String key : new String[]{"debug_enabled", "gtm_test_enabled", "frc_test_enabled", "frc_force_refresh_enabled"}) {
            MainConfigHost.gConfigProxy.setValue(mApp, key, false);
        }
        MainConfigHost.setFakeRegion(mApp, null);
        // 6 is the level the debug switch leaves when it is turned off, and 1 is the level it sets
        // when on.
        ThLog.gLogLevel = 6;
        // Clearing the kill record lets wasKilled in the next test see only kills made by that
        // test.
        ShadowProcess.clearKilledProcesses();
    }

    @Test
    public void panelSwitchesStoreTheirValues() {
        DeveloperActivity activity = Robolectric.buildActivity(DeveloperActivity.class).setup().get();
        // The process id is read once so each wasKilled check looks at this process.
        int pid = android.os.Process.myPid();

        // The debug log switch applies at once; the others need a fresh start, so the process ends.
        tap(row(activity, R.id.tlv_diagnostic, 8));
        // Row 8 of the diagnostic list is the debug switch: the first tap turns it on and sets the
        // log level to 1 without killing the process, and the second turns it off and sets 6.
        assertTrue(MainConfigHost.isDebugEnabled(activity));
        assertEquals(1, ThLog.gLogLevel);
        assertFalse(ShadowProcess.wasKilled(pid));
        tap(row(activity, R.id.tlv_diagnostic, 8));
        assertFalse(MainConfigHost.isDebugEnabled(activity));
        assertEquals(6, ThLog.gLogLevel);

        // Row 5 of the infos list turns on the GTM test flag; unlike the debug switch, it ends the
        // process.
        tap(row(activity, R.id.tlv_infos, 5));
        assertTrue(MainConfigHost.isGtmTestEnabled(activity));
        assertTrue(ShadowProcess.wasKilled(pid));
    }

    @Test
    public void fakeRegionIsAskedStoredShownAndCleared() {
        DeveloperActivity activity = Robolectric.buildActivity(DeveloperActivity.class).setup().get();
        // Row 19 of the diagnostic list is the fake-region switch; with no fake region set, its
        // comment shows the real region.
        ThinkListItemViewToggle fakeRegion = (ThinkListItemViewToggle) row(activity, R.id.tlv_diagnostic, 19);
        String realRegion = FEUtil.getRegion(activity);
        assertEquals(realRegion, comment(fakeRegion));

        // Switching on asks for the region first; the switch stays off meanwhile.
        tap(fakeRegion);
        // The first tap only opens UseFakeRegionDialogFragment; the switch is turned on only after
        // a region is accepted.
        assertFalse(fakeRegion.mToggleButton.isTurnedOn());
        DialogFragment dialogFragment = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("UseFakeRegionDialogFragment");
        AlertDialog dialog = (AlertDialog) dialogFragment.getDialog();
        EditText input = ((DeveloperActivity.UseFakeRegionDialogFragment) dialogFragment).mEditText;

        // Blank input shakes and keeps the dialog.
        input.setText("  ");
        // Input that is blank after trimming, like "  ", starts a shake animation, keeps the
        // dialog open and stores nothing.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertNotNull(input.getAnimation());
        assertTrue(dialog.isShowing());
        assertNull(MainConfigHost.getFakeRegion(activity));

        // " jp " is trimmed and upper-cased, so "JP" is stored and FEUtil.getRegion then returns
        // it instead of the real region.
        input.setText(" jp ");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals("JP", MainConfigHost.getFakeRegion(activity));
        assertEquals("JP", FEUtil.getRegion(activity));
        assertTrue(fakeRegion.mToggleButton.isTurnedOn());
        assertEquals("JP", comment(fakeRegion));

        // Switching off clears it and shows the real region again.
        tap(fakeRegion);
        // The second tap turns the switch off with no dialog, clears the stored region, and the
        // comment goes back to the real region.
        assertNull(MainConfigHost.getFakeRegion(activity));
        assertFalse(fakeRegion.mToggleButton.isTurnedOn());
        assertEquals(realRegion, comment(fakeRegion));
    }

    @Test
    public void installTimeAndUserRandomNumberChange() {
        DeveloperActivity activity = Robolectric.buildActivity(DeveloperActivity.class).setup().get();
        // This pattern, with Locale.US, must match how the install-time row formats its value.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // Kept so the install time can be restored at the end of the test.
        long installTime = MainConfigHost.getFreshInstallTime(activity);

        // Row 0 of the infos list is Install Time (see row); clicking it opens a list dialog of
        // choices.
        row(activity, R.id.tlv_infos, 0).performClick();
        shadowOf(getMainLooper()).idle();
        AlertDialog installDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        clickItem(installDialog, 0);
        shadowOf(getMainLooper()).idle();
        // The first choice stores the fixed time 946684800000 ms, and the row then shows it in the
        // pattern above.
        assertEquals(946684800000L, MainConfigHost.getFreshInstallTime(activity));
        assertEquals(format.format(new Date(946684800000L)), value(row(activity, R.id.tlv_infos, 0)));

        row(activity, R.id.tlv_infos, 0).performClick();
        shadowOf(getMainLooper()).idle();
        // The second choice stores a time no earlier than the one read at the start of the test.
        clickItem((AlertDialog) ShadowDialog.getLatestDialog(), 1);
        assertTrue(MainConfigHost.getFreshInstallTime(activity) >= installTime);
        // setFirstInstallTime puts back the value read at the start; the test reads it through
        // getFreshInstallTime.
        MainConfigHost.setFirstInstallTime(activity, installTime);

        // Row 4 of the infos list shows the user random number as its value.
        int number = MainConfigHost.getUserRandomNumber(activity);
        assertEquals(String.valueOf(number), value(row(activity, R.id.tlv_infos, 4)));
        row(activity, R.id.tlv_infos, 4).performClick();
        shadowOf(getMainLooper()).idle();
        AlertDialog numberDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The picker sits somewhere inside the dialog's view tree, so findPicker searches the
        // decor view.
        NumberPicker picker = findPicker(numberDialog.getWindow().getDecorView());
        assertEquals(number, picker.getValue());
        // Wrapping at 100 keeps the new value below 100: 42 becomes 43 and 99 becomes 0.
        picker.setValue((number + 1) % 100);
        numberDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals((number + 1) % 100, MainConfigHost.getUserRandomNumber(activity));
        // Saving a new number ends the process, and the number is then set back for other tests.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        MainConfigHost.setUserRandomNumber(activity, number);
    }

    @Test
    public void panelRowsCopyIdRefreshClearCacheAndOpenAdsDebug() {
        DeveloperActivity activity = Robolectric.buildActivity(DeveloperActivity.class).setup().get();
        // Row 7 of the infos list shows the Firebase instance id, and clicking it copies the id as
        // the first item of the clipboard's primary clip.
        String id = FirebaseInstanceId.getInstance().getId();
        assertEquals(id, comment(row(activity, R.id.tlv_infos, 7)));
        row(activity, R.id.tlv_infos, 7).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(id, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // The refresh rows redraw the infos two seconds later.
        ThinkListItem gtmRow = row(activity, R.id.tlv_infos, 8);
        // Row 8 starts a GTM refresh; after two seconds the infos list is rebuilt, so row() then
        // finds a different object, which the identity check detects.
        gtmRow.performClick();
        assertEquals("Refreshing GTM...", ShadowToast.getTextOfLatestToast());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertTrue(gtmRow != row(activity, R.id.tlv_infos, 8));
        // Row 6 starts a Remote Config refresh with its own toast.
        row(activity, R.id.tlv_infos, 6).performClick();
        assertEquals("Refreshing Firebase Remote Config...", ShadowToast.getTextOfLatestToast());

        // Row 22 of the diagnostic list clears Glide's cache.
        row(activity, R.id.tlv_diagnostic, 22).performClick();
        assertEquals("Glide cache cleared!", ShadowToast.getTextOfLatestToast());

        // Row 45 of the advanced debugs list starts AdsDebugActivity.
        row(activity, R.id.tlv_advanced_debugs, 45).performClick();
        assertEquals(AdsDebugActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The row with this id in a list; in the infos list the first row with id 0 is Build Time, so
     * id 0 gives the Install Time row there.
     */
    private static ThinkListItem row(DeveloperActivity activity, int listId, int itemId) {
        ThinkList list = activity.findViewById(listId);
        ThinkListItem found = null;
        // Rows stand at the even places, a divider between each two
        for (int i = 0; i < list.getChildCount(); i += 2) {
            // Every even child is cast to ThinkListItem, so the list must keep rows and dividers
            // alternating.
            ThinkListItem item = (ThinkListItem) list.getChildAt(i);
            // A later match overwrites found, but a ThinkListItemView returns at once. So id 0
            // skips the Build Time row, which is not a ThinkListItemView, and returns Install
            // Time. With no match the result is null.
            if (item.mItemId == itemId) {
                found = item;
                if (item instanceof ThinkListItemView) {
                    return item;
                }
            }
        }
        return found;
    }

    /**
     * Searches depth-first in child order and returns the first NumberPicker found, or null when
     * the tree has none.
     */
    private static NumberPicker findPicker(View view) {
        if (view instanceof NumberPicker) {
            return (NumberPicker) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                NumberPicker found = findPicker(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void clickItem(AlertDialog dialog, int position) {
        ListView list = dialog.getListView();
        // performItemClick needs a row view, so one is built from the adapter at that position;
        // the position is also passed as the item id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private static void tap(ThinkListItem item) {
        item.performClick();
        // Idling 500 ms runs work delayed by up to that long, such as showing the fake-region
        // dialog or updating the switch.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static String comment(ThinkListItem item) {
        // The comment line of a row, where the fake-region switch and the instance-id row show
        // their text.
        return item.mCommentTextView.getText().toString();
    }

    private static String value(ThinkListItem item) {
        // mValueTextView is cast to TextView, so this only works for rows whose value view is a
        // TextView.
        return ((TextView) item.mValueTextView).getText().toString();
    }
}
