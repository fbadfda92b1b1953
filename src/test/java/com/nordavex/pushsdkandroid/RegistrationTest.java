/*
 * Tests registerOnServer against the local HTTPS server. With the Play services package installed,
 * the first call registers with GoogleCloudMessaging, stores the ID and posts it to regdevice.php.
 * Later calls reuse the stored ID unless the app version changed, and without the package an error
 * dialog appears. Registration runs as an AsyncTask on a paused executor, while the post to the
 * server runs on another thread, so the tests poll devices.tsv.
 */
package com.nordavex.pushsdkandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import pushserver.PushServer;

/**
 * 端末登録（registerOnServer）のテスト（サーバーの代替は HTTPS だけを受ける）
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    @Rule
    public TemporaryFolder data = new TemporaryFolder();

    private final PausedExecutorService executor = new PausedExecutorService();
    private HttpServer server;
    private Path devices;
    private Application app;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = PushServer.start(data.getRoot().toPath());
        devices = data.getRoot().toPath().resolve("devices.tsv");
        ShadowPausedAsyncTask.overrideExecutor(executor);
        app = RuntimeEnvironment.getApplication();
        // This fixed ANDROID_ID becomes the duid that the server keys its rows by, checked as
        // device-1 in assertRecorded.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        PushManager.setup(Activity.class, "sender-1", 10, android.R.drawable.ic_dialog_info, true, true, true, activity);
    }

    @After
    public void tearDown() {
        server.stop(1);
    }

    /** 登録IDを取得して保存し、サーバーに送る。2回目は保存済みのIDを使い、何も送らない */
    @Test
    public void registersOnceThenReusesStoredId() throws Exception {
        installPlayServices();

        PushManager.registerOnServer(activity);
        String regId = awaitRegistration();
        // Registration IDs here are the sender ID, a colon and a random UUID.
        assertTrue(regId.startsWith("sender-1:"));

        PushManager.registerOnServer(activity);
        // No queued task shows the stored ID was reused instead of being registered again.
        assertFalse(executor.hasQueuedTasks());
        assertEquals(regId, PushManager.registrationId);
        assertRecorded(regId);
    }

    /** 別のアプリバージョンで保存されたIDは使わず、登録し直す */
    @Test
    public void registersAgainAfterAppVersionChange() throws Exception {
        installPlayServices();
        // Seeds an ID saved under appVersion 99, which the test treats as another app version, so
        // registerOnServer must register anew.
        PushManager.getPreferences(app).edit().putString("REGISTRATIONID", "old-id").putInt("appVersion", 99).commit();

        PushManager.registerOnServer(activity);
        assertNotEquals("old-id", awaitRegistration());
    }

    /** Play servicesがなければ登録せず、エラーダイアログを出す */
    @Test
    public void withoutPlayServicesShowsErrorDialog() {
        PushManager.registerOnServer(activity);

        // Without the package, the error dialog appears at once and no task is queued.
        assertFalse(executor.hasQueuedTasks());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    private void installPlayServices() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** 登録タスクを走らせ、サーバーへの送信（別スレッド）が記録されるまで待って、保存された登録IDを返す */
    private String awaitRegistration() throws Exception {
        executor.runAll();
        String regId = PushManager.getRegistrationId(app);
        // Polls at most 200 times at 50 ms, about 10 seconds, for the background post to reach the
        // file.
        for (int i = 0; i < 200 && !(Files.exists(devices) && Files.readString(devices).contains(regId)); i++) {
            Thread.sleep(50);
        }
        assertRecorded(regId);
        return regId;
    }

    /** サーバーの devices.tsv がこの端末とアプリの登録IDを1行だけ持つ */
    private void assertRecorded(String regId) throws Exception {
        // One line only, because the server replaces any row with the same duid and package. A row
        // holds duid, registration ID and package, then OS version and model.
        List<String> lines = Files.readAllLines(devices);
        assertEquals(1, lines.size());
        assertTrue(lines.get(0).startsWith("device-1\t" + regId + "\t" + app.getPackageName() + "\t"));
    }
}
