package com.ea.eadp.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;

import com.ea.eadp.foundation.ApplicationLifecycle;
import com.ea.eadp.foundation.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Background work service that receives intents from FCMMessageReceiver and routes them to the
 * app's broadcast forwarder or to the system tray.
 */
public class FCMMessageService extends JobIntentService {
    private static final String TAG = "FCMMessageService";
    private static final String DO_NOT_COLLAPSE = "do_not_collapse";
    private static final String RECEIVER_ACTION = "com.ea.eadp.notifications.FORWARD_AS_ORDERED_BROADCAST";

    /**
     * Forwards the notification data to the broadcast forwarder, or posts it to the system tray
     * when the app is in the background.
     *
     * @param aPublishingContext The Android SDK context to use for operations that require one.
     * @param aExtras            The extras we needed to construct the notification
     */
    private void handlePushNotification(Context aPublishingContext, Bundle aExtras)
    {
        // Without a receiver for RECEIVER_ACTION in this package, there is nowhere to send the
        // notification.
        ComponentName receiverComponent = getBroadcastForwarderComponent();
        if (receiverComponent == null)
        {
            Log.error(TAG, "Broadcast listener for action '%s' was not found. Dropping notification.", RECEIVER_ACTION);
            return;
        }

        // If no title was given, use the app name as title
        String title = aExtras.getString("title", "");
        if (title.isEmpty())
        {
            Resources resources = getResources();
            int titleId = resources.getIdentifier("app_name", "string", getPackageName());
            if (titleId == 0)
            {
                Log.error(TAG, "Unable to set push notification title. ENS payload did not specify a title and the default value (\"app_name\" string resource at path \"res/values/strings.xml\") was not found.");
                return;
            }
            title = resources.getString(titleId);
            aExtras.putString("title", title);
        }

        // Create intent, add extras and the include-stopped-packages flag
        Intent intent = new Intent();
        intent.putExtras(aExtras);
        intent.setPackage(aPublishingContext.getPackageName());
        intent.setComponent(receiverComponent);
        // Lets the broadcast reach the package's receiver even when the package is in the stopped
        // state.
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

        // Check if the app is currently in the foreground
        if (ApplicationLifecycle.getInstance().isAppInForeground()) {
            sendBroadcast(intent);
        } else {
            handlePushNotificationBackground(aPublishingContext, intent);
        }
    }

    private void handlePushNotificationBackground(Context aPublishingContext, Intent aIntent)
    {
        Bundle extras = aIntent.getExtras();

        // create the builder for the notification
        String channelId = NotificationChannelConfig.getDefaultChannelId(aPublishingContext);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(aPublishingContext, channelId);

        // The request code below is derived from this identifier, so it must not be empty.
        String notificationId = extras.getString("pushId", "");
        if (notificationId.isEmpty())
        {
            Log.error(TAG, "Notification identifier is undefined. Cannot post notification to the status bar.");
            return;
        }

        // Update notification with extras; a builder left incomplete has nothing to post.
        if (!customizeNotification(notificationBuilder, extras))
        {
            return;
        }

        // Send notification
        Notification notification = notificationBuilder.build();

        // Persist the notification payload.
        NotificationEvent event = new NotificationEvent(extras);
        // Saved before the broadcast is sent, so the receiver can find the stored payload.
        PersistenceManager.saveNotification(this, event);

        // The built Notification travels as an extra; LocalBroadcastForwarder reads it back to
        // post it.
        aIntent.putExtra("notification", notification);
        // Using pushId.hashCode() as the request code with FLAG_UPDATE_CURRENT lets a resend of
        // the same id replace the earlier extras instead of reusing stale ones.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(aPublishingContext,
                                                                 notificationId.hashCode(),
                                                                 aIntent,
                                                                 PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        try
        {
            pendingIntent.send();
        }
        catch (PendingIntent.CanceledException ex)
        {
            Log.error(TAG, "Failed to send broadcast due to exception: %s", ex.toString());
        }
    }

