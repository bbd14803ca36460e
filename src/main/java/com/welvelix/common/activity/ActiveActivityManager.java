/*
 * Lazily created process-wide holder of foreground and paused flags, a pending pause-report
 * runnable and a Handler. ForegroundResetRunnable reads and clears these flags.
 */
package com.welvelix.common.activity;

import android.os.Handler;

public class ActiveActivityManager {

    public static ActiveActivityManager gInstance;

    public Runnable mReportOnPauseRunnable;

    public boolean mForeground = false;
    public boolean mPaused = true;

    /**
     * new Handler() binds to the Looper of the constructing thread, so the first getInstance call
     * must come from a thread that has a Looper.
     */
    public Handler mHandler = new Handler();

    public static ActiveActivityManager getInstance() {
        if (gInstance == null) {
            synchronized (ActiveActivityManager.class) {
                if (gInstance == null) {
                    gInstance = new ActiveActivityManager();
                }
            }
        }

        return gInstance;
    }
}
