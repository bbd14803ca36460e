/*
 * Gives tab fragments a way to reach their screen's tab delegate.
 */
package com.welvelix.common.ui.activity;

import com.welvelix.common.activity.ThinkActivity;
import com.welvelix.common.ui.activity.tabactivity.TabActivityDelegate;

/**
 * Base of the common screens. A screen with tabs sets mTabActivityDelegate before its tab
 * fragments are created; they reach it through getTabActivityDelegate().
 */
public class BaseActivity extends ThinkActivity {
    public TabActivityDelegate mTabActivityDelegate;

    /**
     * Null when the screen set no delegate, so callers on screens without tabs must check.
     */
    public TabActivityDelegate getTabActivityDelegate() {
        return mTabActivityDelegate;
    }
}
