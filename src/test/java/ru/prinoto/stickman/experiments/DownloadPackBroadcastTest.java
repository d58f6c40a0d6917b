/*
 * Schedules the pack reminder alarm, fires its pending intent and follows the resulting
 * notification back into EntryActivity. Each hop reads what Robolectric's shadows recorded: the
 * scheduled alarm, the intent saved in its pending intent, the posted notification and the intents
 * in its content intent. The last step starts EntryActivity with the opened intent and waits for
 * that activity to finish.
 */
package ru.prinoto.stickman.experiments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import ru.prinoto.stickman.EntryActivity;
import ru.prinoto.stickman.EntryActivityTest;

/** The pack reminder: an alarm fires DownloadPackBroadcast, whose notification opens EntryActivity. */
@RunWith(RobolectricTestRunner.class)
public class DownloadPackBroadcastTest {

    @Test
    public void alarmIsSetOnceAndItsNotificationOpensThePackPresentation() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The first call reports that it scheduled the alarm; the second call returns false and
        // must not add another alarm, which the count of 1 below checks.
        assertTrue(Alarms.schedulePackNotificationIfNeeded(app));
        assertFalse("the reminder is set only once", Alarms.schedulePackNotificationIfNeeded(app));

        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // ELAPSED_REALTIME counts time since boot and does not wake the device.
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.getType());
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(DownloadPackBroadcast.class.getName(), fired.getComponent().getClassName());

        // Sending the pending intent broadcasts to the receiver; idling the main looper lets the
        // receiver run and post its notification.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(444);
        assertNotNull("the receiver declared in the manifest posts the notification", shown);
        // Android 8 on drops a notification whose channel the program did not make
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(shown.getChannelId()));
        // The content intent can carry a stack of activity intents, and the last one is the
        // activity that opens on top.
        Intent[] stack = shadowOf(shown.contentIntent).getSavedIntents();
        Intent open = stack[stack.length - 1];
        assertEquals(EntryActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(EntryActivity.ACTION_PACK_PRESENTATION, open.getAction());

        EntryActivity entry = Robolectric.buildActivity(EntryActivity.class, open).setup().get();
        // The test passes only once the entry screen, given the pack presentation action, finishes
        // by itself.
        EntryActivityTest.until(entry::isFinishing);
    }
}
