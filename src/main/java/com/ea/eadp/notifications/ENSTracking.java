/*
 * Posts tracking events as JSON to the URL in the service's ENS configuration. sendEvent looks up
 * the configuration and, when there is none, saves the event to PersistenceManager at once;
 * otherwise it posts on a new thread and saves the event only when the post fails. post counts any
 * 2xx status as sent and any other status or exception as failed, and disconnects in every case.
 */
package com.ea.eadp.notifications;

import android.content.Context;

import com.ea.eadp.foundation.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Sends tracking events to the ENS server named in the service configuration. An event that
 * can't be sent is kept in persistence and sent again on the next activity resume.
 */
public class ENSTracking
{
    private static final String TAG = "ENSTracking";
    /**
     * Applied to both connect and read, so a server that does not answer fails the post after a
     * bounded wait instead of holding the thread.
     */
    private static final int TIMEOUT_MS = 15000;

    public static void sendEvent(final Context context, final ENSTrackingEvent event)
    {
        final ENSConfiguration configuration = NotificationService.getInstance().getConfiguration(context);
        if (configuration == null)
        {
            Log.error(TAG, "No ENS configuration, keeping the tracking event to send later.");
            PersistenceManager.saveTrackingEvent(context, event);
            return;
        }

        // Callers may be on the main thread, so the request is made on a thread of its own.
        new Thread(new Runnable() {
            public void run() {
                // The save runs on the posting thread, so the event is persisted only after the
                // request has failed.
                if (!post(configuration.getUrl(), event))
                {
                    PersistenceManager.saveTrackingEvent(context, event);
                }
            }
        }).start();
    }

    private static boolean post(String url, ENSTrackingEvent event)
    {
        HttpURLConnection connection = null;
        try
        {
            // The body is built before any connection opens, so a serialization failure is caught
            // below without a connection to close.
            byte[] body = event.serializeToJSON().toString().getBytes(StandardCharsets.UTF_8);
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream())
            {
                out.write(body);
            }

            int status = connection.getResponseCode();
            // Integer division keeps the hundreds digit: 204 gives 2 and is sent, while 304 or 500
            // gives 3 or 5 and is kept.
            if (status / 100 != 2)
            {
                Log.error(TAG, "ENS server answered %d to tracking event, keeping it to send later.", status);
                return false;
            }

            Log.debug(TAG, "Sent tracking event to %s.", url);
            return true;
        }
        catch (Exception e)
        {
            Log.error(TAG, "Failed to send tracking event, keeping it to send later: %s", e.toString());
            return false;
        }
        finally
        {
            // Null when the failure came before openConnection.
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }
}
