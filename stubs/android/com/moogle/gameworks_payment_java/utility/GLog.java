// Stand-in for the payment SDK's log helper, which can't be had here: it writes to android.util.Log.
package com.moogle.gameworks_payment_java.utility;

import android.util.Log;

public class GLog {
    private static final String TAG = "GLog";

    public static void Log(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void LogError(String msg) {
        Log.e(TAG, msg);
    }
}
