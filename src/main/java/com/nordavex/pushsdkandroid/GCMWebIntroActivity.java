/*
 * A full-screen WebView that loads PushManager.getDefaultUrl() on create; PushNotificationTest
 * starts it through showIntroActivity and checks that URL.
 */
package com.nordavex.pushsdkandroid;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * プッシュ通知後のWeb画面
 */
public class GCMWebIntroActivity extends Activity {

    /**
     * デフォルトURLをWebViewで表示する
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl(PushManager.getDefaultUrl());
    }
}
