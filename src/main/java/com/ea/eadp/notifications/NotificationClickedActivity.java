/*
 * Handles a tap on a notification, then closes itself. onCreate flags its saved state to be
 * ignored by lifecycle tracking, takes the launch intent's extras and runs onNotificationClicked.
 * That method marks the extras deliverable, sends an opened tracking event unless the type is
 * "local", and clears persisted alerts that share a collapse key. It then builds a redirect intent
 * from either the deep-link URL or the configured target activity. It saves the extras as a
 * NotificationEvent and starts the redirect. The extras bundle is mutated along the way, so
 * entries added before the save ("isDeliverable", "appResumed") end up in the persisted event.
 */
package com.ea.eadp.notifications;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;

import com.ea.eadp.foundation.ApplicationLifecycle;
import com.ea.eadp.foundation.Log;

import java.io.File;
import java.util.List;

public class NotificationClickedActivity extends Activity {
	private static final String TAG = "NotificationClickedActivity";
	
	/**
	 * Set from the launch intent in onCreate and shared by both helper methods, which read and add
	 * entries to it.
	 */
	Bundle extras = null;

	/**
	 * A missing or empty "deepLinkUrl" falls back to the class named by the configured target
	 * activity; if that class cannot be loaded this returns null, and the caller then stops
	 * without saving the event or starting anything.
	 */
	private Intent getRedirectIntent() {

		Intent intent;

		String pnId = extras.getString("pushId");
		String targetUrl = extras.getString("deepLinkUrl");

		if (targetUrl == null || targetUrl.isEmpty()) {
			String targetActivityString = Util.getNotificationTargetActivity(getApplicationContext());
			Log.debug(TAG, "Push notification %s has target activity: %s", pnId, targetActivityString);

			try {
				Class<?> targetActivityClass = Class.forName(targetActivityString);
				intent = new Intent(this, targetActivityClass);

			} catch (ClassNotFoundException e) {
				Log.error(TAG, "Target activity %s was not found: %s", targetActivityString, e.toString());
				return null;
			}
		} else {
			// If we received an intent through deeplink, prepare the intent
			// with a normalized scheme
			Uri uri = Uri.parse(targetUrl).normalizeScheme();
			intent = new Intent(Intent.ACTION_VIEW, uri);
		}

		return intent;
	}

	private void onNotificationClicked()
	{
		// Added before the tracking event and the save so both carry it;
		// NotificationEvent.getCallbackData strips it again.
		extras.putString("isDeliverable", "true");
		
		String type = extras.getString("pnType", "");
		if (type.isEmpty()) {
			Log.warn(TAG, "Notification type is undefined. This is unexpected.");
		}

		// Only the exact type "local" skips tracking; an empty or missing type still sends the
		// opened event.
		if(!type.equals("local")) {
			ENSTrackingEvent event = new ENSTrackingEvent(extras, "NOTIFICATION_OPENED");
			ENSTracking.sendEvent(this, event);
		}

		// If the notification was marked with "collapse_key", clear any saved
		// instances with the same key from the persistence
		String collapseKey = extras.getString("collapse_key");
		if (collapseKey != null) {
			// Mirrors how saved keys are formed by replacing path characters; with Android's ":"
			// path separator and "/" separator, "a:b/c" becomes "a-b_c".
			String saveKey = collapseKey.replace(File.pathSeparator, "-")
					.replace(File.separator, "_");
			PersistenceManager.clearCollapsedAlerts(this, saveKey);
			Log.debug(TAG, "Push notification with collapse key was pressed, clearing alerts for the same key from persistence.");
		}

		String pnId = extras.getString("pushId");
		// A null redirect ends handling here; onCreate still calls finish afterwards.
		Intent redirectIntent = getRedirectIntent();
		if (redirectIntent == null) {
			return;
		}

		// Start the target in a new task, clearing activities above it and
		// reusing it if it is already on top.
		redirectIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
				Intent.FLAG_ACTIVITY_SINGLE_TOP |
				Intent.FLAG_ACTIVITY_CLEAR_TOP);

		PackageManager packageManager = getPackageManager();
		List<ResolveInfo> activitiesWithRedirectIntent
				= packageManager.queryIntentActivities(redirectIntent, PackageManager.MATCH_DEFAULT_ONLY);

		// The three branches differ only in logging and the "appResumed" mark; the event is saved
		// and the intent started in every case.
		if (activitiesWithRedirectIntent.isEmpty()) {
			Log.debug(TAG, "No activity found to handle notification %s (%s), deferring to system.",
					pnId, redirectIntent.toString());
		} else if (activitiesWithRedirectIntent.size() == 1) {

			String targetPackage = activitiesWithRedirectIntent.get(0).activityInfo.packageName;
			ComponentName targetActivity = new ComponentName(targetPackage,
					activitiesWithRedirectIntent.get(0).activityInfo.name);

			boolean appInForeground = ApplicationLifecycle.getInstance().isAppInForeground();
			// Marked only when exactly one activity resolves, it belongs to this app's package and
			// the app was not in the foreground.
			if (!appInForeground && targetPackage.equals(getPackageName())) {
				// Mark that the app is being resumed from the background
				// by this notification
				extras.putString("appResumed", "true");
			}

			Log.debug(TAG, "Notification %s (%s) will be handled by activity (%s)",
					pnId, redirectIntent.toString(), targetActivity.getClassName());

		} else {
			Log.debug(TAG, "Multiple activities found to handle notification %s (%s). Starting activity picker.",
					pnId, redirectIntent.toString());
		}

		// Saved after every mutation of extras so the persisted event includes all added flags.
		NotificationEvent event = new NotificationEvent(extras);
		PersistenceManager.saveNotification(this, event);

		startActivity(redirectIntent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Null on a fresh launch; a bundle is created so the ignore flag can still be passed to
		// super.onCreate.
		if(savedInstanceState == null) {
			savedInstanceState = new Bundle();
		}

		// Keep this short-lived activity out of the app lifecycle tracking.
		savedInstanceState.putBoolean("AppLifecycleIgnore", true);

		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		
		if(intent == null)
		{
			Log.error(TAG, "Invalid launch intent.");
		}
		else
		{
			extras = intent.getExtras();
			Log.info(TAG, "Notification %s clicked.", extras.getString("pushId"));
			onNotificationClicked();
		}
		
		// Runs whether or not the click was handled, so this activity never stays on screen.
		finish();
	}
}
