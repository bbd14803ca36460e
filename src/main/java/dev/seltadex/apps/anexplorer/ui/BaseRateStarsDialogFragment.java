/*
 * Builds an AlertDialog around a RatingBar. The Rate button is enabled only while the rating is
 * above zero, checked once when the dialog shows and again on every rating change. Rate rounds the
 * stars and hands them to onRated, which subclasses may override. Cancel only dismisses.
 */
package dev.seltadex.apps.anexplorer.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;

import androidx.appcompat.app.AlertDialog;

import com.welvelix.common.ui.dialog.ThinkDialogFragment;

import dev.seltadex.apps.anexplorer.misc.Utils;

import es.fileexplorer.filebrowser.ezfilemanager.R;

/**
 * Asks for a rating with five stars. Rate stays off until a star is tapped; four or five stars
 * open the app's page on the Play Store, fewer open the feedback mail. Closing it without rating
 * does nothing.
 */
public class BaseRateStarsDialogFragment extends ThinkDialogFragment {
    /**
     * Set in onCreateDialog and null before it runs.
     */
    public RatingBar mRatingBar;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = View.inflate(getActivity(), R.layout.dialog_rate_stars, null);
        mRatingBar = view.findViewById(R.id.rb_stars);

        Builder builder = new Builder(getActivity());
        builder.setTitle(R.string.rate_stars_title);
        builder.setContentView(view);
        builder.setPositiveButton(R.string.rate, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Rounds the float rating, so 3.5 stars becomes 4 and opens the store page.
                onRated(Math.round(mRatingBar.getRating()));
            }
        });
        // A null listener means Cancel only dismisses the dialog.
        builder.setNegativeButton(R.string.cancel, null);
        final AlertDialog dialog = builder.create();
        // The dialog's buttons exist only once it is shown, so the starting enable state is set
        // here.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(mRatingBar.getRating() > 0);
            }
        });
        mRatingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                Button rate = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                // getButton returns null before the dialog is shown. A change made then is
                // skipped, and onShow sets the state instead.
                if (rate != null) {
                    rate.setEnabled(rating > 0);
                }
            }
        });
        return dialog;
    }

    public void onRated(int stars) {
        Activity activity = requireActivity();
        // 4 and 5 stars go to the store, 1 to 3 to feedback. requireActivity throws if the
        // fragment has no activity.
        if (stars >= 4) {
            Utils.openPlaystore(activity);
        } else {
            Utils.openFeedback(activity);
        }
    }

    /**
     * Left for subclasses to override; the dialog does not call it.
     */
    public void onCancelled() {
    }
}
