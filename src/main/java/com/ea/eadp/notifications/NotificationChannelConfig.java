/*
 * Describes one notification channel as a set of public fields: id, name, importance, description,
 * visibility, sound name, color, priority, badge flag and sound-silencing flag. It also builds a
 * default configuration. The default's id, name and description can be overridden through
 * application meta-data. Each of those three lookups goes through getStringResourceOrDefault,
 * which reads the meta-data entry as a string resource id. It falls back to the built-in constant
 * when the context is null, no application info or bundle is available, the key is absent or the
 * id is 0.
 */
package com.ea.eadp.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.os.BaseBundle;

import com.ea.eadp.foundation.Log;

public class NotificationChannelConfig {
    private static final String TAG = "NotificationChannelConfig";

    /**
     * Meta-data keys whose values must reference string resources; they override the matching
     * DEFAULT_ constants below.
     */
    public static final String META_DATA_ID_KEY = "com.ea.eadp.notifications.channel.id";
    public static final String META_DATA_NAME_KEY = "com.ea.eadp.notifications.channel.name";
    public static final String META_DATA_DESCRIPTION_KEY = "com.ea.eadp.notifications.channel.description";

    public static final String DEFAULT_ID = "defaultChannel";
    public static final String DEFAULT_NAME = "EadpSdk Default Channel";
    public static final String DEFAULT_DESCRIPTION = "Default notifications channel created by EadpSdk";

    public static String getDefaultChannelId(Context context) {
        return getStringResourceOrDefault(context, META_DATA_ID_KEY, DEFAULT_ID);
    }

    public static String getDefaultChannelName(Context context) {
        return getStringResourceOrDefault(context, META_DATA_NAME_KEY, DEFAULT_NAME);
    }

    public static String getDefaultChannelDescription(Context context) {
        return getStringResourceOrDefault(context, META_DATA_DESCRIPTION_KEY, DEFAULT_DESCRIPTION);
    }

    /**
     * Uses default importance and priority, public visibility, an empty sound name and a
     * transparent color; the last two arguments map to silenceSound=false and showBadge=true, so
     * sound is not silenced and the badge is shown.
     */
    public static NotificationChannelConfig getDefaultConfig(Context context) {
        return new NotificationChannelConfig(
                getDefaultChannelId(context),
                getDefaultChannelName(context),
                NotificationManager.IMPORTANCE_DEFAULT,
                getDefaultChannelDescription(context),
                Notification.VISIBILITY_PUBLIC,
                "",
                Color.TRANSPARENT,
                Notification.PRIORITY_DEFAULT,
                false,
                true);
    }

    /**
     * Never returns null unless a caller passes a null default or the resource itself resolves
     * that way; a null context is logged and short-circuits to the default without touching the
     * application info.
     */
    private static String getStringResourceOrDefault(Context context, String key, String defaultValue) {
        if (context == null) {
            Log.error(TAG, "Cannot retrieve string resource as the context is invalid, returning default value %s.", defaultValue);
            return defaultValue;
        }

        ApplicationInfo appInfo = Util.getApplicationInfo(context);
        if (appInfo != null) {
            BaseBundle bundle = appInfo.metaData;
            if (bundle != null && bundle.containsKey(key)) {
                // The meta-data value is read as a resource id, so it must name a string resource
                // such as @string/x; a literal string stored under the key reads back as 0 here,
                // and the default is returned.
                int resId = bundle.getInt(key);
                if (resId != 0) {
                    return context.getResources().getString(resId);
                }
            }
        }

        return defaultValue;
    }

    public String m_id;

    public String m_name;

    public int m_importance;

    public String m_description;

    public int m_visibility;

    public String m_soundName;

    public int m_color;

    public int m_priority;

    public boolean m_showBadge;

    public boolean m_silenceChannelSound;

    /**
     * The last two parameters are silenceSound then showBadge, the reverse of the field
     * declaration order; callers pass them by position, so swapping the arguments flips both
     * meanings silently.
     */
    public NotificationChannelConfig(
            String id,
            String name,
            int importance,
            String description,
            int visibility,
            String soundName,
            int color,
            int priority,
            boolean silenceSound,boolean showBadge) {

        m_id = id;
        m_name = name;
        m_importance = importance;
        m_description = description;
        m_visibility = visibility;
        m_soundName = soundName;
        m_color = color;
        m_priority = priority;
        m_silenceChannelSound = silenceSound;
        m_showBadge = showBadge;
    }
}
