/*
 * Tests when showReviewIfNeeded asks for a review and what each button does, with launches counted
 * in the Review preference ReviewCount. The prompt first comes at launch 5, and "Later" moves it
 * to 15 and then 25, where "Later" sets PopupFlg to 1. The positive button opens the Play Store
 * page and, like "never again", stops further prompts.
 */
package com.nordavex.pushsdkandroid;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * レビュー依頼（showReviewIfNeeded）とそのボタンのテスト
 */
@RunWith(RobolectricTestRunner.class)
public class ReviewTest {
    private Activity activity;
    private SharedPreferences sp;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        PushManager.setup(Activity.class, "sender-1", 10, android.R.drawable.ic_dialog_info, true, true, true, activity);
        sp = activity.getSharedPreferences("Review", 0);
    }

    /** 5回目に表示し、「協力してあげる」でストアを開き、以降は表示しない */
    @Test
    public void fifthLaunchAsksAndPositiveOpensStore() {
        // Launches 1 to 5 from fresh preferences; only the fifth shows the dialog.
        assertEquals(Collections.singletonList(5), launchTo(5));
        assertEquals("レビューのお願い", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        click(AlertDialog.BUTTON_POSITIVE);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName()), store.getData());

        // Launches 6 to 25 show nothing, which covers both later prompt points, 15 and 25.
        assertEquals(Collections.emptyList(), launchTo(25));
    }

    /** 「後で」は5回目・15回目なら次に持ち越し、25回目なら止める */
    @Test
    public void laterPostponesUntilTwentyFifth() {
        assertEquals(Collections.singletonList(5), launchTo(5));
        click(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(Collections.singletonList(15), launchTo(15));
        click(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(Collections.singletonList(25), launchTo(25));
        assertEquals(0, sp.getInt("PopupFlg", 0));

        click(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(1, sp.getInt("PopupFlg", 0));
    }

    /** 「以降表示しない」で止める */
    @Test
    public void neverAgainStopsPrompt() {
        launchTo(5);
        click(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(Collections.emptyList(), launchTo(25));
    }

    /** count回目まで起動し、ダイアログが表示された回を返す */
    private List<Integer> launchTo(int count) {
        List<Integer> shown = new ArrayList<>();
        // The loop relies on each call raising ReviewCount. A launch counts as shown when
        // ShadowAlertDialog's latest dialog changed during the call.
        while (sp.getInt("ReviewCount", 0) < count) {
            AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
            PushManager.showReviewIfNeeded(activity, activity);
            if (ShadowAlertDialog.getLatestAlertDialog() != before) {
                shown.add(sp.getInt("ReviewCount", 0));
            }
        }
        return shown;
    }

    private void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idles the main looper so the click's work, such as starting the store activity, runs
        // before the checks.
        shadowOf(activity.getMainLooper()).idle();
    }
}
