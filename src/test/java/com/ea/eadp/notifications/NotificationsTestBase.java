/*
 * Gives each test a fresh start under Robolectric: before each test it clears singletons and
 * static state by reflection, clears FirebaseApp and NativeSide's record, registers HostActivity
 * as the launcher along with TargetActivity, starts ApplicationLifecycle and opens an
 * EnsServerStandIn, which is closed after the test. The package-private helpers schedule, fire
 * alarms, feed pushes, launch started activities and read recorded callbacks, pumping the main
 * looper so broadcasts and queued work finish before the assertions.
 */
package com.ea.eadp.notifications;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;

import com.ea.eadp.foundation.ApplicationLifecycle;
import com.ea.eadp.notifications.stubs.AndroidKeyStoreStandIn;
import com.ea.eadp.notifications.stubs.EnsServerStandIn;
import com.ea.eadp.notifications.stubs.JobSchedulerStandIn;
import com.ea.eadp.notifications.stubs.NativeSide;
import com.ea.eadp.notifications.stubs.PlayServicesStandIn;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The host of each test: a fresh process state (singletons reset), the host app with its
 * launcher activity and the lifecycle started, and the stand-ins of stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class NotificationsTestBase
{
    /**
     * Registered with a MAIN/LAUNCHER filter, so it resolves as the app's launcher.
     */
    public static class HostActivity extends Activity
    {
    }

    /**
     * Registered as an activity but without the launcher filter.
     */
    public static class TargetActivity extends Activity
    {
    }

    static final long PTR = 42L;

    Application m_app;
    NotificationManager m_notifications;
    EnsServerStandIn m_ens;
    NotificationService m_service;

    @Before
    public void startHost() throws Exception
    {
        m_app = RuntimeEnvironment.getApplication();
        m_notifications = m_app.getSystemService(NotificationManager.class);
        // Without this reset the already-initialized guard would keep the previous test's
        // application, and initialize below would only log a warning.
        setStatic(ApplicationLifecycle.class, "ms_instance", null);
        freshProcess();
        FirebaseApp.clearInstancesForTest();
        NativeSide.CALLS.clear();
        PlayServicesStandIn.s_availability = 0;
        AndroidKeyStoreStandIn.install();
        for (Class<?> activity : new Class<?>[] {HostActivity.class, TargetActivity.class})
        {
            shadowOf(m_app.getPackageManager()).addActivityIfNotPresent(new ComponentName(m_app, activity));
        }
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(m_app.getPackageManager()).addIntentFilterForActivity(new ComponentName(m_app, HostActivity.class), launcher);
        // Started after both activities are registered, so later setups are counted as foreground.
        ApplicationLifecycle.getInstance().initialize(m_app);
        m_ens = new EnsServerStandIn();
    }

    @After
    public void stopHost()
    {
        m_ens.close();
    }

    /** What a new process has: no service and no encryption primitive in memory. */
    void freshProcess() throws Exception
    {
        // Only in-memory state is cleared; SharedPreferences survive, so a test can call this
        // mid-test to see what a restarted process reads back.
        setStatic(NotificationService.class, "ms_instance", null);
        setStatic(EncryptionManager.class, "s_aead", null);
        setStatic(EncryptionManager.class, "s_isInitialized", false);
        // A new instance is taken only after the statics are cleared, so it sees none of the
        // previous one.
        m_service = NotificationService.getInstance();
    }

    /**
     * Reaches private statics; null as the target works for a static field, and a primitive field
     * takes the boxed value, as with false.
     */
    static void setStatic(Class<?> type, String name, Object value) throws Exception
    {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    void initialize()
    {
        // initialize returns null on success, so any error object fails the test here.
        assertNull(m_service.initialize(PTR, new ENSConfiguration(m_ens.url())));
    }

    SharedPreferences preferences()
    {
        // Mode 0 is MODE_PRIVATE, the same preference file the library writes.
        return m_app.getSharedPreferences("notification_preferences", 0);
    }

    /** Gives the app the manifest meta-data key, naming one of its string resources; returns the meta-data. */
    Bundle putStringMetaData(String key, String stringName)
    {
        // Each call replaces metaData with a new Bundle, so only the latest key remains; the value
        // stored is a resource id, or 0 when no string of that name exists.
        ApplicationInfo info = shadowOf(m_app.getPackageManager()).getInternalMutablePackageInfo(m_app.getPackageName()).applicationInfo;
        info.metaData = new Bundle();
        info.metaData.putInt(key, m_app.getResources().getIdentifier(stringName, "string", m_app.getPackageName()));
        return info.metaData;
    }

    ShadowAlarmManager alarms()
    {
        return shadowOf(m_app.getSystemService(AlarmManager.class));
    }

    void schedule(String id, int badge)
    {
        // Sixty seconds ahead on the default channel, with the id reused in the title and message,
        // e.g. "a" gives "Title a" and "Message a".
        m_service.scheduleNotification(PTR, "Title " + id, "Message " + id, "", System.currentTimeMillis() + 60000, id, null, null, badge);
    }

    /** Fires the next alarm as the system would, and delivers its broadcast. */
    void fireNextAlarm()
    {
        // Fires the earliest alarm, then idles so its broadcast is delivered.
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        idle();
    }

    static Bundle bundle(String... keysAndValues)
    {
        Bundle bundle = new Bundle();
        // Reads key/value pairs; an odd count throws on the missing last value.
        for (int i = 0; i < keysAndValues.length; i += 2)
        {
            bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        return bundle;
    }

    /** Delivers FCM data messages to the receiver, then runs the work they queued. */
    void receivePush(String... data) throws Exception
    {
        // Each call builds a new receiver service.
        Robolectric.buildService(FCMMessageReceiver.class).create().get().onMessageReceived(new RemoteMessage(bundle(data)));
        JobSchedulerStandIn.runQueuedWork();
        idle();
    }

    static ActivityController<? extends Activity> launch(Intent intent) throws Exception
    {
        // Builds the activity class that the intent's component names, passing the intent so it
        // sees its extras.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
    }

    /** Starts the activity that the last startActivity named. */
    ActivityController<? extends Activity> launchNextStarted() throws Exception
    {
        return launch(shadowOf(m_app).getNextStartedActivity());
    }

    static ActivityController<HostActivity> resumeHost()
    {
        // setup() resumes the host, so the app counts as foregrounded.
        return Robolectric.buildActivity(HostActivity.class).setup();
    }

    static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Object[] last(String callback)
    {
        return NativeSide.last(callback);
    }

    /** Waits for a callback made from another thread, running the main looper meanwhile. */
    static Object[] awaitLast(String callback) throws InterruptedException
    {
        // Polls up to 100 times 50 ms, about 5 s, and returns null if the callback never comes.
        for (int i = 0; i < 100 && last(callback) == null; i++)
        {
            Thread.sleep(50);
            idle();
        }
        return last(callback);
    }
}
