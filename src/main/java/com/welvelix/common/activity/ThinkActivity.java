/*
 * Base activity that keeps running BaseAsyncTasks and a subclass-supplied object across
 * configuration changes through the non-configuration-instance mechanism, and hands the retained
 * tasks to the new instance on restore. Each instance is registered with ThinkActivityManager from
 * onCreate until onDestroy. While mIsPaused is true, work such as showing a dialog is queued in
 * mOnActivityResultParamsList and posted after the next onResume. Dialog tags in
 * mToBeDismissedDialogFragments are kept in the saved-state bundle and dismissed on the next
 * resume.
 */
package com.welvelix.common.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;
import com.welvelix.common.util.DebugUtils;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.welvelix.common.BaseAsyncTask;
import com.welvelix.common.IAsyncTaskRetainable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class ThinkActivity extends AppCompatActivity implements IAsyncTaskRetainable {

    /**
     * Keyed by a caller-chosen name. Only tasks whose status is RUNNING survive retention and
     * restore.
     */
    public HashMap<String, BaseAsyncTask<?, ?, ?>> mRunningAsyncTaskHashMap = new HashMap<String, BaseAsyncTask<?, ?, ?>>();
    /**
     * Written to the bundle under "ToBeDismissedDialogFragment" and read back under the same key.
     * It is cleared once onResume has tried each tag.
     */
    public ArrayList<String> mToBeDismissedDialogFragments = new ArrayList<String>();
    public boolean mIsPaused = false;
    public boolean mIsDestroyed = false;
    /**
     * When true, onResume calls recreate and returns before the deferred tasks and dialog
     * dismissals run.
     */
    public boolean mPendingRecreate = false;

    public List<OnActivityResultParams> mOnActivityResultParamsList = new ArrayList<OnActivityResultParams>();

    @Override
    public void attachBaseContext(Context newBase) {
        Context base = DebugUtils.attachBaseContext(newBase);
        super.attachBaseContext(base);
    }

    /**
     * Override to carry an object to the next instance; getLastCustomObject returns it there.
     */
    public Object onRetainCustomObject() {
        return null;
    }

    /**
     * The value the previous instance returned from onRetainCustomObject, or null.
     */
    public Object getLastCustomObject() {
        TempObject temp = (TempObject) getLastCustomNonConfigurationInstance();
        return temp == null ? null : temp.customObject;
    }

    /**
     * Returns null only when both the subclass value and the task map are null. Otherwise it drops
     * finished tasks and passes the map and the subclass value on.
     */
    @Override
    public final Object onRetainCustomNonConfigurationInstance() {
        Object customObject = onRetainCustomObject();

        if ((customObject == null) && (mRunningAsyncTaskHashMap == null)) {
            return null;
        }

        // Finished tasks are dropped here so the next instance never receives them.
        filterFinishedAsyncTask();

        TempObject temp = new TempObject();
        temp.runningAsyncTaskHashMap = mRunningAsyncTaskHashMap;
        temp.customObject = customObject;

        return temp;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putStringArrayList("ToBeDismissedDialogFragment", mToBeDismissedDialogFragments);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        TempObject temp = (TempObject) getLastCustomNonConfigurationInstance();

        if (temp != null) {
            // The new instance adopts the previous instance's map. It is filtered first, so
            // changeActivity is called only on tasks that are still RUNNING.
            mRunningAsyncTaskHashMap = temp.runningAsyncTaskHashMap;
            filterFinishedAsyncTask();

            for (String key : mRunningAsyncTaskHashMap.keySet()) {
                mRunningAsyncTaskHashMap.get(key).changeActivity(this);
            }
        }

        // Bundle.getStringArrayList returns null when the key is absent, which is why onResume
        // checks the list for null.
        mToBeDismissedDialogFragments = savedInstanceState.getStringArrayList("ToBeDismissedDialogFragment");

        super.onRestoreInstanceState(savedInstanceState);
    }

    public boolean isPaused() {
        return mIsPaused;
    }

    @Override
    public boolean isDestroyed() {
        return super.isDestroyed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mIsDestroyed = false;
        ThinkActivityManager.getInstance().registerActivity(this);
    }

    @Override
    public void onDestroy() {
        // Unregistered before super.onDestroy, so the manager drops this instance before the
        // platform tears it down.
        ThinkActivityManager.getInstance().unregisterActivity(this);
        mIsDestroyed = true;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Set before super.onPause so that showDialogFragmentSafely calls made during the pause
        // are queued.
        mIsPaused = true;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared only after super.onResume, so queued work sees a resumed activity.
        mIsPaused = false;
        if (mPendingRecreate) {
            recreate();
            return;
        }

        if (mOnActivityResultParamsList != null) {
            // Each entry gets its own post, and entries are removed inside the posted runnable,
            // after this loop has finished. This avoids changing the list while it is being
            // iterated.
            for (final OnActivityResultParams params : mOnActivityResultParamsList) {
                Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // If the activity paused again before the post ran, the entry stays in the
                        // list and is posted again on the next resume.
                        if (mIsPaused) {
                            return;
                        }
                        if (params != null && params.delayedOnActivityResultHandler != null) {
                            params.delayedOnActivityResultHandler.onDelayedActivityResult(params.requestCode, params.resultCode, params.data);
                        }
                        mOnActivityResultParamsList.remove(params);
                    }
                });

            }
        }

        if (mToBeDismissedDialogFragments != null) {
            if (mToBeDismissedDialogFragments.size() > 0) {
                for (String tag : mToBeDismissedDialogFragments) {
                    try {
                        // findFragmentByTag returns null for a tag with no fragment, and that tag
                        // is simply skipped.
                        DialogFragment dialogFragment = (DialogFragment) getSupportFragmentManager().findFragmentByTag(tag);
                        if (dialogFragment != null) {
                            dialogFragment.dismiss();
                        }
                    } catch (IllegalStateException e) {
                        // Ignored: the dialog can not be dismissed in the current state
                    }
                }
                mToBeDismissedDialogFragments.clear();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Keys are collected first and removed afterwards, because removing from a HashMap while
     * iterating its keySet would throw ConcurrentModificationException. PENDING tasks are removed
     * as well as FINISHED ones. For example, with {a: RUNNING, b: PENDING, c: FINISHED}, only a is
     * left.
     */
    public final void filterFinishedAsyncTask() {
        if (mRunningAsyncTaskHashMap == null) {
            return;
        }

        List<String> needRemoveList = new ArrayList<String>();


        for (String key : mRunningAsyncTaskHashMap.keySet()) {
            BaseAsyncTask<?, ?, ?> asyncTask = mRunningAsyncTaskHashMap.get(key);
            if (asyncTask.getStatus() != AsyncTask.Status.RUNNING) {
                needRemoveList.add(key);
            }
        }

        for (String key : needRemoveList) {
            mRunningAsyncTaskHashMap.remove(key);
        }
    }

    public void dismissDialogFragmentSafely(DialogFragment dialogFragment) {
        // dismissAllowingStateLoss also works after onSaveInstanceState, where a plain dismiss
        // could throw.
        if (!dialogFragment.isDetached()) {
            dialogFragment.dismissAllowingStateLoss();
        }
    }

    /**
     * If paused, the show waits for the next onResume, for example a dialog requested while
     * another activity covers this one.
     */
    public void showDialogFragmentSafely(final DialogFragment dialogFragment, final String tag) {
        if (!mIsPaused) {
            dialogFragment.show(getSupportFragmentManager(), tag);
        } else {
            delayExecuteUntilResume(new Runnable() {
                @Override
                public void run() {
                    dialogFragment.show(getSupportFragmentManager(), tag);
                }
            });
        }
    }

    public void delayExecuteUntilResume(Runnable delayedTask) {
        DelayedOnActivityResultHandler handler = new DelayedOnActivityResultHandler() {

            @Override
            public void onDelayedActivityResult(int requestCode, int resultCode, Intent data) {
                delayedTask.run();
            }
        };

        OnActivityResultParams params = new OnActivityResultParams();
        // The request code, result code and data are placeholders that the wrapped handler
        // ignores.
        params.requestCode = -1;
        params.resultCode = -1;
        params.data = null;
        params.delayedOnActivityResultHandler = handler;
        mOnActivityResultParamsList.add(params);
    }

    public interface DelayedOnActivityResultHandler {
        public void onDelayedActivityResult(int requestCode, int resultCode, Intent data);
    }

    private class TempObject {
        public HashMap<String, BaseAsyncTask<?, ?, ?>> runningAsyncTaskHashMap;
        public Object customObject;
    }

    private class OnActivityResultParams {
        public int requestCode = -1;
        public int resultCode = -1;
        public Intent data = null;
        public DelayedOnActivityResultHandler delayedOnActivityResultHandler;
    }

}
