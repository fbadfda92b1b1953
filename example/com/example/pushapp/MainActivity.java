/*
 * Shows how a host app drives the SDK: each time it is created it calls setup first, as every SDK
 * test also does. It then registers with the push server, clears any push notification, opens the
 * intro page, and offers the review and news prompts.
 */
package com.example.pushapp;

import android.app.Activity;
import android.os.Bundle;

import com.nordavex.pushsdkandroid.PushManager;

/**
 * SDK を使うアプリのメインアクティビティ（例）
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 設定: メインクラス、SENDERID、バイブレーション時間、通知アイコン、プッシュ・レビュー・情報チェックの各フラグ
        PushManager.setup(MainActivity.class, "123456789012", 500, android.R.drawable.stat_notify_chat,
                true, true, true, this);

        // 端末をプッシュサーバーに登録
        PushManager.registerOnServer(this);

        // プッシュから起動したときは通知を消してWeb画面を表示
        PushManager.cancelNotification(this, this);
        PushManager.showIntroActivity(this);

        // レビュー依頼と新着情報
        PushManager.showReviewIfNeeded(this, this);
        PushManager.showNewInfoIfNeeded(this, this);
    }
}
