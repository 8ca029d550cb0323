/*
 * Replaces the game's native callbacks with shadows that only record each call. calls() and last()
 * let tests read back the arguments.
 */
package com.ea.eadp.notifications.stubs;

import com.ea.eadp.notifications.FCMRegistration;
import com.ea.eadp.notifications.NotificationService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the game's native side, which receives the library's on...JNI callbacks. Its
 * shadows (listed in robolectric.properties) record each call with its arguments, in order.
 */
public class NativeSide
{
    /** Each call: the callback's name, then its arguments. */
    public static final List<Object[]> CALLS = new CopyOnWriteArrayList<>();

    static void record(Object... call)
    {
        CALLS.add(call);
    }

    /** The calls of one callback, each as its arguments. */
    public static List<Object[]> calls(String name)
    {
        List<Object[]> result = new ArrayList<>();
        for (Object[] call : CALLS)
        {
            if (call[0].equals(name))
            {
                result.add(Arrays.copyOfRange(call, 1, call.length));
            }
        }
        return result;
    }

    /** The arguments of the latest call of one callback, or null. */
    public static Object[] last(String name)
    {
        List<Object[]> calls = calls(name);
        // The newest call is the last one in CALLS, whose order is the order of the calls.
        return calls.isEmpty() ? null : calls.get(calls.size() - 1);
    }

    @Implements(NotificationService.class)
    public static class NotificationServiceNative
    {
        @Implementation
        protected static void onScheduleJNI(long pNativeCallback, String pushId, String error)
        {
            record("onScheduleJNI", pNativeCallback, pushId, error);
        }

        @Implementation
        protected static void onCancelJNI(long pNativeCallback, boolean skipCallback, String pushId, String error)
        {
            record("onCancelJNI", pNativeCallback, skipCallback, pushId, error);
        }

        @Implementation
        protected static void onNewTokenJNI(long pNativeCallback, String token)
        {
            record("onNewTokenJNI", pNativeCallback, token);
        }

        @Implementation
        protected static void onReceivedJNI(long pNativeCallback, Map<String, String> data)
        {
            record("onReceivedJNI", pNativeCallback, data);
        }

        @Implementation
        protected static void onGetBadgeCountJNI(long pNativeCallback, int badgeCount, String error)
        {
            record("onGetBadgeCountJNI", pNativeCallback, badgeCount, error);
        }
    }

    @Implements(FCMRegistration.class)
    public static class FCMRegistrationNative
    {
        @Implementation
        protected static void onRegisteredCallbackJNI(long aPtrHolder, String aToken, String aError)
        {
            record("onRegisteredCallbackJNI", aPtrHolder, aToken, aError);
        }
    }
}
