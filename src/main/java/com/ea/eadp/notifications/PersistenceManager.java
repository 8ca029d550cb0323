/*
 * Stores notification state in Android SharedPreferences as JSON strings. One shared preferences
 * file holds a list of received notification events, a list of pending tracking events, a map of
 * notification IDs to expiry dates, an encrypted service configuration and a keyset string. Each
 * collapse key gets its own separate file of indexed alert strings. Most public methods get their
 * file through one of two private helpers and return null, false or nothing when no file can be
 * had. The two event lists are read, changed and written back under one static lock, and collapsed
 * alerts are read and written under a second lock; all writes use apply(), which commits
 * asynchronously.
 */
package com.ea.eadp.notifications;

import android.content.Context;
import android.content.SharedPreferences;

import com.ea.eadp.foundation.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Persistence manager class.
 */
public class PersistenceManager
{
	/*
	 ******************************
	 * INTERNAL TYPES
	 ******************************
	 */

	/**
	 * Interface to hold the collapse keys in-use.
	 */
	private interface CollapsePreferences
	{
		/**
		 * Prefixed to the collapse key to name that key's own preferences file, so collapse key
		 * "abc" uses the file "PushTNGStacking_abc".
		 */
		String ROOT_PREFIX = "PushTNGStacking_";
		/**
		 * Prefixed to a zero-based index to form each alert's key, so three saved alerts sit under
		 * notification_0, notification_1 and notification_2.
		 */
		String NOTIFICATION_PREFIX = "notification_";
		/**
		 * Number of indexed entries loadCollapsedAlerts reads; entries at or past this index are
		 * ignored even if a longer earlier save left them behind.
		 */
		String COUNT = "count";
	}

	/**
	 * Interface to hold all the key-value pairs for persisting information in the notification preferences.
	 */
	private interface NotificationPreferences
	{
		/**
		 * Name of the single shared preferences file, and also the prefix of the list,
		 * configuration and map keys stored in it.
		 */
		String ROOT = "notification_preferences";

		String NOTIFICATION_EVENT_LIST = ROOT + "_notificationEventList";
		String TRACKING_EVENT_LIST = ROOT + "_trackingEventList";
		/**
		 * Unlike the neighbouring keys this one has no ROOT prefix; it holds the string passed to
		 * saveEncryptedKeyset and is removed by clearAllEncryptedData.
		 */
		String KEY_ENCRYPTION_KEY = "tink_kek";
		String ENS_CONFIGURATION = ROOT + "_configuration";
		/**
		 * Holds a JSON array of objects with an id and a date in epoch milliseconds, written whole
		 * by saveNotificationMap.
		 */
		String MAP = ROOT + "_map";
	}

	/*
	 ******************************
	 * CONSTANTS
	 ******************************
	 */

	private static final String NOTIFICATION_MAP_KEY_DATE = "date";
	/**
	 * Field names inside each notification map entry; loadNotificationMap and saveNotificationMap
	 * must agree on them.
	 */
	private static final String NOTIFICATION_MAP_KEY_ID = "id";
	private static final String TAG = "PersistenceManager";

	/*
	 ******************************
	 * STATIC VARIABLES
	 ******************************
	 */

	private static final Object ms_lockNotificationPreferences = new Object();
	/**
	 * Two separate monitors: the notification lock above covers read-modify-write of the event
	 * lists in the shared file, and this one covers every collapse-key file, so work on different
	 * collapse keys still waits on the same lock.
	 */
	private static final Object ms_lockCollapsePreferences = new Object();

	/*
	 ******************************
	 * PUBLIC METHODS
	 ******************************
	 */

	public static void clearAllEncryptedData(final Context context)
	{
		final SharedPreferences p = getNotificationPreferences(context);
		if (p == null)
		{
			Log.error(TAG, "Cannot clear all encrypted data, invalid SharedPreferences.");
			return;
		}

		// Removes the keyset and the encrypted configuration together in one edit, so afterwards
		// loadEncryptedKeyset and loadConfiguration both find nothing and return null.
		p.edit().remove(NotificationPreferences.KEY_ENCRYPTION_KEY)
				.remove(NotificationPreferences.ENS_CONFIGURATION)
				.apply();

		Log.debug(TAG, "Cleared all encrypted data.");
	}

