/*
 * Shows a splash image from assets for three seconds, then asks for runtime permissions through
 * AndPermissionHelper. Whatever the permission outcome, it launches the activity class named in
 * the app's "gameworks_jump_activity" manifest metadata and finishes itself. The back key is
 * swallowed for the whole splash. The base context is rebuilt with a font scale of 1, so the
 * system font size setting does not resize its text.
 */
package com.valbevan.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import com.moogle.gameworks_payment_java.utility.GLog;
import com.moogle.gwjniutils.gwcoreutils.permissionext.AndPermissionHelper;
import com.moogle.gwjniutils.gwcoreutils.permissionext.PermissionListener;
import com.moogle.unitybridge.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class SplashActivity extends Activity {
    /**
     * Duration of wait
     **/
    private final int SPLASH_DISPLAY_LENGTH = 3000;

    /**
     * Created inside the runnable on the UI thread, so the delayed task also runs on the UI
     * thread.
     */
    private Handler handler;

    ImageView imgView;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_splash_launcher);
        imgView = findViewById(R.id.splashView);
        imgView.setVisibility(View.VISIBLE);
        imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // onCreate already runs on the UI thread, so runOnUiThread executes this runnable
        // immediately instead of queuing it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getImageResource("pujia8_splash.png", imgView);
                GLog.Log("SplashActivity", "Loading splash");
                handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("SplashLauncherActivity", "Loading completed.");
                        requestPermission(SplashActivity.this);
                    }
                }, SPLASH_DISPLAY_LENGTH);
            }
        });
    }

    protected void attachBaseContext(Context newBase) {
        // Copies the current configuration and forces fontScale to 1 before building the context,
        // so sp-sized text renders at the same size for any system font setting.
        Configuration configuration = new Configuration(newBase.getResources().getConfiguration());
        configuration.fontScale = 1f;
        Context newContext = newBase.getApplicationContext().createConfigurationContext(configuration);
        super.attachBaseContext(newContext);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Consuming back keeps the user on the splash until the jump to the game.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Never throws. A failure to open the asset is only printed, and any exception while decoding,
     * setting the bitmap or closing the stream is caught by the outer block.
     */
    public void getImageResource(String fileName, ImageView imgView) {
        try {
            InputStream is = null;
            try {
                is = getAssets().open(fileName);
            } catch (IOException e) {
                e.printStackTrace();
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
            imgView.setImageBitmap(bitmap);
            if (is != null) {
                is.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void reqPermissions() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                requestPermission(SplashActivity.this);
            }
        });
    }

    private void game_StartMainActivity() {
        try {
            Intent intent = new Intent();
            intent.setAction("android.intent.action.MAIN");
            intent.setPackage(getPackageName());
            String jumpActivity = getJumpActivity();
            if (jumpActivity == null) {
                // Without the metadata entry it only logs and returns, so this activity stays
                // open.
                GLog.LogError("no gameworks_jump_activity found in metadata,exit");
                return;
            }

            intent.setClass(this, Class.forName(jumpActivity));
            // Finishing the splash keeps it off the back stack, so leaving the game does not
            // return to it.
            finish();
            startActivity(intent);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            // If the class named in the metadata does not exist, the splash closes without
            // starting anything.
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

    }

    private String getJumpActivity() {
        try {
            // Reads the metadata of this app's own package. It returns null if the package lookup
            // fails or the key holds no string.
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(this.getApplicationContext().getPackageName(), PackageManager.GET_META_DATA);
            return appInfo.metaData.getString("gameworks_jump_activity");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 动态权限获取
     *
     * @param activity
     */
    private void requestPermission(final Activity activity) {
        // All four outcomes call game_StartMainActivity, so the game starts whether permissions
        // are fully granted, partly granted, not needed or denied.
        PermissionListener rationaleListener = new PermissionListener() {
            @Override
            public void onAlwaysSucceed(List<String> listAlwaysGranted) {
                game_StartMainActivity();

            }

            @Override
            public void onPartialSucceed(List<String> listAlwaysGranted, List<String> listAlwaysDenied) {
                game_StartMainActivity();

            }

            @Override
            public void onNoPermissionSucceed(List<String> listNoPermission) {
                game_StartMainActivity();

            }

            @Override
            public void onAlwaysDenied(List<String> listAlwaysDenied) {
                game_StartMainActivity();
            }
        };
        // 申请权限。
        AndPermissionHelper.autoRequestPermission(activity
                , rationaleListener);
    }

    private void showToast(final Activity context, final CharSequence toast) {
        // A null context or null text is ignored. Otherwise the toast is posted to the context's
        // UI thread, so callers on any thread can use this method.
        if (context == null || toast == null) {
            return;
        }
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void showPermissionSettings(Context context) {
    }

}
