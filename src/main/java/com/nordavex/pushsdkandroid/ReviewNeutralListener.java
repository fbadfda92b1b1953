/*
 * Handles the "don't show again" button by setting PopupFlg to 1 at any review count. This stops
 * showReviewIfNeeded from prompting again.
 */
package com.nordavex.pushsdkandroid;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

/**
 * 「以降表示しない」ボタンの処理
 */
class ReviewNeutralListener implements DialogInterface.OnClickListener {

    final ReviewDialog reviewDialog;
    private final Activity activity;

    /**
     * コンストラクタ
     * @param dialog    ダイアログ
     * @param activity  アクティビティ
     */
    ReviewNeutralListener(ReviewDialog dialog, Activity activity) {
        this.reviewDialog = dialog;
        this.activity = activity;
    }

    /*
     * (非 Javadoc)
     * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        SharedPreferences sp = activity.getSharedPreferences("Review", Context.MODE_PRIVATE);
        // 表示回数で判定
        int popupStatus = sp.getInt("PopupFlg", 0);
        // The check skips the write when the flag is already 1.
        if (popupStatus == 0) {
            // 表示済情報を設定
            SharedPreferences.Editor edit = sp.edit();
            edit.putInt("PopupFlg", 1);
            // A synchronous commit stores the flag before the next showReviewIfNeeded call reads
            // it.
            edit.commit();
        }
    }

}