	/**
	 * Empties the whole preferences file for this collapse key, its count included, so a later
	 * loadCollapsedAlerts returns an empty list.
	 */
	public static void clearCollapsedAlerts(final Context context, final String collapseKey)
	{
		final SharedPreferences preferences = getCollapseKeyPreferences(context, collapseKey);
		if (preferences == null)
		{
			Log.error(TAG, "Cannot clear collapse key preferences, invalid SharedPreferences.");
			return;
		}

		preferences.edit().clear().apply();
	}

	/**
	 * Returns every stored tracking event that deserializes and removes the stored list in the
	 * same locked step, so each event is handed out once. Returns null only when preferences are
	 * unavailable, and an empty list when nothing is stored. Entries that fail to parse are logged
	 * and dropped rather than kept for a later retry.
	 */
	public static ArrayList<ENSTrackingEvent> loadAndClearTrackingEvents(final Context context)
	{
		final SharedPreferences notificationPrefs = getNotificationPreferences(context);
		if (notificationPrefs == null)
		{
			Log.error(TAG, "Cannot load tracking events, invalid SharedPreferences.");
			return null;
		}

		final ArrayList<ENSTrackingEvent> result = new ArrayList<>();

		synchronized (ms_lockNotificationPreferences)
		{
			JSONArray trackingEventArray = null;
			final String trackingEventList = notificationPrefs.getString(NotificationPreferences.TRACKING_EVENT_LIST, null);
			if (trackingEventList != null)
			{
				try
				{
					trackingEventArray = new JSONArray(trackingEventList);
				}
				catch (final JSONException e)
				{
					// A corrupt list leaves trackingEventArray null, so the method returns an
					// empty list and the removal below still discards the corrupt string.
					Log.error(TAG, "Could not load tracking events. SharedPreferences corrupted: %s", e.toString());
				}
			}

			if (trackingEventArray != null)
			{
				for (int i = 0; i < trackingEventArray.length(); i++)
				{
					try
					{
						final JSONObject event = trackingEventArray.getJSONObject(i);
						result.add(ENSTrackingEvent.deserializeFromJSON(event));
					}
					catch (final JSONException e)
					{
						Log.error(TAG, "[loadAndClearTrackingEvents] Deserialization error: %s.", e.toString());
					}
				}
			}

			// Runs even when parsing failed and stays inside the lock, so a concurrent
			// saveTrackingEvent either lands before the read and is returned, or after the removal
			// and is kept.
			notificationPrefs.edit().remove(NotificationPreferences.TRACKING_EVENT_LIST).apply();
		}

		Log.debug(TAG, "Loaded and cleared tracking events.");

		return result;
	}

	/**
	 * Rebuilds the alerts in index order from COUNT entries; missing indexes are skipped, so the
	 * result can be shorter than COUNT. With no COUNT stored, the default of 0 gives an empty
	 * list.
	 */
	public static ArrayList<String> loadCollapsedAlerts(final Context context, final String collapseKey)
	{
		final SharedPreferences preferences = getCollapseKeyPreferences(context, collapseKey);
		if (preferences == null)
		{
			Log.error(TAG, "Cannot load collapsed alerts, invalid SharedPreferences.");
			return null;
		}

		final ArrayList<String> result;
		synchronized (ms_lockCollapsePreferences)
		{
			// Get all notifications from SharedPreferences
			final int notificationCount = preferences.getInt(CollapsePreferences.COUNT, 0);
			result = new ArrayList<>(notificationCount);
			for (int i = 0; i < notificationCount; i++)
			{
				final String extras = preferences.getString(CollapsePreferences.NOTIFICATION_PREFIX + i, null);
				if (extras != null)
				{
					result.add(extras);
				}
			}
		}

		return result;
	}

	/**
	 * Returns null when nothing is stored, when it can't be decrypted, on unparseable JSON, or
	 * when preferences are unavailable.
	 */
	public static ENSConfiguration loadConfiguration(final Context context)
	{
		final SharedPreferences p = getNotificationPreferences(context);
		if (p == null)
		{
			Log.error(TAG, "Cannot load configuration, invalid SharedPreferences.");
			return null;
		}

		final String encrypted = p.getString(NotificationPreferences.ENS_CONFIGURATION, null);
		if (encrypted == null)
		{
			return null;
		}

		// The stored value is ciphertext written by saveConfiguration, so it is decrypted before
		// JSON parsing, mirroring the save order of serialize then encrypt.
		final String decrypted = EncryptionManager.decrypt(context, encrypted);
		if (decrypted == null)
		{
			return null;
		}

		try
		{
			final JSONObject json = new JSONObject(decrypted);
			return ENSConfiguration.deserializeFromJSON(json);
		}
		catch (JSONException e)
		{
			Log.error(TAG, "Failed to load service configuration: %s", e.toString());

			return null;
		}
	}

