/*
 * Turns an incoming push broadcast into a system notification that opens the configured main
 * class, then vibrates the device. Settings come from the Review preferences, with PushManager's
 * static values as fallbacks, so it works when the app isn't running. It then stores the
 * notification ID and a push-start flag, which PushNotificationTest shows cancelNotification and
 * showIntroActivity resetting.
 */
package com.nordavex.pushsdkandroid;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Vibrator;

/**
 * GCMメッセージの受信と通知
 */
public class GCMPushReceiver extends BroadcastReceiver {
    private static final String CHANNEL_ID = "push"; // 通知チャンネルID

    /**
     * メッセージ受信時に通知を表示する（アプリ未起動でも届くため設定は保存値から読む）
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences sp = context.getSharedPreferences("Review", Context.MODE_PRIVATE);
        // With push disabled in setup, the message is dropped and nothing is stored.
        if (!sp.getBoolean("MainPushFlg", PushManager.pushEnabled)) {
            return;
        }
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // 通知タップでメインクラスを開く
        Intent main = new Intent().setClassName(context, sp.getString("MainClsName", PushManager.mainClassName));
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across messages;
        // Android 12 and later require an explicit mutability flag.
        PendingIntent pending = PendingIntent.getActivity(context, 0, main,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder builder;
        // From Android 8 a notification needs a channel; creating it on every message only updates
        // the existing one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "プッシュ通知", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(sp.getInt("MainNotificstionIcon", PushManager.notificationIcon));
        builder.setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()));
        builder.setContentText(intent.getStringExtra("message"));
        builder.setContentIntent(pending);

        // Pre-increment of the shared static counter gives each notification an ID one above the
        // last, so a new message doesn't replace the earlier one.
        int nid = ++PushManager.notificationId;
        nm.notify(nid, builder.build());
        ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(sp.getInt("MainVibrationTime", PushManager.vibrationTime));

        // 通知IDとプッシュ起動フラグを保存
        SharedPreferences.Editor edit = sp.edit();
        edit.putInt("NotificationID", nid);
        edit.putString("PUSHSTARTFLG", "1");
        edit.commit();
    }
}
