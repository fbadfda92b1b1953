/*
 * 代役: Google Play services の GooglePlayServicesUtil（SDK が呼ぶメンバーだけ）。
 * 端末の PackageManager に Play services アプリ（com.google.android.gms）があるかで答える。jar には入らない。
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Play services の確認
 */
public class GooglePlayServicesUtil {
    /**
     * Play services アプリが端末にあれば SUCCESS、なければ SERVICE_MISSING
     */
    public static int isGooglePlayServicesAvailable(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return ConnectionResult.SUCCESS;
        } catch (PackageManager.NameNotFoundException e) {
            return ConnectionResult.SERVICE_MISSING;
        }
    }

    /**
     * ユーザーが直せるエラーか（Play services のインストールで直る）
     */
    public static boolean isUserRecoverableError(int errorCode) {
        return errorCode == ConnectionResult.SERVICE_MISSING;
    }

    /**
     * Play services がないことを伝えるダイアログ
     */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setTitle("Google Play 開発者サービス")
                .setMessage("このアプリには Google Play 開発者サービスが必要ですが、端末にインストールされていません。")
                .setPositiveButton("OK", null)
                .create();
    }
}
