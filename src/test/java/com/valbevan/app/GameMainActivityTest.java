/*
 * Robolectric tests of GameMainActivity's key handling. The Home key is simulated by the
 * system-dialog broadcast with reason "homekey", and it must set the static inst_Enable flag only
 * while the activity is resumed. Back must show a toast the first time and finish the activity the
 * second time.
 */
package com.valbevan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GameMainActivityTest {

    private static void pressHome(GameMainActivity activity) {
        activity.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        // sendBroadcast only queues delivery on the main looper. Idling the looper runs the
        // receiver before the assertions that follow.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void homeKeyIsHeardOnlyWhileResumed() {
        ActivityController<GameMainActivity> controller = Robolectric.buildActivity(GameMainActivity.class).setup();
        // The flag is static and keeps its value between steps, so it is reset before each press
        // to show that this press is what set it.
        GameMainActivity.inst_Enable = false;
        pressHome(controller.get());
        assertTrue(GameMainActivity.inst_Enable);

        // After pause the broadcast must no longer reach the activity, so the flag is expected to
        // stay false.
        controller.pause();
        GameMainActivity.inst_Enable = false;
        pressHome(controller.get());
        assertFalse(GameMainActivity.inst_Enable);
    }

    @Test
    public void backTwiceLeavesTheGame() {
        GameMainActivity activity = Robolectric.buildActivity(GameMainActivity.class).setup().get();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals("再按一次退出键离开游戏", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // No time passes between the two presses, and the second one must finish the activity.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertTrue(activity.isFinishing());
    }
}
