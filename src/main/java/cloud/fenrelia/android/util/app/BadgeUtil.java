/*
 * Sets the launcher icon badge by posting a notification whose number is the count. Every call
 * uses one fixed notification id, so each new count replaces the previous notification. A count of
 * zero or below cancels that notification instead.
 */
package cloud.fenrelia.android.util.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * 桌面图标角标：以一条带数量的通知告知桌面，数量为0时清除
 */
public class BadgeUtil {

    private static final String CHANNEL_ID = "badge";
    /**
     * One fixed id lets notify replace the earlier badge notification and lets cancel remove it.
     */
    private static final int NOTIFICATION_ID = 1001;

    public static void SetBadge(Context context, int count) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (count <= 0) {
            manager.cancel(NOTIFICATION_ID);
            return;
        }
        Notification.Builder builder;
        // From API 26 a notification needs a channel, so the channel is created on every call with
        // the same id before the builder uses it.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "角标", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        // When the application info has no icon (0), a system chat icon is used so the
        // notification still has a small icon.
        builder.setSmallIcon(context.getApplicationInfo().icon != 0 ? context.getApplicationInfo().icon : android.R.drawable.stat_notify_chat)
                .setContentTitle("未读消息")
                .setContentText("您有" + count + "条未读消息")
                .setNumber(count);
        manager.notify(NOTIFICATION_ID, builder.build());
    }
}
