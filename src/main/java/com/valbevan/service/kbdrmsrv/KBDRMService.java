/*
 * Gives a static entry point that forwards initialization, status queries, checks and error alerts
 * to the shared KBDRMServiceImpl instance, plus helpers that read manifest meta-data and the
 * installed package version. The two-argument initialize resolves the bundle ID from meta-data
 * before delegating, and the three-argument form passes an empty channel name. The one-argument
 * simpleCheck sends each reported status into handleErrorAlert, and after the alert is dismissed a
 * NeedForceUpdate result makes the application quit.
 */
package com.valbevan.service.kbdrmsrv;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.moogle.gwjniutils.gwcoreutils.apk.GWApkUtils;
import com.valbevan.service.kbdrmsrv.impl.KBDRMServiceImpl;
import com.valbevan.service.kbdrmsrv.impl.OnCheckResultCallback;

public class KBDRMService {

    /**  Service Constances **/
    public static final  String  META_BUNDLE_ID = "gameworks_bundle_id";
    public static final  String  META_BUNDLE_HASH = "gameworks_bundle_hash";
    public static final  String META_CHANNEL_ID = "gameworks_channel_name";
    public static final String   DEBUG_TAG = "KBDRM";
    public static final String     SRV_VERSION = "1.0.0";
    /**
     * Value GetChannelID returns when the channel key is absent or the package lookup fails.
     */
    public static final  String CHANNEL_NAME_UNKNOWN  = "unknown";
    /** 简单初始化方法 */
    public static void initialize(Activity activity, String keyCode){
        // The bundle ID comes from the gameworks_bundle_id meta-data entry, falling back to the
        // package name.
        initialize(activity, keyCode, GetBundleID(activity));
        Log.w(DEBUG_TAG, "KBDRMService Initialized (Ver " +  SRV_VERSION);
    }

    /** 同上，带 bundleID
     */
    public static void initialize(Activity activity, String keyCode, String bundleID){
        // Channel name is sent as an empty string here, not the CHANNEL_NAME_UNKNOWN value that
        // GetChannelID would supply.
        KBDRMServiceImpl.getInstance().initialize(activity, keyCode, bundleID, "");
    }

    public static KBStatus getStatus() {
        return KBDRMServiceImpl.getInstance().getStatus();
    }
    public static void initialize(Activity activity, String keyCode, String bundleID, String channelName){
        KBDRMServiceImpl.getInstance().initialize(activity, keyCode, bundleID, channelName);
    }

    public static void simpleCheck(Activity activity, final OnCheckResultCallback callBack){
        KBDRMServiceImpl.getInstance().simpleCheck(activity, callBack);
    }

    public static  void simpleCheck(final Activity activity){
      simpleCheck(activity, new OnCheckResultCallback() {
          @Override
          public void onStatusCallback(KBStatus status, String detail) {
              // The handler captures status, so only a NeedForceUpdate result quits the app; any
              // other status just closes the alert.
              IErrorAlertDialogHandler _handler = new IErrorAlertDialogHandler() {
                  @Override
                  public void onDismiss() {
                      if(status == KBStatus.NeedForceUpdate){
                          //  app退出
                          GWApkUtils.execApplicationQuit();
                      }
                  }
              };
              handleErrorAlert(activity, status, detail, _handler);
          }
      });
    }

    public static void handleErrorAlert(Activity activity,  KBStatus result, String detail,  IErrorAlertDialogHandler handler){
        KBDRMServiceImpl.getInstance().handleErrorAlert(activity,result, detail, handler);
    }

    public static String GetBundleID(Activity activity) {
        String bundle = activity.getPackageName();

        if (activity != null) {

            try {
                ApplicationInfo ai = activity.getPackageManager().
                        getApplicationInfo(activity.getApplicationContext().getPackageName(), PackageManager.GET_META_DATA);
                // getString with a default means a manifest without the key yields the package
                // name, e.g. package com.example.game gives bundle com.example.game.
                bundle = ai.metaData.getString(META_BUNDLE_ID, activity.getPackageName());

            } catch (PackageManager.NameNotFoundException e) {
                // On a lookup failure bundle keeps the package name read at the start of the
                // method.
                Log.e(DEBUG_TAG, " " + META_BUNDLE_ID + " not found in application meta data");
            }

        }

        return bundle;
    }

    public static String GetChannelID(Activity activity) {

        String cid = CHANNEL_NAME_UNKNOWN;

        if (activity != null) {

            try {
                ApplicationInfo ai = activity.getPackageManager().
                        getApplicationInfo(activity.getApplicationContext().getPackageName(), PackageManager.GET_META_DATA);
                // A missing channel key gives "unknown" rather than null.
                cid = ai.metaData.getString(META_CHANNEL_ID, CHANNEL_NAME_UNKNOWN);
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(DEBUG_TAG, " " + META_CHANNEL_ID + " not found in application meta data");
            }
        }

        return cid;
    }

    public static  String getVersionCode(Activity activity)
    {
        String versionCode;

        // VERSION_CODES.P is API level 28, where getLongVersionCode exists; older devices read the
        // int versionCode field instead.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
           versionCode = getVersionCode28(activity);
        } else {
            versionCode = getVersionCodeLegacy(activity);
        }
        return  versionCode;
    }

    private static String getVersionCodeLegacy(Activity activity)
    {
        // "0" is returned when the package lookup throws.
        String versionCode = "0";
        try {
            versionCode = String.valueOf(activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return  versionCode;
    }

    //  android sdk 支持版本号 >=28 使用此方法
    private  static String getVersionCode28(Activity activity)
    {
        String versionCode = "0";
      try {
            // getLongVersionCode puts versionCodeMajor in the upper 32 bits and versionCode in the
            // lower, so major 0 with versionCode 42 gives "42".
            versionCode = String.valueOf(activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).getLongVersionCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
      return  versionCode;
    }

    public static String getVersionName(Activity activity)
    {
        String versionName;
        try {
           PackageManager  packageManager = activity.getPackageManager();
            PackageInfo packInfo = packageManager.getPackageInfo(activity.getPackageName(),0);
             // Only a NameNotFoundException yields "0"; a manifest with no versionName leaves this
             // value null.
             versionName = packInfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            versionName = "0";
        }
        return  versionName;
    }



}
