/*
 * Drives the notification library end to end under Robolectric, with one test acting as both the
 * host game and the device. It registers a launcher activity and starts ApplicationLifecycle, then
 * calls each entry point of NotificationService, FCMMessageReceiver, FCMRegistration and Util in
 * turn and prints what came back. Results are read from the shadowed NotificationManager and
 * AlarmManager, from PersistenceManager and from the calls NativeSide recorded under each callback
 * name. The order matters: whether an activity is started when an alarm fires or a push arrives is
 * set by the steps just before it, and each step is labelled background or foreground to match.
 */
package com.ea.eadp.notifications.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;

import com.ea.eadp.foundation.ApplicationLifecycle;
import com.ea.eadp.notifications.ENSConfiguration;
import com.ea.eadp.notifications.FCMMessageReceiver;
import com.ea.eadp.notifications.FCMRegistration;
import com.ea.eadp.notifications.NotificationChannelConfig;
import com.ea.eadp.notifications.NotificationService;
import com.ea.eadp.notifications.PersistenceManager;
import com.ea.eadp.notifications.Util;
import com.ea.eadp.notifications.stubs.AndroidKeyStoreStandIn;
import com.ea.eadp.notifications.stubs.EnsServerStandIn;
import com.ea.eadp.notifications.stubs.JobSchedulerStandIn;
import com.ea.eadp.notifications.stubs.NativeSide;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The example: plays the game (a native pointer that receives the callbacks) and the device
 * (Robolectric), and runs every job of the library through its own classes, printing what each
 * gave. Run: mvn test -Dtest=NotificationsExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsExample
{
    /** The host app's launcher activity. */
    public static class HostActivity extends Activity
    {
    }

    /**
     * Native pointer handed to each service call; the callbacks NativeSide records carry it back
     * as their first argument, and LocalNotificationTest expects a zero pointer to get no
     * onScheduleJNI callback.
     */
    private static final long PTR = 0x6a6d65L;

    /**
     * Robolectric's application for this run; the notification manager below comes from it and is
     * used to read channels and posted notifications.
     */
    private final Application m_app = RuntimeEnvironment.getApplication();
    private final NotificationManager m_notifications = m_app.getSystemService(NotificationManager.class);

    @Test
    public void runEveryJob() throws Exception
    {
        // The host app: its launcher activity, the lifecycle started with its Application.
        ComponentName host = new ComponentName(m_app, HostActivity.class);
        // A MAIN/LAUNCHER filter makes HostActivity resolvable as the app's launcher in the shadow
        // package manager, which the click step depends on when it relaunches the host.
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(m_app.getPackageManager()).addActivityIfNotPresent(host);
        shadowOf(m_app.getPackageManager()).addIntentFilterForActivity(host, launcher);
        // Must run before any activity is built, or the activity's start and resume events are
        // never counted and the app never counts as foregrounded.
        ApplicationLifecycle.getInstance().initialize(m_app);
        // setup() takes the activity through create, start and resume, so the lifecycle counts one
        // started activity and holds it as current.
        ActivityController<? extends Activity> activity = Robolectric.buildActivity(HostActivity.class).setup();
        AndroidKeyStoreStandIn.install();
        EnsServerStandIn ens = new EnsServerStandIn();
        NotificationService service = NotificationService.getInstance();

        // initialize returns null on success, as the test base asserts; the channels printed right
        // after are expected to include the default channel.
        print("initialize", service.initialize(PTR, new ENSConfiguration(ens.url())) + ", channels " + channels());

        // The quiet channel's importance 99 is out of range and is expected to fall back to the
        // default importance, and its true ninth argument silences it, so its sound prints null;
        // the game channel's empty sound gets the system default sound.
        service.createChannels(new NotificationChannelConfig[] {
                new NotificationChannelConfig("game", "Game", NotificationManager.IMPORTANCE_HIGH, "Game events",
                        Notification.VISIBILITY_PUBLIC, "", Color.BLUE, Notification.PRIORITY_HIGH, false, true),
                new NotificationChannelConfig("quiet", "Quiet", 99, "Silent events",
                        Notification.VISIBILITY_PRIVATE, "", Color.GRAY, Notification.PRIORITY_LOW, true, false)});
        print("createChannels", channels());

        // Trigger times are absolute milliseconds, so now + 60000 and now + 120000 put the alarms
        // one and two minutes ahead; the energy alarm is therefore the one peekNextScheduledAlarm
        // returns later.
        long now = System.currentTimeMillis();
        // The map entry travels on the alarm intent as "extra.level", and badge 3 is stored as its
        // badgeCount.
        service.scheduleNotification(PTR, "Energy full", "Your energy is full", "", now + 60000, "energy",
                Collections.singletonMap("level", "7"), "game", 3);
        // Badge 0 adds no badgeCount extra and null extras add nothing; only this alarm is
        // cancelled below.
        service.scheduleNotification(PTR, "Weekly", "Weekly rewards", "", now + 120000, "weekly", null, "quiet", 0);
        ShadowAlarmManager alarms = shadowOf(m_app.getSystemService(AlarmManager.class));
        // Expects two onScheduleJNI calls and two alarms.
        print("scheduleNotification", callbacks("onScheduleJNI") + ", alarms " + alarms.getScheduledAlarms().size());

        // false cancels only the named id; cancelAllNotifications instead reports true with an
        // empty id.
        service.cancelNotification(PTR, false, "weekly");
        print("cancelNotification", callbacks("onCancelJNI") + ", alarms " + alarms.getScheduledAlarms().size());

        // Pausing and stopping drops the started count to zero, so the alarm below finds the app
        // in the background and posts a notification.
        activity.pause().stop();
        // fireAlarm only sends the broadcast; idle() runs its delivery on the main looper.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        idle();
        // Index 0 is the energy notification, the only one active since weekly was cancelled.
        Notification posted = m_notifications.getActiveNotifications()[0].getNotification();
        print("alarm fires (background)", posted.extras.getString(Notification.EXTRA_TITLE) + " / "
                + posted.extras.getString(Notification.EXTRA_TEXT) + ", number " + posted.number
                + ", persisted " + PersistenceManager.loadNotifications(m_app).size());

        // One id returns that notification's badge, while an empty id returns the total over all
        // of them.
        service.getBadgeCount(PTR, "energy");
        service.getBadgeCount(PTR, "");
        print("getBadgeCount", callbacks("onGetBadgeCountJNI"));

        // The first started intent names the activity the content intent opens; launching it
        // yields a second started intent, which is launched and kept as the host, so onReceivedJNI
        // is expected once it resumes.
        posted.contentIntent.send();
        launch(shadowOf(m_app).getNextStartedActivity());
        activity = launch(shadowOf(m_app).getNextStartedActivity());
        print("click, then the host resumes", callbacks("onReceivedJNI"));

        // Back to the background so the pushes below are posted rather than delivered.
        activity.pause().stop();
        FCMMessageReceiver receiver = Robolectric.buildService(FCMMessageReceiver.class).create().get();
        // Both pushes share collapse key "mine", so they are read back as a single notification
        // with tag "mine" and id 0 that lists both texts.
        receiver.onMessageReceived(push("p1", "Gold mine ready", "mine"));
        receiver.onMessageReceived(push("p2", "Crops harvested", "mine"));
        // The receiver queues its handling, so nothing is posted until that work runs and the main
        // looper idles.
        JobSchedulerStandIn.runQueuedWork();
        idle();
        Notification push = shadowOf(m_notifications).getNotification("mine", 0);
        print("two pushes (background)", push.extras.getString(Notification.EXTRA_TITLE) + ", lines "
                + Arrays.toString(push.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)));

        int persisted = PersistenceManager.loadNotifications(m_app).size();
        // Dismissing sends the delete intent, which is expected to drop the dismissed events from
        // persistence, so the count falls.
        push.deleteIntent.send();
        idle();
        print("dismiss", "persisted events " + persisted + " -> " + PersistenceManager.loadNotifications(m_app).size());

        // A started host makes the app foregrounded, so this push, with no collapse key, reaches
        // onReceivedJNI directly; element 1 is its data map.
        activity = Robolectric.buildActivity(HostActivity.class).setup();
        receiver.onMessageReceived(push("p3", "Raid starts now", null));
        JobSchedulerStandIn.runQueuedWork();
        idle();
        print("push (foreground)", NativeSide.last("onReceivedJNI")[1]);

        receiver.onNewToken("token-from-fcm");
        print("onNewToken", callbacks("onNewTokenJNI"));

        // Registration needs an initialized FirebaseApp, and its callback arrives from another
        // thread, so the loop polls up to 100 times 50 ms, about 5 s, pumping the main looper
        // between tries.
        FirebaseApp.initializeApp(m_app, new FirebaseOptions.Builder().setApplicationId("1:1:android:1")
                .setApiKey("example-key").setProjectId("example").build());
        FCMRegistration.registerPushNotifications(PTR);
        for (int i = 0; i < 100 && NativeSide.last("onRegisteredCallbackJNI") == null; i++)
        {
            Thread.sleep(50);
            idle();
        }
        print("registerPushNotifications", callbacks("onRegisteredCallbackJNI"));

        boolean before = Util.areNotificationsAllowed(m_app);
        // Printing the value before and after the POST_NOTIFICATIONS grant shows the answer
        // follows the runtime permission.
        shadowOf(m_app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        print("areNotificationsAllowed", before + ", after the grant " + Util.areNotificationsAllowed(m_app));

        // The raw preference holds the configuration as stored, not the plain URL, while
        // loadConfiguration reads it back to the URL.
        String stored = m_app.getSharedPreferences("notification_preferences", Context.MODE_PRIVATE)
                .getString("notification_preferences_configuration", null);
        print("stored configuration", stored + ", read back: " + PersistenceManager.loadConfiguration(m_app).getUrl());

        // The first event gets a larger argument to next than the rest, and the loop stops at the
        // first null.
        for (String event = ens.next(5); event != null; event = ens.next(2))
        {
            print("ENS server received", event);
        }

        service.removeService(PTR);
        receiver.onNewToken("second-token");
        // One onNewTokenJNI call came before removeService, so subtracting it leaves the calls
        // made after; 0 means the second token reached no callback.
        print("removeService", "onNewTokenJNI calls after it: " + (NativeSide.calls("onNewTokenJNI").size() - 1));
        ens.close();
    }

    /** Starts the activity that an intent names, as the system would. */
    private static ActivityController<? extends Activity> launch(Intent intent) throws ClassNotFoundException
    {
        // Builds the activity class named by the intent's component, passing the intent so it sees
        // its extras; asSubclass throws if the class is not an Activity.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
    }

    /**
     * Builds an FCM data message; "extra" carries the ENS event as JSON, e.g. pushId p1 gives
     * "campaign-p1", and collapse_key is set only when given.
     */
    private static RemoteMessage push(String pushId, String message, String collapseKey)
    {
        Bundle data = new Bundle();
        data.putString("pushId", pushId);
        data.putString("alert", message);
        data.putString("pnType", "simple");
        data.putString("extra", "{\"ensEvent\":\"campaign-" + pushId + "\"}");
        if (collapseKey != null)
        {
            data.putString("collapse_key", collapseKey);
        }
        return new RemoteMessage(data);
    }

    /**
     * One bracketed entry per channel; trim drops the trailing space and gives an empty string
     * when there are none.
     */
    private String channels()
    {
        StringBuilder result = new StringBuilder();
        for (NotificationChannel channel : m_notifications.getNotificationChannels())
        {
            result.append(String.format("[%s importance %d sound %s] ", channel.getId(), channel.getImportance(), channel.getSound()));
        }
        return result.toString().trim();
    }

    /**
     * Joins each recorded call's argument array, oldest first, or gives an empty string when none
     * were made.
     */
    private static String callbacks(String name)
    {
        StringBuilder result = new StringBuilder();
        for (Object[] call : NativeSide.calls(name))
        {
            result.append(Arrays.toString(call)).append(' ');
        }
        return result.toString().trim();
    }

    private static void idle()
    {
        // Runs every task queued on the main looper, such as broadcasts delivered by fired alarms
        // or sent pending intents.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void print(String job, Object result)
    {
        // The job name is left-aligned in 32 columns so results line up.
        System.out.printf("%-32s %s%n", job, result);
    }
}
