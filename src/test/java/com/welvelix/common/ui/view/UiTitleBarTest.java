/*
 * Exercises TitleBar on a bare test activity. The first test sets up view mode through the
 * getConfigure().apply() chain, clicks back, then walks through search and edit modes. It checks
 * which mode container is visible and that edit's close button returns to the mode it came from.
 * The second test fills the right-button list with three entries and checks that only two slots
 * appear, the last one opening a popup for the rest. Choosing a popup row must run that entry's
 * action and close the popup.
 */
package com.welvelix.common.ui.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.welvelix.common.ui.R;
import com.welvelix.common.ui.activity.UiTestActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UiTitleBarTest {

    @Test
    public void titleBarShowsTitleGoesBackSearchesAndClears() {
        UiTestActivity activity = Robolectric.buildActivity(UiTestActivity.class).setup().get();
        TitleBar titleBar = new TitleBar(activity);
        activity.setContentView(titleBar);
        // Two counters: slot 0 counts back clicks, and slot 1 stores the search length the clear
        // callback saw, plus one.
        final int[] clicks = {0, 0};
        TitleBar result = titleBar.getConfigure().setTitleText(TitleBar.TitleMode.View, "Developer")
                .showBackButton(v -> clicks[0]++).apply();
        assertSame(titleBar, result);

        View viewMode = titleBar.findViewById(R.id.mode_view);
        TextView title = viewMode.findViewById(R.id.th_tv_title);
        assertEquals("Developer", title.getText().toString());
        assertEquals(View.VISIBLE, title.getVisibility());
        assertEquals(View.GONE, viewMode.findViewById(R.id.th_tv_subtitle).getVisibility());
        View back = viewMode.findViewById(R.id.th_btn_title_left_button);
        assertEquals(View.VISIBLE, back.getVisibility());
        back.performClick();
        assertEquals(1, clicks[0]);

        titleBar.switchMode(TitleBar.TitleMode.Search);
        // Mode switches are animated; advancing 300 ms of looper time lets the change finish
        // before visibility is checked.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        View searchMode = titleBar.findViewById(R.id.mode_search);
        assertEquals(View.VISIBLE, searchMode.getVisibility());
        assertEquals(View.GONE, viewMode.getVisibility());
        EditText search = searchMode.findViewById(R.id.th_et_search);
        titleBar.setSearchText("photos");
        // Set after setSearchText so the callback reads the field at click time. If the clear
        // button has already emptied the field, the length is 0 and slot 1 becomes 1, which the
        // assert below requires; "photos" would give 7.
        titleBar.mCleanSearchButtonOnClick = v -> clicks[1] = search.getText().length() + 1;
        searchMode.findViewById(R.id.th_btn_clear_search).performClick();
        assertEquals("", search.getText().toString());
        assertEquals(1, clicks[1]);

        // Edit mode's close button returns to the mode it came from, search here.
        titleBar.switchMode(TitleBar.TitleMode.Edit);
        titleBar.findViewById(R.id.mode_edit).findViewById(R.id.th_btn_title_left_button).performClick();
        assertEquals(TitleBar.TitleMode.Search, titleBar.getTitleMode());

        // Exit in search mode leads to view mode, even though edit mode was visited in between.
        searchMode.findViewById(R.id.th_btn_exit).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(TitleBar.TitleMode.View, titleBar.getTitleMode());
        assertEquals(View.VISIBLE, viewMode.getVisibility());
        assertEquals(View.GONE, searchMode.getVisibility());
    }

    @Test
    public void rightButtonsAndOverflowRowsRunTheirActions() {
        UiTestActivity activity = Robolectric.buildActivity(UiTestActivity.class).setup().get();
        TitleBar titleBar = new TitleBar(activity);
        activity.setContentView(titleBar);
        final List<String> clicks = new ArrayList<>();
        // The button list is replaced before apply, so apply builds the right-side slots from
        // these three entries.
        titleBar.mTitleButtonsInfoView = new ArrayList<>();
        for (final String name : new String[]{"Sort", "Select", "Share"}) {
            TitleBar.TitleButtonInfo info = new TitleBar.TitleButtonInfo();
            info.iconResHolder = new TitleBar.IconResHolder(R.drawable.th_ic_vector_more);
            info.nameResHolder = new TitleBar.NameResHolder();
            info.nameResHolder.name = name;
            info.visible = true;
            // Each action records its own name, so the final list shows which entries ran and in
            // what order.
            info.onClickListener = v -> clicks.add(name);
            titleBar.mTitleButtonsInfoView.add(info);
        }
        titleBar.getConfigure().setTitleText(TitleBar.TitleMode.View, "Files").apply();

        // Two slots: Sort shown directly, the other two in the overflow menu.
        ViewGroup buttons = titleBar.findViewById(R.id.mode_view).findViewById(R.id.ll_right_button_container);
        // Three visible entries give two children: the first runs Sort and the second is the
        // overflow button.
        assertEquals(2, buttons.getChildCount());
        buttons.getChildAt(0).findViewById(R.id.ib_right_button).performClick();
        // The second slot opens the popup instead of running Select; idling lets the popup appear.
        buttons.getChildAt(1).findViewById(R.id.ib_right_button).performClick();
        shadowOf(getMainLooper()).idle();
        ViewGroup menu = (ViewGroup) titleBar.mPopupWindow.getContentView();
        assertEquals(2, menu.getChildCount());
        // The popup lists the two entries that did not fit, so row 1 is Share and row 0 would be
        // Select.
        menu.getChildAt(1).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("[Sort, Share]", clicks.toString());
        // Running a row's action also closes the popup.
        assertFalse(titleBar.mPopupWindow.isShowing());
    }
}