    /**
     * Customize the native notification to be displayed by the operating system via the OS notification center
     *
     * @param aBuilder The notification builder to update
     * @param aExtras  The intent data to build the notification from, based on push notification payload.
     * @return True when the builder holds a complete notification, and false when it returned early.
     */
    protected boolean customizeNotification(NotificationCompat.Builder aBuilder, Bundle aExtras)
    {
        String notificationId = aExtras.getString("pushId", "");
        if (notificationId.isEmpty())
        {
            Log.error(TAG, "Notification identifier is undefined. Cannot post notification to the status bar.");
            return false;
        }

        Resources resources = getResources();

        // Set the icon for the notification
        int resourceId = resources.getIdentifier("pn_icon", "drawable", getPackageName());
        // A small icon is mandatory for an Android notification, so the builder is left unfinished
        // without one.
        if (resourceId == 0)
        {
            Log.error(TAG, "Unable to find application icon resource at path \"res/drawable/pn_icon.xml\".A small icon is required to construct a valid notification.");
            return false;
        }

        aBuilder.setSmallIcon(resourceId);

        // Set the app name for the notification
        int appNameId = resources.getIdentifier("app_name", "string", getPackageName());
        if (appNameId == 0)
        {
            Log.error(TAG, "Unable to find application title resource string (app_name) at path \"res/values/strings.xml\".");
            return false;
        }

        String eventTitle = aExtras.getString("title", "");

        // If the event title is empty use the app name
        String title = eventTitle.isEmpty() ? resources.getString(appNameId) : eventTitle;

        String message = aExtras.getString("message", "");
        if (message.isEmpty())
        {
            Log.error(TAG, "Push notification message is invalid. An error occurred while parsing the Firebase notification payload.");
            return false;
        }

        // Check for the permission first to ensure that notifications are triggered
        // with the DEFAULT_VIBRATE flag only if application has this permission.
        int defaults = checkCallingOrSelfPermission("android.permission.VIBRATE") == PackageManager.PERMISSION_GRANTED ? Notification.DEFAULT_VIBRATE : 0;
        defaults |= Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS;

        // Updating all the elements to build push notification
        aBuilder.setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentText(message)
                .setAutoCancel(true)
                .setDefaults(defaults);

        // Explicit delete intent for the forwarder; it carries only pushId, isDeleteIntent and the
        // path-safe collapse_key, if any, which the forwarder handles before anything else.
        Intent intent = new Intent();
        intent.setComponent(getBroadcastForwarderComponent());

        // Include the notification identifier in the intent
        intent.putExtra("pushId", notificationId);
        intent.putExtra("isDeleteIntent", true);

        // Handle "collapse_key" collapsible push functionality
        String collapseKey = aExtras.getString("collapse_key");

        // "do_not_collapse" in any letter case turns collapsing off.
        if (collapseKey != null && !collapseKey.equalsIgnoreCase(DO_NOT_COLLAPSE))
        {
            // Replace special file path characters with a fixed character
            collapseKey = collapseKey.replace(File.pathSeparator, "-");
            collapseKey = collapseKey.replace(File.separator, "_");

            intent.putExtra("collapse_key", collapseKey);
            ArrayList<String> collapseArray = PersistenceManager.loadCollapsedAlerts(this, collapseKey);

            // Add the current message to the array and then scan the array to check if it the arryay exceeds more
            // than one message.
            collapseArray.add(aExtras.getString("message"));

            // With two or more stored messages, inbox style lists them all and the title gains a
            // count, for example "Game(3)".
            if (collapseArray.size() > 1)
            {
                NotificationCompat.InboxStyle notificationInboxStyle = new NotificationCompat.InboxStyle();
                for (CharSequence messageText : collapseArray)
                {
                    notificationInboxStyle.addLine(messageText);
                }

                title += String.format("(%d)", collapseArray.size());
                notificationInboxStyle.setBigContentTitle(title);
                aBuilder.setContentTitle(title);
                aBuilder.setStyle(notificationInboxStyle);
            }

            // The updated list is saved, so the next message with the same key includes this one.
            PersistenceManager.saveCollapsedAlerts(this, collapseKey, collapseArray);
        }

        // Create the intent that is fired once the notification is dismissed. Make sure it has a
        // unique request code, so it is not reusing the intent of a previously deleted notification.
        var deleteIntent = PendingIntent.getBroadcast(this,
                                                      notificationId.hashCode(),
                                                      intent,
                                                      PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
        aBuilder.setDeleteIntent(deleteIntent);
        return true;
    }

    /**
     * Allows app SDKs to stop this service from posting a push notification to the status bar. Can be used
     * for replacing the default app notification service with one of its own.
     *
     * @param aExtras The FCM message extras payload.
     * @return True if the service should post the notification, and false otherwise.
     */
    protected boolean displayNotification(Bundle aExtras)
    {
        return true;
    }

    protected ComponentName getBroadcastForwarderComponent()
    {
        var packageManager = this.getPackageManager();

        Intent queryIntent = new Intent(RECEIVER_ACTION);
        queryIntent.setPackage(getPackageName());

        List<ResolveInfo> resolvedReceivers;
        // API 33 added the ResolveInfoFlags overload; older levels use the int flags form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            resolvedReceivers = packageManager.queryBroadcastReceivers(queryIntent, PackageManager.ResolveInfoFlags.of(0));
        }
        else
        {
            resolvedReceivers = packageManager.queryBroadcastReceivers(queryIntent, 0);
        }

        if (resolvedReceivers.isEmpty())
        {
            return null;
        }

        // When several receivers match, only the first one returned is used.
        ResolveInfo selectedReceiver = resolvedReceivers.get(0);

        // Return the component of the first matching broadcast receiver
        return new ComponentName(selectedReceiver.activityInfo.packageName, selectedReceiver.activityInfo.name);
    }

    /**
     * Performs the core of the work we need to do to process the incoming Firebase Cloud message.
     *
     * @param aIntent The intent queued from the "onMessageReceived" callback (i.e. from the FCM message).
     */
    @Override
    protected void onHandleWork(Intent aIntent)
    {
        Bundle extras = aIntent.getExtras();

        // Do not display a notification if the intent extra values are invalid
        if (extras == null)
        {
            Log.error(TAG, "Background job scheduled with invalid extras bundle, notification will not be displayed and callback will not be triggered!");
            return;
        }

        Log.debug(TAG, "Processing push notification: %s", new NotificationEvent(extras).toStringWithIndent(4));

        // Tracking is sent before the display check, so it is recorded even if display is skipped.
        ENSTracking.sendEvent(this, new ENSTrackingEvent(extras, "NOTIFICATION_RECEIVED"));

        // Handle push notification on background
        if (displayNotification(extras))
        {
            handlePushNotification(this, extras);
        }
    }
}
