package com.ralroza.u5f85u529eu6e05u5355;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;

public class TodoAlarmReceiver extends BroadcastReceiver {
    private static final String CHANNEL_ID = "todo_alarm_channel";
    private static final String CHANNEL_NAME = "待办提醒";

    @Override
    public void onReceive(Context context, Intent intent) {
        String content = intent.getStringExtra("content");
        String id = intent.getStringExtra("id");
        // A missing content extra is replaced with a fixed default message.
        if (content == null) content = "您有一条待办提醒";

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = null;
        if (pm != null) {
            wl = pm.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK,
                    "TodoApp:AlarmWakeLock");
            // The 10 second timeout frees the lock even if the release below is never reached.
            wl.acquire(10 * 1000L);
        }

        try {
            vibrate(context);
            showNotification(context, content, id);
        } finally {
            if (wl != null && wl.isHeld()) {
                wl.release();
            }
        }
    }

    private void vibrate(Context context) {
        Vibrator vibrator;
        // From API 31 the default vibrator comes from VibratorManager; earlier versions use the
        // older vibrator service.
        if (Build.VERSION.SDK_INT >= 31) {
            VibratorManager vm = (VibratorManager) context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
            vibrator = vm != null ? vm.getDefaultVibrator() : null;
        } else {
            //noinspection deprecation
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        }

        if (vibrator != null && vibrator.hasVibrator()) {
            // The pattern is in milliseconds: wait 0, buzz 500, pause 200, buzz 500, about 1.2
            // seconds in all, and -1 plays it once without repeating.
            if (Build.VERSION.SDK_INT >= 26) {
                // 冗长强力震动模式，引起用户注意
                vibrator.vibrate(VibrationEffect.createWaveform(new long[]{0, 500, 200, 500}, -1));
            } else {
                vibrator.vibrate(new long[]{0, 500, 200, 500}, -1);
            }
        }
    }

    private void showNotification(Context context, String content, String id) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Creating a channel whose id already exists does not change its importance or other
        // user-visible settings, so these settings only take effect the first time.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            channel.enableVibration(true);
            channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), null);
            // Android 8.0+ 使用通道来控制勿扰
            channel.setBypassDnd(true);
            nm.createNotificationChannel(channel);
        }

        Intent intent = new Intent(context, TodoActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pi;
        if (Build.VERSION.SDK_INT >= 23) {
            pi = PendingIntent.getActivity(context, id.hashCode(), intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pi = PendingIntent.getActivity(context, id.hashCode(), intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
            builder.setPriority(Notification.PRIORITY_HIGH); // 适配低版本
        }
        
        builder.setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle("待办时间到了！")
                .setContentText(content)
                .setAutoCancel(true)
                .setContentIntent(pi)
                .setDefaults(Notification.DEFAULT_ALL) // 添加默认声音和震动
                .setCategory(Notification.CATEGORY_ALARM);
        
        try {
            nm.notify(id.hashCode(), builder.build());
        } catch (SecurityException e) {
            // 忽略无通知权限的崩溃
        }
    }
}
