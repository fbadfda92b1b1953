/*
 * 代役: Google Play services の ConnectionResult（SDK がコンパイルし、テストと例で動くためのもの）。
 * 本物は端末の Play services アプリとそのクライアントライブラリで、アプリが持ち込む。jar には入らない。
 */
package com.google.android.gms.common;

/**
 * Play services の利用可否を表す結果コード
 */
public class ConnectionResult {
    public static final int SUCCESS = 0; // 利用可能
    public static final int SERVICE_MISSING = 1; // Play services アプリが端末にない
}
