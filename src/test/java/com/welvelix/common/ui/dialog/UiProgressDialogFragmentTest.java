/*
 * Drives a progress dialog fragment from start to end under Robolectric. The dialog is built with
 * a message, a max of 8, a progress of 3 and a listener that records callback names; it is shown
 * on the main activity, and its texts and progress ring are checked. Cancelling goes through a
 * confirm alert, so the test refuses once, accepts once, and expects exactly one recorded event.
 * It then marks the result as failed and recreates the activity. A new fragment instance must
 * restore the message, the result icon colour, the hidden cancel button and the listener id before
 * Done removes it.
 */
package com.welvelix.common.ui.dialog;

import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.welvelix.common.ui.ProgressState;
import com.welvelix.common.ui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import dev.seltadex.apps.anexplorer.DocumentsActivity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UiProgressDialogFragmentTest {

    @Test
    public void progressDialogShowsProgressConfirmsCancelAndKeepsItsResultOverRecreation() {
        ActivityController<DocumentsActivity> controller = Robolectric.buildActivity(DocumentsActivity.class).setup();
        FragmentActivity activity = controller.get();
        // Listener callbacks append to this list, so its contents and order show which buttons
        // fired.
        final List<String> events = new ArrayList<>();
        ProgressDialogFragment.Builder builder = new ProgressDialogFragment.Builder(activity)
                .setMessage("Copying").setCancelable(true);
        // max and progress go straight into the builder's parameter before create, so the first
        // render already shows 3 of 8.
        builder.mParameter.max = 8;
        builder.mParameter.progress = 3;
        builder.mProgressDialogListener = new ProgressDialogFragment.ProgressDialogListener() {
            // This id is what restored.mListenerId is compared against after recreation.
            public String getId() {
                return "copy";
            }

            public void onProgressCancelButtonClick(ProgressDialogFragment fragment) {
                events.add("cancel");
            }

            public void onProgressDoneButtonClick(ProgressDialogFragment fragment) {
                events.add("done");
            }

            public void onProgressLinkButtonClick(ProgressDialogFragment fragment, String linkButtonTag) {
            }

            public void onProgressDismiss(ProgressDialogFragment fragment) {
                events.add("dismiss");
            }
        };
        ProgressDialogFragment fragment = builder.create("task");
        fragment.showSafely(activity, "ProgressDialogFragment");
        // showSafely commits through the fragment manager, so the queued work must run before
        // getView can return the laid-out view.
        shadowOf(getMainLooper()).idle();

        View view = fragment.getView();
        assertEquals("Copying", text(view, R.id.tv_message));
        // 3 of 8 is 37 percent.
        assertEquals("37%", text(view, R.id.tv_percentage));
        assertEquals("3/8", text(view, R.id.tv_progress_value));
        // The ring holds the percentage, not the raw count: 3 * 100 / 8 = 37.5, and the fraction
        // is dropped to give 37.
        assertEquals(37, fragment.mCircularProgressBar.mProgress);
        // No result image is shown until a result state is set.
        assertEquals(View.GONE, view.findViewById(R.id.iv_result).getVisibility());

        // Cancel asks first; "no" keeps the task, "yes" reports the cancel.
        view.findViewById(R.id.btn_cancel).performClick();
        // The confirm is a plain AlertDialog, fetched as the newest dialog Robolectric has
        // recorded.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.th_cancel_confirm), ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // The negative button reports nothing and leaves the progress dialog in place.
        assertTrue(events.isEmpty());
        view.findViewById(R.id.btn_cancel).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // Accepting reports cancel exactly once. No dismiss event follows, so the progress dialog
        // is not dismissed by the cancel.
        assertEquals("[cancel]", events.toString());

        // The result view and its state are saved and come back with the recreated screen.
        fragment.mShowResult = true;
        fragment.mDialogState = ProgressState.FAILED;
        controller.recreate();
        shadowOf(getMainLooper()).idle();
        activity = controller.get();
        ProgressDialogFragment restored = (ProgressDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ProgressDialogFragment");
        // A different instance shows that the state came back through saved state rather than as
        // the same object.
        assertNotSame(fragment, restored);
        view = restored.getView();
        assertTrue(restored.getDialog().isShowing());
        assertEquals("Copying", text(view, R.id.tv_message));
        ImageView result = view.findViewById(R.id.iv_result);
        assertEquals(View.VISIBLE, result.getVisibility());
        // The result image is a GradientDrawable whose fill colour marks the state, here the
        // failed colour.
        assertEquals(ContextCompat.getColor(activity, R.color.th_result_failed),
                ((GradientDrawable) result.getDrawable()).getColor().getDefaultColor());
        // While a result is showing, cancel is hidden and Done is the way out.
        assertEquals(View.GONE, view.findViewById(R.id.btn_cancel).getVisibility());
        assertEquals("copy", restored.mListenerId);

        view.findViewById(R.id.btn_done).performClick();
        shadowOf(getMainLooper()).idle();
        // Done removes the fragment, so its tag no longer resolves.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("ProgressDialogFragment"));
    }

    /**
     * Reads the text of the TextView with the given id. It throws if the view is missing or is not
     * a TextView.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
