/*
 * Builds a tabbed screen inside a FragmentActivity. onCreate inflates the descriptor's layout,
 * connects a CustomViewPager to a TabsAdapter and a TabLayout, and gives each tab a ThTabView
 * whose icon and colours change with selection. The descriptor supplies layout ids, the ordered
 * tab list and display flags; a plain TabDescriptor is wrapped so its highlight and normal colours
 * come from theme resources. The adapter creates each page fragment from a class name, caches
 * TabFragments by position, and reports each new one so its tab's red dot is refreshed. onCreate
 * must run before the selection listener or getFragmentByPosition are used, because it fills
 * mTabResourceHandlers, mTabsAdapter and mTabLayout.
 */
package com.welvelix.common.ui.activity.tabactivity;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;

import com.welvelix.common.util.AndroidUtils;
import com.google.android.material.tabs.TabLayout;
import com.welvelix.common.ThLog;
import com.welvelix.common.ui.R;
import com.welvelix.common.ui.view.ThTabView;

import java.util.ArrayList;
import java.util.List;

public class TabActivityDelegate {

    public static final ThLog gDebug = ThLog.createCommonLogger(ThLog.getDecryptedLogTag(""));

    /**
     * Null until onCreate creates it; the selection listener and getFragmentByPosition read it.
     */
    public TabsAdapter mTabsAdapter;

    public TabLayout mTabLayout;
    /**
     * One handler per tab, added in the order buildTabs returns them, so index i matches adapter
     * position i and TabLayout tab i.
     */
    public List<TabContentResourceHandler> mTabResourceHandlers;

    public FragmentActivity mActivity;
    public StyleableTabDescriptor mTabDescriptor;

    /**
     * Any descriptor that lacks colour methods is wrapped, so later code can always call
     * getHighlightColor and getNormalColor.
     */
    public TabActivityDelegate(FragmentActivity activity, TabDescriptor descriptor) {
        mActivity = activity;

        if(descriptor instanceof StyleableTabDescriptor) {
            mTabDescriptor = (StyleableTabDescriptor)descriptor;
        } else {
            mTabDescriptor = new DefaultStyleableTabDescriptor(descriptor);
        }
    }

    public String mCurrentTabTag = null;
    /**
     * -1 means no tab has been selected yet; onCreate then falls back to the descriptor's start
     * tab.
     */
    public int mCurrentTabPosition = -1;

    /**
     * Swaps a tab's icon and colours between highlight and normal as selection moves, and records
     * the selected position and tag that onCreate can read back from a saved Bundle.
     */
    public TabLayout.OnTabSelectedListener mOnTabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            int position = tab.getPosition();
            gDebug.d("==> onTabSelected, position: " + position);
            ThTabView thTabView = (ThTabView)tab.getCustomView();
            if(thTabView != null) {
                thTabView.setIcon(mTabResourceHandlers.get(position).indicatorHighlightIcon());
                int highlightColor = mTabDescriptor.getHighlightColor();
                thTabView.setIconColorFilter(highlightColor);
                thTabView.setTitleTextColor(highlightColor);
            }

