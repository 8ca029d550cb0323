package com.ea.eadp.notifications;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;

import com.ea.eadp.foundation.ApplicationLifecycle;
import com.ea.eadp.foundation.FoundationError;
import com.ea.eadp.foundation.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Android notification service.
 * It provides methods to initialize, schedule and cancel notifications and also handles
 * onReceived-type callbacks.
 * <p>
 * The service is implemented as a singleton. It keeps track of the service instances that
 * were added and not yet removed.
 */
public class NotificationService extends ApplicationLifecycle.ActivityEventHandler
{
    /**
     * This interface defines different types of notification payload.
     */
    public interface NotificationType
    {
        String SIMPLE = "simple";
        String SILENT = "silent";
        String RICH = "rich";
        String LOCAL = "local";
    }

    /**
     * This interface defines keys for the different values we wrap in
     * an intent for broadcasting.
     */
    public interface ExtraKeys
    {
        String OBJECT = "notification";
        String TITLE = "title";
        String MESSAGE = "message";
        String SUBTEXT = "subtext";
        String ID = "pushId";
        String IS_DELIVERABLE = "isDeliverable";
        String IS_DELETE_INTENT = "isDeleteIntent";
        String APP_RESUMED = "appResumed";
        String SOUND = "sound";
        String CHANNEL = "channel";
        String TYPE = "pnType";
        String BADGECOUNT = "badgeCount";
    }

    /**
     * This interface defines keys used in push notification payloads.
     */
    public interface PushExtraKeys
    {
        String ENS_EVENT = "extra.ensEvent";
        String COLLAPSE = "collapse_key";
        String DEEP_LINK_URL = "deepLinkUrl";
    }

    private static final String TAG = "NotificationService";
    private long m_ptrHolder = 0;
    private static volatile NotificationService ms_instance;
    private ENSConfiguration m_configuration;
    // Contains all notification channels created by this service
    private ArrayList<NotificationChannel> m_channels = new ArrayList<>();
    // Contains the configs of all notification channels created by this service
    private ArrayList<NotificationChannelConfig> m_channelConfigs = new ArrayList<>();
    // Contains all service instances that were added and not yet removed
    private HashSet<Long> m_services = new HashSet<>();
    // Local in-memory notification map that matches notification identifiers (strings)
    // to their trigger dates.
    private HashMap<String, Date> m_notificationMap = new HashMap<>();

    /**
     * NotificationService cannot be created directly outside the
     * class because it must be a singleton.
     */
    private NotificationService()
    {
    }

    // Ensures the singleton instance of the NotificationService class.
    public static NotificationService getInstance()
    {
        if (ms_instance == null)
        {
            // Double-checked creation, so concurrent first calls still yield one instance.
            synchronized (NotificationService.class)
            {
                if (ms_instance == null)
                {
                    ms_instance = new NotificationService();
                }
            }
        }

        return ms_instance;
    }

    /**
     * Registers the created service instance internally.
     *
     * @param ptr Pointer of the created service
     */
    private void addService(long ptr)
    {
        // This locks the singleton, so getInstance() must have run first; otherwise ms_instance is
        // null and the synchronized block throws.
        synchronized (ms_instance) {
            boolean added = m_services.add(ptr);

            if (!added) {
                Log.error(TAG, "Duplicate call to addService");
            }
        }
    }

