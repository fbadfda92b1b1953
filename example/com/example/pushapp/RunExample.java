/*
 * Runs the example app under Robolectric against the local PushServer, launching MainActivity as
 * many times as the launches system property says (default 1). After each launch it prints the
 * server's device records and every dialog shown. Background tasks wait on a paused executor and
 * are run by hand after each launch. The main looper is then idled so that their results reach the
 * UI.
 */
package com.example.pushapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.provider.Settings;

import com.nordavex.pushsdkandroid.PushManager;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import pushserver.PushServer;

/**
 * 例の実行: 端末（Robolectric）の上で MainActivity を起動し、SDK がしたことを表示する。テストではない。
 * mvn -q -Pexample test -Dlaunches=3
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {

    @Test
    public void run() throws Exception {
        Path data = Paths.get("example/data");
        HttpServer server = PushServer.start(data);
        PausedExecutorService background = new PausedExecutorService();
        // Routes AsyncTask work to this paused executor, so nothing runs in the background until
        // runAll is called inside the loop.
        ShadowPausedAsyncTask.overrideExecutor(background);

        // 端末: Play services アプリと端末ID
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        // The SDK checks for the Play services package; without it, registration stops at an error
        // dialog, as RegistrationTest shows.
        shadowOf(app.getPackageManager()).installPackage(playServices);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "example-device");

        int launches = Integer.parseInt(System.getProperty("launches", "1"));
        for (int launch = 1; launch <= launches; launch++) {
            // Clears the previous launch's dialogs so the printout lists only this launch's.
            ShadowDialog.reset();
            Robolectric.buildActivity(MainActivity.class).setup();
            background.runAll();
            shadowOf(app.getMainLooper()).idle();

            // 登録IDのサーバー送信は別スレッド: サーバーの記録に載るまで待つ
            String regId = PushManager.getRegistrationId(app);
            Path devices = data.resolve("devices.tsv");
            // Polls at most 100 times at 100 ms, about 10 seconds, then prints whatever is there
            // even if the ID never arrived.
            for (int i = 0; i < 100 && !(Files.exists(devices) && Files.readString(devices).contains(regId)); i++) {
                Thread.sleep(100);
            }
            System.out.println("launch " + launch + ": push server devices.tsv: "
                    + (Files.exists(devices) ? Files.readString(devices).trim() : "(none)"));
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                System.out.println("launch " + launch + ": dialog: " + shadowOf((AlertDialog) dialog).getTitle()
                        + " / " + shadowOf((AlertDialog) dialog).getMessage());
            }
        }
        // Stops the server, waiting at most one second for open exchanges.
        server.stop(1);
    }
}
