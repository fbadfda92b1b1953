/*
 * Fetches the news text off the main thread with PushManager.fetchNewInfo, using the context
 * passed to execute. Back on the main thread it counts the display and shows the text in a dialog
 * on the activity.
 */
package com.nordavex.pushsdkandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;

/**
 * 新着情報の取得と表示の非同期処理
 */
class InfoPopupTask extends AsyncTask<Context, Void, String> {
    private final Activity activity;

    /**
     * コンストラクタ
     *
     * @param   activity    アクティビティ
     */
    InfoPopupTask(Activity activity) {
        this.activity = activity;
    }

    /* (非 Javadoc)
     * @see android.os.AsyncTask#doInBackground(Params[])
     */
    @Override
    protected String doInBackground(Context... contexts) {
        return PushManager.fetchNewInfo(contexts[0]);
    }

    /**
     * 新着情報があればダイアログで表示する
     *
     * @param   info    新着情報
     */
    @Override
    protected void onPostExecute(String info) {
        // Empty text shows no dialog and leaves InfoCount unchanged.
        if (info.length() == 0) {
            return;
        }
        PushManager.incrementInfoCount(activity);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("お知らせ");
        builder.setMessage(info);
        builder.setPositiveButton("閉じる", null);
        builder.show();
    }
}
