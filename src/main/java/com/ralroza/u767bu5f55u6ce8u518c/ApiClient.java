package com.ralroza.u767bu5f55u6ce8u518c;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * 用户接口：GET /api/userinfo?userKey=&apiKey=（与金价同一 API 主机）。回调在主线程。
 */
public final class ApiClient {
    private static final String API_HOST = "https://v2.xxapi.cn";
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public interface ApiCallback {
        void onSuccess(JSONObject result);

        void onError(String err);
    }

    private ApiClient() {}

    /** HTTP 200 给出整份 JSON；其它状态码给出服务器的 msg */
    public static void getUserInfo(String userKey, String apiKey, ApiCallback cb) {
        EXECUTOR.execute(() -> {
            try {
                String server = System.getProperty("ralroza.server");
                String url = Uri.parse(TextUtils.isEmpty(server) ? API_HOST : server).buildUpon()
                        .appendEncodedPath("api/userinfo")
                        .appendQueryParameter("userKey", userKey)
                        .appendQueryParameter("apiKey", apiKey).build().toString();
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(10_000);
                conn.setReadTimeout(10_000);
                int code = conn.getResponseCode();
                InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
                String body = "";
                try {
                    if (in != null) {
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        byte[] buf = new byte[4096];
                        for (int n; (n = in.read(buf)) > 0; ) bos.write(buf, 0, n);
                        body = new String(bos.toByteArray(), StandardCharsets.UTF_8);
                    }
                } finally {
                    if (in != null) in.close();
                    conn.disconnect();
                }
                if (code == HttpURLConnection.HTTP_OK) {
                    JSONObject json = new JSONObject(body);
                    MAIN.post(() -> cb.onSuccess(json));
                } else {
                    String msg;
                    try {
                        msg = new JSONObject(body).optString("msg", "请求失败（" + code + "）");
                    } catch (Exception e) {
                        msg = "请求失败（" + code + "）";
                    }
                    final String m = msg;
                    MAIN.post(() -> cb.onError(m));
                }
            } catch (Exception e) {
                final String m = "网络异常：" + e.getMessage();
                MAIN.post(() -> cb.onError(m));
            }
        });
    }
}
