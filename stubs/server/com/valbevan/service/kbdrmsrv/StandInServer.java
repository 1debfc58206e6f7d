// Stand-in for the DRM server (KB_WEB_URL) and the update server (ADS_WEB_URL), which can't be had
// here. Test code: it answers both paths from stubs/kbdrm-data.json. Start it by hand with main
// (port, then data file), and point the app at it with -Dkbdrmsrv.server=http://127.0.0.1:PORT.
package com.valbevan.service.kbdrmsrv;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.valbevan.service.kbdrmsrv.impl.KBDRMServiceImpl;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class StandInServer implements HttpHandler {
    public static final String DRM_PATH = "/qudao/kuaibao/api.php";
    public static final String UPDATE_PATH = "/ads/";

    private final JSONObject mData;
    private final HttpServer mServer;

    public StandInServer(int port, String dataFile) throws IOException, JSONException {
        mData = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext(DRM_PATH, this);
        mServer.createContext(UPDATE_PATH, this);
        mServer.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        byte[] body;
        try {
            boolean drm = DRM_PATH.equals(exchange.getHttpContext().getPath());
            body = (drm ? drm(query) : update(query)).toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException ex) {
            throw new IOException(ex);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject drm(Map<String, String> query) throws JSONException {
        if (!query.containsKey("gid")) {
            return new JSONObject().put("code", KBDRMServiceImpl.RESP_CODE_ERROR_PARAMS);
        }
        JSONObject game = mData.getJSONObject("drm").optJSONObject(query.get("gid"));
        return game != null ? game : new JSONObject().put("code", KBDRMServiceImpl.RESP_CODE_ERROR_QUERY_NOT_FOUND);
    }

    private JSONObject update(Map<String, String> query) throws JSONException {
        JSONObject channel;
        if (!query.containsKey("p") || !query.containsKey("b") || !query.containsKey("f")) {
            channel = new JSONObject().put("code", String.valueOf(KBDRMServiceImpl.RESP_CODE_ERROR_PARAMS));
        } else {
            channel = mData.getJSONObject("update").optJSONObject(query.get("b"));
            if (channel == null) {
                channel = new JSONObject().put("code", String.valueOf(KBDRMServiceImpl.RESP_CODE_ERROR_QUERY_NOT_FOUND));
            }
        }
        return new JSONObject().put("channel_update", channel);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        String dataFile = args.length > 1 ? args[1] : "stubs/kbdrm-data.json";
        System.out.println("Stand-in DRM and update server on " + new StandInServer(port, dataFile).getUrl());
    }
}