	/**
	 * Returns the stored keyset string unchanged, or null when none was saved or
	 * clearAllEncryptedData removed it.
	 */
	public static String loadEncryptedKeyset(final Context context)
	{
		final SharedPreferences p = getNotificationPreferences(context);
		if (p == null)
		{
			Log.error(TAG, "Cannot get encrypted keyset, invalid SharedPreferences.");
			return null;
		}

		return p.getString(NotificationPreferences.KEY_ENCRYPTION_KEY, null);
	}

	/**
	 * Returns a new map of the IDs whose stored date is still in the future; expired entries are
	 * filtered only in the result and stay in storage until the next saveNotificationMap. Missing
	 * or corrupt data gives an empty map, null only comes from unavailable preferences, and no
	 * lock is taken.
	 */
	public static HashMap<String, Date> loadNotificationMap(final Context context)
	{
		final SharedPreferences notificationPrefs = getNotificationPreferences(context);
		if (notificationPrefs == null)
		{
			Log.error(TAG, "Cannot load notification map, invalid SharedPreferences.");
			return null;
		}

		final HashMap<String, Date> result = new HashMap<>();
		final String mapString = notificationPrefs.getString(NotificationPreferences.MAP, null);
		if (mapString == null)
		{
			return result;
		}

		JSONArray mapArray;
		try
		{
			mapArray = new JSONArray(mapString);
		}
		catch (final JSONException e)
		{
			Log.error(TAG, "Could not load notification map. SharedPreferences corrupted: %s", e.toString());
			// Falling back to an empty array makes a corrupt map behave like an empty one instead
			// of failing the caller.
			mapArray = new JSONArray();
		}

		final Date now = new Date();
		for (int i = 0; i < mapArray.length(); i++)
		{
			try
			{
				final JSONObject json = mapArray.getJSONObject(i);
				final String id = json.getString(NOTIFICATION_MAP_KEY_ID);
				// Dates are stored as epoch milliseconds and rebuilt here into Date objects.
				final Date date = new Date(json.getLong(NOTIFICATION_MAP_KEY_DATE));
				
				// Only add id to map if the date has not passed yet
				if (date.after(now))
				{
					// An entry dated exactly now is not after now and is dropped; with now at 1000
					// ms, a date of 1000 is skipped and 1001 kept. A later entry with the same id
					// overwrites an earlier one.
					result.put(id, date);
				}
			}
			catch (final JSONException e)
			{
				Log.error(TAG, "[loadNotificationMap] Deserialization error: %s", e.toString());
			}
		}

		Log.debug(TAG, "Loaded notification map");

		return result;
	}

	/**
	 * Parses the stored event list into NotificationEvent objects in stored order, skipping
	 * entries that fail to deserialize. Unlike loadAndClearTrackingEvents, it leaves the stored
	 * list in place and takes no lock. Returns null only when preferences are unavailable,
	 * otherwise an empty list for missing or corrupt data.
	 */
	public static ArrayList<NotificationEvent> loadNotifications(final Context context)
	{
		final SharedPreferences notificationPrefs = getNotificationPreferences(context);
		if (notificationPrefs == null)
		{
			Log.error(TAG, "Cannot load notifications, invalid SharedPreferences.");
			return null;
		}
		
		final ArrayList<NotificationEvent> result = new ArrayList<>();
		JSONArray notificationArray = null;

		final String notificationList = notificationPrefs.getString(NotificationPreferences.NOTIFICATION_EVENT_LIST, null);
		if (notificationList != null)
		{
			try
			{
				notificationArray = new JSONArray(notificationList);
			}
			catch (final JSONException e)
			{
				Log.error(TAG, "Could not load notifications. SharedPreferences corrupted: %s.", e.toString());
			}

			if (notificationArray != null)
			{
				for (int i = 0; i < notificationArray.length(); i++)
				{
					try
					{
						final JSONObject event = notificationArray.getJSONObject(i);
						result.add(NotificationEvent.deserializeFromJSON(event));
					}
					catch (final JSONException e)
					{
						Log.error(TAG, "[loadNotifications] Deserialization error: %s.", e.toString());
					}
				}

				Log.debug(TAG, "Loaded notifications.");
			}
		}

		return result;
	}

