package com.ea.eadp.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ea.eadp.foundation.ApplicationLifecycle;
import com.ea.eadp.foundation.Log;

import java.util.Random;

/**
 * Receives local notification broadcasts, including the forwarded FCM ones, and either delivers
 * them in the foreground or posts the attached Notification.
 */
public class LocalBroadcastForwarder extends BroadcastReceiver
{
    private static final String TAG = "LocalBroadcastForwarder";

    private void handleNewLocalNotification(Context aPublishingContext, Bundle aExtras)
    {
        String payloadId = aExtras.getString("pushId", "");
        if (payloadId.isEmpty())
        {
            Log.error(TAG, "Local notification has empty identifier. Dropping notification.");
            return;
        }

        // Check if notification was cleared
        boolean notificationCleared = aExtras.getBoolean("isDeleteIntent");
        // Dismissal is handled first; a delete broadcast is never shown or delivered.
        if (notificationCleared)
        {
            Log.info(TAG, "Notification %s was cleared.", payloadId);
            PersistenceManager.removeNotification(aPublishingContext, payloadId);
            return;
        }

        // Check if app is running in the foreground
        if (ApplicationLifecycle.getInstance().isAppInForeground())
        {
            // If app is in foreground, process the local notification directly
            showMessage(aExtras);

            // Overrides the "false" set in onReceive, because a foreground delivery counts as
            // deliverable.
            aExtras.putString("isDeliverable", "true");
            NotificationEvent payload = new NotificationEvent(aExtras);
            Log.debug(TAG, "Local notification received with extras: %s", payload.toStringWithIndent(4));
            NotificationService.getInstance().onReceived(payload);
            return;
        }

        int notificationId = payloadId.hashCode();
        var notificationManager = (NotificationManager)aPublishingContext.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationEvent payload = new NotificationEvent(aExtras);
        Notification notification = payload.getNotificationObject();

        // A background post needs a prebuilt Notification in the extras, which FCMMessageService
        // attaches; without it nothing is posted.
        if (notification == null)
        {
            Log.error(TAG, "Notification intent does not contain the native Notification object. Cannot post notification.");
            return;
        }

        // Create intent to fire if the notification is clicked: this will launch our app
        Intent intent = new Intent(aPublishingContext , NotificationClickedActivity.class);
        intent.putExtras(aExtras);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // Make sure our intent is unique in order to receive the values from above
        intent.setAction(String.valueOf(new Random().nextInt()));

        // FLAG_ONE_SHOT means the click intent can be used only once.
        notification.contentIntent = PendingIntent.getActivity(aPublishingContext,
                                                               payloadId.hashCode(),
                                                               intent,
                                                               PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        // Create intent to fire when the notification is dismissed
        Intent deleteIntentRequest = new Intent(aPublishingContext, this.getClass());
        deleteIntentRequest.putExtra("pushId", payloadId);
        deleteIntentRequest.putExtra("isDeleteIntent", true);

        notification.deleteIntent = PendingIntent.getBroadcast(aPublishingContext,
                                                               payloadId.hashCode(),
                                                               deleteIntentRequest,
                                                               PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        // Show the notification to the user via the Android native Notification Center
        notificationManager.notify(notificationId, notification);

        // Persist the notification payload.
        PersistenceManager.saveNotification(aPublishingContext, payload);
    }

    /**
     * Hook for actions taken when a foreground notification is received. Does nothing.
     *
     * @param aExtras The message extras payload.
     */
    private void showMessage(Bundle aExtras)
    {
    }

    @Override
    public final void onReceive(Context aPublishingContext, Intent aIntent)
    {
        Bundle extras = aIntent.getExtras();

        if (extras == null)
        {
            Log.error(TAG, "Local notification broadcast received with invalid extras bundle, ignoring.");
            return;
        }

        // Marks every incoming payload non-deliverable by default; only the foreground path
        // changes it.
        extras.putString("isDeliverable", "false");

        handleNewLocalNotification(aPublishingContext, extras);
    }
}
