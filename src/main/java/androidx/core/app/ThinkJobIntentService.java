/*
 * Wraps JobIntentService so that enqueue and dequeue failures are logged and reported to crash
 * tracking instead of propagating.
 */
package androidx.core.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.welvelix.common.ThLog;
import com.welvelix.common.ThinkCrashlytics;

public abstract class ThinkJobIntentService extends JobIntentService {
    public static final ThLog gDebug = ThLog.createCommonLogger("ThinkJobIntentService");

    /**
     * Builds the ComponentName from the class, then delegates to the inherited overload; an
     * IllegalArgumentException is logged and reported, and the work is silently dropped.
     */
    public static void enqueueWork(Context context, Class<?> cls, int jobId, Intent intent) {
        try {
            enqueueWork(context, new ComponentName(context, cls), jobId, intent);
        } catch (IllegalArgumentException e) {
            gDebug.e(e);
            ThinkCrashlytics.getInstance().logException(e);
        }
    }

    @Override
    public GenericWorkItem dequeueWork() {
        try {
            return super.dequeueWork();
        } catch (SecurityException e) {
            gDebug.e(e);
            ThinkCrashlytics.getInstance().logException(e);
            // A SecurityException is reported, and null goes back to the caller as if no work
            // remained.
            return null;
        }
    }
}
