/*
 * Tests the reminder path under Robolectric. The setup before each test grants notification
 * permission, turns on "enabled" in Reminders.prefs and seeds one task for today, which is the
 * state in which a reminder should post. broadcast sends an intent to ReminderReceiver and waits
 * until its work is done. posted reads back notification 0x1006. Direct calls to Reminders.fire
 * check each condition that keeps it quiet, and ReminderClock.nextMillis is checked on fixed
 * times.
 */
package cn.veldelin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** Job 23, the reminder receiver, with the conditions of Reminders.fire and ReminderClock. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Read once per instance, so every seed in a test uses the same date.
     */
    final LocalDate today = LocalDate.now();

    @Before
    public void due() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Reminders.prefs(app).edit().putBoolean("enabled", true).commit();
        Harness.seed(today, new JSONArray().put(Harness.task("r", "晨读", "")));
    }

    /**
     * Null means nothing was posted under id 0x1006. The quiet cases assert exactly that.
     */
    Notification posted() { return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0x1006); }

    void broadcast(Intent intent) throws Exception {
        app.sendBroadcast(intent.setClass(app, ReminderReceiver.class));
        Harness.idle();
        // Waits for any live thread named "dao-reminder". Without the join, posted() or the alarm
        // check could run before the receiver's background work has finished.
        for (Thread thread : Thread.getAllStackTraces().keySet()) if (thread.getName().equals("dao-reminder")) thread.join();
    }

    @Test
    public void job23AlarmPostsTheDailyNoticeAndOtherBroadcastsReschedule() throws Exception {
        broadcast(new Intent(Reminders.ACTION));
        Notification notice = posted();
        assertEquals(app.getResources().getIdentifier("notice_seal", "drawable", app.getPackageName()), notice.getSmallIcon().getResId());
        // Guards the line above: if getIdentifier found no drawable, both sides would be 0 and the
        // equality would pass anyway.
        assertTrue(notice.getSmallIcon().getResId() != 0);
        assertEquals("问道 · 今日精进", notice.extras.getString(Notification.EXTRA_TITLE));
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        alarms.getNextScheduledAlarm(); // fire's own reschedule, so the next one comes from boot
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The 60-second tolerance lets the clock advance between the boot reschedule and this
        // fresh nextMillis call.
        assertEquals(ReminderClock.nextMillis(ZonedDateTime.now(), 21, 0), alarms.getNextScheduledAlarm().triggerAtTime, 60_000);
    }

    @Test
    public void fireStaysQuietWhenDisabledRecordedOutOfPlanOrNotAllowed() throws Exception {
        Reminders.prefs(app).edit().putBoolean("enabled", false).commit();
        Reminders.fire(app);
        assertNull(posted());
        Reminders.prefs(app).edit().putBoolean("enabled", true).commit();
        JSONArray tasks = new JSONArray().put(Harness.task("r", "晨读", ""));
        // Today already has a saved record in which the only task is done, so fire has nothing to
        // remind about.
        Harness.seed(today, tasks, today, new JSONArray().put(Harness.entry(tasks.getJSONObject(0), true, "")));
        Reminders.fire(app);
        assertNull(posted());
        // The plan now starts tomorrow, so today lies outside it.
        Harness.seed(today.plusDays(1), tasks);
        Reminders.fire(app);
        assertNull(posted());
        Harness.seed(today, new JSONArray());
        Reminders.fire(app);
        assertNull(posted());
        Harness.seed(today, tasks);
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Reminders.fire(app);
        assertNull(posted());
        // A task added after today was saved makes today unrecorded again.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // tasks.put changes the array in place, so the seeded plan has two tasks while today's
        // record lists only the first.
        Harness.seed(today, tasks.put(Harness.task("k", "跑步", "")), today, new JSONArray().put(Harness.entry(tasks.getJSONObject(0), true, "")));
        Reminders.fire(app);
        assertTrue(posted() != null);
    }

    @Test
    public void nextMillisRollsOverAtOrPastTheTimeAndRefusesBadTimes() {
        ZonedDateTime now = ZonedDateTime.of(2026, 12, 31, 21, 0, 0, 0, ZoneId.of("Asia/Shanghai"));
        assertEquals(now.plusMinutes(1).toInstant().toEpochMilli(), ReminderClock.nextMillis(now, 21, 1));
        // 21:00 exactly equals now, so the time counts as passed and rolls to the next day.
        assertEquals(now.plusDays(1).toInstant().toEpochMilli(), ReminderClock.nextMillis(now, 21, 0));
        // 07:00 has passed for today, so the next one is tomorrow: 24 h − 14 h = 10 h after 21:00.
        assertEquals(now.plusDays(1).minusHours(14).toInstant().toEpochMilli(), ReminderClock.nextMillis(now, 7, 0));
        assertEquals("时辰有误", assertThrows(IllegalArgumentException.class, () -> ReminderClock.nextMillis(now, 24, 0)).getMessage());
        assertThrows(IllegalArgumentException.class, () -> ReminderClock.nextMillis(now, 8, 60));
    }
}
