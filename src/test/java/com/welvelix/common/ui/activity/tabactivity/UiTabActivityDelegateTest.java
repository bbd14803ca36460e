/*
 * Opens a two-tab test screen and checks the tab delegate's state. It checks the titles, the start
 * tab, the highlight colours and the page fragments. A click on the first tab must then move the
 * pager, update the delegate's current tag and position, and swap the highlight. The click must
 * also bind the page fragment to its tag and activity. Finally, a touch event shows that the pager
 * does not take swipes on this screen.
 */
package com.welvelix.common.ui.activity.tabactivity;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.tabs.TabLayout;
import com.welvelix.common.ui.R;
import com.welvelix.common.ui.view.ThTabView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UiTabActivityDelegateTest {

    @Test
    public void tabActivityShowsItsTabsAndSwitchesPages() {
        // Idles after setup so posted tab and page work has run before the checks.
        UiTestTabActivity activity = Robolectric.buildActivity(UiTestTabActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        TabActivityDelegate delegate = activity.getTabActivityDelegate();
        TabLayout tabs = activity.findViewById(R.id.th_tl_tabs);
        CustomViewPager pager = activity.findViewById(R.id.th_vp_tab_content);
        // The expected colours come from the same resources the tab views use, so theme changes do
        // not break the comparison.
        int highlight = ContextCompat.getColor(activity, R.color.th_tab_highlight);
        int normal = ContextCompat.getColor(activity, R.color.th_tab_icon);

        assertEquals(2, tabs.getTabCount());
        ThTabView files = (ThTabView) tabs.getTabAt(0).getCustomView();
        ThTabView images = (ThTabView) tabs.getTabAt(1).getCustomView();
        assertEquals("Files", files.mTitleTextView.getText().toString());
        assertEquals("Images", images.mTitleTextView.getText().toString());
        // The start tab is the second one, highlighted, and its page shows.
        assertEquals(1, pager.getCurrentItem());
        assertEquals("images", delegate.mCurrentTabTag);
        assertEquals(highlight, images.mTitleTextView.getCurrentTextColor());
        assertEquals(normal, files.mTitleTextView.getCurrentTextColor());
        assertEquals("Page images", ((TextView) delegate.getFragmentByPosition(1).getView()).getText().toString());

        ((View) files.getParent()).performClick();
        // The click on the tab's parent view selects the tab. The idle lets the pager switch and
        // the colours update.
        shadowOf(getMainLooper()).idle();
        assertEquals(0, pager.getCurrentItem());
        assertEquals("files", delegate.mCurrentTabTag);
        assertEquals(0, delegate.mCurrentTabPosition);
        assertEquals(highlight, files.mTitleTextView.getCurrentTextColor());
        assertEquals(normal, images.mTitleTextView.getCurrentTextColor());
        TabFragment page = delegate.getFragmentByPosition(0);
        assertEquals("files", page.mFragmentTag);
        assertSame(activity, page.mTabFragmentActivity);
        // The adapter hands back the same fragment instance for the tag, not a new one.
        assertSame(page, delegate.mTabsAdapter.getThinkTabFragment("files"));

        // Swiping is off for this screen.
        long now = SystemClock.uptimeMillis();
        // onTouchEvent returns false even for ACTION_DOWN, so the pager consumes no touch and
        // cannot be swiped.
        assertFalse(pager.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0)));
    }
}
