/*
 * Base class for the pages that TabsAdapter creates. It takes its tag from the adapter's arguments
 * and, once attached, reports itself to the host activity's TabActivityDelegate.
 */
package com.welvelix.common.ui.activity.tabactivity;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.welvelix.common.ui.activity.BaseActivity;

public class TabFragment extends Fragment {

    public BaseActivity mTabFragmentActivity;

    public String mFragmentTag;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs the arguments Bundle that TabsAdapter.getItem sets; created any other way,
        // getArguments returns null.
        mFragmentTag = this.getArguments().getString("FragmentTag");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        FragmentActivity activity = this.getActivity();
        // Any other host type throws, since the delegate comes from BaseActivity.
        if(activity instanceof BaseActivity) {
            mTabFragmentActivity = (BaseActivity)activity;
        } else {
            throw new IllegalStateException("The hosting activity must be ThinkTabActivity!");
        }

        mTabFragmentActivity.getTabActivityDelegate().onTabFragmentReady(this);
    }
}
