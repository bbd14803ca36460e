package com.welvelix.common.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.welvelix.common.ui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import dev.seltadex.apps.anexplorer.DocumentsActivity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UiThinkDialogFragmentTest {
    static final List<String> gClicks = new ArrayList<>();

    public static class MessageDialogFragment extends ThinkDialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Builder builder = new Builder(getActivity());
            builder.setTitle(R.string.cancel);
            builder.mMessageResId = R.string.th_cancel_confirm;
            builder.setPositiveButton(R.string.yes, (dialog, which) -> gClicks.add("yes " + which));
            builder.setNegativeButton(R.string.no, null);
            return builder.create();
        }
    }

    public static class ListDialogFragment extends ThinkDialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Builder builder = new Builder(getActivity());
            builder.setTitle("Change Install Time");
            builder.setOnListItemClick((dialog, which) -> gClicks.add("row " + which));
            builder.setListItems(Arrays.asList(new ListItemData(0, "Reset"), new ListItemData(1, "Set to Current")));
            return builder.create();
        }
    }

    public static class TitleViewDialogFragment extends ThinkDialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Builder builder = new Builder(getActivity());
            builder.mTitleViewResId = R.layout.th_popup_actionbar;
            builder.mImageTitleBgResId = R.color.th_primary;
            builder.mTitle = "Update to 2.0";
            builder.mMessageCharSequence = "A new version is ready";
            return builder.create();
        }
    }

    public static class EmptyDialogFragment extends ThinkDialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return returnEmptyDialogAndDismiss();
        }
    }

    private static AlertDialog show(FragmentActivity activity, ThinkDialogFragment fragment) {
        fragment.showSafely(activity, "dialog");
        shadowOf(getMainLooper()).idle();
        return (AlertDialog) fragment.getDialog();
    }

    @Test
    public void builtDialogShowsTitleMessageListAndButtonsAndReportsClicks() {
        gClicks.clear();
        FragmentActivity activity = Robolectric.buildActivity(DocumentsActivity.class).setup().get();

        AlertDialog dialog = show(activity, new MessageDialogFragment());
        assertTrue(dialog.isShowing());
        assertEquals("Cancel", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals(activity.getString(R.string.th_cancel_confirm), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("No", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("dialog"));

        dialog = show(activity, new ListDialogFragment());
        assertEquals(2, dialog.getListView().getAdapter().getCount());
        assertEquals("Set to Current", dialog.getListView().getAdapter().getItem(1).toString());
        dialog.getListView().performItemClick(null, 1, 1);
        shadowOf(getMainLooper()).idle();
        assertEquals(Arrays.asList("yes " + DialogInterface.BUTTON_POSITIVE, "row 1"), gClicks);

        // A title view stands above the title text, which is kept.
        dialog = show(activity, new TitleViewDialogFragment());
        assertTrue(dialog.isShowing());
        assertEquals("A new version is ready", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertTrue(hasText(dialog.getWindow().getDecorView(), "Update to 2.0"));
        dialog.dismiss();
        shadowOf(getMainLooper()).idle();

        EmptyDialogFragment empty = new EmptyDialogFragment();
        empty.showSafely(activity, "empty");
        shadowOf(getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("empty"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    private static boolean hasText(android.view.View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (hasText(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
