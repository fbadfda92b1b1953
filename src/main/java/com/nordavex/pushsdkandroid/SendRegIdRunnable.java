/*
 * Sends the registration ID to the server on the thread it runs on (PushManager starts a new one)
 * and logs the outcome. A non-200 status is thrown and caught inside run, so every failure is only
 * printed and nothing is retried.
 */
package com.nordavex.pushsdkandroid;

import android.content.Context;
import android.util.Log;

/**
 * 登録リクエストRunnable
 */
class SendRegIdRunnable implements Runnable {
    private final String registrationId;
    private final Context context;

    /**
     * コンストラクタ
     *
     * @param   id  ID
     * @param   context コンテキスト
     */
    SendRegIdRunnable(String id, Context context) {
        this.registrationId = id;
        this.context = context;
    }

    /*
     * (非 Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run() {
        try {
            String str = PushManager.registerDevice(registrationId, context);

            // registerDevice marks every failed request with the "Error:" prefix.
            if (str.indexOf("Error:") != -1) {
                Log.v("insertRegIDtoDB", str);
            } else {
                // Strips the prefix, so "Status:200" becomes "200".
                String statusCode = str.substring("Status:".length());
                if (!statusCode.equals("200")) {
                    // This is caught just below, where its stack trace is printed.
                    throw new RuntimeException(str);
                }
                Log.v("insertRegIDtoDB", str);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
