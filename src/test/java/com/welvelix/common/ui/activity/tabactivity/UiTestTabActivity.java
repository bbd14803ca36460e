/*
 * Builds a test screen whose content is run entirely by a TabActivityDelegate. onCreate gives the
 * delegate a descriptor holding the layout, pager and tab-strip ids and the paging options, then
 * calls the delegate's own onCreate. The descriptor's buildTabs asks the static tab helper for
 * each entry, and every entry points at PageFragment, which draws a plain TextView labelled with
 * its fragment tag. The delegate has to be built with its descriptor before its onCreate runs,
 * because that call is the first point at which it can read the tabs.
 */
package com.welvelix.common.ui.activity.tabactivity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welvelix.common.ui.R;
import com.welvelix.common.ui.activity.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * A screen with two tabs through TabActivityDelegate, starting on the second one, swipe off.
 */
public class UiTestTabActivity extends BaseActivity {

    /**
     * Fragment class used for every tab through the reflectClass that tab sets. Its text depends
     * only on mFragmentTag, which it inherits from TabFragment, so no layout file is involved.
     */
    public static class PageFragment extends TabFragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            TextView textView = new TextView(inflater.getContext());
            textView.setText("Page " + mFragmentTag);
            return textView;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The descriptor is an anonymous class, so every value here is fixed for this screen.
        // getStartTab returning 1 picks the second of the two tabs built below.
        mTabActivityDelegate = new TabActivityDelegate(this, new TabActivityDelegate.TabDescriptor() {
            public int getMainContentViewResourceId() {
                return R.layout.th_activity_tab;
            }

            public int getViewPagerResourceId() {
                return R.id.th_vp_tab_content;
            }

            public int getTabLayoutResourceId() {
                return R.id.th_tl_tabs;
            }

            // The order in which tabs are added is their order in the strip. That order is also
            // what the start index of 1 counts against.
            public List<TabActivityDelegate.SingleTab> buildTabs() {
                List<TabActivityDelegate.SingleTab> tabs = new ArrayList<>();
                tabs.add(tab("files", "Files"));
                tabs.add(tab("images", "Images"));
                return tabs;
            }

            public int getOffscreenPageLimit() {
                return 1;
            }

            public boolean isSwipeDisabled() {
                return true;
            }

            public boolean showTabIcon() {
                return true;
            }

            public boolean showTabIndicatorLine() {
                return true;
            }

            public int getStartTab() {
                return 1;
            }
        });
        // Runs only once the descriptor is assigned. savedInstanceState is passed through so the
        // delegate can tell a first start from a recreation.
        mTabActivityDelegate.onCreate(savedInstanceState);
    }

    /**
     * Static and package-private, so the tab list can be built without an instance. The title is
     * captured final for the anonymous handler. Every tab gets the same pair of icons, so tabs
     * differ only in tag and title.
     */
    static TabActivityDelegate.SingleTab tab(String tag, final String title) {
        TabActivityDelegate.SingleTab tab = new TabActivityDelegate.SingleTab();
        tab.tag = tag;
        tab.reflectClass = PageFragment.class;
        tab.tabContentResourceHandler = new TabActivityDelegate.TabContentResourceHandler() {
            public int indicatorHighlightIcon() {
                return R.drawable.th_ic_vector_success;
            }

            public int indicatorNormalIcon() {
                return R.drawable.th_ic_vector_more;
            }

            public String indicatorTitle() {
                return title;
            }
        };
        return tab;
    }
}
