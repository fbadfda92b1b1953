/*
 * Runs GCM registration on an AsyncTask background thread, using PushManager's static gcmInstance
 * and senderId. A non-empty ID is handed to PushManager.saveRegistrationId, which caches it and
 * sends it to the server. The result message goes to onRegistered on the UI thread; that hook does
 * nothing here, so a subclass must override it to act on the message.
 */
package com.nordavex.pushsdkandroid;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * 登録リクエストの非同期処理
 */
class RegisterTask extends AsyncTask<Void, Void, String> {
    private final Context context;

    /**
     * コンストラクタ
     *
     * @param   context コンテキスト
     */
    RegisterTask(Context context) {
        this.context = context;
    }

    /* (非 Javadoc)
     * @see android.os.AsyncTask#doInBackground(Params[])
     */
    @Override
    protected String doInBackground(Void... params) {
        String msg = "";
        String regid = "";
        try {
            // Creates the GCM instance if registerOnServer did not set it first.
            if (PushManager.gcmInstance == null) {
                PushManager.gcmInstance = GoogleCloudMessaging.getInstance(context);
            }

            // register blocks on the network, which is why this call runs in doInBackground; an
            // IOException becomes an "Error :" message.
            regid = PushManager.gcmInstance.register(PushManager.senderId);
            // An empty ID is not saved, so the next registerOnServer call tries again.
            if (regid.length() != 0) {
                PushManager.saveRegistrationId(context, regid);
            }
            Log.v("PushSDKAndroid", "get Registration ID : " + regid);
            msg = "Device registered, registration ID=" + regid;
        } catch (IOException ex) {
            msg = "Error :" + ex.getMessage();
            Log.v("PushSDKAndroid", "Error:" + ex.getMessage());
        }
        return msg;
    }

    /**
     * 登録後処理
     *
     * @param   str 文字列
     */
    protected void onRegistered(String str) {
    }

    /**
     * 非同期処理終了後に呼び出されます。
     * 引数にdoInBackgroundのreturn文字列が渡ります。
     * @param result
     */
    @Override
    protected void onPostExecute(String result) {
        // AsyncTask calls this on the UI thread with the string that doInBackground returned.
        onRegistered(result);
    }
}
