/*
 * Runs the Unity player and forwards each lifecycle callback to the Elysium and GWADBox classes.
 * While the activity is resumed, a HomeReceiverUtil receiver sets the static inst_Enable flag when
 * the home key is pressed. The back key needs two presses within two seconds: the first press
 * shows a toast, and the second is passed to Elysium.onKeyDown.
 */
package com.valbevan.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Toast;

import com.moogle.gameworks_adsdk.gwadsdkcore.GWADBox;
import com.moogle.gameworks_payment_java.Elysium;
import com.unity3d.player.UnityPlayerActivity;

public class GameMainActivity extends UnityPlayerActivity
{
    public static boolean inst_Enable = false;//广告
    public static boolean isfcm = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Elysium.Initalize and GWADBox.initialize run after super.onCreate, and EnableDebug and
        // FastSafeCheck are called only after Elysium has been initialized.
        super.onCreate(savedInstanceState);
        //初始化数鸽
        Elysium.Initalize(this);
        //初始化插屏
        GWADBox.initialize(this);
        Elysium.EnableDebug(false);
        Elysium.FastSafeCheck();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Replaces the stored intent so that a later getIntent call returns the newest intent
        // rather than the one that first started the activity.
        setIntent(intent);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        Elysium.onActivityStart();

        GWADBox.onStart(this);
    }

    @Override
    protected void onStop()
    {
        // On the way down the SDK hooks run before super, mirroring onStart and onResume, which
        // call them after super.
        Elysium.onActivityStop();

        GWADBox.onStop(this);
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        Elysium.onActivityDestroy();

        GWADBox.onDestroy(this);
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        Elysium.onActivityPause();

        // The receiver is registered in onResume and unregistered here, so it is only active while
        // the activity is in the foreground.
        HomeReceiverUtil.unregisterHomeKeyReceiver(this);
        GWADBox.onPause(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Elysium.onActivityResume();

        HomeReceiverUtil.registerHomeKeyReceiver(this, new HomeReceiverUtil.HomeKeyListener() {
            @Override
            public void homeKey() {
                inst_Enable = true;
            }
        });

        if (inst_Enable) {
            inst_Enable = false;

        }

        GWADBox.onResume(this);

    }

    /**
     * Time in milliseconds of the last back press that showed the toast; starting at 0 means the
     * first press always shows it.
     */
    private long mExitTime = 0;
    private void ForceExit(int keyCode, KeyEvent event)
    {
        // For example, a press at 10000 ms shows the toast and stores 10000. A press at 11500 ms
        // is 1500 ms later, so it goes to Elysium. A press at 12500 ms would show the toast again.
        if ((System.currentTimeMillis() - mExitTime) > 2000)
        {
            Toast.makeText(getApplicationContext(), "再按一次退出键离开游戏", Toast.LENGTH_SHORT).show();
            mExitTime = System.currentTimeMillis();
        }
        else
            Elysium.onKeyDown(keyCode, event);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // A repeat count of 0 ignores auto-repeat events while the key is held. Returning true
        // consumes the press, so the default back handling never runs.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0))
        {
            ForceExit(keyCode, event);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
