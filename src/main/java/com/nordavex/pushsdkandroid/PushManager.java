/*
 * Keeps the push SDK's settings in static fields and drives device registration, review prompts,
 * new-info checks and notification cleanup for the host app. setup copies the caller's values into
 * those fields and saves them to the "Review" preferences file; the same file holds the launch
 * counters, the review PopupFlg and the PUSHSTARTFLG flag that the show and cancel methods read.
 * registerOnServer checks Play Services and reads a cached registration ID. If no ID is valid for
 * the current app version, it starts RegisterTask, which calls saveRegistrationId. That method
 * caches the ID and posts it to the server on a new thread through SendRegIdRunnable and
 * registerDevice.
 */
package com.nordavex.pushsdkandroid;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * プッシュ通知管理クラス
 */
public class PushManager {
    /**
     * Passed to GCM register by RegisterTask, so setup or setSenderId must run before registration
     * starts.
     */
    public static String senderId = ""; // SENDERID
    public static Class mainClass; // メインクラスクラス
    public static String mainClassName; // メインクラス名
    /**
     * Stored under MainVibrationTime by saveSettings; the default is 10 until setup overrides it.
     */
    public static int vibrationTime = 10; // バイブレーション設定
    public static int notificationIcon; // 通知アイコン
    /**
     * The three flags gate cancelNotification and showIntroActivity, showReviewIfNeeded, and
     * showNewInfoIfNeeded respectively.
     */
    public static boolean pushEnabled = true; // プッシュ有効フラグ
    public static boolean reviewEnabled = true; // レビュー有効フラグ
    public static boolean infoEnabled = true; // 情報チェック有効フラグ
    /**
     * cancelNotification resets this to 0 together with the stored NotificationID.
     */
    public static int notificationId = 0; // 通知ID

    /**
     * Set by registerOnServer, or created on demand by RegisterTask when it is still null.
     */
    public static GoogleCloudMessaging gcmInstance = null; // GCMインスタンス
    /**
     * Empty after registerOnServer means no cached ID matched the current app version.
     */
    public static String registrationId = ""; // デバイス登録ID

    /**
     * 初期化処理
     *
     * @param aClass    メインクラス
     * @param aSenderId SENDERID
     * @param aVibration    バイブレーション時間
     * @param aNotifyIcon   アイコン
     * @param aPushFlg  プッシュフラグ
     * @param aReviewFlg    レビューフラグ
     * @param aInfoFlg  情報取得フラグ
     * @param activity  メインアクティビティ
     */
    public static void setup(Class aClass, String aSenderId, int aVibration, int aNotifyIcon, Boolean aPushFlg, Boolean aReviewFlg, Boolean aInfoFlg, Activity activity) {
        // メインクラスを保存
        setMainClass(aClass);

        // メインクラス名を保存
        setMainClassName(activity.getClass().getName());

        // SENDERIDを保存
        setSenderId(aSenderId);

        // バイブレーションを保存
        setVibrationTime(aVibration);
        setNotificationIcon(aNotifyIcon);
        // The Boolean arguments are unboxed into boolean setters, so passing null throws
        // NullPointerException here.
        setPushEnabled(aPushFlg);
        setReviewEnabled(aReviewFlg);
        setInfoEnabled(aInfoFlg);

        // 設定保存
        saveSettings(activity);
    }

    /**
     * メインクラス設定
     *
     * @param   aClass  メインクラス
     */
    public static void setMainClass(Class aClass) {
        mainClass = aClass;
    }

    /**
     * メインクラス名設定
     *
     * @param   aClassName  メインクラス
     */
    public static void setMainClassName(String aClassName) {
        mainClassName = aClassName;
    }

    /**
     * デフォルトURL取得
     *
     * @return デフォルトURLの取得
     */
    public static String getDefaultUrl() {
        return "https://push-server.example/and_manage/defaulturl.php";
    }

