/*
 * Fetches a JSON update description over HTTP with OkHttp and turns its "update" object into
 * UpdateInfo. It compares that object's version with the installed versionName and reports the
 * outcome on the main thread. fetchUpdateInfo(Activity, ...) passes the result to a callback and
 * can answer from a 30-second cache, while checkUpdate always fetches again. When the remote
 * version is newer, checkUpdate shows a dialog whose confirm button either opens the download link
 * or finishes the task's activities. Both paths write the shared static cachedInfo and
 * lastFetchTime, which getDownloadUrl also reads.
 */
package com.ralroza;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textview.MaterialTextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class UpdateVersionChecker {
    
    private static final String UPDATE_URL = "https://updates.example/chgujx.json";
    /**
     * The time window, 30 000 ms, during which fetchUpdateInfo(activity, callback, false) reuses
     * cachedInfo instead of going to the network.
     */
    private static final long CACHE_VALID_DURATION = 30 * 1000;
    
    private static OkHttpClient client = new OkHttpClient.Builder().build();
    /**
     * A single worker thread, so requests from both entry points run one at a time in the order
     * they were submitted.
     */
    private static ExecutorService executor = Executors.newSingleThreadExecutor();
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * These are written on the worker thread and read from the caller's thread, hence volatile.
     */
    private static volatile UpdateInfo cachedInfo;
    private static volatile long lastFetchTime;
    
    public static class UpdateInfo {
        public String title;
        public String name;
        public String time;
        public boolean isForce;
        public boolean endApp;
        public String cancelText;
        public String confirmText;
        public String downloadUrl;
        public String version;
    }
    
    /**
     * Every method here is invoked through mainHandler, so implementations run on the main thread.
     */
    public interface UpdateInfoCallback {
        void onSuccess(UpdateInfo info);
        void onNoUpdate();
        void onError(String error);
    }
    
    // 方法1: 只获取信息，不显示弹窗
    public static void fetchUpdateInfo(Activity activity, UpdateInfoCallback callback, boolean ignoreCache) {
        // The volatile field is read once into a local, so the check and the posted callback use
        // the same object even if a fetch replaces the cache meanwhile.
        UpdateInfo cached = cachedInfo;
        // A cache hit needs ignoreCache false, a non-null cache and an age under 30 s. For
        // example, after a fetch at t=10 000 ms, a call at 35 000 reuses the cache (age 25 000),
        // but a call at 41 000 fetches again. Even a hit posts the callback instead of calling it
        // directly.
        if (!ignoreCache && cached != null && System.currentTimeMillis() - lastFetchTime < CACHE_VALID_DURATION) {
            String currentVersion = getCurrentVersion(activity);
            if (compareVersion(cached.version, currentVersion)) {
                mainHandler.post(() -> callback.onSuccess(cached));
            } else {
                mainHandler.post(() -> callback.onNoUpdate());
            }
            return;
        }
        
        executor.execute(() -> {
            try {
                String currentVersion = getCurrentVersion(activity);
                UpdateInfo info = fetchUpdateInfo();
                
                // Null means a non-success HTTP status or no "update" object. The cache is left
                // untouched here, so an earlier result stays usable.
                if (info == null) {
                    mainHandler.post(() -> callback.onError("获取更新信息失败"));
                    return;
                }
                
                // The result is cached even when there is no update, so repeat calls within 30 s
                // answer onNoUpdate without a request.
                cachedInfo = info;
                lastFetchTime = System.currentTimeMillis();
                
                if (compareVersion(info.version, currentVersion)) {
                    mainHandler.post(() -> callback.onSuccess(info));
                } else {
                    mainHandler.post(() -> callback.onNoUpdate());
                }
            } catch (Exception e) {
                // e.getMessage() can be null, and it is passed on as is.
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }
    
    public static void fetchUpdateInfo(Activity activity, UpdateInfoCallback callback) {
        fetchUpdateInfo(activity, callback, false);
    }
    
    /**
     * With no toasts, the user sees nothing unless a newer version is found.
     */
    public static void checkUpdate(Activity activity) {
        checkUpdate(activity, false);
    }
    
    public static void checkUpdate(Activity activity, boolean showToast) {
        // Always goes to the network; a parsed answer refreshes cachedInfo (and getDownloadUrl).
        executor.execute(() -> {
            try {
                String currentVersion = getCurrentVersion(activity);
                UpdateInfo info = fetchUpdateInfo();
                
                if (info == null) {
                    if (showToast) {
                        mainHandler.post(() -> Toast.makeText(activity, "检查更新失败", Toast.LENGTH_SHORT).show());
                    }
                    return;
                }
                cachedInfo = info;
                lastFetchTime = System.currentTimeMillis();
                
                if (compareVersion(info.version, currentVersion)) {
                    // The activity's state is checked again on the main thread, because it may
                    // have finished while the request was in flight.
                    mainHandler.post(() -> {
                        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                            showUpdateDialog(activity, info);
                        }
                    });
                } else if (showToast) {
                    mainHandler.post(() -> Toast.makeText(activity, "当前已是最新版本", Toast.LENGTH_SHORT).show());
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (showToast) {
                    mainHandler.post(() -> Toast.makeText(activity, "检查更新失败：" + e.getMessage(), Toast.LENGTH_SHORT).show());
                }
            }
        });
    }
    
    /**
     * On failure it falls back to "0.0.0", so any remote version above zero counts as newer.
     */
    private static String getCurrentVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (Exception e) {
            return "0.0.0";
        }
    }
    
    private static UpdateInfo fetchUpdateInfo() throws Exception {
        // -Dralroza.server=http://host:port fetches <server>/chgujx.json instead of UPDATE_URL.
        String server = System.getProperty("ralroza.server");
        // An unset or empty property keeps UPDATE_URL.
        String url = TextUtils.isEmpty(server) ? UPDATE_URL : server + "/chgujx.json";
        Request request = new Request.Builder().url(url).build();
        
        // try-with-resources closes the response on every path, including the early null returns.
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) return null;
            
            String jsonStr = response.body().string();
            // Malformed JSON throws JSONException, which reaches the caller's catch block.
            JSONObject json = new JSONObject(jsonStr);
            JSONObject update = json.optJSONObject("update");
            if (update == null) return null;
            
            UpdateInfo info = new UpdateInfo();
            info.title = update.optString("title", "发现新版本");
            info.name = update.optString("name", "");
            info.time = update.optString("time", "");
            // optString turns a JSON boolean true into "true" as well, so both forms set these
            // flags. Any other value, or a missing key, leaves them false.
            info.isForce = "true".equals(update.optString("isOff"));
            info.endApp = "true".equals(update.optString("end"));
            info.cancelText = update.optString("noButton", "取消");
            info.confirmText = update.optString("okButton", "更新");
            // The download link comes from key "lj" and defaults to empty, which openInBrowser
            // rejects with a toast.
            info.downloadUrl = update.optString("lj", "");
            info.version = update.optString("version", "");
            
            return info;
        }
    }
    
    /**
     * Returns true only when newV is numerically higher, comparing part by part and treating
     * missing parts as 0. "1.2.10" vs "1.2.9" gives true at the third part, and "1.2" vs "1.2.0"
     * gives false. If any part is not an integer, as in "1.2-beta", the result is simply whether
     * the two strings differ.
     */
    private static boolean compareVersion(String newV, String oldV) {
        // An empty remote version never counts as an update.
        if (TextUtils.isEmpty(newV)) return false;
        
        try {
            String[] newParts = newV.split("\\.");
            String[] oldParts = oldV.split("\\.");
            int maxLen = Math.max(newParts.length, oldParts.length);
            
            for (int i = 0; i < maxLen; i++) {
                int newPart = i < newParts.length ? Integer.parseInt(newParts[i]) : 0;
                int oldPart = i < oldParts.length ? Integer.parseInt(oldParts[i]) : 0;
                if (newPart > oldPart) return true;
                if (newPart < oldPart) return false;
            }
            return false;
        } catch (NumberFormatException e) {
            return !newV.equals(oldV);
        }
    }
    
    private static void showUpdateDialog(Activity activity, UpdateInfo info) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        
        Dialog dialog = new Dialog(activity, R.style.ThemeOverlay_Material3_MaterialAlertDialog);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Theme.surfaceContainerHighest);
        
        int radius = dp(activity, 28);
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(radius);
        bg.setColor(Theme.surfaceContainerHighest);
        root.setBackground(bg);
        
        LinearLayout container = new LinearLayout(activity);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setPadding(dp(activity, 24), dp(activity, 24), dp(activity, 24), dp(activity, 20));
        root.addView(container);
        
        MaterialTextView titleTv = new MaterialTextView(activity);
        titleTv.setText(info.title);
        titleTv.setTextSize(22);
        titleTv.setTextColor(Theme.onSurface);
        titleTv.setTypeface(Typeface.DEFAULT_BOLD);
        titleTv.setPadding(0, 0, 0, dp(activity, 8));
        container.addView(titleTv);
        
        MaterialTextView versionTv = new MaterialTextView(activity);
        versionTv.setText("版本 v" + info.version + (TextUtils.isEmpty(info.time) ? "" : " · " + info.time));
        versionTv.setTextSize(12);
        versionTv.setTextColor(Theme.outline);
        versionTv.setPadding(0, 0, 0, dp(activity, 16));
        container.addView(versionTv);
        
        ScrollView scrollView = new ScrollView(activity);
        // Height 0 with weight 1 lets the release notes take the space between the header and the
        // buttons, scrolling when they are long.
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
        scrollParams.bottomMargin = dp(activity, 16);
        scrollView.setLayoutParams(scrollParams);
        scrollView.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        
        MaterialTextView nameTv = new MaterialTextView(activity);
        nameTv.setText(info.name);
        nameTv.setTextSize(14);
        nameTv.setTextColor(Theme.onSurfaceVariant);
        nameTv.setLineSpacing(0, 1.4f);
        nameTv.setGravity(Gravity.START);
        nameTv.setPadding(dp(activity, 4), 0, dp(activity, 4), 0);
        scrollView.addView(nameTv);
        container.addView(scrollView);
        
        LinearLayout buttonContainer = new LinearLayout(activity);
        buttonContainer.setOrientation(LinearLayout.HORIZONTAL);
        buttonContainer.setGravity(Gravity.END);
        buttonContainer.setPadding(0, dp(activity, 8), 0, 0);
        
        MaterialButton cancelBtn = new MaterialButton(activity, null, R.attr.materialButtonOutlinedStyle);
        cancelBtn.setText(info.cancelText);
        cancelBtn.setTextColor(Theme.onSurfaceVariant);
        cancelBtn.setStrokeColorResource(android.R.color.transparent);
        cancelBtn.setStrokeWidth(0);
        cancelBtn.setBackgroundColor(Color.TRANSPARENT);
        
        MaterialButton confirmBtn = new MaterialButton(activity);
        confirmBtn.setText(info.confirmText);
        confirmBtn.setCornerRadius(dp(activity, 28));
        confirmBtn.setBackgroundColor(Theme.primary);
        confirmBtn.setTextColor(Theme.onPrimary);
        confirmBtn.setPadding(dp(activity, 28), dp(activity, 12), dp(activity, 28), dp(activity, 12));
        LinearLayout.LayoutParams confirmParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        confirmParams.leftMargin = dp(activity, 16);
        confirmBtn.setLayoutParams(confirmParams);
        
        buttonContainer.addView(cancelBtn);
        buttonContainer.addView(confirmBtn);
        container.addView(buttonContainer);
        
        dialog.setContentView(root);
        Window window = dialog.getWindow();
        if (window != null) {
            // The dialog width is fixed at 360dp, and its height follows the content.
            window.setLayout(dp(activity, 360), ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }
        
        // For a forced update, back and outside touches cannot dismiss the dialog, and the cancel
        // button is disabled further down. Confirm is then the only way out.
        dialog.setCancelable(!info.isForce);
        dialog.setCanceledOnTouchOutside(!info.isForce);
        
        // With endApp, confirm never opens the link; it finishes every activity in this task with
        // the same affinity.
        if (info.endApp) {
            confirmBtn.setOnClickListener(v -> {
                dialog.dismiss();
                activity.finishAffinity();
            });
        } else {
            confirmBtn.setOnClickListener(v -> {
                dialog.dismiss();
                openInBrowser(activity, info.downloadUrl);
            });
        }
        
        if (!info.isForce) {
            cancelBtn.setOnClickListener(v -> dialog.dismiss());
        } else {
            cancelBtn.setEnabled(false);
            cancelBtn.setTextColor(Theme.outline);
        }
        
        dialog.show();
    }
    
    /**
     * An empty URL only shows a toast. Any failure from startActivity, such as no app handling the
     * link, is shown in a toast instead of crashing. FLAG_ACTIVITY_NEW_TASK starts the viewer in
     * its own task.
     */
    private static void openInBrowser(Activity activity, String url) {
        if (TextUtils.isEmpty(url)) {
            Toast.makeText(activity, "下载地址无效", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(activity, "无法打开浏览器: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * This truncates with no rounding, so 28dp at density 2.625 becomes 73px here, while
     * SettingBottomSheet gets 74.
     */
    private static int dp(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density);
    }
    
    /**
     * Null until an update check or fetchUpdateInfo(activity, ...) has succeeded once.
     */
    public static String getDownloadUrl() {
        return cachedInfo != null ? cachedInfo.downloadUrl : null;
    }
}
