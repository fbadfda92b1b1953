/*
 * Handles the "cooperate" button. It sets PopupFlg to 1 so no further prompts appear, then opens
 * the Play Store listing for the app's own package.
 */
package com.nordavex.pushsdkandroid;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * 「協力してあげる」ボタンの処理
 */
class ReviewPositiveListener implements DialogInterface.OnClickListener {
    final ReviewDialog reviewDialog;
    private final Activity activity;

    /**
     * コンストラクタ
     *
     * @param dialog    ダイアログ
     * @param activity  アクティビティ
     */
    ReviewPositiveListener(ReviewDialog dialog, Activity activity) {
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
        // The flag is set only if still 0, but the store page opens on every click.
        if (popupStatus == 0) {
            // 表示済情報を設定
            SharedPreferences.Editor edit = sp.edit();
            edit.putInt("PopupFlg", 1);
            edit.commit();
        }

        // Playストアをカレントパッケージで起動する
        Uri marketUrl = Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName());
        Intent i = new Intent(Intent.ACTION_VIEW, marketUrl);
        // FLAG_ACTIVITY_NO_USER_ACTION keeps this launch from triggering onUserLeaveHint in the
        // current activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        activity.startActivity(i);
    }
}
