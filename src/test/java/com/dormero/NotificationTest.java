/*
 * Robolectric tests for the notification that DimScreenService shows once Main has started it, and
 * for what NotificationIntentService does with each of its actions. Every test begins from open(),
 * which sets up Main, so Main's request to start DimScreenService is already recorded. sent()
 * unpacks a notification PendingIntent and checks that it targets NotificationIntentService.
 * handle() feeds an action string straight to that service. The close test swaps in a
 * SecurityManager to catch the exit call and must put back null afterwards so later tests run
 * normally.
 */
package com.dormero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    private ActivityController<Main> controller;
    private Application app;
    private NotificationManager notifications;

    @Before
    public void open() {
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // setup() drives Main through create, start and resume; the same controller later finishes
        // and destroys it.
        controller = Robolectric.buildActivity(Main.class).setup();
    }

    /**
     * Returns the action the PendingIntent would deliver, failing the test if its saved intent
     * targets any class other than NotificationIntentService.
     */
    private static String sent(PendingIntent pending) {
        Intent intent = shadowOf(pending).getSavedIntent();
        assertEquals(NotificationIntentService.class.getName(), intent.getComponent().getClassName());
        return intent.getAction();
    }

    private void handle(String action) {
        // create() followed by handleIntent() runs the service's work on the test thread, so its
        // effects can be asserted right after this returns.
        Robolectric.buildIntentService(NotificationIntentService.class, new Intent(action)).create().handleIntent();
    }

    @Test
    public void startingMainPutsTheNotificationUp() {
        assertEquals(DimScreenService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Robolectric only records the start request, so the service is created by hand; only
        // after this does the notification list hold an entry.
        Robolectric.buildService(DimScreenService.class).create();
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("CLICK_LAYOUT_CLICKSETTING", sent(notification.contentIntent));
        // Button order is asserted too: index 0 must be settings and index 1 close.
        assertEquals(Arrays.asList("CLICK_SETTING", "CLICK_CLOSE"),
                Arrays.asList(sent(notification.actions[0].actionIntent), sent(notification.actions[1].actionIntent)));
    }

    @Test
    public void settingsActionBringsMainToTheFront() {
        handle("CLICK_SETTING");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Main.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        // Idling the main looper runs queued main-thread work so the toast exists before its text
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Please open app from recently apps, thanks!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void closeActionStopsTheServiceGoesHomeAndExits() throws Exception {
        Robolectric.buildService(DimScreenService.class).create();
        AtomicBoolean exited = new AtomicBoolean();
        // checkPermission does nothing so installing and removing this manager is allowed;
        // checkExit records the call and throws, so System.exit cannot end the test JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                exited.set(true);
                throw new SecurityException("kept the test JVM alive");
            }
        });
        try {
            handle("CLICK_CLOSE");
            Drive.waitFor(exited::get);
        } finally {
            // Restoring null in finally means later tests never run under the catching manager,
            // even if handle or the wait throws.
            System.setSecurityManager(null);
        }
        // Closing must stop DimScreenService, unbind its static connection and launch the home
        // screen, all read from the shadow application.
        assertEquals(DimScreenService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(DimScreenService.connection));
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void finishingMainClearsTheNotification() {
        Robolectric.buildService(DimScreenService.class).create();
        assertEquals(1, shadowOf(notifications).size());
        // Finishing and then tearing Main down must cancel the notification and leave
        // DimScreenService.instance null.
        controller.get().finish();
        controller.pause().stop().destroy();
        assertEquals(0, shadowOf(notifications).size());
        assertNull(DimScreenService.instance);
    }
}
