// Stand-in for the payment SDK, which is not rebuilt here: it makes no purchase and reports nothing
// paid. onKeyDown with the Back key ends the game by finishing the activity given to Initalize.
package com.moogle.gameworks_payment_java;

import android.app.Activity;
import android.view.KeyEvent;

public class Elysium {
    private static Activity sActivity;

    public static void Initalize(Activity activity) {
        sActivity = activity;
    }

    public static void EnableDebug(boolean enable) {
    }

    public static void FastSafeCheck() {
    }

    public static void onActivityStart() {
    }

    public static void onActivityStop() {
    }

    public static void onActivityDestroy() {
    }

    public static void onActivityPause() {
    }

    public static void onActivityResume() {
    }

    public static void onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && sActivity != null) {
            sActivity.finish();
        }
    }
}
