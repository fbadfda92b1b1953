/*
 * Tests the notification path without a server. It covers the preferences setup saves and a push
 * broadcast that GCMPushReceiver turns into a notification with vibration. It then checks that
 * cancelNotification and showIntroActivity clear that notification and open GCMWebIntroActivity.
 * Robolectric shadows record notifications, vibration length, started activities and WebView
 * loads, so that each step can be checked.
 */
package com.nordavex.pushsdkandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Vibrator;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * 設定の保存、プッシュ受信の通知、通知の消去と通知後のWeb画面のテスト
 */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {
    private Activity activity;
    private SharedPreferences sp;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        sp = activity.getSharedPreferences("Review", 0);
        notifications = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** setupは設定をプリファレンスReviewに保存する */
    @Test
    public void setupSavesSettings() {
        // Review is passed false while the other flags are true, so the test shows each boolean
        // key is stored from its own argument.
        PushManager.setup(Activity.class, "sender-1", 300, android.R.drawable.ic_dialog_email, true, false, true, activity);

        assertEquals(Activity.class.getName(), sp.getString("MainClsName", ""));
        assertEquals("sender-1", sp.getString("MainSenderID", ""));
        assertEquals(300, sp.getInt("MainVibrationTime", 0));
        assertEquals(android.R.drawable.ic_dialog_email, sp.getInt("MainNotificstionIcon", 0));
        assertTrue(sp.getBoolean("MainPushFlg", false));
        assertEquals(false, sp.getBoolean("MainReviewFlg", true));
        assertTrue(sp.getBoolean("MainInfoFlg", false));
    }

    /** GCMメッセージで通知を出し、通知の消去とWeb画面の表示がそれを受けてリセットする */
    @Test
    public void pushNotifiesThenClearsAndOpensPage() {
        PushManager.setup(Activity.class, "sender-1", 300, android.R.drawable.ic_dialog_email, true, true, true, activity);
        receivePush("セール開催中です");

        Notification notification = notifications.getAllNotifications().get(0);
        assertEquals(android.R.drawable.ic_dialog_email, notification.getSmallIcon().getResId());
        assertEquals("セール開催中です", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The content intent must target the main class given to setup.
        assertEquals(Activity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(300, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

        // Order matters here: the push leaves NotificationID and PUSHSTARTFLG set.
        // cancelNotification resets the ID to 0, and showIntroActivity resets the flag to "0" as
        // it starts the page.
        PushManager.cancelNotification(activity, activity);
        assertTrue(notifications.getAllNotifications().isEmpty());
        assertEquals(0, sp.getInt("NotificationID", -1));

        PushManager.showIntroActivity(activity);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(GCMWebIntroActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("0", sp.getString("PUSHSTARTFLG", ""));
        // Builds the intro activity from the started intent and takes its WebView as the first
        // child of android.R.id.content.
        GCMWebIntroActivity intro = Robolectric.buildActivity(GCMWebIntroActivity.class, started).setup().get();
        WebView webView = (WebView) ((ViewGroup) intro.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(PushManager.getDefaultUrl(), shadowOf(webView).getLastLoadedUrl());
    }

    /** プッシュ無効なら通知を出さず、消去もWeb画面も動かない */
    @Test
    public void pushDisabledPostsNothing() {
        // With push disabled, the receiver returns before storing anything, and the later calls
        // start no activity.
        PushManager.setup(Activity.class, "sender-1", 300, android.R.drawable.ic_dialog_email, false, true, true, activity);
        receivePush("セール開催中です");

        assertTrue(notifications.getAllNotifications().isEmpty());
        PushManager.cancelNotification(activity, activity);
        PushManager.showIntroActivity(activity);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** Googleのサービスが送るGCMメッセージのブロードキャスト */
    private void receivePush(String message) {
        // Broadcasts the GCM receive action with the text in the message extra, which
        // GCMPushReceiver shows; idling the main looper delivers it before the assertions.
        activity.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", message));
        shadowOf(activity.getMainLooper()).idle();
    }
}
