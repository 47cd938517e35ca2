/*
 * Checks the KeepAlive foreground service. Starting it launches the service once, shows an ongoing
 * notification that opens DashboardActivity and runs a thread named photo-daily that tries a photo
 * round. stop and destroy then end that thread and the foreground state. The thread is found by
 * name among all live threads.
 */
package com.belrivan.hub;

import static com.belrivan.hub.TestHub.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class KeepAliveTest {
    private static Thread loop() {
        // Returns null when no thread has that name.
        for (Thread t : Thread.getAllStackTraces().keySet()) if ("photo-daily".equals(t.getName())) return t;
        return null;
    }

    @Test public void startingPutsUpTheNotificationRunsThePhotoLoopAndStopEndsIt() throws Exception {
        KeepAlive.start(ctx());
        Intent it = shadowOf((Application) ctx()).getNextStartedService();
        assertEquals(KeepAlive.class.getName(), it.getComponent().getClassName());

        // Automatic photo backup is switched on before the service is created, so the loop tries a
        // round.
        prefs().setPhotoAuto(true);
        ServiceController<KeepAlive> c = Robolectric.buildService(KeepAlive.class, it).create().startCommand(0, 1);
        Notification n = shadowOf(c.get()).getLastForegroundNotification();
        assertEquals("homer 常驻中", n.extras.getString(Notification.EXTRA_TITLE));
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(DashboardActivity.class.getName(), open.getComponent().getClassName());

        // A second start while the service runs sends no new start request.
        KeepAlive.start(ctx());
        assertNull(shadowOf((Application) ctx()).getNextStartedService());

        Thread t = loop();
        assertTrue(t.isAlive());
        // 首次 45 秒后调 PhotoBackup.maybeRun：没有相册权限时记下原因
        long end = System.currentTimeMillis() + 60_000;
        while (prefs().photoLastSkipReason().isEmpty() && System.currentTimeMillis() < end) Thread.sleep(200);
        // No media permission was granted, so the round is skipped and its reason is stored;
        // polling for up to 60 seconds covers the first delay.
        assertEquals("无相册权限", prefs().photoLastSkipReason());

        KeepAlive.stop(ctx());
        assertEquals(KeepAlive.class.getName(), shadowOf((Application) ctx()).getNextStoppedService().getComponent().getClassName());
        c.destroy();
        // join gives the loop up to two seconds to stop after destroy.
        t.join(2000);
        assertFalse(t.isAlive());
        assertTrue(shadowOf(c.get()).isForegroundStopped());
    }
}