    // Creates a notification channel based on a channel config. A channel is
    // in turn passed as a property of the NotificationBuilder to be inherited by any
    // notifications delivered within that channel.
    private void createNotificationChannel(NotificationChannelConfig config)
    {
        // Ensure valid Channel Priority value is provided
        if (config.m_priority < Notification.PRIORITY_MIN || config.m_priority > Notification.PRIORITY_MAX)
        {
            Log.warn(TAG, "Undefined channel priority %d, setting to PRIORITY_DEFAULT", config.m_priority);
            // This is written back into the caller's config object, which is then stored in
            // m_channelConfigs with the corrected value.
            config.m_priority = Notification.PRIORITY_DEFAULT;
        }
        // Save this channel's config for later use as attributes are inherited by notifications from channels
        synchronized (ms_instance) {
            // The config is stored before importance and visibility are corrected, but it is the
            // same object, so those corrections still show up in the stored copy.
            m_channelConfigs.add(config);
        }

        // Apply default fallbacks
        if (config.m_importance < NotificationManager.IMPORTANCE_NONE || config.m_importance > NotificationManager.IMPORTANCE_MAX)
        {
            Log.warn(TAG, "Undefined channel importance %d, setting to IMPORTANCE_DEFAULT", config.m_importance);
            config.m_importance = NotificationManager.IMPORTANCE_DEFAULT;
        }
        if (config.m_visibility < Notification.VISIBILITY_SECRET || config.m_visibility > Notification.VISIBILITY_PUBLIC)
        {
            Log.warn(TAG, "Undefined channel visibility %d, setting to VISIBILITY_PUBLIC", config.m_visibility);
            config.m_visibility = Notification.VISIBILITY_PUBLIC;
        }
        // Instantiate Android notification channel object
        NotificationChannel notificationChannel = new NotificationChannel(config.m_id, config.m_name, config.m_importance);
        notificationChannel.setDescription(config.m_description);
        notificationChannel.setLockscreenVisibility(config.m_visibility);
        notificationChannel.setLightColor(config.m_color);
        notificationChannel.enableLights(true);
        Context applicationContext = ApplicationLifecycle.getInstance().getApplicationContext();

        if (config.m_silenceChannelSound)
        {
            notificationChannel.setSound(null, null);
        } else
        {
            // Gets the sound resource Uri
            Uri resourceUri = Util.getSoundResourceUri(applicationContext, config.m_soundName);

            // Both branches apply identical audio attributes; only the Uri differs.
            if (resourceUri == null)
            {
                // No sound resource found, fall back to the default notification sound
                resourceUri = Settings.System.DEFAULT_NOTIFICATION_URI;
                notificationChannel.setSound(resourceUri,
                        new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                .build());
            } else
            {
                notificationChannel.setSound(resourceUri,
                        new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                .build());
            }
        }

        notificationChannel.setShowBadge(config.m_showBadge);
        // Save Android channel object
        synchronized (ms_instance) {
            m_channels.add(notificationChannel);
        }
        // Register notification channel with system
        NotificationManager manager = (NotificationManager) applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(notificationChannel);
        Log.info(TAG, "Created notification channel: %s", notificationChannel.toString());
    }

    /**
     * This method checks the currently persisted notifications and decides whether they can still be
     * actively delivered or should be removed from persistence. It also sends persisted tracking events.
     *
     * @param context Context used to access persistence
     */
    private void deliverPersistedData(Context context)
    {
        deliverPersistedNotifications(context);

        deliverPersistedTrackingEvents(context);
    }

