package com.welvelix.common.ui.thinklist;

import android.view.View;
import android.widget.TextView;

import com.welvelix.common.ui.R;
import com.welvelix.common.ui.activity.UiTestActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UiThinkListTest {

    @Test
    public void settingListShowsRowsAndToggleAsksBeforeAndReportsAfter() {
        UiTestActivity activity = Robolectric.buildActivity(UiTestActivity.class).setup().get();
        final List<String> events = new ArrayList<>();
        final boolean[] allow = {false};

        ThinkListItemViewToggle toggle = new ThinkListItemViewToggle(activity, 19, "Use Fake Region", false);
        toggle.setComment("US");
        toggle.setToggleButtonClickListener(new ThinkListItemViewToggle.OnToggleButtonClickListener() {
            @Override
            public boolean beforeToggleButtonSwitched(View view, int position, int itemId, boolean toggleOn) {
                events.add("before " + position + " " + itemId + " " + toggleOn);
                return allow[0];
            }

            @Override
            public void afterToggleButtonSwitched(View view, int position, int itemId, boolean toggleOn) {
                events.add("after " + position + " " + itemId + " " + toggleOn);
            }
        });
        ThinkListItemViewOperation operation = new ThinkListItemViewOperation(activity, 22, "User Random Number");
        operation.setValue("42");
        operation.setThinkItemClickListener((view, position, itemId) -> events.add("click " + position + " " + itemId));
        ThinkListItemViewTextKeyValue keyValue = new ThinkListItemViewTextKeyValue(activity, 0, "Build Time", "2019-08-08");

        ThinkList list = new ThinkList(activity);
        activity.setContentView(list);
        ThinkListAdapter adapter = new ThinkListAdapter(Arrays.asList(toggle, operation, keyValue));
        list.setAdapter(adapter);

        // Three rows with a divider between each two.
        assertEquals(5, list.getChildCount());
        assertSame(operation, list.getChildAt(2));
        assertEquals("Use Fake Region", text(toggle, R.id.th_tv_list_item_title));
        assertEquals("US", text(toggle, R.id.th_tv_list_item_comment));
        assertEquals("42", text(operation, R.id.th_tv_list_item_value));
        assertEquals(View.GONE, operation.findViewById(R.id.th_tv_list_item_comment).getVisibility());
        assertEquals("2019-08-08", text(keyValue, R.id.th_tv_list_item_value));
        assertSame(toggle, adapter.getItemByItemId(19));
        assertNull(adapter.getItemByItemId(7));

        // A refusal leaves the switch off and tells nothing after.
        toggle.performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(toggle.mToggleButton.isTurnedOn());
        allow[0] = true;
        toggle.mToggleButton.performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(toggle.mToggleButton.isTurnedOn());
        operation.performClick();
        assertEquals(Arrays.asList("before 0 19 false", "before 0 19 false", "after 0 19 true", "click 1 22"), events);

        // Set from code, the switch moves without asking.
        toggle.setToggleButtonStatus(false);
        assertFalse(toggle.mToggleButton.isTurnedOn());
        assertEquals(4, events.size());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
