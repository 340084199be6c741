/*
 * Returns the epoch millis of the next hour:minute in now's zone strictly after now; a time equal
 * to or earlier than now moves to tomorrow, and out-of-range values throw.
 */
package cn.veldelin.app;

import java.time.ZonedDateTime;

final class ReminderClock {
    static long nextMillis(ZonedDateTime now, int hour, int minute) {
        if (hour < 0 || hour > 23 || minute < 0 || minute > 59) {
            throw new IllegalArgumentException("时辰有误");
        }
        ZonedDateTime next = now.toLocalDate().atTime(hour, minute).atZone(now.getZone());
        if (!next.isAfter(now)) {
            next = now.toLocalDate().plusDays(1).atTime(hour, minute).atZone(now.getZone());
        }
        return next.toInstant().toEpochMilli();
    }
}
