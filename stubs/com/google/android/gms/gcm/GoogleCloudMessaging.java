/*
 * 代役: Google Cloud Messaging のクライアント（SDK が呼ぶメンバーだけ）。
 * 本物は Google のサービスに登録して ID を受け取る。ここでは送信者 ID と乱数 UUID から ID を作る。jar には入らない。
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

/**
 * GCM クライアント
 */
public class GoogleCloudMessaging {
    private static GoogleCloudMessaging instance;

    /**
     * インスタンス取得（ひとつだけ）
     */
    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    /**
     * 登録して登録IDを返す
     *
     * @param senderIds 送信者ID
     * @return 登録ID
     * @throws IOException 空でない送信者IDがないとき
     */
    public String register(String... senderIds) throws IOException {
        for (String senderId : senderIds) {
            if (senderId != null && !senderId.isEmpty()) {
                return senderId + ":" + UUID.randomUUID();
            }
        }
        throw new IOException("INVALID_SENDER");
    }
}
