package com.ea.eadp.notifications;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A tracking event for the ENS server: its type ("NOTIFICATION_RECEIVED", "NOTIFICATION_OPENED"),
 * the notification's pushId and the ENS event data the push carried.
 */
public class ENSTrackingEvent
{
    private static final String KEY_TYPE = "type";
    private static final String KEY_PUSH_ID = "pushId";
    private static final String KEY_ENS_EVENT = "ensEvent";

    private final String m_type;
    private final String m_pushId;
    private final String m_ensEvent;

    /**
     * pushId and ensEvent are null when the extras lack them.
     */
    public ENSTrackingEvent(Bundle extras, String type)
    {
        this(type, extras.getString(NotificationService.ExtraKeys.ID), extras.getString(NotificationService.PushExtraKeys.ENS_EVENT));
    }

    private ENSTrackingEvent(String type, String pushId, String ensEvent)
    {
        m_type = type;
        m_pushId = pushId;
        m_ensEvent = ensEvent;
    }

    public static ENSTrackingEvent deserializeFromJSON(JSONObject json) throws JSONException
    {
        // type is required and getString throws without it. The other two keys fall back to null.
        return new ENSTrackingEvent(json.getString(KEY_TYPE), json.optString(KEY_PUSH_ID, null), json.optString(KEY_ENS_EVENT, null));
    }

    public JSONObject serializeToJSON() throws JSONException
    {
        // JSONObject leaves out the keys whose value is null.
        return new JSONObject().put(KEY_TYPE, m_type).put(KEY_PUSH_ID, m_pushId).put(KEY_ENS_EVENT, m_ensEvent);
    }
}
