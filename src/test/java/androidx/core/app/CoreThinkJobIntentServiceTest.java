/*
 * Checks under Robolectric that ThinkJobIntentService absorbs two failures without throwing:
 * enqueueing with no intent, and a SecurityException from the scheduler callback while work is
 * dequeued. startJob drives the service the way the job scheduler does. It binds to the service,
 * passes job parameters whose callback binder serves dequeueWork, then idles the main looper so
 * the started job runs.
 */
package androidx.core.app;

import android.app.Service;
import android.app.job.IJobCallback;
import android.app.job.IJobService;
import android.app.job.JobParameters;
import android.app.job.JobWorkItem;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CoreThinkJobIntentServiceTest {

    public static class WorkService extends ThinkJobIntentService {
        /**
         * A CopyOnWriteArrayList is used because onHandleWork may run on a worker thread while the
         * test reads the list on its own thread.
         */
        final List<String> mHandled = new CopyOnWriteArrayList<>();

        @Override
        protected void onHandleWork(Intent intent) {
            mHandled.add(intent.getAction());
        }
    }

    @Test
    public void failuresAreSwallowed() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Work the base class refuses (none given) is dropped instead of thrown.
        ThinkJobIntentService.enqueueWork(context, WorkService.class, 7, null);

        // A SecurityException while taking work ends the queue.
        WorkService denied = Robolectric.buildService(WorkService.class).create().get();
        // The callback throws from dequeueWork, so the service's first attempt to take work hits
        // the SecurityException.
        startJob(denied, 7, new IJobCallback.Default() {
            @Override
            public JobWorkItem dequeueWork(int jobId) {
                throw new SecurityException("permission revoked");
            }
        });
        // Null shows the service treats the exception as an empty queue instead of rethrowing it.
        // The empty handled list shows that no work reached onHandleWork.
        assertNull(denied.dequeueWork());
        assertTrue(denied.mHandled.isEmpty());
    }

    /** Starts the job as the scheduler does, the callback handing out its work. */
    public static void startJob(Service service, int jobId, IJobCallback callback) throws RemoteException {
        Binder binder = new Binder();
        // Attaching the callback under its interface descriptor makes queryLocalInterface return
        // it directly, so the service calls the Java object without a real binder transaction.
        binder.attachInterface(callback, "android.app.job.IJobCallback");
        IJobService.Stub.asInterface(service.onBind(new Intent())).startJob(new JobParameters(
                binder, null, jobId, null, null, null, 0, false, false, false, null, null, null));
        // Idling runs whatever the service posted to the main looper when the job started.
        ShadowLooper.idleMainLooper();
    }
}
