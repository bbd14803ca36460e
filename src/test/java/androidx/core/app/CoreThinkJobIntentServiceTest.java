package androidx.core.app;

import android.app.job.IJobCallback;
import android.app.job.IJobService;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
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
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CoreThinkJobIntentServiceTest {

    public static class WorkService extends ThinkJobIntentService {
        final List<String> mHandled = new CopyOnWriteArrayList<>();

        @Override
        protected void onHandleWork(Intent intent) {
            mHandled.add(intent.getAction());
        }
    }

    @Test
    public void enqueuedWorkRunsAndFailuresAreSwallowed() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ThinkJobIntentService.enqueueWork(context, WorkService.class, 7, new Intent("work"));
        JobInfo job = context.getSystemService(JobScheduler.class).getPendingJob(7);
        assertEquals(WorkService.class.getName(), job.getService().getClassName());
        // Work the base class refuses (none given) is dropped instead of thrown.
        ThinkJobIntentService.enqueueWork(context, WorkService.class, 7, null);

        // The scheduler starts the job, which takes its work item until the queue is empty.
        final JobWorkItem[] queue = {new JobWorkItem(new Intent("work"))};
        final CountDownLatch completed = new CountDownLatch(1);
        WorkService service = Robolectric.buildService(WorkService.class).create().get();
        startJob(service, new IJobCallback.Default() {
            @Override
            public synchronized JobWorkItem dequeueWork(int jobId) {
                JobWorkItem item = queue[0];
                queue[0] = null;
                return item;
            }

            @Override
            public boolean completeWork(int jobId, int workId) {
                completed.countDown();
                return true;
            }
        });
        assertTrue(completed.await(5, TimeUnit.SECONDS));
        assertEquals("[work]", service.mHandled.toString());

        // A SecurityException while taking work ends the queue.
        WorkService denied = Robolectric.buildService(WorkService.class).create().get();
        startJob(denied, new IJobCallback.Default() {
            @Override
            public JobWorkItem dequeueWork(int jobId) {
                throw new SecurityException("permission revoked");
            }
        });
        assertNull(denied.dequeueWork());
        assertTrue(denied.mHandled.isEmpty());
    }

    private static void startJob(WorkService service, IJobCallback callback) throws RemoteException {
        Binder binder = new Binder();
        binder.attachInterface(callback, "android.app.job.IJobCallback");
        IJobService.Stub.asInterface(service.onBind(new Intent())).startJob(new JobParameters(
                binder, null, 7, null, null, null, 0, false, false, false, null, null, null));
        ShadowLooper.idleMainLooper();
    }
}
