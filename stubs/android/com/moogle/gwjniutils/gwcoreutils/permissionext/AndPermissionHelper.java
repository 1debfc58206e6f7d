// Stand-in for the SDK's permission helper, which can't be had here: it asks the activity for the
// permissions that the app's manifest requests and reports one outcome from what is then granted.
package com.moogle.gwjniutils.gwcoreutils.permissionext;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public class AndPermissionHelper {
    private static final int REQUEST_CODE = 1;

    public static void autoRequestPermission(Activity activity, PermissionListener listener) {
        List<String> requested = new ArrayList<>();
        try {
            PackageInfo info = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) {
                for (String permission : info.requestedPermissions) {
                    requested.add(permission);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (requested.isEmpty()) {
            listener.onNoPermissionSucceed(requested);
            return;
        }
        List<String> missing = new ArrayList<>();
        for (String permission : requested) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (!missing.isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(missing.toArray(new String[0]), REQUEST_CODE);
        }
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        for (String permission : requested) {
            if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                granted.add(permission);
            } else {
                denied.add(permission);
            }
        }
        if (denied.isEmpty()) {
            listener.onAlwaysSucceed(granted);
        } else if (granted.isEmpty()) {
            listener.onAlwaysDenied(denied);
        } else {
            listener.onPartialSucceed(granted, denied);
        }
    }
}
