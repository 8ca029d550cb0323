package com.ea.eadp.notifications;

import android.content.Context;
import android.os.Bundle;

import com.ea.eadp.foundation.ApplicationLifecycle;
import com.ea.eadp.foundation.Log;

/**
 * Handles push payloads re-broadcast by FCMMessageService, delivering them directly when the app
 * is in the foreground.
 */
public class FCMMessageBroadcastForwarder extends PushBroadcastForwarder
{
    private static final String TAG = "FCMMessageBroadcastForwarder";

    @Override
    protected void handleNewPushNotification(Context context, Bundle bundle)
    {
        if (bundle == null)
        {
            Log.error(TAG, "Extras bundle is invalid.");
            return;
        }

        // The identifier keys both storage and removal, so payloads without one are dropped.
        String identifier = bundle.getString("pushId", "");
        if (identifier.isEmpty())
        {
            Log.error(TAG, "Notification identifier is undefined.");
            return;
        }

        // Check if notification was cleared
        boolean notificationCleared = bundle.getBoolean("isDeleteIntent");
        // Dismissal broadcasts carry only pushId, this flag and the collapse key, if any, so they
        // must be handled before any delivery path.
        if (notificationCleared)
        {
            Log.info(TAG, "Notification %s was cleared.", identifier);
            PersistenceManager.removeNotification(context, identifier);
            // The dismissed messages must not reappear in the next notification with this key.
            String collapseKey = bundle.getString(NotificationService.PushExtraKeys.COLLAPSE);
            if (collapseKey != null)
            {
                PersistenceManager.clearCollapsedAlerts(context, collapseKey);
            }
            return;
        }

        // Check if app is running in the background
        if (!ApplicationLifecycle.getInstance().isAppInForeground())
        {
            super.handleNewPushNotification(context, bundle);
            return;
        }

        // Otherwise, deliver the payload directly
        bundle.putString("isDeliverable", "true");
        showMessage(bundle);
        NotificationEvent payload = new NotificationEvent(bundle);
        PersistenceManager.saveNotification(context, payload);
        NotificationService.getInstance().onReceived(payload);
    }
}