	public static void removeNotification(final Context context, final String notificationId)
	{
		// Wraps the single id in a mutable list so that both entry points share the lookup and
		// persist logic of removeNotifications.
		final ArrayList<String> notificationIdArray = new ArrayList<>(Arrays.asList(notificationId));
		removeNotifications(context, notificationIdArray);
	}

	/**
	 * Removes, for each requested id, the first stored event whose pushId matches, then writes the
	 * array back once. Null or empty ids, no stored list or a corrupt stored list all leave
	 * storage untouched.
	 */
	public static void removeNotifications(final Context context, final ArrayList<String> notificationIds)
	{
		if (notificationIds == null)
		{
			Log.error(TAG, "Cannot remove notifications, invalid notificationIds.");
			return;
		}

		if (notificationIds.isEmpty())
		{
			Log.debug(TAG, "No notifications to remove.");
			return;
		}

		final SharedPreferences notificationPrefs = getNotificationPreferences(context);
		if (notificationPrefs == null)
		{
			Log.error(TAG, "Cannot remove notifications, invalid SharedPreferences.");
			return;
		}

		synchronized (ms_lockNotificationPreferences)
		{
			final String notificationList = notificationPrefs.getString(NotificationPreferences.NOTIFICATION_EVENT_LIST, null);
			if (notificationList == null)
			{
				return;
			}

			JSONArray notificationArrayRaw;
			try
			{
				notificationArrayRaw = new JSONArray(notificationList);
			}
			catch (final JSONException e)
			{
				Log.error(TAG, "Could not remove notifications. SharedPreferences corrupted: %s.", e.toString());
				return;
			}

			for (final String id : notificationIds)
			{
				// Delete notifications with matching id
				for (int i = 0; i < notificationArrayRaw.length(); i++)
				{
					try
					{
						final JSONObject notification = notificationArrayRaw.getJSONObject(i);
						// Only the first matching entry is removed per id, and an id with no match
						// is passed over silently. An entry lacking a pushId field throws, is
						// logged, and the scan moves on.
						if (id.equals(notification.getString("pushId")))
						{
							// Removing shifts later entries down one place, which does not matter
							// here because the loop breaks right away.
							notificationArrayRaw.remove(i);
							break;
						}
					}
					catch (final JSONException e)
					{
						Log.error(TAG, "[removeNotifications] Deserialization error: %s.", e.toString());
					}
				}
			}

			// Persist
			notificationPrefs.edit().putString(NotificationPreferences.NOTIFICATION_EVENT_LIST, notificationArrayRaw.toString()).apply();
		}

		Log.debug(TAG, "Removed notifications: %s.", notificationIds.toString());
	}

	/**
	 * Writes each alert under its index and then the count, all in one editor so they are applied
	 * together. Entries from an earlier, longer save are not deleted, but loadCollapsedAlerts
	 * never reads past COUNT.
	 */
	public static void saveCollapsedAlerts(final Context context, final String collapseKey, final ArrayList<String> alerts)
	{
		final SharedPreferences preferences = getCollapseKeyPreferences(context, collapseKey);
		synchronized (ms_lockCollapsePreferences)
		{
			final SharedPreferences.Editor editor = preferences.edit();
			for (int i = 0; i < alerts.size(); i++)
			{
				editor.putString(CollapsePreferences.NOTIFICATION_PREFIX + i, alerts.get(i));
			}
			editor.putInt(CollapsePreferences.COUNT, alerts.size());
			editor.apply();
		}

		Log.debug(TAG, "Saved collapsed alerts: %s", alerts.toString());
	}

	/**
	 * Serializes the configuration to JSON, encrypts that text and stores the ciphertext. Returns
	 * true once apply() has queued the write, without waiting for disk. Returns false when
	 * preferences are missing or serialization throws.
	 */
	public static boolean saveConfiguration(final Context context, final ENSConfiguration serviceConfig)
	{
		final SharedPreferences p = getNotificationPreferences(context);
		if (p == null)
		{
			Log.error(TAG, "Cannot save configuration, invalid SharedPreferences.");
			return false;
		}

		try
		{
			final String stringRep = serviceConfig.serializeToJSON().toString();
			final String encrypted = EncryptionManager.encrypt(context, stringRep);

			p.edit().putString(NotificationPreferences.ENS_CONFIGURATION, encrypted).apply();

			return true;
		}
		catch (final JSONException e)
		{
			Log.error(TAG, "Failed to save service configuration: %s", e.toString());
		}

		return false;
	}

