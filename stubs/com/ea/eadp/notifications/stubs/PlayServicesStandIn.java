package com.ea.eadp.notifications.stubs;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for Play services on the device, which Robolectric has no package for: the
 * availability check answers what its caller set, success unless set otherwise.
 */
@Implements(GoogleApiAvailability.class)
public class PlayServicesStandIn
{
    public static volatile int s_availability = ConnectionResult.SUCCESS;

    @Implementation
    public int isGooglePlayServicesAvailable(Context context)
    {
        return s_availability;
    }
}
