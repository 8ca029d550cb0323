/*
 * Checks that Util.areNotificationsAllowed follows the POST_NOTIFICATIONS grant: false while it is
 * not granted, true once Robolectric's application shadow grants it.
 */
package com.ea.eadp.notifications;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilTest
{
    @Test
    public void notificationsAllowedFollowsThePermission()
    {
        Application app = RuntimeEnvironment.getApplication();
        assertFalse(Util.areNotificationsAllowed(app));
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(Util.areNotificationsAllowed(app));
    }
}
