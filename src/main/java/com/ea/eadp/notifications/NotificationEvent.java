/*
 * Wraps a notification's extras Bundle and converts it into other forms: JSON for persistence, a
 * string map for callbacks and an indented text dump. serializeToJSON keeps only values that
 * JSONObject.wrap can convert. deserializeFromJSON reads every value back as a string, so a round
 * trip turns all values into strings whatever their original type. toExtrasMap is the common base
 * for getCallbackData and the text output.
 */
package com.ea.eadp.notifications;

import android.app.Notification;
import android.os.Build;
import android.os.Bundle;

import com.ea.eadp.foundation.Log;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationEvent {
	private static final String TAG = "NotificationEvent";

	public static NotificationEvent deserializeFromJSON(JSONObject eventJSON) throws JSONException {

		Bundle bundle = new Bundle();
		Iterator<String> keys = eventJSON.keys();

		while(keys.hasNext()) {
			String key = keys.next();
			// getString coerces numbers and booleans to their text form, which is why every
			// rebuilt bundle entry is a string.
			String value = eventJSON.getString(key);
			bundle.putString(key, value);
		}

		return new NotificationEvent(bundle);
	}

	private Bundle bundle;

	public NotificationEvent(Bundle bundle) {
		this.bundle = bundle;
	}

	public Bundle getBundle() {
		return bundle;
	}

	/**
	 * Works on a fresh map from toExtrasMap, so removing the Notification object and the
	 * "isDeliverable" flag leaves the underlying bundle unchanged.
	 */
	public Map<String, String> getCallbackData() {
		Map<String, String> data = toExtrasMap();
		data.remove("notification");
		data.remove("isDeliverable");

		return data;
	}

	public android.app.Notification getNotificationObject() {

		Object notificationObject = null;

		// From API 33 the typed getParcelable is used; earlier versions use the untyped call and
		// rely on the cast below. Either way a missing entry yields null.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			notificationObject = bundle.getParcelable("notification", Notification.class);
		} else {
			notificationObject = bundle.getParcelable("notification");
		}

		return (android.app.Notification)notificationObject;
	}

	public JSONObject serializeToJSON() throws JSONException {

		JSONObject result = new JSONObject();

		for (String key : bundle.keySet()) {
			// wrap returns null for values it cannot convert; those keys are logged and skipped so
			// one unconvertible value does not abort the whole serialization.
			Object value = JSONObject.wrap(bundle.get(key));
			if (value == null) {
				Log.debug(TAG, "Could not wrap value in extras Bundle for key \"%s\".", key);
				continue;
			}

			result.put(key, value);
		}

		return result;
	}

	public Map<String, String> toExtrasMap() {
		// LinkedHashMap keeps the bundle's key iteration order; null values are dropped and others
		// become String.valueOf text.
		LinkedHashMap<String, String> map = new LinkedHashMap<>();
		for (String key : bundle.keySet()) {
			Object value = bundle.get(key);
			if (value != null) {
				map.put(key, String.valueOf(value));
			}
		}

		return map;
	}

	@Override
	public String toString() {
		return toStringWithIndent(0);
	}

	/**
	 * Each entry is printed as "key: value" on its own line after indentWidth spaces. With width 2
	 * and entries a=1, b=2 the result is "{\n  a: 1\n  b: 2\n}"; an empty bundle gives "{\n\n}". A
	 * negative width adds no indent.
	 */
	public String toStringWithIndent(int indentWidth) {

		Map<String, String> map = toExtrasMap();

		StringBuilder eventAsString = new StringBuilder();
		boolean isEntryLast;

		eventAsString.append("{\n");

		Iterator<Map.Entry<String, String>> iterator = map.entrySet().iterator();
		String indent = repeat(" ", indentWidth);

		while (iterator.hasNext()) {
			Map.Entry<String, String> entry = iterator.next();

			String key = entry.getKey();
			String value = entry.getValue();

			if (value == null) {
				eventAsString
						.append(String.format("%s%s: null", indent, key));
			} else {
				eventAsString.append(String.format("%s%s: %s", indent, key, value));
			}

			// A newline goes only between entries; the closing "\n}" supplies the one after the
			// last entry.
			isEntryLast = !iterator.hasNext();

			if (!isEntryLast) {
				eventAsString.append("\n");
			}
		}

		eventAsString.append("\n}");

		return eventAsString.toString();
	}

	// Concatenates the given text the given number of times.
	private static String repeat(String text, int count) {
		StringBuilder builder = new StringBuilder();
		for (int n = 0; n < count; n++) {
			builder.append(text);
		}
		return builder.toString();
	}
}
