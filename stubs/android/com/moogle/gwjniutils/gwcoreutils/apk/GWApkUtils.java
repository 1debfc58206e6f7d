// Stand-in for the SDK's package helper, which can't be had here: asks PackageManager whether a
// package is installed, and ends the app's own process.
package com.moogle.gwjniutils.gwcoreutils.apk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

public class GWApkUtils {
    public static boolean isAppOnDevice(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void execApplicationQuit() {
        Process.killProcess(Process.myPid());
    }
}
