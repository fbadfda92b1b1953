/*
 * Tests that showNewInfoIfNeeded fetches and shows news only from the third launch. Each test
 * starts the local HTTPS server on a temporary folder, routes AsyncTask work to a paused executor
 * and sets up the SDK on a bare activity. The news is a file the server reads per package name,
 * and launches are counted in the Review preference TotalCount.
 */
package com.nordavex.pushsdkandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import pushserver.PushServer;

/**
 * 新着情報ポップアップ（showNewInfoIfNeeded）のテスト（サーバーの代替は HTTPS だけを受ける）
 */
@RunWith(RobolectricTestRunner.class)
public class NewInfoTest {
    @Rule
    public TemporaryFolder data = new TemporaryFolder();

    private final PausedExecutorService executor = new PausedExecutorService();
    private HttpServer server;
    private Activity activity;
    private Path info;

    @Before
    public void setUp() throws Exception {
        server = PushServer.start(data.getRoot().toPath());
        ShadowPausedAsyncTask.overrideExecutor(executor);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        PushManager.setup(Activity.class, "sender-1", 10, android.R.drawable.ic_dialog_info, true, true, true, activity);
        // Only the path is built here, so each test decides whether the news file exists.
        info = data.newFolder("info").toPath().resolve(activity.getPackageName() + ".txt");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** 3回目の起動からサーバーの新着情報を取得してダイアログで表示する */
    @Test
    public void showsNewsFromThirdLaunch() throws Exception {
        Files.writeString(info, "新機能を追加しました。\nぜひお試しください。");

        PushManager.showNewInfoIfNeeded(activity, activity);
        PushManager.showNewInfoIfNeeded(activity, activity);
        // Two launches must not queue a fetch, since news appears only from the third.
        assertFalse(executor.hasQueuedTasks());

        AlertDialog dialog = showOnThirdLaunch();
        assertEquals("新機能を追加しました。\nぜひお試しください。", shadowOf(dialog).getMessage().toString());
        // InfoCount rises by one for each dialog shown.
        assertEquals(1, activity.getSharedPreferences("Review", 0).getInt("InfoCount", 0));
    }

    /** 新着情報がない、またはサーバーがエラーを返すときは何も表示しない */
    @Test
    public void showsNothingWithoutNewsOrOnServerError() throws Exception {
        assertNull(showOnThirdLaunch());

        // A directory where the file is expected makes the server's read throw, so it answers 500.
        Files.createDirectory(info); // 読めない新着情報: サーバーは500を返す
        assertNull(showOnThirdLaunch());
    }

    /** 3回目の起動まで進め、取得処理を走らせて表示されたダイアログを返す */
    private AlertDialog showOnThirdLaunch() {
        ShadowAlertDialog.reset();
        // Calls the SDK once per pass until the stored launch count reaches 3.
        while (activity.getSharedPreferences("Review", 0).getInt("TotalCount", 0) < 3) {
            PushManager.showNewInfoIfNeeded(activity, activity);
        }
        // Runs the queued fetch, which makes the HTTPS call, then idles the main looper so that
        // onPostExecute shows the dialog.
        executor.runAll();
        shadowOf(activity.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