    // Loads persisted notification records to see if any were delivered since the last app open.
    // If so, an onReceived callback will be invoked and the record removed from persistence.
    private void deliverPersistedNotifications(Context context)
    {
        synchronized (ms_instance) {
            // A zero m_ptrHolder means no native service is registered, or it has been removed.
            // Persisted records are left untouched so they can be delivered later.
            if (m_ptrHolder == 0) {
                // Don't try to deliver anything as there is no native service
                return;
            }
        }

        ArrayList<NotificationEvent> notifications = PersistenceManager.loadNotifications(context);

        if (notifications == null || notifications.isEmpty())
        {
            return;
        }

        ArrayList<String> deliveredNotifications = new ArrayList<>();
        // Get all active notifications from the NotificationManager
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        StatusBarNotification[] activeNotifications = manager.getActiveNotifications();

        for (NotificationEvent notification : notifications)
        {
            // A missing flag counts as not deliverable. Non-deliverable records are kept only
            // while their notification is still shown in the status bar.
            boolean deliverable = notification.getBundle().getString(ExtraKeys.IS_DELIVERABLE, "false").equals("true");
            String id = notification.getBundle().getString(ExtraKeys.ID);
            boolean active = false;

            if (deliverable)
            {
                // Deliverable, deliver it and remove it from persistence
                onReceived(notification);
                // Mark result for later cleanup
                deliveredNotifications.add(id);
                Log.debug(TAG, "Persisted notification: %s (deliverable)", id);
            } else
            {
                for (StatusBarNotification activeNotification : activeNotifications)
                {
                    // The system notification id is matched against the hash of the push ID, the
                    // same key used as the PendingIntent request code. Two push IDs with equal
                    // hashes are therefore indistinguishable here.
                    if (activeNotification.getId() == id.hashCode())
                    {
                        active = true;
                        break;
                    }
                }

                if (!active)
                {
                    // The notification is not active in the NotificationManager, so it is removed
                    // from persistence without an onReceived callback
                    deliveredNotifications.add(id);
                }

                Log.debug(TAG, "Persisted notification: %s (NOT deliverable, %s)", id, active ? "active" : "inactive");
            }
        }

        // Both delivered records and records whose notification is no longer active are removed
        // here in one call.
        PersistenceManager.removeNotifications(context, deliveredNotifications);
    }
    // Loads persisted tracking events for successful (re)transmission.
    private void deliverPersistedTrackingEvents(Context context)
    {
        // Events are cleared from persistence as they load, so an event whose send fails here is
        // not retried from this store.
        ArrayList<ENSTrackingEvent> persistedTrackingEvents = PersistenceManager.loadAndClearTrackingEvents(context);

        for (ENSTrackingEvent trackingEvent : persistedTrackingEvents)
        {
            ENSTracking.sendEvent(context, trackingEvent);
        }
    }

    /**
     * This method cancels all currently registered notifications.
     *
     * It replies to the native caller with a call to onCancelJNI once all
     * notifications have been processed.
     */
    public void cancelAllNotifications(long pNativeCallback)
    {
        HashMap<String, Date> copyMap;
        synchronized (ms_instance) {
            // A copy is taken because cancelNotification removes entries from m_notificationMap
            // under the same lock.
            copyMap = new HashMap<>(m_notificationMap);
        }

        for (String notificationId : copyMap.keySet()) // Iterate over a copy to avoid modifying the map during iteration
        {
            // Per-item callbacks are suppressed, and only the single summary callback below is
            // sent.
            cancelNotification(pNativeCallback, true, notificationId);
        }

        // The zero-pointer check comes after the cancel loop, so cancellations still happen when
        // no native caller will be notified.
        if (pNativeCallback == 0) {
            Log.error(TAG, "[cancelAllNotifications] Native service has been removed, callback will not be invoked.");
            return;
        }

        // The empty pushId and null error make up the summary reply. It is sent even if some
        // individual cancels failed.
        onCancelJNI(pNativeCallback, true, "", null);
    }

    /**
     * Cancels an already scheduled notification by removing any previously scheduled
     * PendingIntents matching the given push ID.
     *
     * @param pushId The push ID of an already registered notification
     *
     * It replies to the native caller with a call to onCancelJNI unless skipCallback is set.
     */
    public void cancelNotification(long pNativeCallback, boolean skipCallback, String pushId)
    {
        Context context = ApplicationLifecycle.getInstance().getApplicationContext();
        Intent intent = new Intent(context, LocalBroadcastForwarder.class);
        String error = null;

        // FLAG_NO_CREATE returns null instead of creating an intent, so a null result means no
        // alarm with this request code exists. The request code must match the pushId.hashCode()
        // used when scheduling, and the Intent must target the same component, or the lookup will
        // miss.
        PendingIntent targetIntent = PendingIntent.getBroadcast(context, pushId.hashCode(), intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);

        if (targetIntent == null) {
            error = String.format("[cancelNotification] Notification %s does not exist.", pushId);
            Log.error(TAG, error);
        } else {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Both the PendingIntent and the alarm are cancelled, so a later FLAG_NO_CREATE lookup
            // for this ID returns null.
            targetIntent.cancel();
            alarmManager.cancel(targetIntent);
            synchronized (ms_instance) {
                if (m_notificationMap.remove(pushId) == null)
                {
                    Log.warn(TAG, "Cancelled notification has already been removed from the notifications map.");
                }
                // The map is persisted even when the ID was already missing, so disk stays in step
                // with memory.
                PersistenceManager.saveNotificationMap(context, m_notificationMap);
            }
            Log.info(TAG, "Successfully canceled notification %s.", pushId);
        }

        if (pNativeCallback == 0) {
            Log.error(TAG, "[cancelNotification] Native service has been removed, callback will not be invoked.");
            return;
        }

        if (!skipCallback)
        {
            // Both skipCallback and a zero pointer suppress the reply, and the pointer check takes
            // precedence.
            onCancelJNI(pNativeCallback, skipCallback, pushId, error);
        }
    }

