package com.ralroza.u6cb9u4ef7;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 各省油价数据：请求 /api/oilprice（与金价同一 API 主机），成功后缓存原始响应，回调在主线程。
 */
public class OilDataManager {
    private static OilDataManager sInstance;
    private static final String PREF_NAME = "oil_price_cache";
    private static final String KEY_DATA = "data";
    private static final String KEY_TIME = "time";
    private static final String API_HOST = "https://v2.xxapi.cn";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static synchronized OilDataManager getInstance() {
        if (sInstance == null) sInstance = new OilDataManager();
        return sInstance;
    }

    /** 读取本地缓存（无缓存返回 null） */
    public OilData getCache(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String json = sp.getString(KEY_DATA, null);
        if (TextUtils.isEmpty(json)) return null;
        try {
            return parse(json, sp.getString(KEY_TIME, ""));
        } catch (Exception e) {
            return null;
        }
    }

    /** 异步请求；code 为 HTTP 或接口状态码，网络异常为 -1 */
    public void fetchData(Context context, Callback callback) {
        Context app = context.getApplicationContext();
        executor.execute(() -> {
            String raw = null;
            int code;
            try {
                String server = System.getProperty("ralroza.server");
                String base = TextUtils.isEmpty(server) ? API_HOST : server;
                HttpURLConnection conn = (HttpURLConnection) new URL(base + "/api/oilprice").openConnection();
                try {
                    conn.setConnectTimeout(10_000);
                    conn.setReadTimeout(10_000);
                    code = conn.getResponseCode();
                    try (InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream()) {
                        if (in != null) {
                            ByteArrayOutputStream bos = new ByteArrayOutputStream();
                            byte[] buf = new byte[8192];
                            for (int n; (n = in.read(buf)) > 0; ) bos.write(buf, 0, n);
                            raw = new String(bos.toByteArray(), StandardCharsets.UTF_8);
                        }
                    }
                } finally {
                    conn.disconnect();
                }
            } catch (Exception e) {
                final String m = e.getMessage();
                mainHandler.post(() -> callback.onFailure("网络连接失败", m, -1));
                return;
            }
            final String response = raw;
            if (code != HttpURLConnection.HTTP_OK || response == null) {
                final int c = code;
                mainHandler.post(() -> callback.onFailure("服务器异常（" + c + "）", response, c));
                return;
            }
            try {
                JSONObject root = new JSONObject(response);
                int apiCode = root.optInt("code", -1);
                if (apiCode != 200) {
                    mainHandler.post(() -> callback.onFailure(root.optString("msg", "接口请求失败"), response, apiCode));
                    return;
                }
                String fetched = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
                OilData data = parse(response, fetched);
                app.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit()
                        .putString(KEY_DATA, response).putString(KEY_TIME, fetched).apply();
                mainHandler.post(() -> callback.onSuccess(data));
            } catch (Exception e) {
                mainHandler.post(() -> callback.onFailure("油价数据格式有误", response, 200));
            }
        });
    }

    private static OilData parse(String raw, String fetchedAt) throws Exception {
        OilData result = new OilData();
        result.lastUpdateTime = fetchedAt;
        JSONObject data = new JSONObject(raw).getJSONObject("data");
        JSONArray list = data.getJSONArray("list");
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            ProvinceOil p = new ProvinceOil();
            p.name = o.optString("province", "");
            p.n92 = o.optDouble("n92", 0);
            p.n95 = o.optDouble("n95", 0);
            p.n98 = o.optDouble("n98", 0);
            p.n0 = o.optDouble("n0", 0);
            result.provinces.add(p);
        }
        return result;
    }

    // ==================== 数据模型 ====================
    public static class OilData {
        public List<ProvinceOil> provinces = new ArrayList<>();
        public String lastUpdateTime = "";
    }

    /** 价格 ≤0 表示该省无此油品 */
    public static class ProvinceOil {
        public String name;
        public double n92, n95, n98, n0;
    }

    public interface Callback {
        void onSuccess(OilData data);

        void onFailure(String msg, String rawResponse, int code);
    }
}
