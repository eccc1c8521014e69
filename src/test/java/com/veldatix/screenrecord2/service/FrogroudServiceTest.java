/*
 * Checks under Robolectric that FrogroudService, once created and sent one start command, runs in
 * the foreground with a notification flagged FLAG_ONGOING_EVENT, and that destroying it through
 * the same controller ends the foreground state.
 */
package com.veldatix.screenrecord2.service;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class FrogroudServiceTest {

    @Test
    public void runsInForegroundWithOngoingNotificationUntilStopped() {
        ServiceController<FrogroudService> controller =
                Robolectric.buildService(FrogroudService.class).create().startCommand(0, 1);
        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        // The notification must already be posted when startCommand returns, since nothing idles
        // the looper before this check; a non-zero mask result means the ongoing flag is set.
        assertNotEquals(0, notification.flags & Notification.FLAG_ONGOING_EVENT);

        controller.destroy();
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
    }
}
