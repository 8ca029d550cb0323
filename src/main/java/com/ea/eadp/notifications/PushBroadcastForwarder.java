/*
 * Receives a broadcast whose extras describe a push message and wraps them in a NotificationEvent.
 * It then posts that event's prebuilt Notification through the system NotificationManager, and
 * tapping it opens NotificationClickedActivity with the same extras. Because onReceive is final,
 * subclasses can change handling only through the protected methods.
 */
package com.ea.eadp.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ea.eadp.foundation.Log;

/**
 * Broadcast receiver class for receiving push events
 *
 */
public class PushBroadcastForwarder extends BroadcastReceiver
{
	/*
	 ******************************
	 * CONSTANTS
	 ******************************
	 */

	private static final String TAG = "PushBroadcastForwarder";

	/*
	 ******************************
	 * PROTECTED METHODS
	 ******************************
	 */

	protected void handleNewPushNotification(final Context context, final Bundle messageBundle)
	{
		final NotificationEvent notificationEvent = new NotificationEvent(messageBundle);

		final Notification notificationObject = notificationEvent.getNotificationObject();
		if (notificationObject == null)
		{
			Log.error(TAG, "Notification intent does not contain the native Notification object. Cannot post notification.");

			return;
		}

		final String identifier = messageBundle.getString("pushId");
		if (identifier == null || identifier.isEmpty())
		{
			Log.error(TAG, "Aborting handleNewPushNotification: push notification has empty identifier. This should not happen.");
			return;
		}

		final Intent clickIntent = new Intent(context, NotificationClickedActivity.class);
		clickIntent.putExtras(messageBundle);
		clickIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

		// The request code is the pushId's hashCode, so distinct pushes usually get separate
		// PendingIntents. FLAG_UPDATE_CURRENT refreshes the extras when the same id arrives again,
		// and FLAG_IMMUTABLE is needed when targeting API 31 and above if no mutable flag is
		// given.
		notificationObject.contentIntent = PendingIntent.getActivity(
				context,
				identifier.hashCode(),
				clickIntent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
		);

		// Collapse key (if any)
		String collapseKey = messageBundle.getString("collapse_key");

		// Any collapse key other than do_not_collapse, compared case-insensitively, makes messages
		// that share the key replace each other.
		final boolean shouldCollapse = (collapseKey != null && !collapseKey.equalsIgnoreCase("do_not_collapse"));

		// Start posting notification
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		try
		{
			if (shouldCollapse)
			{
				// The tag plus a fixed id of 0 makes the collapse key the notification's identity,
				// so a newer message with the same key replaces the one shown. Otherwise the
				// pushId hash is the identity.
				notificationManager.notify(collapseKey, 0, notificationObject);
			}
			else
			{
				notificationManager.notify(identifier.hashCode(), notificationObject);
			}
		}
		catch (Exception e)
		{
			Log.error(TAG, "Unable to post notification to status bar.", e);
		}
	}

	/**
	 * Has an empty body, and nothing in this class calls it.
	 */
	protected void showMessage(final Bundle dataBundle)
	{
	}

	/*
	 ******************************
	 * OVERRIDDEN METHODS
	 ******************************
	 */

	@Override
	final public void onReceive(final Context context, final Intent intent)
	{
		final Bundle messageBundle = intent.getExtras();

		if (messageBundle == null)
		{
			Log.error(TAG, "Unable to get extras from Intent");

			return;
		}

		handleNewPushNotification(context, messageBundle);
	}
}