    public void createChannels(NotificationChannelConfig channelConfigurations[])
    {
        if (channelConfigurations == null || channelConfigurations.length == 0)
        {
            Log.warn(TAG, "[createChannels] Method invoked with null or empty configurations array, ignoring.");
            return;
        }


        for (NotificationChannelConfig channelConfig : channelConfigurations)
        {
            createNotificationChannel(channelConfig);
        }
    }

    /**
     * Fetches the ENS service configuration.
     *
     * @param context Application context used for persistence access
     * @return ENSConfiguration object holding service configuration
     */
    public ENSConfiguration getConfiguration(Context context)
    {

        synchronized (ms_instance) {
            // Configuration loads lazily from persistence on first use. A null context leaves it
            // unset so a later call can try again.
            if (m_configuration == null) {
                // Configuration is not set, make sure it is initialized or loaded
                Log.verbose(TAG, "Service configuration is null, likely because it has not been initialized yet");
                if (context == null) {
                    Log.error(TAG, "Context is null, cannot retrieve configuration.");
                    return null;
                }

                // Load configuration from persistence
                m_configuration = PersistenceManager.loadConfiguration(context);
            }

            return m_configuration;
        }
    }

    /**
     * Initializes the service with the given native pointer and configuration.
     *
     * @return Error object in case of failure, null in case of success.
     */
    public com.ea.eadp.foundation.Error initialize(long pSelf, ENSConfiguration pConfiguration)
    {
        FoundationError initializationError = null;
        synchronized (ms_instance) {
            // m_ptrHolder is set before the channel and persisted-data steps, which return early
            // while it is zero.
            m_ptrHolder = pSelf;
            addService(pSelf);

            m_configuration = pConfiguration;
            Context context = ApplicationLifecycle.getInstance().getApplicationContext();
            if (PersistenceManager.saveConfiguration(context, m_configuration)) {
                // Set up notification channel before handling any notification data
                ApplicationLifecycle.getInstance().registerActivityEventObserver(this);

                NotificationChannelConfig defaultContextConfig = NotificationChannelConfig.getDefaultConfig(context);

                createNotificationChannel(defaultContextConfig);
                // The map is loaded before deliverPersistedData and replaces any entries scheduled
                // before initialization.
                m_notificationMap = PersistenceManager.loadNotificationMap(context);
                deliverPersistedData(context);
            } else {
                // Failed to persist config. Return error
                initializationError = new FoundationError(FoundationError.Code.SYSTEM_UNEXPECTED, "Failed to save ENS configuration to persistence.");
            }
        }

        return initializationError;
    }

    /**
     * Removes the service with the given pointer from the internal service tracking list.
     *
     * @param pSelf Pointer of the service instance that should be removed
     */
    public void removeService(long pSelf)
    {
        synchronized (ms_instance) {
            boolean removed = m_services.remove(pSelf);

            if (!removed) {
                Log.error(TAG, "Tried to remove service that either was not previously added or was already removed.");
            }
            // The holder is cleared even when the pointer was not registered, which stops all
            // later native callbacks.
            m_ptrHolder = 0;
        }
    }

