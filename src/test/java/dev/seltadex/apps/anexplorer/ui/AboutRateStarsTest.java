/*
 * A Robolectric test of the rating dialog opened from the toolbar's rate item in
 * DocumentsActivity. openRateDialog fires the menu action, finds EzRateStarsDialogFragment by its
 * tag and returns its shown AlertDialog. Each case then rates or cancels, idles the main looper so
 * posted work runs, and checks the next started activity. Five stars lead to the Play Store page,
 * three to a mail intent, and cancelling starts nothing and removes the fragment.
 */
package dev.seltadex.apps.anexplorer.ui;

import android.content.Intent;
import android.widget.Button;
import android.widget.RatingBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import dev.seltadex.apps.anexplorer.DocumentsActivity;

import es.fileexplorer.filebrowser.ezfilemanager.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AboutRateStarsTest {

    @Test
    public void rateDialogFromMenuSendsHighRatingsToPlayStoreLowOnesToFeedbackAndCloses() {
        // setup() takes the activity through create, start and resume and makes it visible, so the
        // toolbar exists.
        DocumentsActivity main = Robolectric.buildActivity(DocumentsActivity.class).setup().get();

        // Five stars: the Play Store page.
        AlertDialog dialog = openRateDialog(main);
        Button rate = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // The rate button stays disabled until a rating is set; setting five stars enables it.
        assertFalse(rate.isEnabled());
        ((RatingBar) dialog.findViewById(R.id.rb_stars)).setRating(5);
        assertTrue(rate.isEnabled());
        rate.performClick();
        // Runs the work posted to the main looper, so the dismissal and the activity start have
        // happened before the checks.
        shadowOf(getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        Intent market = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        // The market Uri is built from the app's own package name.
        assertEquals("market://details?id=" + main.getPackageName(), market.getDataString());

        // Three stars: the feedback mail.
        dialog = openRateDialog(main);
        ((RatingBar) dialog.findViewById(R.id.rb_stars)).setRating(3);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // getNextStartedActivity consumes each started intent, so this reads only the intent from
        // the three-star click.
        assertEquals(Intent.ACTION_SENDTO, shadowOf(main).getNextStartedActivity().getAction());

        // Backing out closes it and keeps the main screen (EzRateStarsDialogFragment's onCancelled).
        dialog = openRateDialog(main);
        // cancel() is the same path as backing out of the dialog.
        dialog.cancel();
        shadowOf(getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertNull(main.getSupportFragmentManager().findFragmentByTag("EzRateStarsDialogFragment"));
        // Null means no activity was started by the cancel.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertFalse(main.isFinishing());
    }

    private static AlertDialog openRateDialog(DocumentsActivity main) {
        // Runs any pending main-looper work first, so the earlier dialog is gone and the toolbar
        // is ready before the menu action.
        shadowOf(getMainLooper()).idle();
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // performIdentifierAction returns true only when the menu has an item with this id and it
        // handled the action.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.menu_rate, 0));
        shadowOf(getMainLooper()).idle();
        // The fragment is found by the tag "EzRateStarsDialogFragment"; the cancel case also
        // checks that this tag is gone afterwards.
        EzRateStarsDialogFragment fragment = (EzRateStarsDialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag("EzRateStarsDialogFragment");
        AlertDialog dialog = (AlertDialog) fragment.getDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }
}