    /**
     * 端末ID取得
     *
     * @param   context コンテキスト
     * @return  端末ID
     */
    public static String getDeviceId(Context context) {
        // Sent to the server as the duid form field in registerDevice.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Streamの読み込み
     *
     * @param   in  ストリーム
     * @return  読み込んだ文字列
     */
    public static String readStream(InputStream in) throws IOException {
        // Reads in 1024-byte chunks until read returns -1 at end of stream.
        byte[] buf = new byte[1024];
        int len = in.read(buf);
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        while (len > 0) {
            bao.write(buf, 0, len);
            len = in.read(buf);
        }
        // Decodes the whole buffer at once, so a multibyte UTF-8 character split across two chunks
        // still decodes correctly.
        return new String(bao.toByteArray(), "UTF-8");
    }

    /**
     * サーバーに登録リクエスト
     *
     * @param   regId   登録ID
     * @param   context コンテキスト
     * @return  リクエスト結果
     */
    public static String registerDevice(String regId, Context context) {
        // サーバーエンドポイント
        String url = "https://push-server.example/and_manage/regdevice.php";

        // HTTP接続パラメーター設定
        HttpParams httpParameters = new BasicHttpParams();
        // Both timeouts are 20000 ms: this one limits waiting for data and the next one limits
        // connecting.
        int timeoutSocket = 20000;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
        int timeoutConnection = 20000;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);

        // 接続開始
        DefaultHttpClient client = new DefaultHttpClient(httpParameters);

        // HTTPメソッド設定
        HttpPost request = new HttpPost(url);

        // リクエスト引数設定
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        // The form carries the device ID, registration ID, package name, OS release and device
        // model, all encoded as UTF-8 below.
        nameValuePairs.add(new BasicNameValuePair("duid", getDeviceId(context)));
        nameValuePairs.add(new BasicNameValuePair("regid", regId));
        nameValuePairs.add(new BasicNameValuePair("pkgname", context.getPackageName()));
        nameValuePairs.add(new BasicNameValuePair("osver", Build.VERSION.RELEASE));
        nameValuePairs.add(new BasicNameValuePair("devmdl", Build.MODEL));

        try {
            request.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

            // Only the status code is returned, as in "Status:200"; SendRegIdRunnable strips the
            // prefix to check it, and the response body is never read.
            return "Status:" + client.execute(request).getStatusLine().getStatusCode();
        } catch (Exception e) {
            // Any failure becomes "Error:" plus the message (for example "Error:null" when there
            // is none), and SendRegIdRunnable looks for this prefix.
            return "Error:" + e.getMessage();
        } finally {
            if (request != null) {
                // Aborting the request and shutting down the connection manager release the
                // connection on both the success and the failure path.
                request.abort();
            }
            client.getConnectionManager().shutdown();
        }
    }

    /**
     * バイブレーション設定
     */
    public static void setVibrationTime(int vibration) {
        vibrationTime = vibration;
    }

    /**
     * 通知アイコン設定
     */
    public static void setNotificationIcon(int notifyIcon) {
        notificationIcon = notifyIcon;
    }

    /**
     * プッシュ有効フラグの設定
     */
    public static void setPushEnabled(boolean enabled) {
        pushEnabled = enabled;
    }

    /**
     * レビュー有効フラグの設定
     */
    public static void setReviewEnabled(boolean enabled) {
        reviewEnabled = enabled;
    }

    /**
     * 情報チェックフラグの設定
     */
    public static void setInfoEnabled(boolean enabled) {
        infoEnabled = enabled;
    }

    /**
     * SENDERID設定
     */
    public static void setSenderId(String aSenderId) {
        senderId = aSenderId;
    }