	/**
	 * Stores the keyset string exactly as given, with no encryption of its own.
	 */
	public static void saveEncryptedKeyset(final Context context, final String encryptedKeyset)
	{
		final SharedPreferences p = getNotificationPreferences(context);
		if (p == null)
		{
			Log.error(TAG, "Cannot save encrypted keyset, invalid SharedPreferences.");
			return;
		}

		p.edit().putString(NotificationPreferences.KEY_ENCRYPTION_KEY, encryptedKeyset).apply();

		Log.debug(TAG, "Saved encrypted keyset.");
	}

	/**
	 * Appends the event's serialized JSON to the stored list, first removing an earlier entry with
	 * the same pushId so that a repeated notification replaces the old one. A corrupt stored list
	 * is discarded and replaced by a list that holds only this event.
	 */
	public static void saveNotification(final Context context, final NotificationEvent event)
	{
		if (context == null || event == null)
		{
			Log.error(TAG, "Cannot save notification, invalid context or notification event object.");
			return;
		}

		final SharedPreferences notificationPrefs = getNotificationPreferences(context);
		if (notificationPrefs == null)
		{
			Log.error(TAG, "Cannot save notification, invalid SharedPreferences.");
			return;
		}

		synchronized (ms_lockNotificationPreferences)
		{
			JSONArray notificationListJson;
			final String notificationList = notificationPrefs.getString(NotificationPreferences.NOTIFICATION_EVENT_LIST, null);
			if (notificationList == null)
			{
				notificationListJson = new JSONArray();
			}
			else
			{
				try
				{
					notificationListJson = new JSONArray(notificationList);
				}
				catch (final JSONException e)
				{
					Log.error(TAG, "Could not persist notification. SharedPreferences corrupted %s", e.toString());
					notificationListJson = new JSONArray();
				}
			}

			// Check for and remove duplicate notifications based on notification ID
			try
			{
				// The bundle's pushId is matched against the pushId field of each stored JSON
				// entry, which is the same field removeNotifications checks.
				final String pushId = event.getBundle().getString("pushId");
				for (int i = 0; i < notificationListJson.length(); i++)
				{
					final JSONObject json = notificationListJson.getJSONObject(i);
					if (pushId.equals(json.getString("pushId")))
					{
						Log.debug(TAG, "Found matching previously persisted notification with matching ID (%s), overwriting with new extras.", pushId);
						notificationListJson.remove(i);
						break;
					}
				}

				// Save updated notification array
				final JSONObject notificationLogJson = event.serializeToJSON();
				// Appending after the removal puts the replacing event last: stored [A, B, C] plus
				// a new B gives [A, C, B].
				notificationListJson.put(notificationLogJson);
				notificationPrefs.edit().putString(NotificationPreferences.NOTIFICATION_EVENT_LIST, notificationListJson.toString()).apply();

				Log.debug(TAG, "Saved notification: %s", notificationLogJson.toString());
			}
			catch (final JSONException e)
			{
				Log.error(TAG, "[saveNotification] Serialization error: %s", e.toString());
			}
		}
	}

