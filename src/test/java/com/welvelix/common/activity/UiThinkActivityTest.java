/*
 * Drives UiTestActivity through its lifecycle with Robolectric's ActivityController to check the
 * base activity's deferred behaviour. A dialog shown while stopped appears only on resume, and a
 * dismiss after the state is saved still goes through. Work queued with delayExecuteUntilResume
 * runs once on the next resume, and ThinkActivityManager tracks the activity only while it is
 * alive. The second test checks what survives recreation: a running async task moves to the new
 * instance and points its activity reference at it, and a subclass's onRetainCustomObject value
 * returns through getLastCustomObject.
 */
package com.welvelix.common.activity;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.welvelix.common.BaseAsyncTask;
import com.welvelix.common.ui.activity.UiTestActivity;
import com.welvelix.common.ui.dialog.ThinkDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UiThinkActivityTest {

    /** Hands its state to the next instance through the retain hook. */
    public static class RetainingActivity extends UiTestActivity {
        Object mState = "fresh";

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Null on a first creation, so the default state stays. After recreate it holds what
            // the old instance returned from onRetainCustomObject.
            if (getLastCustomObject() != null) {
                mState = getLastCustomObject();
            }
        }

        @Override
        public Object onRetainCustomObject() {
            return mState;
        }
    }

    @Test
    public void dialogShownAndDismissedSafelyWhilePausedAndQueuedWorkRunsOnResume() {
        ActivityController<UiTestActivity> controller = Robolectric.buildActivity(UiTestActivity.class).setup();
        UiTestActivity activity = controller.get();
        FragmentManager fm = activity.getSupportFragmentManager();
        // setup has already run the full create-to-resume path, so the activity is registered by
        // now.
        assertTrue(ThinkActivityManager.getInstance().mActivities.contains(activity));

        controller.pause().stop();
        ThinkDialogFragment dialog = new ThinkDialogFragment();
        // The activity is stopped, so the show is deferred and the manager has no dialog even
        // after the looper idles.
        dialog.showSafely(activity, "dialog");
        final int[] runs = {0};
        // The counter shows whether the queued work ran, and how often.
        activity.delayExecuteUntilResume(() -> runs[0]++);
        shadowOf(getMainLooper()).idle();
        assertNull(fm.findFragmentByTag("dialog"));
        assertEquals(0, runs[0]);

        controller.start().resume();
        shadowOf(getMainLooper()).idle();
        // The same instance is added on resume, not a copy, and its dialog is actually visible.
        assertSame(dialog, fm.findFragmentByTag("dialog"));
        assertTrue(dialog.getDialog().isShowing());
        assertEquals(1, runs[0]);
        // The resume leaves no queued activity results behind.
        assertTrue(activity.mOnActivityResultParamsList.isEmpty());

        // After the state is saved a plain dismiss would throw; the safe one goes through.
        controller.pause().stop().saveInstanceState(new Bundle());
        dialog.dismissSafely(activity);
        shadowOf(getMainLooper()).idle();
        // The dismiss took effect while the activity was still stopped.
        assertNull(fm.findFragmentByTag("dialog"));

        controller.start().resume();
        shadowOf(getMainLooper()).idle();
        // A second resume does not rerun the queued work, so it runs only once.
        assertEquals(1, runs[0]);
        controller.pause().stop().destroy();
        // Destroy removes the activity from the manager's list.
        assertFalse(ThinkActivityManager.getInstance().mActivities.contains(activity));
    }

    @Test
    public void runningTaskIsHandedToTheRecreatedActivity() throws Exception {
        // started proves the task is inside doInBackground before recreation. release holds it
        // there until the new instance has taken it over, with a 5 s cap.
        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        BaseAsyncTask<Void, Void, Void> running = new BaseAsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                started.countDown();
                try {
                    release.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
                return null;
            }
        };
        BaseAsyncTask<Void, Void, Void> pending = new BaseAsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                return null;
            }
        };
        ActivityController<UiTestActivity> controller = Robolectric.buildActivity(UiTestActivity.class).setup();
        controller.get().mRunningAsyncTaskHashMap.put("running", running);
        controller.get().mRunningAsyncTaskHashMap.put("pending", pending);
        // Only running is executed. pending never starts, and after recreation only the executed
        // task remains in the map.
        running.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
        assertTrue(started.await(5, TimeUnit.SECONDS));

        // recreate destroys this instance and builds a new one, which is where the handover
        // happens.
        controller.recreate();
        UiTestActivity recreated = controller.get();
        // The task is released only after the new instance exists, so it was still running during
        // the handover.
        release.countDown();
        assertEquals(1, recreated.mRunningAsyncTaskHashMap.size());
        assertSame(running, recreated.mRunningAsyncTaskHashMap.get("running"));
        assertNotNull(running.mActivityReference);
        // The task's reference now resolves to the new activity, so its results reach the live
        // instance.
        assertSame(recreated, running.mActivityReference.get());
        controller.pause().stop().destroy();

        // A subclass's own retained state reaches the next instance too.
        ActivityController<RetainingActivity> retaining = Robolectric.buildActivity(RetainingActivity.class).setup();
        retaining.get().mState = "kept";
        retaining.recreate();
        // The value set on the old instance reached the new one through the retain hook.
        assertEquals("kept", retaining.get().mState);
        retaining.pause().stop().destroy();
    }
}
