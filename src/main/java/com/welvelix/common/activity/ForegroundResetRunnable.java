/*
 * Deferred check that moves the shared manager out of the foreground. It clears mForeground only
 * if mPaused is still true when it runs, so a resume that happens before then keeps the foreground
 * state.
 */
package com.welvelix.common.activity;

public class ForegroundResetRunnable implements Runnable {
    public final ActiveActivityManager manager;

    public final Class clazz;
    public final boolean isByScreenOff;

    public ForegroundResetRunnable(ActiveActivityManager manager, Class clazz, boolean isByScreenOff) {
        this.manager = manager;
        this.clazz = clazz;
        this.isByScreenOff = isByScreenOff;
    }

    @Override
    public void run() {
        // Leave the foreground state only if still paused when this runs
        if (manager.mForeground && manager.mPaused) {
            manager.mForeground = false;
        }
    }
}