	/**
	 * Rewrites the whole stored map from the given one. Entries whose date has already passed are
	 * dropped from storage and also from the caller's own map, through the iterator. An empty map
	 * returns early, which leaves the previously stored map unchanged rather than clearing it.
	 */
	public static void saveNotificationMap(final Context context, Map<String, Date> notificationMap)
	{
		if (context == null || notificationMap == null)
		{
			Log.error(TAG, "Cannot save notification map, invalid context or notification map.");
			return;
		}

		if (notificationMap.isEmpty())
		{
			Log.verbose(TAG, "Notification map is empty, nothing to save.");
			return;
		}

		final SharedPreferences notificationPrefs = getNotificationPreferences(context);
		if (notificationPrefs == null)
		{
			Log.error(TAG, "Cannot save notification map, invalid SharedPreferences.");
			return;
		}

		final Date now = new Date();
		final JSONArray notificationMapArray = new JSONArray();
		final Iterator<String> iterator = notificationMap.keySet().iterator();
		while (iterator.hasNext())
		{
			// Remove any entries from map with date that has passed
			final String id = iterator.next();
			final Date date = notificationMap.get(id);
			// An entry dated exactly now is not before now, so it is kept here, though
			// loadNotificationMap would drop it.
			if (date.before(now))
			{
				Log.debug(TAG, "Removed (%s) from notification map because its date (%s) is in the past.", id, date.toString());
				// Removing through the iterator is what allows changes to the map while walking
				// its key set; calling notificationMap.remove here would throw
				// ConcurrentModificationException on a HashMap.
				iterator.remove();
				continue;
			}

			final JSONObject mapEntryJson = new JSONObject();
			try
			{
				mapEntryJson.put(NOTIFICATION_MAP_KEY_ID, id);
				mapEntryJson.put(NOTIFICATION_MAP_KEY_DATE, date.getTime());
				notificationMapArray.put(mapEntryJson);
			}
			catch (final JSONException e)
			{
				Log.error(TAG, "[saveNotificationMap] Serialization error: %s.", e.toString());
			}
		}

		notificationPrefs.edit().putString(NotificationPreferences.MAP, notificationMapArray.toString()).apply();
		Log.debug(TAG, "Saved notification map.");
	}

	/**
	 * Appends one serialized event to the stored tracking list under the shared lock, and
	 * loadAndClearTrackingEvents later drains that list. A corrupt stored list is replaced, so any
	 * events it held are lost.
	 */
	public static void saveTrackingEvent(final Context context, final ENSTrackingEvent event)
	{
		if (context == null || event == null)
		{
			Log.error(TAG, "Cannot save tracking event, invalid context or event.");
			return;
		}

		final SharedPreferences notificationPrefs = getNotificationPreferences(context);
		if (notificationPrefs == null)
		{
			Log.error(TAG, "Cannot save tracking event, invalid SharedPreferences.");
			return;
		}

		synchronized (ms_lockNotificationPreferences)
		{
			JSONArray trackingEventArray;
			JSONObject trackingEventJson = null;
			final String trackingEventList = notificationPrefs.getString(NotificationPreferences.TRACKING_EVENT_LIST, null);
			if (trackingEventList == null)
			{
				trackingEventArray = new JSONArray();
			}
			else
			{
				try
				{
					trackingEventArray = new JSONArray(trackingEventList);
				}
				catch (final JSONException e)
				{
					Log.error(TAG, "Could not load persisted tracking events, SharedPreferences corrupted: %s.", e.toString());
					trackingEventArray = new JSONArray();
				}
			}

			try
			{
				// Save updated event
				trackingEventJson = event.serializeToJSON();
				trackingEventArray.put(trackingEventJson);
			}
			catch (final JSONException e)
			{
				Log.error(TAG, "[saveTrackingEvent] Serialization error: %s.", e.toString());
			}

			// Written even when serialization failed; the list is then stored back unchanged, or
			// as a new empty array if it was corrupt.
			notificationPrefs.edit().putString(NotificationPreferences.TRACKING_EVENT_LIST, trackingEventArray.toString()).apply();

			if (trackingEventJson != null)
			{
				Log.debug(TAG, "Saved event: %s.", trackingEventJson.toString());
			}
		}
	}

	/*
	 ******************************
	 * HELPER METHODS
	 ******************************
	 */

	private static SharedPreferences getCollapseKeyPreferences(final Context context, final String collapseKey)
	{
		if (context == null)
		{
			return null;
		}

		// Each distinct collapse key gets its own private file named ROOT_PREFIX plus the key. A
		// null or empty key gets no file, and callers treat that as unavailable preferences.
		if (collapseKey == null || collapseKey.isEmpty())
		{
			Log.error(TAG, "Cannot get collapse key preferences, invalid collapse key.");
			return null;
		}

		return context.getSharedPreferences(CollapsePreferences.ROOT_PREFIX + collapseKey, Context.MODE_PRIVATE);
	}

	private static SharedPreferences getNotificationPreferences(final Context context)
	{
		if (context == null)
		{
			Log.error(TAG, "Cannot get SharedPreferences, invalid context.");
			return null;
		}

		// All data other than collapsed alerts shares this one private file, so the keys in
		// NotificationPreferences must stay distinct.
		return context.getSharedPreferences(NotificationPreferences.ROOT, Context.MODE_PRIVATE);
	}
}
