package com.ea.eadp.notifications;

import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.ea.eadp.foundation.Log;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns FCM data messages into Intents and hands them to FCMMessageService as background work.
 */
public class FCMMessageReceiver extends FirebaseMessagingService
{
    private static final String TAG = "FCMMessageReceiver";

    private static final int HANDLE_NOTIFICATION_JOB_ID = 5556;

    /**
     * Builds text for debug logging only; nothing depends on its format.
     */
    private String debugPrint(RemoteMessage aRemoteMessage)
    {
        return "{" + "\n\t" + "data: " + aRemoteMessage.getData().toString() + "\n\t" +
                                     "collapseKey: " + aRemoteMessage.getCollapseKey() + "\n\t" +
                                     "messageId: " + aRemoteMessage.getMessageId() + "\n\t" +
                                     "messageType: " + aRemoteMessage.getMessageType() + "\n\t" +
                                     "sentTime: " + aRemoteMessage.getSentTime() + "\n\t" +
                                     "ttl: " + aRemoteMessage.getTtl() + "\n\t" +
                                     "from: " + aRemoteMessage.getFrom() + "\n\t" +
                                     "senderId: " + aRemoteMessage.getSenderId() + "\n\t" +
                                     "originalPriority: " + aRemoteMessage.getOriginalPriority() + "\n\t" +
                                     "priority: " + aRemoteMessage.getPriority() + "\n}\n";
    }

    /*
     *   Collects all of the notification payload parameters of a data message into an
     * explicit Intent, so that it can be processed the same way as a notification
     * Intent created by the Android system.
     */
    private Intent getIntentFromMessage(RemoteMessage aRemoteMessage)
    {
        var intent = new Intent();

        Set<String> keys = aRemoteMessage.getData().keySet();

        for (String key : keys)
        {
            if (key.equals("extra"))
            {
                // parse "extra" string as a JSON object and extract each extra key/value pair
                HashMap<String, String> map = parseExtras(aRemoteMessage.getData().get(key));
                Set<String> internalKeys = map.keySet();
                for (String internalKey : internalKeys)
                {
                    // Prepend each key "extra.XXX" before placing the value in the intent, as defined in the ENS docs
                    intent.putExtra("extra." + internalKey, map.get(internalKey));
                }
            }
            else if (key.equals("alert"))
            {
                // The "alert" field is passed on as "message".
                intent.putExtra("message", aRemoteMessage.getData().get(key));
            }
            else
            {
                intent.putExtra(key, aRemoteMessage.getData().get(key));
            }
        }

        // getData() doesn't contain a "collapse_key" field, so add it one manually
        intent.putExtra("collapse_key", aRemoteMessage.getCollapseKey());

        // Add custom extra values according to extras order defined in ENS docs
        // Always "false" here; the foreground forwarder later overrides isDeliverable when it
        // delivers directly.
        intent.putExtra("appResumed", "false");
        intent.putExtra("isDeliverable", "false");

        return intent;
    }

    private Class<?> getIntentService()
    {
        return FCMMessageService.class;
    }

    /**
     * Returns an empty map for null, empty or malformed JSON, so a bad "extra" field drops only
     * the extras. LinkedHashMap keeps the JSON key order for the intent.
     */
    private HashMap<String, String> parseExtras(String aJsonString)
    {
        HashMap<String, String> result = new LinkedHashMap<>();

        if (aJsonString != null && !aJsonString.isEmpty())
        {
            try
            {
                JSONObject jsonObject = new JSONObject(aJsonString);

                Iterator<String> keys = jsonObject.keys();
                while(keys.hasNext())
                {
                    String key = keys.next();
                    // getString converts non-string JSON values to text, so nested objects arrive
                    // as their JSON string.
                    String value = jsonObject.getString(key);
                    result.put(key, value);
                }
            }
            catch(JSONException ex)
            {
                Log.error(TAG, "Could not deserialize extras in RemoteMessage data: %s", ex.toString());
            }
        }

        return result;
    }

    @Override
    public final void onMessageReceived(RemoteMessage remoteMessage)
    {
        Log.debug(TAG, "Received Firebase RemoteMessage: %s", debugPrint(remoteMessage));

        final Intent intent = getIntentFromMessage(remoteMessage);

        // Schedule a background job to display the notification
        intent.setClass(getApplicationContext(), getIntentService());

        // All messages share one job ID, which ties them to the same job queue for
        // FCMMessageService.
        JobIntentService.enqueueWork(this, getIntentService(), HANDLE_NOTIFICATION_JOB_ID, intent);
    }

    @Override
    public final void onNewToken(String aToken)
    {
        NotificationService.getInstance().onNewToken(aToken);
    }
}