            mCurrentTabPosition = position;
            // The tag comes from the adapter's TabInfo list, which lines up with
            // mTabResourceHandlers because onCreate fills both in one loop.
            mCurrentTabTag = mTabsAdapter.mTabInfoList.get(position).tag;
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
            int position = tab.getPosition();
            gDebug.d("==> onTabUnselected, position: " + position);
            ThTabView thTabView = (ThTabView)tab.getCustomView();
            if(thTabView != null) {
                thTabView.setIcon(mTabResourceHandlers.get(position).indicatorNormalIcon());
                int normalColor = mTabDescriptor.getNormalColor();
                thTabView.setIconColorFilter(normalColor);
                thTabView.setTitleTextColor(normalColor);
            }
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
        }
    };

    /**
     * Returns null for a position whose fragment has not been instantiated yet or was removed by
     * destroyItem.
     */
    public final TabFragment getFragmentByPosition(int position) {
        return mTabsAdapter.mThinkTabFragments.get(position);
    }

    public void onCreate(final Bundle savedInstanceState) {
        mTabResourceHandlers = new ArrayList<>();

        mActivity.setContentView(mTabDescriptor.getMainContentViewResourceId());

        // add viewpager
        CustomViewPager viewPager = mActivity.findViewById(mTabDescriptor.getViewPagerResourceId());

        // page margin
        viewPager.setPageMarginDrawable(R.drawable.page_gap);

        viewPager.setEnableSwipe(!mTabDescriptor.isSwipeDisabled());

        viewPager.setOffscreenPageLimit(mTabDescriptor.getOffscreenPageLimit());

        // setup viewpager's adapter
        mTabsAdapter = new TabsAdapter(mActivity);
        // Assigned before the adapter is attached, so fragments instantiated from then on reach
        // refreshRedDot.
        mTabsAdapter.mTabsAdapterListener = new TabsAdapter.TabsAdapterListener() {
            @Override
            public void onTabFragmentInstantiated(TabFragment fragment, int position) {
                refreshRedDot(fragment, position);
            }
        };
        viewPager.setAdapter(mTabsAdapter);

        // add tab layout
        mTabLayout = mActivity.findViewById(mTabDescriptor.getTabLayoutResourceId());

        // A zero indicator height hides the underline under the selected tab.
        if (!mTabDescriptor.showTabIndicatorLine()) {
            mTabLayout.setSelectedTabIndicatorHeight(0);
        }

        // bind viewpager
        mTabLayout.setupWithViewPager(viewPager);

        // Added after setupWithViewPager, so this listener runs alongside the one that keeps the
        // pager and the tabs in step.
        mTabLayout.addOnTabSelectedListener(mOnTabSelectedListener);

        // tab background
        mTabLayout.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.th_content_bg));

        // indicator color
        int themeIndicatorColorResId = AndroidUtils.getColorResIdOfAttr(mActivity, R.attr.colorThTabIconHighlight, R.color.th_tab_highlight);
        int indicatorColor = ContextCompat.getColor(mActivity, themeIndicatorColorResId);
        // Uses the theme's highlight attribute when it is set, otherwise the fixed highlight
        // colour, the same lookup DefaultStyleableTabDescriptor uses.
        mTabLayout.setSelectedTabIndicatorColor(indicatorColor);

        // Restores the last selected tab after recreation; with no saved state both fields keep
        // their defaults.
        if (savedInstanceState != null) {
            mCurrentTabTag = savedInstanceState.getString("current_tab_tag");
            mCurrentTabPosition = savedInstanceState.getInt("current_tab_position");
        }

        // add tabs
        int startPosition = mCurrentTabPosition;
        // The saved position is copied into startPosition first, because building the tabs can
        // fire onTabSelected and overwrite mCurrentTabPosition.
        for (SingleTab singleTab : mTabDescriptor.buildTabs()) {
            String tag = singleTab.tag;
            TabContentResourceHandler tabContentResourceHandler = singleTab.tabContentResourceHandler;
            Class<?> thinkTabFragmentClass = singleTab.reflectClass;

            mTabResourceHandlers.add(tabContentResourceHandler);
            mTabsAdapter.addTab(tag, thinkTabFragmentClass);
        }
        // The TabLayout watches the adapter after setupWithViewPager, so this makes it rebuild its
        // tabs to match the list just filled.
        mTabsAdapter.notifyDataSetChanged();

        // set custom view for tabs
        int tabCount = mTabLayout.getTabCount();
        for (int i = 0; i < tabCount; i++) {
            TabLayout.Tab tabAt = mTabLayout.getTabAt(i);
            // Skipping a missing tab leaves that index without a ThTabView; the listeners already
            // tolerate a null custom view.
            if (tabAt == null) {
                continue;
            }

            ThTabView customView = new ThTabView(mActivity);
            if (!mTabDescriptor.showTabIcon()) {
                customView.hideIcon();
            }
            if (!mTabDescriptor.showTabIndicatorLine()) {
                customView.hideTitle();
            } else {
                customView.setTitleText(mTabResourceHandlers.get(i).indicatorTitle());
            }

            // Sets the initial look directly, because selecting a tab later only restyles the tabs
            // whose selection changes.
            if (mCurrentTabPosition == i) {
                customView.setIcon(mTabResourceHandlers.get(i).indicatorHighlightIcon());
                int highlightColor = mTabDescriptor.getHighlightColor();
                customView.setIconColorFilter(highlightColor);
                customView.setTitleTextColor(highlightColor);
            } else {
                customView.setIcon(mTabResourceHandlers.get(i).indicatorNormalIcon());
                int normalColor = mTabDescriptor.getNormalColor();
                customView.setIconColorFilter(normalColor);
                customView.setTitleTextColor(normalColor);
            }

            tabAt.setCustomView(customView);
        }

        // For example, a fresh start keeps -1 and selects getStartTab(), while a restored position
        // of 2 selects tab 2; an index with no tab selects nothing.
        startPosition = startPosition < 0 ? mTabDescriptor.getStartTab() : startPosition;
        TabLayout.Tab tab = mTabLayout.getTabAt(startPosition);
        if (tab != null) {
            tab.select();
        }
    }

    public void onTabFragmentReady(TabFragment fragment) {
        String fragmentTag = fragment.mFragmentTag;
        if (fragmentTag != null && fragmentTag.equals(mCurrentTabTag)) {
        }
    }

    /**
     * Called for every instantiated TabFragment. It does nothing when the position has no tab, and
     * hides the dot only when both the fragment and the ThTabView exist.
     */
    public final void refreshRedDot(TabFragment tabFragment, int position) {
        TabLayout.Tab tabAt = mTabLayout.getTabAt(position);
        if (tabAt == null) {
            return;
        }

        ThTabView customView = (ThTabView) tabAt.getCustomView();
        if (tabFragment != null && customView != null) {
            customView.hideRedDot();
        }
    }

    /**
     * Supplies the resource ids, tabs and display flags that onCreate reads while building the
     * screen.
     */
    public interface TabDescriptor {
        int getMainContentViewResourceId();
        int getViewPagerResourceId();
        int getTabLayoutResourceId();

        /**
         * Called once per onCreate; list order defines each tab's position.
         */
        List<SingleTab> buildTabs();

        int getOffscreenPageLimit();

        boolean isSwipeDisabled();
        boolean showTabIcon();
        boolean showTabIndicatorLine();

        /**
         * Used only when no earlier selection was restored.
         */
        int getStartTab();
    }

    public interface StyleableTabDescriptor extends TabDescriptor {
        int getMainContentViewResourceId();
        int getViewPagerResourceId();
        int getTabLayoutResourceId();

        List<SingleTab> buildTabs();

        int getOffscreenPageLimit();

        boolean isSwipeDisabled();
        boolean showTabIcon();
        boolean showTabIndicatorLine();

        int getStartTab();

        /**
         * Returns a colour value, not a resource id, because it goes straight to
         * setIconColorFilter and setTitleTextColor.
         */
        int getHighlightColor();

        int getNormalColor();
    }

    /**
     * An inner, non-static class, so the colour lookups can use the enclosing delegate's
     * mActivity.
     */
    public class DefaultStyleableTabDescriptor implements StyleableTabDescriptor {

        public TabDescriptor mTabDescriptor;

        public DefaultStyleableTabDescriptor(TabDescriptor tabDescriptor) {
            mTabDescriptor = tabDescriptor;
        }

        @Override
        public int getMainContentViewResourceId() {
            return mTabDescriptor.getMainContentViewResourceId();
        }

        @Override
        public int getViewPagerResourceId() {
            return mTabDescriptor.getViewPagerResourceId();
        }

        @Override
        public int getTabLayoutResourceId() {
            return mTabDescriptor.getTabLayoutResourceId();
        }

        @Override
        public List<SingleTab> buildTabs() {
            return mTabDescriptor.buildTabs();
        }

        @Override
        public int getOffscreenPageLimit() {
            return mTabDescriptor.getOffscreenPageLimit();
        }

        @Override
        public boolean isSwipeDisabled() {
            return mTabDescriptor.isSwipeDisabled();
        }

        @Override
        public boolean showTabIcon() {
            return mTabDescriptor.showTabIcon();
        }

        @Override
        public boolean showTabIndicatorLine() {
            return mTabDescriptor.showTabIndicatorLine();
        }

        @Override
        public int getStartTab() {
            return mTabDescriptor.getStartTab();
        }

        @Override
        public int getHighlightColor() {
            // Falls back to the fixed highlight colour when the theme does not define the
            // attribute.
            int themeIndicatorColorResId = AndroidUtils.getColorResIdOfAttr(mActivity, R.attr.colorThTabIconHighlight, R.color.th_tab_highlight);
            return ContextCompat.getColor(mActivity, themeIndicatorColorResId);
        }

        @Override
        public int getNormalColor() {
            return ContextCompat.getColor(mActivity, R.color.th_tab_icon);
        }
    }

    /**
     * reflectClass is instantiated by name through Fragment.instantiate, so it must be a Fragment
     * subclass with a public no-argument constructor, and a TabFragment if it should be cached.
     */
    public static class SingleTab {
        public String tag;
        public TabContentResourceHandler tabContentResourceHandler;
        public Class<?> reflectClass;
    }

    /**
     * The icons are drawable resource ids passed to ThTabView.setIcon; the title is shown only
     * when the indicator line is enabled.
     */
    public interface TabContentResourceHandler {
        int indicatorHighlightIcon();
        int indicatorNormalIcon();
        String indicatorTitle();
    }

    public static class TabsAdapter extends FragmentPagerAdapter {

        public final Context mAppContext;
        public final List<TabInfo> mTabInfoList = new ArrayList<>();
        /**
         * Keyed by pager position and holding only TabFragments; instantiateItem fills it and
         * destroyItem clears it.
         */
        public SparseArray<TabFragment> mThinkTabFragments;
        public TabsAdapterListener mTabsAdapterListener;

        public TabsAdapter(FragmentActivity fragmentActivity) {
            super(fragmentActivity.getSupportFragmentManager());
            // The application context is kept for Fragment.instantiate, so the adapter does not
            // hold the activity itself.
            mAppContext = fragmentActivity.getApplicationContext();
            mThinkTabFragments = new SparseArray<>();
        }

        public void addTab(String tag, Class<?> clazz) {
            TabInfo tabInfo = new TabInfo(tag, clazz);
            mTabInfoList.add(tabInfo);
        }

        @Override
        public int getCount() {
            return mTabInfoList.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The tab title is displayed by Tab, the PageTitle will not be used
            return null;
        }

        /**
         * The "FragmentTag" argument is what TabFragment.onCreate reads back as mFragmentTag, and
         * it is what getThinkTabFragment matches against.
         */
        @Override
        public Fragment getItem(int position) {
                TabInfo tabInfo = mTabInfoList.get(position);

                Bundle args = new Bundle();
                args.putString("FragmentTag", tabInfo.tag);
                args.putInt("FragmentPosition", position);
                return Fragment.instantiate(
                        mAppContext, tabInfo.clazz.getName(), args);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass may return a fragment the fragment manager already holds, such as one
            // restored after recreation, so the cache is refilled for those too.
            Object fragment = super.instantiateItem(container, position);

            if (fragment instanceof TabFragment) {
                TabFragment thinkTabFragment = (TabFragment) fragment;
                mThinkTabFragments.put(position, thinkTabFragment);

                if(mTabsAdapterListener != null) {
                    mTabsAdapterListener.onTabFragmentInstantiated(thinkTabFragment, position);
                }
            }

            return fragment;
        }

        /**
         * Get ThinkTabFragment by fragment tag
         * @param tag One fragment tag
         * @return ThinkTabFragment
         */
        public TabFragment getThinkTabFragment(String tag) {
            if (tag != null && mThinkTabFragments != null) {
                final int size = mThinkTabFragments.size();
                for (int i = 0; i < size; i++) {
                    // Iterates with keyAt because positions can be sparse after destroyItem
                    // removes entries.
                    TabFragment tabFragment = mThinkTabFragments.get(mThinkTabFragments.keyAt(i));

                    if (tag.equals(tabFragment.mFragmentTag)) {
                        return tabFragment;
                    }
                }
            }

            return null;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Dropping the entry first keeps getFragmentByPosition from returning a fragment whose
            // page is being torn down.
            mThinkTabFragments.remove(position);

            super.destroyItem(container, position, object);
        }

        public interface TabsAdapterListener {
            void onTabFragmentInstantiated(TabFragment fragment, int position);
        }

        /**
         * Keeps the tag and fragment class for one tab; getItem reads both when it creates the
         * page.
         */
        final class TabInfo {
            public final String tag;
            public final Class<?> clazz;

            public TabInfo(String tag, Class<?> clazz) {
                this.tag = tag;
                this.clazz = clazz;
            }
        }
    }
}
