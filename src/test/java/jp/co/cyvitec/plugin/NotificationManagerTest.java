/*
 * Drives the plug-in's NotificationManager through GCM registration, push messages handled by
 * GCMIntentService, and local alarms. Robolectric records started services without running them,
 * so runStartedService takes the queued intent and runs GCMIntentService with it, then idles the
 * main looper for anything posted back. Notifications are read back from the system notification
 * service, and alarms through ShadowAlarmManager.
 */
package jp.co.cyvitec.plugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.google.android.gcm.GCMRegistrar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class NotificationManagerTest {

    final Application app = RuntimeEnvironment.getApplication();

    /** Android's part: runs the GCM service with the intent that was sent to it. */
    void runStartedService() {
        // getNextStartedService removes the intent from Robolectric's queue, so each registration
        // step must be run once.
        Intent sent = shadowOf(app).getNextStartedService();
        // handleIntent runs the service's work synchronously on the test thread.
        Robolectric.buildIntentService(GCMIntentService.class, sent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    StatusBarNotification[] posted() {
        return ((android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications();
    }

    @Test
    public void pushRegistrationReachesTheGame() {
        // Each test launches GameActivity before using the plug-in, which is constructed with no
        // arguments.
        Launch.gameActivity();
        NotificationManager notifications = new NotificationManager();
        // Before registering, the id is an empty string, not null.
        assertEquals("", notifications.getRegistrationId());
        notifications.GCMRegister();
        runStartedService();
        String id = notifications.getRegistrationId();
        // The id is passed as the failure message so a wrong prefix shows the whole value.
        assertTrue(id, id.startsWith("100000000001:"));
        // The byte form is the UTF-8 encoding of the string id.
        assertArrayEquals(id.getBytes(StandardCharsets.UTF_8), notifications.getRegistrationIdByte());

        // registered already: the stored id is taken at once
        NotificationManager again = new NotificationManager();
        again.GCMRegister();
        assertEquals(id, again.getRegistrationId());
        // A null here proves the second register started no service.
        assertNull(shadowOf(app).getNextStartedService());

        again.GCMUnregister();
        runStartedService();
        assertEquals("", again.getRegistrationId());
        assertEquals(0, again.getRegistrationIdByte().length);
        // Unregistering also clears the id GCMRegistrar keeps for the application.
        assertEquals("", GCMRegistrar.getRegistrationId(app));
    }

    @Test
    public void pushMessageIsPosted() {
        Launch.gameActivity();
        // The badge is sent as the string "3" and must arrive as the notification number 3.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("message", "hello").putExtra("badge", "3");
        Robolectric.buildIntentService(GCMIntentService.class, message).create().handleIntent();
        StatusBarNotification[] posted = posted();
        assertEquals(1, posted.length);
        assertEquals("push_tag", posted[0].getTag());
        // Push notifications all share one tag and take ids from 10000 upward.
        assertTrue(posted[0].getId() >= 10000);
        Notification notification = posted[0].getNotification();
        assertEquals("Ansatsu", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("hello", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(3, notification.number);
    }

    @Test
    public void localAlarmsAreScheduledFiredAndCancelled() {
        Launch.gameActivity();
        NotificationManager notifications = new NotificationManager();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // One minute ahead, so the alarm is still pending when checked.
        long at = System.currentTimeMillis() + 60000;

        // Arguments are tag, id, trigger time, title, text, data, a flag and a number; the last
        // becomes the notification number, 2.
        notifications.setNotificationAlarm("event", 5, at, "Title", "Come back", "data", false, 2);
        // peek leaves the alarm scheduled so it can be fired below.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(at, alarm.getTriggerAtMs());
        // An interval of 0 means a one-shot alarm.
        assertEquals(0, alarm.getIntervalMs());
        assertTrue(notifications.checkNotificationAlarm("event", 5));
        assertFalse(notifications.checkNotificationAlarm("event", 6));

        // Firing delivers the alarm's intent; idling the looper lets the notification be posted
        // with the alarm's tag and id.
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        StatusBarNotification[] posted = posted();
        assertEquals(1, posted.length);
        assertEquals("event", posted[0].getTag());
        assertEquals(5, posted[0].getId());
        assertEquals("Title", posted[0].getNotification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(2, posted[0].getNotification().number);
        // Cancelling by tag and id also removes the notification already posted.
        notifications.notificationAlarmCancel("event", 5);
        assertEquals(0, posted().length);

        notifications.setNotificationAlarmRepeating("event", 7, at, "Title", "Hourly", "data", false, 0, CalendarUnit.HOUR);
        // HOUR gives 60 × 60 × 1000 = 3600000 ms; getNextScheduledAlarm removes each alarm it
        // returns from the queue.
        assertEquals(3600000L, alarms.getNextScheduledAlarm().getIntervalMs());
        notifications.setNotificationAlarmRepeating("event", 8, at, "Title", "Undefined", "data", false, 0, CalendarUnit.HOUR | CalendarUnit.DAY);
        // A combination of units maps to interval 0, a one-shot alarm.
        assertEquals(0, alarms.getNextScheduledAlarm().getIntervalMs());

        notifications.setNotificationAlarmRepeating("event", 7, at, "Title", "Hourly", "data", false, 0, CalendarUnit.HOUR);
        // Cancelling by id alone, with no tag, clears the alarm that was just rescheduled.
        notifications.notificationAlarmCancelIds(new int[]{7});
        assertNull(alarms.getNextScheduledAlarm());

        // Two notifications under different tags and ids, both removed by cancelAll.
        NotificationReceivedActivity.push(app, new Intent().putExtra("tag", "a").putExtra("id", 1));
        NotificationReceivedActivity.push(app, new Intent().putExtra("tag", "b").putExtra("id", 2));
        notifications.notificationCancelAll();
        assertEquals(0, posted().length);
    }
}
