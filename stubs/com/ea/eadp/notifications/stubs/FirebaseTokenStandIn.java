package com.ea.eadp.notifications.stubs;

import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * Stand-in for Firebase's token service, a server that can't be reached here: getInstance() and
 * getToken() answer a completed task with a token it issues, a new random one per install (kept
 * in the app's data, like the real client's).
 */
@Implements(FirebaseMessaging.class)
public class FirebaseTokenStandIn
{
    private static final String PREFERENCES = "firebase_token_stand_in";
    private static final String KEY_TOKEN = "token";

    @Implementation
    protected static FirebaseMessaging getInstance()
    {
        // Unlike Firebase, which throws IllegalStateException when no default FirebaseApp is
        // initialized, this works without one.
        return Shadow.newInstanceOf(FirebaseMessaging.class);
    }

    @Implementation
    protected Task<String> getToken()
    {
        // One token per install, also when the token is asked for on two threads at once.
        synchronized (FirebaseTokenStandIn.class)
        {
            SharedPreferences preferences = RuntimeEnvironment.getApplication().getSharedPreferences(PREFERENCES, 0);
            String token = preferences.getString(KEY_TOKEN, null);
            if (token == null)
            {
                token = UUID.randomUUID().toString();
                preferences.edit().putString(KEY_TOKEN, token).commit();
            }
            return Tasks.forResult(token);
        }
    }
}
