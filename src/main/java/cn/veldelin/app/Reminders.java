/*
 * Keeps the daily reminder settings in a private preferences file, off by default with 21:00 as
 * the default time, and drives a one-shot alarm that re-arms itself. schedule cancels any pending
 * alarm and sets the next one when enabled. When the alarm goes off, fire first schedules the
 * following day, then posts a notification only if notifications are permitted, tasks exist, today
 * is in the plan and nothing is recorded yet.
 */
package cn.veldelin.app;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import java.time.LocalDate;
import java.time.ZonedDateTime;

final class Reminders {
    static final String ACTION = "cn.veldelin.app.DAILY_DAO";
    static final String CHANNEL = "dao-daily";
    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("dao-reminder", Context.MODE_PRIVATE);
    }

    static boolean enabled(Context context) {
        return prefs(context).getBoolean("enabled", false);
    }

    static int hour(Context context) {
        return prefs(context).getInt("hour", 21);
    }

    static int minute(Context context) {
        return prefs(context).getInt("minute", 0);
    }

    static void channel(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        NotificationChannel channel = new NotificationChannel(CHANNEL, "问道定时提醒",
                NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription("循所择时辰，提醒今日精进；道录已存则不扰。");
        channel.enableVibration(false);
        manager.createNotificationChannel(channel);
    }

    static boolean allowed(Context context) {
        if (Build.VERSION.SDK_INT >= 33
                && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (!manager.areNotificationsEnabled()) {
            return false;
        }
        NotificationChannel channel = manager.getNotificationChannel(CHANNEL);
        // A channel that does not exist yet counts as allowed; only a channel at IMPORTANCE_NONE
        // blocks.
        return channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    static PendingIntent alarm(Context context) {
        // The same component, action and request code each time give a matching PendingIntent, so
        // the cancel in schedule reaches the alarm set earlier.
        Intent intent = new Intent(context, ReminderReceiver.class).setAction(ACTION);
        return PendingIntent.getBroadcast(context, 0x1005, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static void schedule(Context context) {
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        // Cancelling first means a changed time or a disabled switch never leaves an old alarm
        // behind.
        alarms.cancel(alarm(context));
        if (!enabled(context)) {
            return;
        }
        long at = ReminderClock.nextMillis(ZonedDateTime.now(), hour(context), minute(context));
        // This alarm may fire during Doze but is not exact, so delivery can lag the chosen minute.
        alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, alarm(context));
    }

    static void enable(Context context, boolean enabled) {
        prefs(context).edit().putBoolean("enabled", enabled).apply();
        schedule(context);
        // Disabling also removes a reminder already on screen, through the shared notification id
        // 0x1006.
        if (!enabled) {
            dismiss(context);
        }
    }

    static void dismiss(Context context) {
        context.getSystemService(NotificationManager.class).cancel(0x1006);
    }

    static void fire(Context context) {
        if (!enabled(context)) {
            return;
        }
        // Rescheduling before any early return keeps the daily chain going even on days with no
        // notification.
        schedule(context);
        // Creating the channel again is harmless and makes sure it exists before allowed inspects
        // it and before notify.
        channel(context);
        if (!allowed(context)) {
            return;
        }
        try {
            Store store = new Store(context.getFilesDir());
            if (store.tasks().length() == 0 || !store.inPlan(LocalDate.now())
                    || store.recordedToday()) {
                return;
            }
        } catch (Exception e) {
            // 账本不可读时不发提醒。
            return;
        }
        PendingIntent action = PendingIntent.getActivity(context, 0x1006,
                new Intent(context, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        int icon = context.getResources().getIdentifier("notice_seal", "drawable",
                context.getPackageName());
        Notification notification = new Notification.Builder(context, CHANNEL)
                .setSmallIcon(icon)
                .setContentTitle("问道 · 今日精进")
                .setContentText("一日寸功，长守道心。今日功课尚待落笔。")
                .setContentIntent(action).setAutoCancel(true).setOnlyAlertOnce(true)
                .setVisibility(Notification.VISIBILITY_PRIVATE).build();
        // 发送前再次核对开关与系统授权。
        if (!enabled(context) || !allowed(context)) {
            return;
        }
        context.getSystemService(NotificationManager.class).notify(0x1006, notification);
    }
}
