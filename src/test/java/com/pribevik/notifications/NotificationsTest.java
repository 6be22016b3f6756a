/*
 * Checks the app's notifications under Robolectric. It covers the daily alarm set at launch, the
 * reminder that NotificationService posts when that alarm fires, the service's wake lock, the
 * autoNotifications switch, and push messages that GcmListenerService handles with or without a
 * loadable image. Services are built with ServiceController and run until they call stopSelf,
 * while idleUntil pumps the main looper so their background work can finish. Image URLs point at
 * PortalServer, so both a served image and a 404 can be tried.
 */
package com.pribevik.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.PowerManager;

import com.pribevik.AppTest;
import com.pribevik.PortalServer;
import com.pribevik.activities.StartActivity;
import com.pribevik.gcm.GcmListenerService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.concurrent.atomic.AtomicBoolean;

public class NotificationsTest extends AppTest {
    /**
     * Each test gets its own instance, so these fields read the application Robolectric made for
     * that test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    private static void assertOpensStartActivity(Notification notification) {
        // The saved Intent inside the content PendingIntent names the activity that a tap opens.
        assertEquals(StartActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    /** Starts the service as the system does and waits until it has stopped itself. */
    private static void runUntilStopped(Class<? extends Service> service, Intent intent) throws Exception {
        // startCommand(0, 1) delivers the intent with start id 1, as the system would; the service
        // must stop itself, and destroy then runs onDestroy.
        ServiceController<? extends Service> controller = Robolectric.buildService(service, intent).create().startCommand(0, 1);
        idleUntil(() -> shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();
    }

    /** The daily alarm that two launches leave, and the service intent that it fires. */
    private Intent dailyAlarm() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Going offline keeps the launches from reaching the portal, and the alarm must be set all
        // the same.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Robolectric.buildActivity(StartActivity.class).setup();
        // Two launches must still leave one alarm, because the same PendingIntent replaces the
        // earlier one.
        Robolectric.buildActivity(StartActivity.class).setup();

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The alarm must repeat every INTERVAL_DAY; its PendingIntent's saved Intent is what the
        // system would deliver to the service.
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        return shadowOf(alarm.operation).getSavedIntent();
    }

    @Test
    public void dailyAlarmPostsTheReminderAndReleasesTheWakeLock() throws Exception {
        Intent intent = dailyAlarm();
        assertEquals(NotificationService.class.getName(), intent.getComponent().getClassName());

        runUntilStopped(NotificationService.class, intent);
        // The reminder is looked up by notification id 0 with no tag.
        Notification notification = shadowOf(notifications).getNotification(0);
        assertEquals("Best Classic Spider Solitaire", shadowOf(notification).getContentTitle().toString());
        assertEquals("Tap to play.", shadowOf(notification).getContentText().toString());
        assertOpensStartActivity(notification);
        // The service holds a wake lock while it works and must release it before it stops.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void secondStartWhileTheFirstRunsLeavesNoWakeLockHeld() throws Exception {
        // Two starts, with ids 1 and 2, arrive before the first run ends, and neither may leave
        // its wake lock held.
        ServiceController<NotificationService> controller = Robolectric.buildService(NotificationService.class).create().startCommand(0, 1);
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        controller.startCommand(0, 2);
        // Poll tasks run one after another, so this runs once both have.
        AtomicBoolean bothRan = new AtomicBoolean();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> bothRan.set(true));
        idleUntil(() -> bothRan.get() && shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();
        // Both the first start's lock and the latest one must be released.
        assertFalse(first.isHeld());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void dailyReminderIsOffWhenTheGameListTurnedItOff() throws Exception {
        // apply updates the in-memory preferences at once, so the service started next already
        // sees the reminder turned off.
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit().putBoolean("autoNotifications", false).apply();
        runUntilStopped(NotificationService.class, dailyAlarm());
        // The alarm still fires the service, but no notification at all is posted.
        assertEquals(0, shadowOf(notifications).size());
    }

    private Notification push(String image) throws Exception {
        // cancelAll clears the previous push, so getNotification(0) reads only this one.
        notifications.cancelAll();
        Intent message = new Intent(app, GcmListenerService.class)
                .putExtra("from", "sender").putExtra("title", "New game").putExtra("message", "Come and play");
        if (image != null) {
            message.putExtra("image", image);
        }
        runUntilStopped(GcmListenerService.class, message);
        Notification notification = shadowOf(notifications).getNotification(0);
        assertEquals("New game", shadowOf(notification).getContentTitle().toString());
        assertEquals("Come and play", shadowOf(notification).getContentText().toString());
        assertOpensStartActivity(notification);
        return notification;
    }

    @Test
    public void pushMessagePostsBigPictureWhenItsImageLoadsElseBigText() throws Exception {
        try (PortalServer portal = new PortalServer()) {
            Notification picture = push(portal.origin + "/images/new-app.png");
            // A served image gives a big-picture notification, with the bitmap in EXTRA_PICTURE.
            assertTrue(picture.extras.containsKey(Notification.EXTRA_PICTURE));

            Notification noImage = push(null);
            assertNull(noImage.extras.get(Notification.EXTRA_PICTURE));
            assertEquals("Come and play", noImage.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());

            // A 404 image falls back to big text, just as no image does.
            Notification missingImage = push(portal.origin + "/images/missing.png");
            assertNull(missingImage.extras.get(Notification.EXTRA_PICTURE));
            assertEquals("Come and play", missingImage.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        }
    }
}
