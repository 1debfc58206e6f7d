/*
 * A single Robolectric test traces the launch path. The launcher intent must resolve to
 * SplashActivity, and its ImageView must hold a bitmap 64 pixels wide. Back must be consumed
 * without finishing the activity. GameMainActivity must be started, and the splash finished, 3000
 * ms after creation and not a millisecond earlier.
 */
package com.valbevan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.widget.ImageView;

import com.moogle.unitybridge.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void launcherShowsSplashSwallowsBackThenStartsGame() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());

        // The Robolectric clock stands still until the looper is idled, so this reading equals the
        // moment setup runs.
        long created = SystemClock.uptimeMillis();
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        ImageView splash = activity.findViewById(R.id.splashView);
        assertEquals(64, ((BitmapDrawable) splash.getDrawable()).getBitmap().getWidth());

        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(activity.isFinishing());

        // Idles up to created + 2999, which is 1 ms before the 3000 ms mark, after subtracting
        // time already passed. For example, with created at 100 and the clock at 100, it idles
        // 2999 ms, to 3099.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(created + 2999 - SystemClock.uptimeMillis()));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // One more millisecond reaches 3000 ms, where the start of GameMainActivity must already
        // have run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(GameMainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
