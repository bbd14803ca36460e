/*
 * Shows an UpdateDialogFragment with no arguments on the main activity. After the queued fragment
 * work runs, the fragment must have removed itself and its dialog must not be showing.
 */
package com.welvelix.common.ui.dialog;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.welvelix.common.appupdate.UpdateDialogFragment;

import dev.seltadex.apps.anexplorer.DocumentsActivity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UiThinkDialogFragmentTest {

    @Test
    public void aDialogWithNothingToShowDismissesItself() {
        FragmentActivity activity = Robolectric.buildActivity(DocumentsActivity.class).setup().get();
        // Without its version the update dialog returns an empty dialog and dismisses itself.
        new UpdateDialogFragment().showSafely(activity, "empty");
        // The show is committed asynchronously, so the fragment's self-dismiss only happens once
        // the main looper is idled.
        shadowOf(getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("empty"));
        // getLatestDialog still returns the dialog the fragment created; the assertion checks that
        // it has been dismissed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
