/*
 * Checks the local-notification side of NotificationService against Robolectric's shadows:
 * initialize, channel creation and its fallbacks, the default channel's manifest meta-data,
 * scheduling, alarms firing in background and foreground, cancelling, badge counts, removeService
 * and the delivery of persisted events on resume. Each test starts from the fresh state
 * NotificationsTestBase builds and reads results from the shadow managers, PersistenceManager, the
 * stored preferences and the callbacks NativeSide records, whose argument arrays start with the
 * native pointer.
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
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.provider.Settings;

import com.ea.eadp.notifications.stubs.NativeSide;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowSystem;

public class LocalNotificationTest extends NotificationsTestBase
{
    @Test
    public void initializeStoresConfigurationEncryptedCreatesDefaultChannelAndDeliversPersistedData() throws Exception
    {
        // Data persisted before initialize: a notification marked deliverable and an
        // opened-tracking event, both expected to be handled by initialize itself.
        PersistenceManager.saveNotification(m_app, new NotificationEvent(bundle("pushId", "clicked", "isDeliverable", "true")));
        PersistenceManager.saveTrackingEvent(m_app, new ENSTrackingEvent(bundle("pushId", "clicked"), "NOTIFICATION_OPENED"));
        initialize();
        assertNotNull(m_notifications.getNotificationChannel(NotificationChannelConfig.DEFAULT_ID));
        String stored = preferences().getString("notification_preferences_configuration", "");
        // The stored configuration must exist and must not contain the server's plain address.
        assertFalse(stored.isEmpty() || stored.contains("127.0.0.1"));
        assertEquals("clicked", ((Map<?, ?>) last("onReceivedJNI")[1]).get("pushId"));
        assertTrue(PersistenceManager.loadNotifications(m_app).isEmpty());
        // The persisted tracking event is expected to be resent, so the server receives it.
        assertTrue(m_ens.next(5).contains("NOTIFICATION_OPENED"));
    }

    @Test
    public void createChannelsRegistersThemWithRawDefaultOrNoSound()
    {
        // A sound name becomes an android.resource URI under raw, an empty name gives the system
        // default sound, and silencing removes the sound even when a name is given.
        m_service.createChannels(new NotificationChannelConfig[] {
                channel("raw", "chime", false), channel("default", "", false), channel("silent", "chime", true)});
        assertEquals("android.resource://com.ea.eadp.notifications/raw/chime", m_notifications.getNotificationChannel("raw").getSound().toString());
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, m_notifications.getNotificationChannel("default").getSound());
        NotificationChannel silent = m_notifications.getNotificationChannel("silent");
        assertNull(silent.getSound());
        // Silencing changes only the sound: importance and light color still follow the config.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, silent.getImportance());
        assertEquals(Color.RED, silent.getLightColor());
    }

    @Test
    public void outOfRangeChannelValuesFallBackToDefaults()
    {
        // Importance 99, visibility 5 and priority 9 are all out of range, so each is expected to
        // fall back to its default.
        NotificationChannelConfig config = new NotificationChannelConfig("odd", "Odd", 99, "", 5, "", 0, 9, false, true);
        m_service.createChannels(new NotificationChannelConfig[] {config});
        NotificationChannel channel = m_notifications.getNotificationChannel("odd");
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, channel.getImportance());
        assertEquals(Notification.VISIBILITY_PUBLIC, channel.getLockscreenVisibility());
        // Priority is checked on the config itself, since a channel holds no priority and the
        // corrected value must live in the config.
        assertEquals(Notification.PRIORITY_DEFAULT, config.m_priority);
    }

    @Test
    public void defaultChannelTakesManifestMetaDataStringsElseDefaults()
    {
        // The name key names a real string resource and resolves to its text, while the id key
        // holds plain text instead of a resource id and the description key is absent, so both
        // fall back to their defaults.
        putStringMetaData(NotificationChannelConfig.META_DATA_NAME_KEY, "channel_name").putString(NotificationChannelConfig.META_DATA_ID_KEY, "plain text");
        NotificationChannelConfig config = NotificationChannelConfig.getDefaultConfig(m_app);
        assertEquals("Game channel", config.m_name);
        assertEquals(NotificationChannelConfig.DEFAULT_ID, config.m_id);
        assertEquals(NotificationChannelConfig.DEFAULT_DESCRIPTION, config.m_description);
    }

    @Test
    public void scheduleSetsTheAlarmPersistsTheMapAndCallsBack()
    {
        initialize();
        long when = System.currentTimeMillis() + 60000;
        // A null channel and badge 3; the intent is then expected to carry "defaultSound" and the
        // badge.
        m_service.scheduleNotification(PTR, "Energy", "Full", "sub", when, "energy", Collections.singletonMap("level", "7"), null, 3);
        ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        // The alarm runs on the device's clock, which Robolectric keeps apart from the JVM's.
        assertTrue(Math.abs(alarm.triggerAtTime - ShadowSystem.currentTimeMillis() - 60000) < 1000);
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        // Each map entry travels with an "extra." prefix on its key.
        assertEquals("7", intent.getStringExtra("extra.level"));
        assertEquals(3, intent.getIntExtra("badgeCount", 0));
        assertEquals("defaultSound", intent.getStringExtra("sound"));
        assertTrue(PersistenceManager.loadNotificationMap(m_app).containsKey("energy"));
        // Success reports the pointer, the id and a null error.
        assertArrayEquals(new Object[] {PTR, "energy", null}, last("onScheduleJNI"));
    }

    @Test
    public void scheduleRulesAutomaticIdSilentChannelLowBadgeAndNoPointer()
    {
        m_service.createChannels(new NotificationChannelConfig[] {channel("silent", "", true)});
        // A null id gets a generated id starting with "auto_", the silenced channel gives an empty
        // sound, and badge 0 adds no badgeCount extra.
        m_service.scheduleNotification(PTR, "T", "M", "", System.currentTimeMillis() + 60000, null, null, "silent", 0);
        String id = (String) last("onScheduleJNI")[1];
        assertTrue(id.startsWith("auto_"));
        Intent intent = shadowOf(alarms().peekNextScheduledAlarm().operation).getSavedIntent();
        assertEquals("", intent.getStringExtra("sound"));
        assertFalse(intent.hasExtra("badgeCount"));
        // Pointer 0 still schedules the alarm, giving two, but makes no callback, so the count
        // stays at one.
        m_service.scheduleNotification(0, "T", "M", "", System.currentTimeMillis() + 60000, "quiet", null, null, 1);
        assertEquals(1, NativeSide.calls("onScheduleJNI").size());
        assertEquals(2, alarms().getScheduledAlarms().size());
    }

    @Test
    public void firedAlarmIsPostedInBackgroundAndDeliveredInForeground()
    {
        initialize();
        // No activity is started here, so the fired alarm is posted under the hash of its id,
        // persisted, and given a click intent to NotificationClickedActivity and a delete intent
        // flagged isDeleteIntent.
        schedule("bg", 0);
        fireNextAlarm();
        Notification posted = shadowOf(m_notifications).getNotification("bg".hashCode());
        assertEquals("Title bg", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(NotificationClickedActivity.class.getName(), shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(shadowOf(posted.deleteIntent).getSavedIntent().getBooleanExtra("isDeleteIntent", false));
        assertEquals("bg", PersistenceManager.loadNotifications(m_app).get(0).getBundle().getString("pushId"));

        // With the host resumed, the next alarm is delivered through onReceivedJNI and not posted.
        resumeHost();
        schedule("fg", 0);
        fireNextAlarm();
        Map<?, ?> data = (Map<?, ?>) last("onReceivedJNI")[1];
        assertEquals("Message fg", data.get("message"));
        assertNull(shadowOf(m_notifications).getNotification("fg".hashCode()));
    }

    @Test
    public void cancelStopsTheAlarmUpdatesTheMapAndReportsUnknownIds()
    {
        initialize();
        schedule("a", 0);
        schedule("b", 0);
        // Cancelling one id leaves the other alarm, removes the id from the map and reports
        // success.
        m_service.cancelNotification(PTR, false, "a");
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertFalse(PersistenceManager.loadNotificationMap(m_app).containsKey("a"));
        assertArrayEquals(new Object[] {PTR, false, "a", null}, last("onCancelJNI"));

        // Cancelling the same id again reports an error naming it.
        m_service.cancelNotification(PTR, false, "a");
        assertEquals("[cancelNotification] Notification a does not exist.", last("onCancelJNI")[3]);

        // Cancel-all clears every alarm and makes the third callback, with true and an empty id.
        m_service.cancelAllNotifications(PTR);
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertEquals(3, NativeSide.calls("onCancelJNI").size());
        assertArrayEquals(new Object[] {PTR, true, "", null}, last("onCancelJNI"));
    }

    @Test
    public void badgeCountOfOneTheTotalOrAnErrorForAnUnknownId()
    {
        initialize();
        // Badges 2 and 3 are fired, so id "b" gives 3, the empty id gives the total 2 + 3 = 5, and
        // an unknown id gives 0 with an error naming it.
        schedule("a", 2);
        fireNextAlarm();
        schedule("b", 3);
        fireNextAlarm();
        m_service.getBadgeCount(PTR, "b");
        assertArrayEquals(new Object[] {PTR, 3, null}, last("onGetBadgeCountJNI"));
        m_service.getBadgeCount(PTR, "");
        assertArrayEquals(new Object[] {PTR, 5, null}, last("onGetBadgeCountJNI"));
        m_service.getBadgeCount(PTR, "gone");
        assertEquals(0, last("onGetBadgeCountJNI")[1]);
        assertTrue(((String) last("onGetBadgeCountJNI")[2]).contains("gone"));
    }

    @Test
    public void removedServiceGetsNoMoreCallbacks()
    {
        initialize();
        // After removeService neither a foreground alarm nor a new token reaches a callback.
        m_service.removeService(PTR);
        resumeHost();
        schedule("late", 0);
        fireNextAlarm();
        m_service.onNewToken("token");
        assertNull(last("onReceivedJNI"));
        assertNull(last("onNewTokenJNI"));
    }

    @Test
    public void resumeDeliversDeliverableEventsAndDropsInactiveOnes()
    {
        initialize();
        // Three persisted events: one deliverable, one not deliverable whose notification stays
        // active, and one with no flag and no active notification; resume should deliver the
        // first, keep the second and drop the third.
        PersistenceManager.saveNotification(m_app, new NotificationEvent(bundle("pushId", "ready", "isDeliverable", "true")));
        PersistenceManager.saveNotification(m_app, new NotificationEvent(bundle("pushId", "showing", "isDeliverable", "false")));
        PersistenceManager.saveNotification(m_app, new NotificationEvent(bundle("pushId", "gone")));
        // Posted under the hash of "showing" so that event counts as still on screen.
        m_notifications.notify("showing".hashCode(), new Notification.Builder(m_app, "defaultChannel").setSmallIcon(1).build());
        resumeHost();
        assertEquals("ready", ((Map<?, ?>) last("onReceivedJNI")[1]).get("pushId"));
        assertEquals(1, NativeSide.calls("onReceivedJNI").size());
        assertEquals(1, PersistenceManager.loadNotifications(m_app).size());
        assertEquals("showing", PersistenceManager.loadNotifications(m_app).get(0).getBundle().getString("pushId"));
    }

    /**
     * High importance, private visibility, red light and high priority; the ninth argument
     * silences the channel.
     */
    private static NotificationChannelConfig channel(String id, String sound, boolean silenced)
    {
        return new NotificationChannelConfig(id, id, NotificationManager.IMPORTANCE_HIGH, id, Notification.VISIBILITY_PRIVATE, sound,
                Color.RED, Notification.PRIORITY_HIGH, silenced, true);
    }
}
