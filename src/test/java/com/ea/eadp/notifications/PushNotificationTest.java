/*
 * Drives pushes, dismissals, clicks and token or registration events through the library under
 * Robolectric, using helpers from NotificationsTestBase. Each test checks some of three outcomes:
 * the tracking bodies the ENS server m_ens receives, notifications posted through the notification
 * manager's shadow, and the native callbacks recorded under names such as onReceivedJNI. Before
 * resumeHost() a push is expected to be tracked and posted; after it, the push is expected to
 * reach onReceivedJNI and post nothing. Notification ids follow pushId.hashCode(), and collapsed
 * pushes post under their collapse key as tag with id 0.
 */
package com.ea.eadp.notifications;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.ea.eadp.notifications.stubs.NativeSide;
import com.ea.eadp.notifications.stubs.PlayServicesStandIn;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Map;

import org.junit.Test;

public class PushNotificationTest extends NotificationsTestBase
{
    @Test
    public void pushIsTrackedThenPostedInBackgroundOrDeliveredInForeground() throws Exception
    {
        initialize();
        // The ensEvent inside the extra JSON must come out as a top-level field of the
        // NOTIFICATION_RECEIVED body. A payload without a title is posted under the default title
        // "Notifications".
        receivePush("pushId", "p1", "message", "Gold mine ready", "extra", "{\"ensEvent\":\"e1\"}");
        assertEquals("{\"type\":\"NOTIFICATION_RECEIVED\",\"pushId\":\"p1\",\"ensEvent\":\"e1\"}", m_ens.next(5));
        Notification posted = shadowOf(m_notifications).getNotification("p1".hashCode());
        assertEquals("Notifications", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Gold mine ready", posted.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        // The delete intent must carry isDeleteIntent=true so a dismissal can be told apart from a
        // click.
        assertTrue(shadowOf(posted.deleteIntent).getSavedIntent().getBooleanExtra("isDeleteIntent", false));
        assertNotNull(posted.contentIntent);

        // Once the host is resumed, pushes are handed to native code instead of being posted.
        resumeHost();
        receivePush("pushId", "p2", "title", "Raid", "alert", "Raid starts");
        // The second element is the data map, after the native pointer; "alert" must arrive
        // renamed to "message".
        Map<?, ?> data = (Map<?, ?>) last("onReceivedJNI")[1];
        assertEquals("Raid starts", data.get("message"));
        // Index 1 holds p2 because p1 was persisted first, so a foreground push is persisted as
        // well.
        assertEquals("p2", PersistenceManager.loadNotifications(m_app).get(1).getBundle().getString("pushId"));
        assertNull(shadowOf(m_notifications).getNotification("p2".hashCode()));
    }

    @Test
    public void collapseKeyStacksMessagesInAnInboxUnlessDoNotCollapse() throws Exception
    {
        initialize();
        receivePush("pushId", "p1", "message", "one", "collapse_key", "a/b:c");
        receivePush("pushId", "p2", "message", "two", "collapse_key", "a/b:c");
        // Both pushes share one notification, tagged with the raw collapse key "a/b:c" and id 0.
        Notification posted = shadowOf(m_notifications).getNotification("a/b:c", 0);
        // The title gains the stack size, and the inbox shows one line per stacked message.
        assertEquals("Notifications(2)", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(2, posted.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES).length);
        // Stacked messages are stored under the key with '/' turned into '_' and ':' into '-', so
        // "a/b:c" becomes "a_b-c".
        assertEquals(2, PersistenceManager.loadCollapsedAlerts(m_app, "a_b-c").size());

        // "Do_Not_Collapse" opts out: the push posts under its own hashCode id and stores no
        // stack.
        receivePush("pushId", "p3", "message", "three", "collapse_key", "Do_Not_Collapse");
        posted = shadowOf(m_notifications).getNotification("p3".hashCode());
        assertEquals("Notifications", posted.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(PersistenceManager.loadCollapsedAlerts(m_app, "Do_Not_Collapse").isEmpty());
    }

    @Test
    public void payloadRulesForExtrasAlertAndMissingId() throws Exception
    {
        initialize();
        resumeHost();
        // Each field of the extra JSON must become "extra."+field, with the number 7 passed as the
        // string "7". The raw alert and extra keys must be dropped.
        receivePush("pushId", "p1", "alert", "hi", "extra", "{\"level\":7,\"mode\":\"hard\"}");
        Map<?, ?> data = (Map<?, ?>) last("onReceivedJNI")[1];
        assertEquals("7", data.get("extra.level"));
        assertEquals("hard", data.get("extra.mode"));
        assertEquals("hi", data.get("message"));
        assertFalse(data.containsKey("alert") || data.containsKey("extra"));

        // Extra JSON that does not parse is dropped, and the rest of the push is still delivered.
        receivePush("pushId", "p2", "message", "hi", "extra", "{broken");
        data = (Map<?, ?>) last("onReceivedJNI")[1];
        assertEquals("p2", data.get("pushId"));
        assertFalse(data.containsKey("extra") || data.toString().contains("extra."));

        // A push without pushId is not persisted, so only p1 and p2 remain stored.
        receivePush("message", "no id");
        assertEquals(2, PersistenceManager.loadNotifications(m_app).size());
    }

    @Test
    public void backgroundPushWithoutIdOrMessagePostsNothing() throws Exception
    {
        initialize();
        // Neither a push without pushId nor one with an empty message may post a notification.
        receivePush("message", "no id");
        receivePush("pushId", "p1", "message", "");
        assertEquals(0, m_notifications.getActiveNotifications().length);
    }

    @Test
    public void dismissRemovesThePersistedPushAndLocalEvent() throws Exception
    {
        initialize();
        receivePush("pushId", "p1", "message", "hello");
        // The local notification fired here is posted under "local".hashCode(), and it is
        // persisted next to the push.
        schedule("local", 0);
        fireNextAlarm();
        assertEquals(2, PersistenceManager.loadNotifications(m_app).size());
        shadowOf(m_notifications).getNotification("p1".hashCode()).deleteIntent.send();
        shadowOf(m_notifications).getNotification("local".hashCode()).deleteIntent.send();
        // Sending a delete intent only queues its handling, so the store is checked after idle().
        idle();
        assertTrue(PersistenceManager.loadNotifications(m_app).isEmpty());
    }

    @Test
    public void dismissingACollapsedPushClearsItsStackedMessages() throws Exception
    {
        initialize();
        receivePush("pushId", "p1", "message", "one", "collapse_key", "news");
        receivePush("pushId", "p2", "message", "two", "collapse_key", "news");
        shadowOf(m_notifications).getNotification("news", 0).deleteIntent.send();
        idle();
        assertTrue(PersistenceManager.loadCollapsedAlerts(m_app, "news").isEmpty());
        // After the stack is cleared, the next push on the same key starts a new stack with the
        // plain title.
        receivePush("pushId", "p3", "message", "three", "collapse_key", "news");
        assertEquals("Notifications", shadowOf(m_notifications).getNotification("news", 0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void badgeTotalCountsEveryNotificationWhileACollapsedPushShows() throws Exception
    {
        initialize();
        receivePush("pushId", "p1", "message", "one", "collapse_key", "news");
        schedule("local", 3);
        fireNextAlarm();
        m_service.getBadgeCount(PTR, "");
        // The badge count answers through onGetBadgeCountJNI as the pointer, the count and a null
        // error.
        assertArrayEquals(new Object[] {PTR, 3, null}, last("onGetBadgeCountJNI"));
    }

    @Test
    public void clickTracksClearsCollapsedAlertsStartsTheLaunchActivityAndDeliversOnResume() throws Exception
    {
        initialize();
        receivePush("pushId", "p1", "message", "hello", "collapse_key", "news", "pnType", "simple");
        // Drains the NOTIFICATION_RECEIVED body, so the next body read is the one the click
        // produces.
        m_ens.next(5);
        shadowOf(m_notifications).getNotification("news", 0).contentIntent.send();
        launchNextStarted();
        assertTrue(m_ens.next(5).contains("NOTIFICATION_OPENED"));
        assertTrue(PersistenceManager.loadCollapsedAlerts(m_app, "news").isEmpty());
        Bundle saved = PersistenceManager.loadNotifications(m_app).get(0).getBundle();
        // The click marks the saved push with the strings "true", not booleans.
        assertEquals("true", saved.getString("isDeliverable"));
        assertEquals("true", saved.getString("appResumed"));

        Intent next = shadowOf(m_app).getNextStartedActivity();
        assertEquals(HostActivity.class.getName(), next.getComponent().getClassName());
        // The push is delivered only after the started launch activity runs, not when the click is
        // handled.
        assertNull(last("onReceivedJNI"));
        launch(next);
        assertEquals("p1", ((Map<?, ?>) last("onReceivedJNI")[1]).get("pushId"));
    }

    @Test
    public void clickTargetsDeepLinkOrMetaDataActivityAndLocalClicksAreNotTracked() throws Exception
    {
        initialize();
        resumeHost();
        // A deep link overrides the launch activity and opens as ACTION_VIEW, with the scheme
        // lower-cased ("HTTP" becomes "http").
        launch(new Intent(m_app, NotificationClickedActivity.class).putExtras(bundle("pushId", "d", "pnType", "simple", "deepLinkUrl", "HTTP://example.com/x")));
        Intent view = shadowOf(m_app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("http://example.com/x"), view.getData());

        // The activity named in this meta-data is the one started for the following click.
        putStringMetaData("com.ea.eadp.notifications.activity.name", "target_activity");
        launch(new Intent(m_app, NotificationClickedActivity.class).putExtras(bundle("pushId", "l", "pnType", "local")));
        assertEquals(TargetActivity.class.getName(), shadowOf(m_app).getNextStartedActivity().getComponent().getClassName());
        // Index 1 is the local click "l"; unlike a push click it gets no appResumed flag.
        assertNull(PersistenceManager.loadNotifications(m_app).get(1).getBundle().getString("appResumed"));
        // Exactly one opened body, for the pushed click "d", arrives; nothing more comes within a
        // second, so local clicks are not tracked.
        m_ens.next(5);
        assertNull(m_ens.next(1));
    }

    @Test
    public void newTokenReachesTheService()
    {
        initialize();
        new FCMMessageReceiver().onNewToken("fresh");
        assertArrayEquals(new Object[] {PTR, "fresh"}, last("onNewTokenJNI"));
    }

    @Test
    public void registrationReportsTheToken() throws Exception
    {
        resumeHost();
        // FirebaseApp is configured by hand here. FirebaseMessaging keeps one token per install,
        // so the token read below matches the one reported.
        FirebaseApp.initializeApp(m_app, new FirebaseOptions.Builder().setApplicationId("1:1:android:1").setApiKey("k").setProjectId("p").build());
        FCMRegistration.registerPushNotifications(PTR);
        // Registration reports asynchronously, hence awaitLast rather than last.
        assertArrayEquals(new Object[] {PTR, FirebaseMessaging.getInstance().getToken().getResult(), null}, awaitLast("onRegisteredCallbackJNI"));
    }

    @Test
    public void registrationReportsMissingPlayServicesAndUnconfiguredFirebase() throws Exception
    {
        resumeHost();
        // Without a configured FirebaseApp, registration reports a null token and an error
        // message.
        FCMRegistration.registerPushNotifications(PTR);
        assertArrayEquals(new Object[] {PTR, null, "Could not initialize FirebaseApp. Verify that Firebase API keys are present in string resources."},
                awaitLast("onRegisteredCallbackJNI"));
        // Setting the availability to 1 is expected to produce the "Google API is unavailable"
        // error.
        PlayServicesStandIn.s_availability = 1;
        // Clears the earlier callback so awaitLast can only see the one this call makes.
        NativeSide.CALLS.clear();
        FCMRegistration.registerPushNotifications(7);
        // The int 7 is recorded as 7L because the callback's pointer parameter is a long.
        assertArrayEquals(new Object[] {7L, null, "Could not initialize FirebaseApp. Google API is unavailable."}, awaitLast("onRegisteredCallbackJNI"));
    }
}
