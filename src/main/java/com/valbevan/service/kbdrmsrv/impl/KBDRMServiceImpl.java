/*
 * Runs a two-stage online check for a game and reports one result. initialize must run first to
 * set the game id, bundle name and current version. simpleCheck then sends two HTTP requests on
 * timer threads: one, keyed by game id, lists package names that must or must not be on the
 * device; the other, keyed by bundle name, describes the latest client version. It stores both
 * parsed results in shared fields and passes them to fastCheck, which reports one KBStatus and a
 * URL through OnCheckResultCallback. The caller can pass that status to handleErrorAlert, which
 * shows a dialog whose only button opens a link or an app detail page.
 */
package com.valbevan.service.kbdrmsrv.impl;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.moogle.gwjniutils.gwcoreutils.apk.GWApkUtils;
import com.moogle.gwjniutils.gwcoreutils.ui.MaterialDialog;
import com.valbevan.service.kbdrmsrv.IErrorAlertDialogHandler;
import com.valbevan.service.kbdrmsrv.KBDRMService;
import com.valbevan.service.kbdrmsrv.KBStatus;
import com.valbevan.service.kbdrmsrv.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class KBDRMServiceImpl {
    /**
     * Queried first, with parameter gid set to the game id; checkDRM parses the JSON body of the
     * reply.
     */
    private static final String KB_WEB_URL = "https://huodong3.3839.com/qudao/kuaibao/api.php";
    /**
     * Queried second, with platform, bundle name and format parameters; checkVersionUpdate parses
     * the JSON body of the reply.
     */
    private static final String ADS_WEB_URL = "https://www.publisher.example/ads/";
    /**
     * Created lazily by getInstance and cleared by dispose, so the next getInstance after dispose
     * builds a fresh object with default fields.
     */
    private static KBDRMServiceImpl mInstance = null;
    /**
     * These defaults hold until initialize runs; m_VersionId is the value the server's
     * last_client_version is compared against.
     */
    private String m_GameId = "0";
    private String m_BundleName = "";
    private String m_VersionId = "1.0";


    // 内部变量
    private boolean isInitialized = false;
    /**
     * Set by quitApp; once true, fastCheck returns without calling back.
     */
    private boolean isQuitRequested = false;
    /**
     * Result of the first request. It is null before any check, after the first request fails, and
     * after dispose.
     */
    private RespInstallAppData m_RespInstallAppData;
    /**
     * Result of the second request, read by fastCheck and by handleAppOutdate for the tip text.
     */
    private RespChannelUpdate m_RespChannelUpdate;

    public static KBDRMServiceImpl getInstance() {
        if (mInstance == null) {
            mInstance = new KBDRMServiceImpl();
        }
        return mInstance;
    }

    /**
     * Returns None until initialize has run and a first-stage result exists. Otherwise it returns
     * the stored status, which checkDRM sets to Success, NotInstallError or UnExpected.
     */
    public KBStatus getStatus() {
        if (isInitialized && m_RespInstallAppData != null) {
            return m_RespInstallAppData.status;
        } else {
            return KBStatus.None;
        }
    }

    /**
     * An unusable activity returns before isInitialized is set, so a later simpleCheck reports
     * WebError.
     */
    public void initialize(Activity activity, String gameId, String bundleName, String versionId) {
        if (activity == null || activity.isDestroyed() || activity.isFinishing()) {
            return;
        }
        m_GameId = gameId;
        m_BundleName = bundleName;
        // An empty bundle name falls back to the activity's package name.
        if (TextUtils.isEmpty(bundleName)) {
            m_BundleName = activity.getPackageName();
        }
        // An empty version is read from the app itself. If that throws, the previous value stays,
        // which is "1.0" on a fresh instance.
        if (TextUtils.isEmpty(versionId)) {
            try {
                m_VersionId = KBDRMService.getVersionCode(activity);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            m_VersionId = versionId;
        }
        Log.w("KBDRM", String.format("[Current Version] %s", m_VersionId));
        Log.w("KBDRM", String.format("[Current BundleId] %s", m_BundleName));
        Log.w("KBDRM", String.format("[Current GameId] %s", m_GameId));
        isInitialized = true;
    }

    /**
     * Clears both results, so getStatus on this object returns None afterwards, and drops the
     * singleton.
     */
    public void dispose() {
        m_RespInstallAppData = null;
        m_RespChannelUpdate = null;
        mInstance = null;
    }

    /**
     * Clears earlier results, waits 500 ms on a new timer thread, then sends the first request. On
     * success it parses the reply, waits 400 ms more and sends the second request. On failure it
     * sends the second request at once. Either way fastCheck makes the final callback, except when
     * both requests fail, which gives WebError with an empty URL.
     */
    public void simpleCheck(final Activity activity, final OnCheckResultCallback onCallbackListener) {
        if (!HttpHelper.IsNetworkConnected(activity) || !isInitialized) {
            Log.e("KBDRM", "[Error]App IsNetworkConnected = false");
            if (onCallbackListener != null) {
                onCallbackListener.onStatusCallback(KBStatus.WebError, "");
            }
            return;
        }
        // This is checked after the network test. With no network, a finishing activity still gets
        // the WebError callback; with a network, it gets no callback at all.
        if (activity == null || activity.isDestroyed() || activity.isFinishing()) {
            return;
        }
        // The reset keeps a failed first request from leaving a result from an earlier check for
        // fastCheck to read.
        m_RespInstallAppData = null;
        m_RespChannelUpdate = null;
        startCoroutine(new TimerTask() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<>();
                params.put("gid", m_GameId);
                HttpHelper.getUrlRequest(KB_WEB_URL, params, new INetworkEventCallback() {
                    @Override
                    public void OnSuccess(Map<String, String> resp) {
                        // The reply body arrives under the key "result".
                        String respstr = resp.get("result");
                        m_RespInstallAppData = checkDRM(activity, respstr);
                        startCoroutine(new TimerTask() {
                            @Override
                            public void run() {
                                Map<String, String> params = new HashMap<>();
                                params.put("p", "android");
                                params.put("b", m_BundleName);
                                params.put("f", "json");
                                HttpHelper.getUrlRequest(ADS_WEB_URL, params, new INetworkEventCallback() {
                                    @Override
                                    public void OnSuccess(Map<String, String> resp) {
                                        String respstr = resp.get("result");
                                        m_RespChannelUpdate = checkVersionUpdate(activity, respstr);
                                        // A failed second request still reaches fastCheck, with a
                                        // null update result, so the first-stage status alone
                                        // decides the outcome.
                                        fastCheck(activity, onCallbackListener);
                                    }

                                    @Override
                                    public void OnFail(Map<String, String> resp) {
                                        m_RespChannelUpdate = null;
                                        fastCheck(activity, onCallbackListener);
                                    }
                                });
                            }
                        }, 400);
                    }

                    @Override
                    public void OnFail(Map<String, String> resp) {
                        // With no install data, fastCheck can only report an update status, or
                        // None through getStatus.
                        m_RespInstallAppData = null;

                        Map<String, String> params = new HashMap<>();
                        params.put("p", "android");
                        params.put("b", m_BundleName);
                        params.put("f", "json");
                        HttpHelper.getUrlRequest(ADS_WEB_URL, params, new INetworkEventCallback() {
                            @Override
                            public void OnSuccess(Map<String, String> resp) {
                                String respstr = resp.get("result");
                                m_RespChannelUpdate = checkVersionUpdate(activity, respstr);
                                fastCheck(activity, onCallbackListener);
                            }

                            @Override
                            public void OnFail(Map<String, String> resp) {
                                // Both requests failed, so no stored result is consulted.
                                if (onCallbackListener != null) {
                                    onCallbackListener.onStatusCallback(KBStatus.WebError, "");
                                }
                            }
                        });
                    }
                });
            }
        }, 500);
    }

    /**
     * Both install statuses show the install dialog with the given url. Both update statuses show
     * the update dialog for the stored game id and ignore url. Any other status calls onDismiss at
     * once, with no dialog.
     */
    public void handleErrorAlert(final Activity activity, KBStatus status, String url, final IErrorAlertDialogHandler errorAlertDialogHandler) {
        switch (status) {
            case NotInstallError: {
                handleNotInstallError(activity, url, errorAlertDialogHandler);
                break;
            }
            case UnExpected: {
                handleNotInstallError(activity, url, errorAlertDialogHandler);
                break;
            }
            case NeedForceUpdate: {
                handleAppOutdate(activity, m_GameId, errorAlertDialogHandler);
                break;
            }
            case NotifyUpdate: {
                handleAppOutdate(activity, m_GameId, errorAlertDialogHandler);
                break;
            }
            default:
                if (errorAlertDialogHandler != null) {
                    errorAlertDialogHandler.onDismiss();
                }
                break;
        }
    }

    /**
     * The dialog is built on the UI thread. Its text comes from the server's notinstallmsg when
     * that is non-empty, else from a built-in string, so a first-stage result must be stored
     * before this runs.
     */
    private void handleNotInstallError(final Activity activity, final String openUrl, final IErrorAlertDialogHandler errorAlertDialogHandler) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String title = activity.getString(R.string.kbdrmsrv_title);
                String message = !TextUtils.isEmpty(m_RespInstallAppData.notinstallmsg) ? m_RespInstallAppData.notinstallmsg : activity.getString(R.string.kbdrmsrv_kb_desc);
                String negativeBtn = activity.getString(R.string.kbdrmsrv_kb_btn);
                MaterialDialog dialog = new MaterialDialog(activity);
                dialog.setTitle(title)
                        .setMessage(message)
                        .setNegativeButton(negativeBtn, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Opens the link first, then tells the handler the dialog is done.
                                openUrl(activity, openUrl);
                                if (errorAlertDialogHandler != null) {
                                    errorAlertDialogHandler.onDismiss();
                                }
                            }
                        });
                // The only button is the negative one and outside touches don't close the dialog,
                // so the button is the intended way out.
                dialog.setCanceledOnTouchOutside(false);
                // If the activity is finishing, the dialog is never shown and the handler is never
                // notified.
                if (!activity.isFinishing()) {
                    dialog.show();
                }
            }
        });
    }

    /**
     * Same shape as the install dialog, but it reads tiptxt from the stored update result, and its
     * button leads to launchAppDetail with the game id.
     */
    private void handleAppOutdate(final Activity activity, final String gameID, final IErrorAlertDialogHandler errorAlertDialogHandler) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String title = activity.getString(R.string.kbdrmsrv_title);
                String message = !TextUtils.isEmpty(m_RespChannelUpdate.tiptxt) ? m_RespChannelUpdate.tiptxt : activity.getString(R.string.kbdrmsrv_update_desc);
                String negativeBtn = activity.getString(R.string.kbdrmsrv_update_btn);
                MaterialDialog dialog = new MaterialDialog(activity);
                dialog.setTitle(title)
                        .setMessage(message)
                        .setNegativeButton(negativeBtn, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                launchAppDetail(activity, gameID);
                                if (errorAlertDialogHandler != null) {
                                    errorAlertDialogHandler.onDismiss();
                                }
                            }
                        });
                dialog.setCanceledOnTouchOutside(false);
                if (!activity.isFinishing()) {
                    dialog.show();
                }
            }
        });
    }

    /**
     * Checks in a fixed order: install failures first (NotInstallError, then UnExpected, each with
     * the server's gameurl), then update results (force before notify, each only when outdate is
     * set), otherwise getStatus with an empty URL. Example: install status Success, force_update 2
     * and outdate true give NotifyUpdate with the deep link.
     */
    public void fastCheck(Activity activity, OnCheckResultCallback onCallbackListener) {
        if (isQuitRequested) {
            return;
        }
        if (activity == null || activity.isDestroyed() || activity.isFinishing()) {
            return;
        }
        if (m_RespInstallAppData != null) {
            if (m_RespInstallAppData.status == KBStatus.NotInstallError) {
                String gameurl = m_RespInstallAppData.gameurl;
                if (onCallbackListener != null) {
                    onCallbackListener.onStatusCallback(KBStatus.NotInstallError, gameurl);
                }
                return;
            }
            if (m_RespInstallAppData.status == KBStatus.UnExpected) {
                String gameurl = m_RespInstallAppData.gameurl;
                if (onCallbackListener != null) {
                    onCallbackListener.onStatusCallback(KBStatus.UnExpected, gameurl);
                }
                return;
            }
        }
        if (m_RespChannelUpdate != null) {
            // Only matches force_update 1 from the server; the 0 left by a non-OK reply matches
            // neither update branch.
            if (m_RespChannelUpdate.force_update == CHANNEL_FORCE_UPDATE && m_RespChannelUpdate.outdate) {
                // Same deep-link form that launchAppDetail builds, with the game id appended.
                String gameurl = "opengamedetail://hykb?type=gamedetail&gameld=" + m_GameId;
                if (onCallbackListener != null) {
                    onCallbackListener.onStatusCallback(KBStatus.NeedForceUpdate, gameurl);
                }
                return;
            }
            if (m_RespChannelUpdate.force_update == CHANNEL_NOTIFY_UPDATE_ONLY && m_RespChannelUpdate.outdate) {
                String gameurl = "opengamedetail://hykb?type=gamedetail&gameld=" + m_GameId;
                if (onCallbackListener != null) {
                    onCallbackListener.onStatusCallback(KBStatus.NotifyUpdate, gameurl);
                }
                return;
            }
        }
        // Reached when no failure or update applies, so this reports Success, or None when no
        // install data was stored.
        if (onCallbackListener != null) {
            onCallbackListener.onStatusCallback(getStatus(), "");
        }
    }

    /**
     * Uri.parse accepts any string; the system picks the activity that handles the URI's scheme.
     */
    private void openUrl(Activity activity, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        activity.startActivity(intent);
    }

    /**
     * The flag is set first, so repeated calls schedule only one quit and fastCheck stops
     * reporting at once. The quit itself runs 2 s later on a timer thread.
     */
    private void quitApp() {
        if (isQuitRequested) {
            return;
        }
        isQuitRequested = true;
        startCoroutine(new TimerTask() {
            @Override
            public void run() {
                GWApkUtils.execApplicationQuit();
            }
        }, 2000);
    }

    /**
     * Each call creates a new Timer whose own background thread runs the task once after the
     * delay. Work that touches views must go back through runOnUiThread, as the dialog methods do.
     */
    private static void startCoroutine(TimerTask timerTask, int delayMillis) {
        Timer timer = new Timer();
        timer.schedule(timerTask, delayMillis);
    }

    /**
     * If the named package is on the device, the deep link opens on the UI thread with
     * FLAG_ACTIVITY_NEW_TASK. Otherwise a web page opens through openUrl on the calling thread.
     */
    public void launchAppDetail(final Activity activity, final String gameID) {
        boolean isInstalledKB = GWApkUtils.isAppOnDevice(activity, "com.xmcy.hykb");
        if (isInstalledKB) {
            final Uri uri = Uri.parse("opengamedetail://hykb?type=gamedetail&gameld=" + gameID);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                }
            });
        } else {
            openUrl(activity, "https://m.3839.com");
        }
    }

    /**
     * Example: expected [a, b] and undesirable [c]. If b and c are both on the device, the status
     * is UnExpected. If neither a nor b is, it is NotInstallError whatever c is. A reply that
     * isn't a JSON object leaves both lists empty and so gives NotInstallError.
     */
    private RespInstallAppData checkDRM(Activity activity, String respStr) {
        Log.w("KBDRM", respStr);
        RespInstallAppData resp = new RespInstallAppData();
        resp.status = KBStatus.Success;
        try {
            List<String> expected = new ArrayList<>();
            List<String> undesirable = new ArrayList<>();
            // nextValue reports the top-level type, so a top-level array or plain string skips the
            // field parsing.
            Object json = new JSONTokener(respStr).nextValue();
            if (json instanceof JSONObject) {
                JSONObject data = new JSONObject(respStr);
                JSONArray resp_expected = data.optJSONArray("expected");
                if (resp_expected != null) {
                    for (int i = 0; i < resp_expected.length(); ++i) {
                        String item = resp_expected.optString(i);
                        // optString gives "" for missing entries, so empty and missing names are
                        // dropped alike.
                        if (!TextUtils.isEmpty(item)) {
                            expected.add(item);
                        }
                    }
                }
                JSONArray resp_undesirable = data.optJSONArray("undesirable");
                if (resp_undesirable != null) {
                    for (int i = 0; i < resp_undesirable.length(); ++i) {
                        String item = resp_undesirable.optString(i);
                        if (!TextUtils.isEmpty(item)) {
                            undesirable.add(item);
                        }
                    }
                }
                resp.malwaremsg = data.optString("malwaremsg");
                resp.notinstallmsg = data.optString("notinstallmsg");
                resp.gameurl = data.optString("gameurl");
                resp.expected = expected.toArray(new String[]{});
                resp.undesirable = undesirable.toArray(new String[]{});
            }

            boolean installed = false;
            // An empty expected list leaves installed false, so a reply that names no package
            // gives NotInstallError.
            if (expected.size() > 0) {

                for (String app : expected) {
                    if (GWApkUtils.isAppOnDevice(activity, app)) {
                        installed = true;
                        Log.w("KBDRM", "[Check]App " + app + "is on device.");
                        break;
                    }
                }
            }

            // undesirable apps are only checked when an expected app is installed
            boolean undesired = false;
            // The undesirable list is scanned only when an expected package was found.
            if (installed) {
                if (undesirable.size() > 0) {
                    for (String app : undesirable) {
                        if (GWApkUtils.isAppOnDevice(activity, app)) {
                            undesired = true;
                            Log.e("KBDRM", "[Error]App " + app + "is on device.");
                            break;
                        }
                    }
                }
            }

            if (!installed) {
                resp.status = KBStatus.NotInstallError;
            } else {
                if (undesired) {
                    resp.status = KBStatus.UnExpected;
                } else {
                    resp.status = KBStatus.Success;
                }
            }
        } catch (JSONException ex) {
        }
        // A JSONException skips the status decision, so the result keeps the Success set at the
        // start.
        return resp;
    }

    /**
     * code starts at RESP_CODE_OK. It becomes CHANNEL_DISABLE_UPDATE when there is no
     * channel_update object; otherwise it is parsed from the code string, with -1 as fallback.
     * Fields are read from result only when code is 100. Otherwise force_update stays 0, which
     * fastCheck treats as no update.
     */
    private RespChannelUpdate checkVersionUpdate(Activity activity, String respStr) {
        Log.w("KBDRM", respStr);
        RespChannelUpdate resp = new RespChannelUpdate();
        resp.code = RESP_CODE_OK;
        try {
            // A reply that isn't a JSON object returns code 100 with force_update 0 and outdate
            // false.
            Object json = new JSONTokener(respStr).nextValue();
            if (json instanceof JSONObject) {
                JSONObject data = new JSONObject(respStr);
                JSONObject channel_update = data.optJSONObject("channel_update");
                if (channel_update == null) {
                    resp.code = CHANNEL_DISABLE_UPDATE;
                } else {
                    String s_code = channel_update.optString("code");
                    JSONObject result = channel_update.optJSONObject("result");
                    String msg = "";
                    int force_update = 0;
                    String last_client_version = "1.0";
                    String download_url = "";
                    String tiptxt = "";
                    resp.code = tryParseInteger(s_code, CHANNEL_DISABLE_UPDATE);
                    if (result != null && resp.code == RESP_CODE_OK) {
                        msg = result.optString("msg");
                        String s_force_update = result.optString("force_update");
                        force_update = tryParseInteger(s_force_update, CHANNEL_DISABLE_UPDATE);
                        last_client_version = result.optString("last_client_version");
                        download_url = result.optString("download_url");
                        tiptxt = result.optString("tiptxt");
                    }
                    resp.msg = msg;
                    resp.force_update = force_update;
                    resp.last_client_version = last_client_version;
                    resp.download_url = download_url;
                    resp.tiptxt = tiptxt;
                    //outdate version
                    FVersion fVersion = new FVersion(resp.last_client_version);
                    if (fVersion.isLargeThan(m_VersionId)) {
                        resp.outdate = true;
                    } else {
                        resp.outdate = false;
                    }
                }
            }
        } catch (JSONException ex) {
        }
        return resp;
    }

    /**
     * Returns def on any parse failure, including null, empty or non-numeric input: "2" gives 2,
     * "" gives def.
     */
    private static int tryParseInteger(String s, int def) {
        int result = def;
        try {
            result = Integer.parseInt(s);
        } catch (Exception ex) {
        }
        return result;
    }

    /**
     * Parsed first-stage reply. For a JSON-object reply, optString writes "" over gameurl when the
     * key is missing, so the default URL survives only for non-object replies.
     */
    public static class RespInstallAppData {
        public KBStatus status = KBStatus.None;
        public String malwaremsg;
        public String notinstallmsg;
        public String[] expected;
        public String[] undesirable;
        public String gameurl = "https://www.3839.com/";
    }

    /**
     * A non-static inner class, so each instance is tied to a KBDRMServiceImpl; only
     * checkVersionUpdate creates them.
     */
    public class RespChannelUpdate {
        public int code;
        public String msg;
        public int force_update;
        public String last_client_version;
        public String download_url;
        public String tiptxt;

        /**
         * Set only when the server's last_client_version is judged newer than m_VersionId.
         */
        public boolean outdate = false;
    }

    /**
     * Of these codes, only RESP_CODE_OK is compared in this class.
     */
    public static final int RESP_CODE_OK = 100;
    public static final int RESP_CODE_ERROR_QUERY_NOT_FOUND = 96;
    public static final int RESP_CODE_ERROR_QUERY = 97;
    public static final int RESP_CODE_ERROR_TOKENERR = 98;
    public static final int RESP_CODE_ERROR_PARAMS = 99;

    /**
     * -1 is the fallback for codes that won't parse; fastCheck matches 1 and 2.
     */
    public static final int CHANNEL_DISABLE_UPDATE = -1;
    public static final int CHANNEL_FORCE_UPDATE = 1;
    public static final int CHANNEL_NOTIFY_UPDATE_ONLY = 2;
}
