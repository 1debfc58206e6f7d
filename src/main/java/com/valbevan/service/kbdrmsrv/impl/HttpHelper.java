/*
 * Two static helpers. IsNetworkConnected asks ConnectivityManager for the active network.
 * getUrlRequest builds a URL-encoded query from params, sends a GET and reports through the
 * callback exactly once, after the connection is closed. The map passed to the callback can hold
 * "code" when a response arrived, "result" with the body only on 200, and "error" with the
 * IOException text.
 */
package com.valbevan.service.kbdrmsrv.impl;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Network state and plain HTTP GET requests for the DRM service. The request runs on the calling
 * thread. When the system property kbdrmsrv.server is set (e.g. http://127.0.0.1:8089), it takes
 * the place of the URL's scheme, host and port.
 */
public class HttpHelper {
    public static final String SERVER_PROPERTY = "kbdrmsrv.server";
    private static final int TIMEOUT_MILLIS = 10000;

    public static boolean IsNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network (null) counts as not connected.
        return info != null && info.isConnected();
    }

    public static void getUrlRequest(String url, Map<String, String> params, INetworkEventCallback callback) {
        Map<String, String> resp = new HashMap<>();
        HttpURLConnection connection = null;
        try {
            StringBuilder query = new StringBuilder();
            // Pairs are joined with '&', and each key and value is encoded as UTF-8. A null key or
            // value makes URLEncoder.encode throw NullPointerException, which is not caught here.
            for (Map.Entry<String, String> param : params.entrySet()) {
                query.append(query.length() == 0 ? "" : "&")
                        .append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
            URL target = new URL(url);
            String server = System.getProperty(SERVER_PROPERTY);
            if (!TextUtils.isEmpty(server)) {
                target = new URL(server + target.getPath());
            }
            // '?' is always appended, so an empty params map gives a URL ending in '?'.
            connection = (HttpURLConnection) new URL(target + "?" + query).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // getResponseCode performs the request. A connect or read longer than 10 seconds ends
            // in an IOException, which is caught below.
            int code = connection.getResponseCode();
            resp.put("code", String.valueOf(code));
            // Any code other than 200 leaves only "code" in the map, so the callback below goes to
            // OnFail.
            if (code == HttpURLConnection.HTTP_OK) {
                resp.put("result", readAll(connection.getInputStream()));
            }
        } catch (IOException ex) {
            resp.put("error", ex.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Success depends only on the presence of "result". An IOException while reading a 200
        // body therefore reports OnFail, with both "code" and "error" set.
        if (resp.containsKey("result")) {
            callback.OnSuccess(resp);
        } else {
            callback.OnFail(resp);
        }
    }

    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // The bytes are decoded only after the whole body is read, so a UTF-8 character split
            // across two 4096-byte reads still decodes correctly. The finally block closes the
            // stream even when reading fails.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