    /**
     * 設定を保存
     *
     * @param activity アクティビティ
     */
    public static void saveSettings(Activity activity) {
        // SharedPreferences設定
        SharedPreferences sp = activity.getSharedPreferences("Review", Context.MODE_PRIVATE);
        // Uses the same "Review" file as the counters and flags, so these keys share it with
        // ReviewCount, TotalCount and PopupFlg.
        SharedPreferences.Editor edit = sp.edit();

        // 設定保存
        edit.putString("MainClsName", activity.getClass().getName());
        edit.putString("MainSenderID", senderId);
        edit.putInt("MainVibrationTime", vibrationTime);
        // The key is spelled exactly as written, and any code that reads it back must use the same
        // spelling.
        edit.putInt("MainNotificstionIcon", notificationIcon);
        edit.putBoolean("MainPushFlg", pushEnabled);
        edit.putBoolean("MainReviewFlg", reviewEnabled);
        edit.putBoolean("MainInfoFlg", infoEnabled);

        // 設定確定（コミット）
        edit.commit();
    }

    /**
     * アプリレビューダイアログを表示する必要があればダイアログを表示する
     */
    public static void showReviewIfNeeded(Context context, Activity activity) {
        // レビュー機能有効化確認
        if (reviewEnabled) {
            // カウントアップ
            incrementReviewCount(context);

            // レビュー表示回数チェック
            SharedPreferences sp = activity.getSharedPreferences("Review", Context.MODE_PRIVATE);
            // The count was incremented just above, so the first call reads 1.
            int count = sp.getInt("ReviewCount", 0);
            // A review button sets PopupFlg to 1, and from then on no prompt is shown.
            int popupStatus = sp.getInt("PopupFlg", 0);

            // 表示回数で判定
            if (popupStatus == 0) {
                // The prompt appears only on the 5th, 15th and 25th counted call; for example, a
                // stored 4 becomes 5 and shows it. After 25 the counter keeps growing and never
                // matches again.
                if (count == 5 || count == 15 || count == 25) {
                    try {
                        // The dialog is posted to the UI thread, so this method can be called from
                        // any thread.
                        activity.runOnUiThread(new ReviewDialog(activity));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * 情報チェックを必要があれば実施
     */
    public static void showNewInfoIfNeeded(Context context, Activity activity) {
        // 情報チェック機能有効化確認
        if (infoEnabled) {
            // カウントアップ
            incrementTotalCount(context);

            // 情報チェック自動表示回数チェック
            SharedPreferences sp = activity.getSharedPreferences("Review", Context.MODE_PRIVATE);
            int totalCount = sp.getInt("TotalCount", 0);
            // The count is incremented before this check, so the task runs from the third counted
            // call onward (for example, 3 > 2).
            if (totalCount > 2) {
                try {
                    new InfoPopupTask(activity).execute(context);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * カウントアップ
     *
     * @param context   コンテキスト
     */
    public static void incrementReviewCount(Context context) {
        SharedPreferences sp = context.getSharedPreferences("Review", Context.MODE_PRIVATE);
        int count = sp.getInt("ReviewCount", 0);
        count++;
        SharedPreferences.Editor edi = sp.edit();
        edi.putInt("ReviewCount", count);
        // A synchronous commit makes the new value visible to the read that showReviewIfNeeded
        // performs right after this call.
        edi.commit();
    }

    /**
     * カウントアップ
     *
     * @param   context コンテキスト
     */
    public static void incrementTotalCount(Context context) {
        SharedPreferences sp = context.getSharedPreferences("Review", Context.MODE_PRIVATE);
        int count = sp.getInt("TotalCount", 0);
        count++;
        SharedPreferences.Editor edi = sp.edit();
        edi.putInt("TotalCount", count);
        // The synchronous commit lets showNewInfoIfNeeded read the updated TotalCount immediately.
        edi.commit();
    }

    /**
     * カウントアップ
     *
     * @param   context コンテキスト
     */
    public static void incrementInfoCount(Context context) {
        SharedPreferences sp = context.getSharedPreferences("Review", Context.MODE_PRIVATE);
        int count = sp.getInt("InfoCount", 0);
        count++;
        SharedPreferences.Editor edi = sp.edit();
        edi.putInt("InfoCount", count);
        edi.commit();
    }

    // サーバーから新着メッセージを確認する
    public static String fetchNewInfo(Context context) {
        // Setup HTTP
        HttpURLConnection con = null;
        PrintStream ps = null;
        String encoded;
        // Starts empty, so any failure path returns "" rather than null.
        String result = "";

        try {
            // サーバーエンドポイント
            URL url = new URL("https://push-server.example/and_manage/getnewinfo.php");

            // URL接続を開く
            con = (HttpURLConnection) url.openConnection();

            // サーバーとの接続タイムアウトを設定
            con.setConnectTimeout(20000);
            // サーバーから受信のタイムアウトを設定
            con.setReadTimeout(20000);

            // OUTPUT設定
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

            // リクエスト文字列作成
            encoded = "pkgname=" + URLEncoder.encode(context.getPackageName(), "UTF-8");

            // サーバーに送信
            ps = new PrintStream(con.getOutputStream());
            ps.print(encoded);

            //サーバーからのレスポンスを得る
            int status = con.getResponseCode();
            // Only HTTP 200 yields a body; any other status reads the error stream and is thrown
            // as an IOException.
            if (HttpURLConnection.HTTP_OK == status) {
                try {
                    // 成功したら読み取り
                    result = readStream(con.getInputStream());
                } catch(Exception e) {
                    e.printStackTrace();
                }
            } else {
                // エラー処理
                // エラーレスポンス取得
                String message = readStream(con.getErrorStream());
                // This exception is caught just below and only printed, so callers see an empty
                // string for every failure.
                throw new IOException("status = " + status + ", message = " + message);
            }
        } catch (Exception e) {
            // Exceptions never leave this method; they are logged and the current result is
            // returned.
            e.printStackTrace();
        } finally {
            // サーバーとの接続をクローズ
            try {
                // クローズ処理
                if (con != null) {
                    con.disconnect();
                }
                if (ps != null) {
                    ps.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * デバイス登録リクエスト
     */
    @SuppressWarnings("unchecked")
    public static void registerInBackground(Context context) {
        // The three nulls fill the Void varargs, and doInBackground ignores them.
        new RegisterTask(context).execute(null, null, null);
    }

    /**
     * デバイス登録IDを取得
     *
     * @param   context コンテキスト
     * @return  登録ID
     */
    public static String getRegistrationId(Context context) {
        // 設定から登録IDを取得
        SharedPreferences prefs = getPreferences(context);
        // The ID is read from the file that getPreferences names after the context's class, not
        // from the "Review" file.
        String regId = prefs.getString("REGISTRATIONID", "");

        // 登録IDが未保存だった場合空文字にする
        if (regId.length() == 0) {
            Log.i("PushSDKAndroid", "Registration not found.");
            regId = "";
        } else {
            // アプリのバージョンを確認
            int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
            int currentVersion = getAppVersion(context);
            // After an app update the cached ID is treated as missing, and registerOnServer then
            // registers again.
            if (registeredVersion != currentVersion) {
                Log.i("PushSDKAndroid", "App version changed.");
                regId = "";
            }
        }
        return regId;
    }

    /**
     * デバイス登録IDを設定に保存
     *
     * @param   context コンテキスト
     * @param   regId   登録ID
     */
    public static void saveRegistrationId(Context context, String regId) {
        // セティング取得
        SharedPreferences prefs = getPreferences(context);
        // The current versionCode is saved alongside the ID so that getRegistrationId can detect
        // an app update.
        int appVersion = getAppVersion(context);

        // アプリのバージョンと登録IDを設定に保存
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("REGISTRATIONID", regId);
        editor.putInt("appVersion", appVersion);
        editor.commit();

        // サーバーにも登録
        new Thread(new SendRegIdRunnable(regId, context)).start();
    }

    /**
     * 設定インスタンスを取得
     *
     * @param   context コンテキスト
     * @return  設定インスタンス
     */
    public static SharedPreferences getPreferences(Context context) {
        // The file name comes from the context's class, so saving and reading must use contexts of
        // the same class; the callers shown here pass the application context.
        return context.getSharedPreferences(context.getClass().getSimpleName(), Context.MODE_PRIVATE);
    }

    /**
     * アプリのバージョンを取得
     *
     * @param   context コンテキスト
     * @return  アプリバージョン
     */
    public static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Failing to look up the app's own package is turned into an unchecked exception.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Google Play Servicesが利用できるかどうかのチェック
     */
    public static boolean checkPlayServices(Activity activity, Context context) {
        Log.v("PushSDKAndroid", "checkPlayServices");
        // A recoverable error shows Google's dialog with request code 9000, and a non-recoverable
        // one logs and finishes the activity; both return false.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, activity, 9000).show();
            } else {
                String errorMessage  = "Play\u30B5\u30FC\u30D3\u30B9\u304C\u30B5\u30DD\u30FC\u30C8\u3055\u308C\u3066\u3044\u306A\u3044\u7AEF\u672B\u3067\u3059";
                Log.i("PushSDKAndroid", errorMessage);
                activity.finish();
            }
            return false;
        } else {
            Log.v("PushSDKAndroid", "checkPlayServices is true");
        }
        return true;
    }

    /**
     * 登録状態を確認して登録されていなかったら登録リクエストを行う
     *
     * @param activity
     */
    public static void registerOnServer(Activity activity) {
        Log.v("PushSDKAndroid", "registerOnServer");
        if (checkPlayServices(activity, activity.getApplicationContext())) {
            // The application context is passed throughout, so getPreferences resolves the same
            // file that RegisterTask later writes.
            gcmInstance = GoogleCloudMessaging.getInstance(activity.getApplicationContext());
            registrationId = getRegistrationId(activity.getApplicationContext());

            // An empty ID means none was saved or the app version changed, so a new registration
            // starts.
            if (registrationId.length() == 0) {
                registerInBackground(activity.getApplicationContext());
            } else {
                Log.v("PushSDKAndroid", "Registration ID : " + registrationId);
            }
        } else {
            Log.i("PushSDKAndroid", "Google Play Services APK\u304C\u898B\u3064\u304B\u308A\u307E\u305B\u3093");
        }
    }

    /**
     * ノティフィケーションを消す
     *
     * @param context
     * @param activity
     */
    public static void cancelNotification(Context context, Activity activity) {
        if (pushEnabled) {
            SharedPreferences sp = context.getSharedPreferences("Review", Context.MODE_PRIVATE);
            // PUSHSTARTFLG is stored as the string "1" or "0", and only "1" triggers the cleanup.
            String pushStartFlag = sp.getString("PUSHSTARTFLG", "0");
            if (pushStartFlag.equals("1")) {
                NotificationManager nm
                        = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

                // Cancels the stored notification ID (default 0), then resets both the static
                // field and the stored value to 0.
                int nid = sp.getInt("NotificationID", 0);
                nm.cancel(nid);
                notificationId = 0;

                // PUSHSTARTFLG is left set here; showIntroActivity clears it, so this method must
                // run before showIntroActivity for both to act on the same flagged start.
                SharedPreferences.Editor edit = sp.edit();
                edit.putInt("NotificationID", 0);
                edit.commit();
            }
        }
    }

    /**
     * Web画面の表示
     *
     * @param activity
     */
    public static void showIntroActivity(Activity activity) {
        if (pushEnabled) {
            SharedPreferences sp = activity.getSharedPreferences("Review", Context.MODE_PRIVATE);
            String pushStartFlag = sp.getString("PUSHSTARTFLG", "0");
            if (pushStartFlag.equals("1")) {
                Intent intent = new Intent(activity, GCMWebIntroActivity.class);
                // FLAG_ACTIVITY_NO_USER_ACTION keeps the calling activity's onUserLeaveHint from
                // firing for this launch.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                activity.startActivity(intent);

                SharedPreferences.Editor edit = sp.edit();
                // Resetting the flag to "0" means the intro screen opens once per flagged start.
                edit.putString("PUSHSTARTFLG", "0");
                edit.commit();
            }
        }
    }
}
