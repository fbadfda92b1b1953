/*
 * Builds and shows the three-button review request when PushManager posts it with runOnUiThread.
 * Each button has its own listener, which records the choice in the "Review" preferences through
 * PopupFlg. The positive listener also opens the app's store page.
 */
package com.nordavex.pushsdkandroid;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * アプリレビューダイアログの表示
 */
class ReviewDialog implements Runnable {
    private final Activity activity;

    /**
     * コンストラクタ
     *
     * @param activity  アクティビティ
     */
    ReviewDialog(Activity activity) {
        this.activity = activity;
    }

    /**
     * 実行
     */
    @Override
    public void run() {
        // ダイアログビルダー生成
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        // ダイアログ表記設定
        builder.setTitle("レビューのお願い");
        // Dismissing the dialog with back or an outside touch calls no listener, so PopupFlg stays
        // 0 and the prompt can return at the next threshold count.
        builder.setMessage("いつもご利用頂きましてありがとうございます！Google Playでこのアプリのレビューを頂けますと、アプリ開発の励みになります！\n何卒よろしくお願いいたします！");

        // 「協力してあげる」ボタン設定
        builder.setPositiveButton("協力してあげる", new ReviewPositiveListener(this, activity));

        // 「以降表示しない」ボタン設定
        builder.setNeutralButton("以降表示しない", new ReviewNeutralListener(this, activity));

        // 「後で」ボタン設定
        builder.setNegativeButton("後で", new ReviewNegativeListener(this, activity));

        // ダイアログをキャンセル可能に設定
        builder.setCancelable(true);

        // ダイアログ生成
        builder.create();

        // ダイアログ表示
        builder.show();
    }
}
