package com.ea.eadp.notifications;

import android.content.Context;

import com.ea.eadp.foundation.ApplicationLifecycle;
import com.ea.eadp.foundation.Log;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Registers with Firebase Cloud Messaging on a background thread. Reports success or failure through a native callback.
 */
public class FCMRegistration
{
    private static final String TAG = "FCMRegistration";

    /**
     * ptrHolder is an opaque native handle, passed back unchanged in every callback. Each path
     * reports exactly once, with either a token or an error.
     */
    public static void registerPushNotifications(final long ptrHolder)
    {
        Log.debug(TAG, "Started registration with Firebase Cloud Messaging.");

        new Thread(new Runnable() {
            public void run() {
                try {
                    FCMRegistration.doWorkInThread(ptrHolder);
                } catch (Exception ex) {
                    // Runtime failures in the worker, such as no current activity, are reported
                    // through the callback instead of killing the thread.
                    FCMRegistration.onRegisteredCallbackJNI(ptrHolder, null, "PushNotification failed to initialize FireBaseApp: " + ex.getLocalizedMessage());
                }
            }
        }).start();
    }

    /**
     * This method performs the call to Firebase API and triggers the native callback based on success or
     * failure. On success, the callback receives the Firebase token of this device.
     */
    private static void doWorkInThread(final long ptrHolder)
    {
        // Use the application context of the current activity.
        final Context context = ApplicationLifecycle.getInstance().getCurrentActivity().getApplicationContext();

        GoogleApiAvailability googleApiAvailabilitySingleton = GoogleApiAvailability.getInstance();

        final int result = googleApiAvailabilitySingleton.isGooglePlayServicesAvailable(context);

        if (result != ConnectionResult.SUCCESS)
        {
            onRegisteredCallbackJNI(ptrHolder, null, "Could not initialize FirebaseApp. Google API is unavailable.");
            return;
        }

        FirebaseApp firebaseApp = FirebaseApp.initializeApp(context);
        if (firebaseApp == null)
        {
            onRegisteredCallbackJNI(ptrHolder, null, "Could not initialize FirebaseApp. Verify that Firebase API keys are present in string resources.");
            return;
        }

        FirebaseMessaging firebaseMessaging = FirebaseMessaging.getInstance();

        Task<String> task = firebaseMessaging.getToken();

        task.addOnCompleteListener(new OnCompleteListener<String>()
        {
            @Override
            public void onComplete(Task<String> task)
            {
                // If this was not successful, report the error message through the callback
                if (!task.isSuccessful())
                {
                    // Error callbacks pass a null token; success passes a null error.
                    onRegisteredCallbackJNI(ptrHolder, null, "Could not retrieve Firebase token: " + task.getException().getLocalizedMessage());
                    return;
                }

                final String token = task.getResult();
                Log.debug(TAG, "Received Firebase token: %s.", token);

                // Pass the token to the native callback
                onRegisteredCallbackJNI(ptrHolder, token, null);
            }
        });
    }

    /**
     * Implemented in native code; the Java side only calls it.
     */
    private static native void onRegisteredCallbackJNI(final long aPtrHolder, final String aToken, final String aError);
}