    /**
     * Schedules a new local notification with the given attributes.
     * @param title The title of the notification
     * @param message The body of the notification message
     * @param subtext The sub text that appears above the notification message
     * @param triggerTimestamp The epoch in milliseconds indicating when the notification should be shown
     * @param pushIdOverride An override for the default push ID, may be null to use automatic ID
     * @param extras A map of string key/value pairs that will always be set as intent extras with the "extra." prefix
     */
    public void scheduleNotification(long pNativeCallback, String title, String message, String subtext,
            long triggerTimestamp, String pushIdOverride,
            Map<String, String> extras, String channelIdOverride, int badgeCount)
    {
        Context context = ApplicationLifecycle.getInstance().getApplicationContext();
        Intent intent = new Intent(context, LocalBroadcastForwarder.class);

		Date currentDate = new Date();
        Date triggerDate = new Date(triggerTimestamp);

        // The delta is measured against one Date and then added to a second clock read. For
        // example, a trigger of now+60000 ms gives a delta of 60000, and the alarm fires about 60
        // s after this point, even if some milliseconds pass between the two reads.
        long triggerDelta = triggerDate.getTime() - currentDate.getTime();
        long triggerTimeInMs = System.currentTimeMillis() + triggerDelta;
        // Automatic IDs come from the current millisecond, so two automatic schedules in the same
        // millisecond share an ID and the second overwrites the first.
        String pushId = (pushIdOverride == null || pushIdOverride.isEmpty()) ? ("auto_" + currentDate.getTime()) : pushIdOverride;
        String channelId = (channelIdOverride == null || channelIdOverride.isEmpty()) ? NotificationChannelConfig.getDefaultChannelId(context) : channelIdOverride;
        
        // Build notification from presented details
        intent.putExtra(NotificationService.ExtraKeys.TITLE, title);
        intent.putExtra(NotificationService.ExtraKeys.MESSAGE, message);
        intent.putExtra(NotificationService.ExtraKeys.ID, pushId);
        intent.putExtra(NotificationService.ExtraKeys.TYPE, NotificationService.NotificationType.LOCAL);
        intent.putExtra(NotificationService.ExtraKeys.CHANNEL, channelId);

        // The subtext must not be null, because isEmpty() would throw. Title and message are not
        // checked.
        if (!subtext.isEmpty()) {
            intent.putExtra(NotificationService.ExtraKeys.SUBTEXT, subtext);
        }

        if (extras != null)
        {
            for (Map.Entry<String, String> entry : extras.entrySet())
            {
                intent.putExtra("extra." + entry.getKey(), entry.getValue());
            }
        }

        NotificationCompat.Builder localNotificationBuilder = new NotificationCompat.Builder(context, channelId)
												.setContentTitle(title)
												.setContentText(message)
												.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
												.setAutoCancel(true);

        // Adding a badgeCount as a number value on the notification.
        if (badgeCount >= 1) {
            // Counts below 1 are neither shown nor put in the intent extras.
            localNotificationBuilder.setNumber(badgeCount);
            intent.putExtra(NotificationService.ExtraKeys.BADGECOUNT, badgeCount);
        } else {
            Log.debug(TAG, "Notification with ID (%s) is scheduled with an invalid badge count: %d," +
                    " hence badgeCount is ignored.", pushId, badgeCount);
        }

        // Try to fetch the expected icon resource.
        int smallIconResId = context.getResources().getIdentifier("pn_icon", "drawable", context.getPackageName());

        // getIdentifier returns 0 when the resource is absent. No alarm or map entry is created in
        // that case.
        if (smallIconResId == 0)
        {
            String error = "Unable to find application icon resource at path \"res/drawable/pn_icon.xml\"." +
                           "A small icon is required to construct a valid notification.";
            Log.error(TAG, error);
            if (pNativeCallback == 0) {
                Log.error(TAG, "[scheduleNotification] Native service has been removed, callback will not be invoked.");
                return;
            }
            onScheduleJNI(pNativeCallback, pushId, error);
            return;
        }

        localNotificationBuilder.setSmallIcon(smallIconResId);

		// Inherit sound attributes from channel
		inheritAttributesFromChannel(channelId, localNotificationBuilder, intent);
        // Add notification to intent before adding it to the alarm
		intent.putExtra(NotificationService.ExtraKeys.OBJECT, localNotificationBuilder.build());

        // Add the notification to the local notification map
        synchronized (ms_instance) {
            Date replaced = m_notificationMap.put(pushId, triggerDate);

            if (replaced != null)
            {
                Log.debug(TAG, "Scheduled notification identifier (%s) corresponds to an already-pending notification. "
                               + "Older notification will be overwritten.", pushId);
            }

            // Persist notification map to disk
            PersistenceManager.saveNotificationMap(context, m_notificationMap);
        }

        // This alarm intent will *replace* any previous pending notifications with the same ID
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, pushId.hashCode(), intent,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        String alarmType;
        // Exact alarms need user permission on API 31+. Without it the alarm falls back to an
        // inexact one, which the system may defer, instead of throwing.
        if ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) && !alarmManager.canScheduleExactAlarms())
        {
            // Inexact alarm on android 12+ used if user has not allowed exact alarms
            alarmType = "Inexact, Allow While Idle";
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTimeInMs, pendingIntent);
        } else
        {
            // Exact alarm
            alarmType = "Exact, Allow While Idle";
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTimeInMs, pendingIntent);
        }

        Log.info(TAG, "Successfully scheduled notification {\n\tcontent: {\n%s\n\t},\n\ttriggerAtMillis: %s,\n\talarmType: %s\n}",
                new NotificationEvent(intent.getExtras()).toStringWithIndent(8), triggerTimeInMs, alarmType);

        if (pNativeCallback == 0) {
            Log.error(TAG, "[scheduleNotification] Native service has been removed, callback will not be invoked.");
            return;
        }

        onScheduleJNI(pNativeCallback, pushId, null);
    }

    /**
     * Called when an activity is resumed. Used to ensure that notifications that have been clicked and
     * open an app are delivered.
     * @param activity the Activity launched
     */
    @Override
    public void onActivityResumed(android.app.Activity activity)
    {
        Context context = activity.getApplicationContext();
        synchronized (ms_instance) {
            // Reload the notification map in case it was updated in persistence
            m_notificationMap = PersistenceManager.loadNotificationMap(context);
        }
        deliverPersistedData(context);
    }

    public void onNewToken(String newToken)
    {
        synchronized (ms_instance) {
            // Tokens that arrive while no native service is set are dropped, not queued.
            if (m_ptrHolder != 0) {
                onNewTokenJNI(m_ptrHolder, newToken);
            } else {
                Log.debug(TAG, "onNewToken: service has either been removed or has not yet been created to handle new token. " +
                        "In the latter case, token will be regenerated on device registration!");
            }
        }
    }

    /**
     * Called when a new notification has been received and should be delivered
     * to the application.
     *
     * @param receivedNotification The notification that will be handled
     */
    public void onReceived(NotificationEvent receivedNotification)
    {
        synchronized (ms_instance) {
            // Received notifications are dropped with a warning when no native service is set.
            if (m_ptrHolder != 0) {
                onReceivedJNI(m_ptrHolder, receivedNotification.getCallbackData());
            } else {
                Log.warn(TAG, "[onReceived] Native service has been removed, callback will not be invoked.");
            }
        }
    }

	/*
	* Puts the sound of the given channel's config into the intent.
	* An empty sound means the channel is silenced, "defaultSound" means the default sound.
	*/
    private void inheritAttributesFromChannel(String a_channelId, NotificationCompat.Builder a_builder, Intent a_channelSoundIntent) {
		// Find this notification's corresponding channel config (if any) from which to inherit some attributes
        NotificationChannelConfig notificationConfigToInheritFrom = null;

        // Channel configs are only added by createNotificationChannel. A channelIdOverride that
        // never went through createChannels finds no config and gets no sound extra.
        synchronized (ms_instance) {
            for (NotificationChannelConfig channelConfig : m_channelConfigs) {
                if (channelConfig.m_id.equals(a_channelId)) {
                    notificationConfigToInheritFrom = channelConfig;
                    break;
                }
            }
        }

        if (notificationConfigToInheritFrom == null) {
            Log.error(TAG, "Could not find channel config for id: %s", a_channelId);
			return;
		}

		// Set the channel sound on the intent
		if (notificationConfigToInheritFrom.m_silenceChannelSound) {
			a_channelSoundIntent.putExtra(ExtraKeys.SOUND, "");
	    	return;
		}
		
		String soundName = notificationConfigToInheritFrom.m_soundName;
		if (soundName == null || soundName.isEmpty()) {
			a_channelSoundIntent.putExtra(ExtraKeys.SOUND, "defaultSound");
		} else {
			a_channelSoundIntent.putExtra(ExtraKeys.SOUND, notificationConfigToInheritFrom.m_soundName);
		}
	}
    
    /**
     * Internal method for handling CPP callback in case we encounter
     * an exception while processing request
     *
     * @param pNativeCallback CPP callback to be called with the response
     * @param error the error description why cannot proceed further
     */
    private void handleBadgeCountError(long pNativeCallback, String error) {
        Log.error(TAG, error);
        // An error always reports a count of 0 together with the message.
        onGetBadgeCountJNI(pNativeCallback, 0, error);
    }

    /**
     * Internal method for handling the cpp callback once we retrieve the badge count
     *
     * @param pNativeCallback CPP callback to be called with the response
     * @param id A notification ID, or empty for the total count
     */
    private void processBadgeCount(long pNativeCallback, String id)
    {
        int totalCountOfBadge = 0;
        int notificationIdToBeFound = id.hashCode();

        try {
            Context context = ApplicationLifecycle.getInstance().getApplicationContext();
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            StatusBarNotification[] activeNotifications = manager.getActiveNotifications();

            for (StatusBarNotification currentNotification : activeNotifications) {
                int notificationId = currentNotification.getId();
                int currentBadgeCount = currentNotification.getNotification().number;

                // The loop returns as soon as the matching notification is found, so
                // totalCountOfBadge only counts the notifications seen before it. An empty id,
                // which hashes to 0 like a collapsed push's id, matches none and gets the total.
                if (!id.isEmpty() && notificationId == notificationIdToBeFound) {
                    onGetBadgeCountJNI(pNativeCallback, currentBadgeCount, null);
                    return;
                }

                totalCountOfBadge += currentBadgeCount;
            }

            if (id.isEmpty())
            {
                // Return the total count of all notifications
                onGetBadgeCountJNI(pNativeCallback, totalCountOfBadge, null);
            }
            else {
                // Couldn't find the notification, return an error
                handleBadgeCountError(pNativeCallback,
                                "getBadgeCount: is called with Invalid notification id or notification is not active with notification id: " + id);
            }
        } catch (Exception e) {
            handleBadgeCountError(pNativeCallback, "getBadgeCount: Exception occurred while fetching badge count: " + e.toString());
        }
    }

    public void getBadgeCount(long pNativeCallback, String id)
    {
        synchronized (ms_instance) {
            // Only the caller-supplied pointer is checked here, not m_ptrHolder.
            if (pNativeCallback == 0) {
                Log.error(TAG, "getBadgeCount: service has been removed, invalid callbacks.");
                return;
            }
        }
        processBadgeCount(pNativeCallback, id);
    }

    private static native void onScheduleJNI(long pNativeCallback, String pushId, String error);
    private static native void onCancelJNI(long pNativeCallback, boolean skipCallback, String pushId, String error);
    private static native void onNewTokenJNI(long pNativeCallback, String token);
    private static native void onReceivedJNI(long pNativeCallback, Map<String, String> data);
    private static native void onGetBadgeCountJNI(long pNativeCallback, int badgeCount, String error);
}
