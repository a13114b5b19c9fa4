/*
 * Fetches gold prices over HTTP on one background thread, caches the raw JSON body and its fetch
 * time in SharedPreferences, and turns either source into GoldData through the same parser.
 * getCache rebuilds the model from the stored JSON, while fetchData reports each outcome to the
 * Callback on the main thread. The failure type is 0 when no body was read, 1 for a non-200 API
 * code or a parse error, and 2 when the data object is absent. Only a response that passes both
 * checks is written to the cache.
 */
package com.ralroza.u91d1u4ef7;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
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
 * Singleton whose one-thread executor runs overlapping fetches one after another, so the later
 * request's response is the one left in the cache.
 */
public class GoldDataManager {
    private static GoldDataManager sInstance;
    private static final String PREF_NAME = "gold_price_cache";
    private static final String KEY_DATA = "data";
    private static final String KEY_TIME = "time";
    private static final String API_HOST = "https://v2.xxapi.cn";

    /**
     * Every callback is posted here, so Callback implementations run on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * The second null check under the class lock keeps two racing first callers from each creating
     * an instance.
     */
    public static GoldDataManager getInstance() {
        if (sInstance == null) {
            synchronized (GoldDataManager.class) {
                if (sInstance == null) {
                    sInstance = new GoldDataManager();
                }
            }
        }
        return sInstance;
    }

    /** 读取本地缓存（无缓存返回 null） */
    public GoldData getCache(Context context) {
        try {
            // Same preference file and keys that fetchData writes, so cached and fresh data share
            // one format.
            android.content.SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            String json = sp.getString(KEY_DATA, null);
            // A missing or empty stored string gives null rather than an empty GoldData, letting
            // callers tell "no cache" apart from "cache with no rows"; a missing time becomes "".
            if (!TextUtils.isEmpty(json)) {
                return parseJson(json, sp.getString(KEY_TIME, ""));
            }
        } catch (Exception e) {
            // 缓存读取失败不影响主流程
        }
        // Also reached when reading the preferences throws.
        return null;
    }

    /** 异步请求网络，成功后更新缓存并回调 */
    public void fetchData(Context context, Callback callback) {
        executor.execute(() -> {
            String rawResponse = null;
            HttpURLConnection conn = null;
            try {
                // -Dralroza.server=http://host:port sends the request there instead of the API host.
                String server = System.getProperty("ralroza.server");
                String base = TextUtils.isEmpty(server) ? API_HOST : server;
                // Only the path is appended, so a base ending in a slash would produce a double
                // slash in the URL.
                conn = (HttpURLConnection) new URL(base + "/api/goldprice").openConnection();
                // With both timeouts at 10 s, a stalled host ends as a null response and a type-0
                // failure.
                conn.setConnectTimeout(10_000);
                conn.setReadTimeout(10_000);
                conn.setRequestMethod("GET");

                // Any status other than 200 leaves rawResponse null, so an HTTP error is reported
                // the same way as an unreachable host.
                int code = conn.getResponseCode();
                if (code == HttpURLConnection.HTTP_OK) {
                    try (BufferedReader reader = new BufferedReader(
                            new InputStreamReader(conn.getInputStream()))) {
                        StringBuilder sb = new StringBuilder();
                        String line;
                        while ((line = reader.readLine()) != null) {
                            // readLine drops line terminators; the JSON parser does not need them.
                            sb.append(line);
                        }
                        rawResponse = sb.toString();
                    }
                }
            } catch (Exception e) {
                // 网络异常，后续走失败回调
            } finally {
                if (conn != null) {
                    // Runs on every path, including after an exception, and after the
                    // try-with-resources has already closed the reader.
                    conn.disconnect();
                }
            }

            // 请求失败时仅通知失败
            final String response = rawResponse;
            if (response == null) {
                mainHandler.post(() -> callback.onFailure(
                        "网络连接失败",
                        "请检查您的网络设置，确保能正常访问互联网",
                        0
                ));
                return;
            }

            try {
                JSONObject root = new JSONObject(response);
                // The body's own code field decides success, not the HTTP status; a missing field
                // reads as -1 and fails.
                int apiCode = root.optInt("code", -1);
                if (apiCode != 200) {
                    mainHandler.post(() -> callback.onFailure(
                            "接口请求失败",
                            root.optString("msg", "服务器返回数据异常，请稍后再试"),
                            1
                    ));
                    return;
                }

                JSONObject dataObj = root.optJSONObject("data");
                if (dataObj == null) {
                    mainHandler.post(() -> callback.onFailure(
                            "暂无数据",
                            "当前无法获取到金价信息，请稍后再试",
                            2
                    ));
                    return;
                }

                // 请求成功，更新缓存（连同获取时间）
                String fetched = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
                // apply writes to disk asynchronously but updates the in-memory preferences at
                // once, so an immediate getCache already sees this data.
                context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                        .edit()
                        .putString(KEY_DATA, response)
                        .putString(KEY_TIME, fetched)
                        .apply();

                // Reparses the string instead of reusing dataObj, keeping one parse path for fresh
                // and cached results.
                GoldData result = parseJson(response, fetched);
                mainHandler.post(() -> callback.onSuccess(result));

            } catch (Exception e) {
                // Reached when the body is not valid JSON or the cache write throws, and reported
                // with the same type as an API error.
                mainHandler.post(() -> callback.onFailure(
                        "数据解析异常",
                        "金价数据格式有误，请稍后重试",
                        1
                ));
            }
        });
    }

