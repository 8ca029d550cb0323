package com.ea.eadp.notifications.stubs;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowService;

/**
 * Stand-in for Android's job scheduler running queued work: Robolectric's JobScheduler keeps the
 * job but drops its work item and never starts the service. This keeps each intent given to
 * JobIntentService.enqueueWork, and runQueuedWork() starts the service and hands each intent to
 * its onHandleWork, as the system would.
 */
@Implements(JobIntentService.class)
public class JobSchedulerStandIn extends ShadowService
{
    private static final List<Intent> s_queue = new CopyOnWriteArrayList<>();

    @Implementation
    protected static void enqueueWork(Context context, ComponentName component, int jobId, Intent work)
    {
        // jobId is ignored here, while the real enqueueWork throws when one service is given two
        // different job IDs.
        s_queue.add(new Intent(work).setComponent(component));
    }

    /** Runs every queued work intent; returns how many ran. */
    @SuppressWarnings("unchecked")
    public static int runQueuedWork() throws Exception
    {
        int count = 0;
        Method onHandleWork = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        onHandleWork.setAccessible(true);
        while (!s_queue.isEmpty())
        {
            Intent work = s_queue.remove(0);
            Class<? extends JobIntentService> serviceClass = (Class<? extends JobIntentService>) Class.forName(work.getComponent().getClassName());
            ServiceController<? extends JobIntentService> controller = Robolectric.buildService(serviceClass, work).create();
            onHandleWork.invoke(controller.get(), work);
            controller.destroy();
            count++;
        }
        return count;
    }
}
