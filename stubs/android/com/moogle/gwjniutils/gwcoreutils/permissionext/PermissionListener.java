// Stand-in for the SDK's permission callback interface, which can't be had here: the four outcomes
// that AndPermissionHelper reports, as SplashActivity implements them.
package com.moogle.gwjniutils.gwcoreutils.permissionext;

import java.util.List;

public interface PermissionListener {
    void onAlwaysSucceed(List<String> listAlwaysGranted);

    void onPartialSucceed(List<String> listAlwaysGranted, List<String> listAlwaysDenied);

    void onNoPermissionSucceed(List<String> listNoPermission);

    void onAlwaysDenied(List<String> listAlwaysDenied);
}