    /**
     * A missing array leaves its list empty, a missing price becomes "-", and a missing name or
     * date becomes ""; without a data object the result is empty and lastUpdateTime stays "".
     */
    private GoldData parseJson(String raw, String fetchedAt) {
        GoldData result = new GoldData();
        try {
            JSONObject root = new JSONObject(raw);
            JSONObject dataObj = root.optJSONObject("data");
            if (dataObj == null) return result;

            // 记录更新时间：获取时存下的时间，缓存读取时也不变
            result.lastUpdateTime = fetchedAt;

            // 品牌金价
            JSONArray brands = dataObj.optJSONArray("precious_metal_price");
            if (brands != null) {
                for (int i = 0; i < brands.length(); i++) {
                    // getJSONObject throws on a non-object element, and the outer catch then stops
                    // all parsing. For example, a bad brand at index 2 leaves brands 0 and 1 in
                    // the list and the bank and recycle lists empty.
                    JSONObject item = brands.getJSONObject(i);
                    BrandPrice bp = new BrandPrice();
                    bp.brand = item.optString("brand", "");
                    bp.bullionPrice = item.optString("bullion_price", "-");
                    bp.goldPrice = item.optString("gold_price", "-");
                    bp.platinumPrice = item.optString("platinum_price", "-");
                    result.brandList.add(bp);
                }
            }

            // 银行金条
            JSONArray banks = dataObj.optJSONArray("bank_gold_bar_price");
            if (banks != null) {
                for (int i = 0; i < banks.length(); i++) {
                    JSONObject item = banks.getJSONObject(i);
                    BankBarPrice bb = new BankBarPrice();
                    bb.bank = item.optString("bank", "");
                    bb.price = item.optString("price", "-");
                    result.bankBarList.add(bb);
                }
            }

            // 回收金价
            JSONArray recycles = dataObj.optJSONArray("gold_recycle_price");
            if (recycles != null) {
                for (int i = 0; i < recycles.length(); i++) {
                    JSONObject item = recycles.getJSONObject(i);
                    RecyclePrice rp = new RecyclePrice();
                    rp.goldType = item.optString("gold_type", "");
                    rp.recyclePrice = item.optString("recycle_price", "-");
                    rp.updatedDate = item.optString("updated_date", "");
                    result.recycleList.add(rp);
                }
            }
        } catch (Exception e) {
            // 解析失败返回已解析的部分数据
        }
        return result;
    }

    // ==================== 数据模型 ====================
    public static class GoldData {
        public List<BrandPrice> brandList = new ArrayList<>();
        public List<BankBarPrice> bankBarList = new ArrayList<>();
        public List<RecyclePrice> recycleList = new ArrayList<>();
        public String lastUpdateTime = "";
    }

    public static class BrandPrice {
        public String brand;
        public String bullionPrice;
        public String goldPrice;
        public String platinumPrice;
    }

    public static class BankBarPrice {
        public String bank;
        public String price;
    }

    public static class RecyclePrice {
        public String goldType;
        public String recyclePrice;
        public String updatedDate;
    }

    // ==================== 回调接口 ====================
    public interface Callback {
        /**
         * Always invoked on the main thread; any of the lists may be empty if the response lacked
         * that array.
         */
        void onSuccess(GoldData data);

        /**
         * @param title    错误标题（如"网络连接失败"）
         * @param message  错误详情
         * @param errorType 错误类型：0=网络连接失败, 1=接口请求失败或数据解析异常, 2=无数据
         */
        void onFailure(String title, String message, int errorType);
    }
}
