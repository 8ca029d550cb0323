/*
 * Static Android helpers for the notifications package. They check whether the app may post
 * notifications, read the app's manifest meta-data, find the activity a notification should open,
 * and turn a raw sound name into a resource URI. getNotificationTargetActivity ties the others
 * together: it prefers a class name held in a string resource referenced from meta-data and falls
 * back to the package's launcher activity.
 */
package com.ea.eadp.notifications;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

import com.ea.eadp.foundation.ApplicationLifecycle;
import com.ea.eadp.foundation.Log;

/**
 * Helper class
 */
public class Util
{
	/*
	 ******************************
	 * CONSTANTS
	 ******************************
	 */

	private static final String META_DATA_ACTIVITY_NAME_KEY = "com.ea.eadp.notifications.activity.name";
	private static final String TAG = "Util";

	/*
	 ******************************
	 * STATIC METHODS
	 ******************************
	 */

	public static boolean areNotificationsAllowed(final Context context)
	{
		if (null == context)
		{
			Log.error(TAG, "Cannot determine if notifications are allowed, invalid context.");
			return false;
		}

		// Before API 33 there is no runtime notification permission, so the check goes through
		// NotificationManagerCompat.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
		{
			final NotificationManagerCompat compat = NotificationManagerCompat.from(context);
			return compat.areNotificationsEnabled();
		}

		// From API 33 on, posting requires the POST_NOTIFICATIONS runtime permission, so this path
		// only checks whether that permission was granted and does not consult the per-app
		// notification switch.
		return context.checkCallingOrSelfPermission("android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Returns the app's ApplicationInfo with meta-data loaded, using the flags-object overload on
	 * API 33 and above, where the int overload is deprecated. Returns null when the package
	 * manager is missing or the package name is not found.
	 */
	public static ApplicationInfo getApplicationInfo(final Context context)
	{
		try
		{
			final PackageManager packageManager = context.getPackageManager();
			if (packageManager == null)
			{
				Log.error(TAG, "Package manager was null. Unable to get application info.");
				return null;
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			{
				return packageManager.getApplicationInfo(context.getPackageName(), PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA));
			}

			return packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
		}
		catch (PackageManager.NameNotFoundException ex)
		{
			Log.error(TAG, "Could not retrieve application info: %s", ex.toString());
		}

		return null;
	}

	public static String getLaunchActivityName(final Context context)
	{
		// Prefers the application context held by ApplicationLifecycle and falls back to the
		// context passed in.
		final Context applicationContext = ApplicationLifecycle.getInstance().getApplicationContext();
		final Context packageContext;
		if (applicationContext == null)
		{
			Log.error(TAG, "ApplicationContext is unavailable or is inaccessible from the ApplicationLifecycle (ApplicationLifecycle has likely not been initialized), using context from notification.");
			packageContext = context;
		}
		else
		{
			packageContext = applicationContext;
			Log.debug(TAG, "Using ApplicationContext from ApplicationLifecycle instance.");
		}

		final PackageManager packageManager = packageContext.getPackageManager();
		if (packageManager == null)
		{
			Log.error(TAG, "Package manager was null, unable to get class name for launch activity");
			// Every early exit returns an empty string, not null, so callers always get a non-null
			// result.
			return "";
		}

		final Intent launchIntent = packageManager.getLaunchIntentForPackage(packageContext.getPackageName());
		if (launchIntent == null)
		{
			Log.error(TAG, "Launch intent was null, unable to get class name for launch activity");
			return "";
		}

		final ComponentName resolveActivity = launchIntent.resolveActivity(packageManager);
		if (resolveActivity == null)
		{
			Log.error(TAG, "Could not resolve activity component, unable to get class name for launch activity");
			return "";
		}

		final String className = resolveActivity.getClassName();
		Log.verbose(TAG, "Found launch activity with name: %s", className);
		return className;
	}

	public static String getNotificationTargetActivity(final Context context)
	{
		ApplicationInfo applicationInfo = getApplicationInfo(context);
		if (applicationInfo != null)
		{
			if (applicationInfo.metaData != null && applicationInfo.metaData.containsKey(META_DATA_ACTIVITY_NAME_KEY))
			{
				// The meta-data value must be the resource id of a string holding the class name.
				// A literal string value reads back as 0 from getInt, getString(0) then throws
				// NotFoundException, and the code falls back to the launch activity.
				final int idResource = applicationInfo.metaData.getInt(META_DATA_ACTIVITY_NAME_KEY);
				String className;
				try
				{
					className = context.getResources().getString(idResource);
					Log.verbose(TAG, "Found target activity for meta-data key (%s): %s", META_DATA_ACTIVITY_NAME_KEY, className);
					return className;
				}
				catch (Resources.NotFoundException e)
				{
					Log.error(TAG, "Could not locate target activity with resource Id (%d), use launch activity to handle notification: %s", idResource, e.toString());
					className = getLaunchActivityName(context);
					return className;
				}
			}
		}

		Log.verbose(TAG, "Could not locate target activity with key (%s) in current context. Continuing search in application-level context", META_DATA_ACTIVITY_NAME_KEY);

		// Reached when application info or the meta-data key is missing.
		return getLaunchActivityName(context);
	}

	public static Uri getSoundResourceUri(final Context context, final String soundName)
	{
		if (soundName != null && !soundName.isEmpty())
		{
			final Resources res = context.getResources();
			final String pkg = context.getPackageName();
			// getIdentifier returns 0 when the package has no raw resource with this name, which
			// is the not-found branch below.
			final int resId = res.getIdentifier(soundName, "raw", pkg);
			if (resId != 0)
			{
				final String soundResourceName = res.getResourceEntryName(resId);

				return Uri.parse(String.format("android.resource://%s/raw/%s", pkg, soundResourceName));
			}
			else
			{
				Log.error(TAG, "Sound resource not found for sound name (%s)", soundName);
				return null;
			}
		}

		return null;
	}
}
