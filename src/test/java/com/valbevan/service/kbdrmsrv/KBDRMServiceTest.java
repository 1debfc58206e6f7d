/*
 * Robolectric tests of KBDRMService against a StandInServer on a free loopback port. setUp starts
 * the server with stubs/kbdrm-data.json and points HttpHelper at it through the kbdrmsrv.server
 * property. tearDown stops the server, clears the property and disposes the KBDRMServiceImpl
 * singleton. check turns the callback of simpleCheck into a "status url" string, and awaitAlert
 * polls for the dialog that is shown when no callback is given. Packages installed on the shadow
 * PackageManager decide the DRM outcome, and the bundle ID given to initialize selects the update
 * answer.
 */
package com.valbevan.service.kbdrmsrv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Process;

import com.valbevan.app.GameMainActivity;
import com.valbevan.service.kbdrmsrv.impl.FVersion;
import com.valbevan.service.kbdrmsrv.impl.HttpHelper;
import com.valbevan.service.kbdrmsrv.impl.KBDRMServiceImpl;
import com.valbevan.service.kbdrmsrv.impl.OnCheckResultCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class KBDRMServiceTest {
    private static final String GAME_ID = "1001";
    /**
     * The game page that the tests expect in the callback for NotInstallError and UnExpected, and
     * expect the not-installed dialog to open.
     */
    private static final String GAME_URL = "https://gamebox.example/game/1001";

    private StandInServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and getUrl reports the real one.
        server = new StandInServer(0, "stubs/kbdrm-data.json");
        System.setProperty(HttpHelper.SERVER_PROPERTY, server.getUrl());
        activity = Robolectric.buildActivity(GameMainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty(HttpHelper.SERVER_PROPERTY);
        // The singleton outlives each test. Disposing it here keeps one test's initialization and
        // status from reaching the next.
        KBDRMServiceImpl.getInstance().dispose();
    }

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // Adds the package to Robolectric's PackageManager, so that lookups by package name find
        // it.
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    /** Runs simpleCheck(activity, callback) and returns "status url" as the callback reports it. */
    private String check() throws InterruptedException {
        // The array holds the result because the anonymous callback can capture only final locals.
        // The latch lets the test thread wait for a callback that may arrive on another thread.
        final String[] result = new String[1];
        final CountDownLatch done = new CountDownLatch(1);
        KBDRMService.simpleCheck(activity, new OnCheckResultCallback() {
            @Override
            public void onStatusCallback(KBStatus status, String gameUrl) {
                result[0] = status + " " + gameUrl;
                done.countDown();
            }
        });
        // Waits up to 20 s, longer than the 10 s HTTP timeouts. A callback that never arrives
        // fails the test instead of hanging it.
        assertTrue(done.await(20, TimeUnit.SECONDS));
        return result[0];
    }

    private AlertDialog awaitAlert() throws InterruptedException {
        // Polls at most 400 times, 50 ms apart (20 s in all). Each round idles the main looper so
        // that work posted to it, such as showing the dialog, actually runs.
        for (int i = 0; i < 400 && ShadowAlertDialog.getLatestAlertDialog() == null; ++i) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        return dialog;
    }

    @Test
    public void drmCheckFollowsTheAppsOnTheDevice() throws Exception {
        KBDRMService.initialize(activity, GAME_ID);
        // No check has run yet, so the status right after initialize is None.
        assertEquals(KBStatus.None, KBDRMService.getStatus());
        assertEquals("NotInstallError " + GAME_URL, check());
        assertEquals(KBStatus.NotInstallError, KBDRMService.getStatus());

        // Once the game box package exists, the check passes with an empty URL.
        install("com.example.gamebox");
        assertEquals("Success ", check());
        assertEquals(KBStatus.Success, KBDRMService.getStatus());

        // The cheat package outweighs the installed game box: the result turns from Success to
        // UnExpected.
        install("com.example.gamecheat");
        assertEquals("UnExpected " + GAME_URL, check());
    }

    @Test
    public void updateCheckComparesTheVersionWithTheServers() throws Exception {
        install("com.example.gamebox");
        // The third argument is a bundle ID. These two IDs must lead to a forced update and an
        // optional update, and both point at the game-detail link for GAME_ID.
        KBDRMService.initialize(activity, GAME_ID, "com.valbevan.FightCrab.force");
        assertEquals("NeedForceUpdate opengamedetail://hykb?type=gamedetail&gameld=" + GAME_ID, check());

        KBDRMService.initialize(activity, GAME_ID, "com.valbevan.FightCrab.notify");
        assertEquals("NotifyUpdate opengamedetail://hykb?type=gamedetail&gameld=" + GAME_ID, check());

        // An unknown bundle answers code 96: no update is reported.
        KBDRMService.initialize(activity, GAME_ID, "com.example.unknown");
        assertEquals("Success ", check());
    }

    @Test
    public void webErrorWithoutNetworkInitialisationOrServers() throws Exception {
        // Nothing has been initialized yet, and the check still calls back with WebError and an
        // empty URL.
        assertEquals("WebError ", check());

        KBDRMService.initialize(activity, GAME_ID);
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = manager.getActiveNetworkInfo();
        // Removing the active network makes HttpHelper.IsNetworkConnected return false. The saved
        // info is restored afterwards, so the last case reaches the stopped server.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertEquals("WebError ", check());

        shadowOf(manager).setActiveNetworkInfo(connected);
        // With the server stopped the request fails with an IOException, which also reports
        // WebError.
        server.stop();
        assertEquals("WebError ", check());
    }

    @Test
    public void alertsOpenTheGameOrQuitOnForcedUpdate() throws Exception {
        KBDRMService.initialize(activity, GAME_ID);
        // Without a callback, simpleCheck shows its result in a dialog that awaitAlert picks up.
        KBDRMService.simpleCheck(activity);
        AlertDialog dialog = awaitAlert();
        assertEquals(activity.getString(R.string.kbdrmsrv_title), shadowOf(dialog).getTitle().toString());
        assertEquals("请先安装游戏盒，再从游戏盒启动本游戏。", shadowOf(dialog).getMessage().toString());
        // On the not-installed dialog, the negative button must open GAME_URL and leave the
        // process running.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(GAME_URL, opened.getDataString());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        // Clears the earlier dialog so that awaitAlert waits for the new one instead of returning
        // the first.
        ShadowAlertDialog.reset();
        install("com.example.gamebox");
        KBDRMService.initialize(activity, GAME_ID, "com.valbevan.FightCrab.force");
        KBDRMService.simpleCheck(activity);
        dialog = awaitAlert();
        assertEquals("发现新版本，请更新后继续游戏。", shadowOf(dialog).getMessage().toString());
        assertEquals(activity.getString(R.string.kbdrmsrv_update_btn), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // ShadowProcess records the kill instead of ending the JVM, so the test can see that the
        // forced-update button quits the app.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void versionsCompareByNumberPartByPart() {
        assertTrue(new FVersion("16").isLargeThan("15"));
        assertTrue(new FVersion("1.2.10").isLargeThan("1.2.9"));
        assertTrue(new FVersion("1.0.1").isLargeThan("1"));
        // The parts are compared as numbers: 1 < 15 at the first part decides "1.0" against "15".
        // A trailing 0 equals a missing part, so "1.2" against "1.2.0" gives false.
        assertFalse(new FVersion("1.0").isLargeThan("15"));
        assertFalse(new FVersion("1.2").isLargeThan("1.2.0"));
    }

    @Test
    public void appFactsComeFromTheManifest() {
        // Each value is read from the running app through the activity, so these expectations
        // follow the test build's package name, channel entry and version.
        assertEquals("com.valbevan.FightCrab", KBDRMService.GetBundleID(activity));
        assertEquals("channel_google", KBDRMService.GetChannelID(activity));
        assertEquals("15", KBDRMService.getVersionCode(activity));
        assertEquals("1.2.9", KBDRMService.getVersionName(activity));
    }
}
