/*
 * Handles the reminder alarm off the main thread and treats any other delivered broadcast as a cue
 * to reschedule.
 */
package cn.veldelin.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReminderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Reminders.ACTION.equals(intent.getAction())) {
            // goAsync keeps the broadcast alive until finish, which sits in finally so it runs
            // even if fire throws.
            PendingResult result = goAsync();
            // 在后台线程中读取账本并发送提醒，完成后结束广播。
            new Thread(() -> {
                try {
                    Reminders.fire(context);
                } finally {
                    result.finish();
                }
            }, "dao-reminder").start();
        } else {
            Reminders.schedule(context);
        }
    }
}
