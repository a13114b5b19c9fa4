/*
 * Shows one model file in a full-screen WebView page served from the app's assets, with a native
 * back button, a loading overlay and a bottom tool bar laid over it. onCreate reads the file path
 * and name from the intent, picks a CAD bar for .dwg/.dxf names or a 3D bar otherwise, builds the
 * views, and then setupWebView loads the page. Once the page finishes, it is told to load the
 * model from a /models/ URL, which the asset loader answers with the file's bytes. The page
 * reports progress, errors and thumbnails back through a JavaScript bridge, and the native buttons
 * drive it by evaluating global JavaScript functions. On back, a snapshot and the camera state are
 * requested, and the state is stored per file name so it can be passed back into the page next
 * time.
 */
package com.ralroza.u6a21u578bu9884u89c8;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.webkit.WebViewAssetLoader;

import com.ralroza.ContainerTransition;
import com.ralroza.Icons;
import com.ralroza.Theme;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.loadingindicator.LoadingIndicator;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The whole screen is built in code with no layout resource. The views held in fields are created
 * in buildNativeUI and buildLoadingOverlay before setupWebView runs, and the WebView callbacks
 * touch them.
 */
public class ModelViewerActivity extends AppCompatActivity {

    private WebView webView;
    /**
     * The file name keys both the saved camera state ("camera_" + name) and the thumbnail (name +
     * ".jpg"), and the file's bytes are streamed for every /models/ request.
     */
    private File modelFile;
    private String filePath;
    /**
     * This may be null when the intent lacks it; then isCadFile stays false and the page is given
     * "model.skp" as the name.
     */
    private String fileName; // 确保保存文件名用于判断
    private SharedPreferences prefs;

    private FrameLayout loadingOverlay;
    private LoadingIndicator loadingIndicator;
    private TextView loadingText;
    private LinearLayout errorStateLayout;
    private TextView errorText;
    private LinearProgressIndicator progressIndicator;

    private MaterialCardView backBtn;
    private MaterialCardView pillContainer;
    private LinearLayout pillBar;

    // 状态管理
    private List<View> toolButtons = new ArrayList<>();
    /**
     * Set in onCreate before buildNativeUI, which reads it to choose between the CAD bar and the
     * 3D bar.
     */
    private boolean isCadFile = false;
    /**
     * Bridge methods are called off the UI thread, so updateLoadingUI and showErrorUI post their
     * view changes through this handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

         ContainerTransition.beforeCreate(this); // Container Transform：必须在 super.onCreate 之前调用

        super.onCreate(savedInstanceState);

         try { Theme.init(this); } catch (Exception ignored) {} // Material You 统一主题
        // Content draws behind the system bars, which is why the back button and the pill add the
        // bar heights to their margins in their insets listeners.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        Window window = getWindow();
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.setStatusBarContrastEnforced(false);
            window.setNavigationBarContrastEnforced(false);
        }
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
        // Passing false keeps the bar icons light, to suit the dark, see-through bars over the
        // model.
        controller.setAppearanceLightStatusBars(false);
        controller.setAppearanceLightNavigationBars(false);

        filePath = getIntent().getStringExtra("file_path");
        fileName = getIntent().getStringExtra("file_name");

        // A missing path or a nonexistent file closes the screen before any view is built, so the
        // code after this can assume modelFile existed at start.
        if (filePath == null) { finish(); return; }
        modelFile = new File(filePath);
        if (!modelFile.exists()) { finish(); return; }

        // 严格的后缀判断
        String lowerName = fileName != null ? fileName.toLowerCase() : "";
        // For example, "Plan.DXF" lowercases to "plan.dxf" and counts as CAD, while "part.skp"
        // gets the 3D bar. A null name becomes "" and counts as not CAD.
        isCadFile = lowerName.endsWith(".dwg") || lowerName.endsWith(".dxf");

        // These preferences only ever hold camera state strings, under keys of the form "camera_"
        // + file name.
        prefs = getSharedPreferences("model_camera_prefs", Context.MODE_PRIVATE);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Theme.background);

        // The WebView is added first, so every view added later draws above it in the FrameLayout.
        webView = new WebView(this);
        root.addView(webView, new FrameLayout.LayoutParams(-1, -1));

        // The overlay is built after the native UI so that it covers the back button and the pill
        // as well as the page while loading.
        buildNativeUI(root);
        buildLoadingOverlay(root);

        setContentView(root);
        setupWebView();
        
        // 返回键拦截
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (webView != null) {
                    // The snapshot request is sent before the camera query, and its result is
                    // ignored.
                    webView.evaluateJavascript("if(window.takeSnapshot) { window.takeSnapshot(); }", null);
                    // The callback receives the JSON encoding of the expression's value: a string
                    // comes back quoted with escaped inner quotes, and a missing function yields
                    // "null".
                    webView.evaluateJavascript("if(window.getCameraState) { window.getCameraState(); }", result -> {
                        // The value "\"\"" is an empty JavaScript string, which is not stored.
                        if (result != null && !result.equals("null") && !result.equals("\"\"")) {
                            // This strips the outer quotes and unescapes \" only. For example,
                            // "{\"z\":5}" in quotes becomes {"z":5}.
                            String json = result.substring(1, result.length() - 1).replace("\\\"", "\"");
                            // apply writes in the background. A file named part.skp stores its
                            // state under "camera_part.skp", replacing any earlier value.
                            prefs.edit().putString("camera_" + modelFile.getName(), json).apply();
                        }
                        // Once the state is stored the page closes through the transition.
                        runOnUiThread(() -> ContainerTransition.close(ModelViewerActivity.this));
                    });
                } else {
                    // Once onDestroy has cleared the WebView there is nothing to query, so the
                    // page closes at once.
                    ContainerTransition.close(ModelViewerActivity.this);
                }
            }
        });

         ContainerTransition.bindPage(this); // Container Transform：绑定页面
    }

    // ==========================================
    // 加载遮罩
    // ==========================================
    private void buildLoadingOverlay(FrameLayout root) {
        // The overlay fills the root and is clickable, so touches don't reach the page or the
        // buttons beneath it. It holds the progress views and a hidden error section that
        // showErrorUI swaps in.
        loadingOverlay = new FrameLayout(this);
        loadingOverlay.setBackgroundColor(Theme.background);
        loadingOverlay.setClickable(true);

        LinearLayout center = new LinearLayout(this);
        center.setOrientation(LinearLayout.VERTICAL);
        center.setGravity(Gravity.CENTER_HORIZONTAL);
        // -1 is MATCH_PARENT and -2 is WRAP_CONTENT, a shorthand used throughout this class.
        FrameLayout.LayoutParams centerLp = new FrameLayout.LayoutParams(-1, -2);
        centerLp.gravity = Gravity.CENTER;
        center.setLayoutParams(centerLp);
        center.setPadding(dp(32), 0, dp(32), 0);

        loadingIndicator = new LoadingIndicator(this);
        loadingIndicator.setIndicatorColor(Theme.primary);
        loadingIndicator.setIndicatorSize(dp(42));
        center.addView(loadingIndicator);

        loadingText = new TextView(this);
        loadingText.setText("正在准备加载...");
        loadingText.setTextSize(14);
        loadingText.setTextColor(Theme.onSurfaceVariant);
        loadingText.setGravity(Gravity.CENTER);
        loadingText.setPadding(0, dp(20), 0, dp(16));
        center.addView(loadingText);

        progressIndicator = new LinearProgressIndicator(this);
        progressIndicator.setTrackCornerRadius(dp(4));
        progressIndicator.setIndicatorColor(Theme.primary);
        progressIndicator.setTrackColor(Theme.surfaceVariant);
        LinearLayout.LayoutParams pLp = new LinearLayout.LayoutParams(dp(200), dp(4));
        pLp.gravity = Gravity.CENTER_HORIZONTAL;
        progressIndicator.setLayoutParams(pLp);
        center.addView(progressIndicator);

        errorStateLayout = new LinearLayout(this);
        errorStateLayout.setOrientation(LinearLayout.VERTICAL);
        errorStateLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        // Starts as GONE; only showErrorUI reveals it.
        errorStateLayout.setVisibility(View.GONE);
        errorStateLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));

        ImageView errIcon = new ImageView(this);
        errIcon.setImageDrawable(Icons.getDrawable(this, "error", Theme.error));
        errIcon.setLayoutParams(new LinearLayout.LayoutParams(dp(48), dp(48)));
        errorStateLayout.addView(errIcon);

        // 使用 MaxHeightScrollView 使得长 Error 出错信息可以完整展示而不会撑爆界面
        MaxHeightScrollView errorScrollView = new MaxHeightScrollView(this);
        LinearLayout.LayoutParams scrollLp = new LinearLayout.LayoutParams(-1, -2);
        scrollLp.topMargin = dp(16);
        scrollLp.bottomMargin = dp(24);
        errorScrollView.setLayoutParams(scrollLp);
        // Caps the error area at 240dp; longer text scrolls inside it.
        errorScrollView.setMaxHeight(dp(240));

        errorText = new TextView(this);
        errorText.setText("加载失败");
        errorText.setTextSize(14);
        errorText.setTextColor(Theme.error);
        errorText.setGravity(Gravity.CENTER);
        errorText.setLineSpacing(0, 1.2f);
        // 让错误文字可选中，方便用户复制错误信息
        errorText.setTextIsSelectable(true);
        errorScrollView.addView(errorText);
        errorStateLayout.addView(errorScrollView);

        MaterialButton backLoadBtn = new MaterialButton(this);
        backLoadBtn.setText("返回列表");
        backLoadBtn.setBackgroundColor(Theme.primary);
        backLoadBtn.setTextColor(Theme.onPrimary);
        backLoadBtn.setCornerRadius(dp(20));
        // Routes through the dispatcher, so this button runs the same save-and-close callback as
        // the back key.
        backLoadBtn.setOnClickListener(v -> getOnBackPressedDispatcher().onBackPressed());
        errorStateLayout.addView(backLoadBtn);

        center.addView(errorStateLayout);

        loadingOverlay.addView(center);
        root.addView(loadingOverlay, new FrameLayout.LayoutParams(-1, -1));
    }

    /**
     * The page calls this through onProgress. Exactly 100 fades the overlay and ignores msg; any
     * other value updates the text and animates the bar. For example, 40 moves the bar to 40%, and
     * 100 fades the overlay over 300ms and fades the pill in over 400ms after a 100ms delay.
     */
    private void updateLoadingUI(String msg, int progress) {
        mainHandler.post(() -> {
            if (progress == 100) {
                // The overlay is set to GONE after the fade because, though invisible at alpha 0,
                // it is clickable and would still swallow touches.
                loadingOverlay.animate().alpha(0f).setDuration(300).withEndAction(() -> loadingOverlay.setVisibility(View.GONE)).start();
                // 加载完毕工具栏显现
                if (pillContainer != null) pillContainer.animate().alpha(1f).setDuration(400).setStartDelay(100).start();
            } else {
                loadingText.setText(msg);
                progressIndicator.setProgressCompat(progress, true);
            }
        });
    }

    /**
     * The overlay stays up, so the pill stays hidden and only the error text and the return button
     * remain reachable.
     */
    private void showErrorUI(String errorMsg) {
        mainHandler.post(() -> {
            loadingIndicator.setVisibility(View.GONE);
            loadingText.setVisibility(View.GONE);
            progressIndicator.setVisibility(View.GONE);
            errorText.setText(errorMsg);
            errorStateLayout.setVisibility(View.VISIBLE);
        });
    }

    // ==========================================
    // 原生 UI 构建
    // ==========================================
    private void buildNativeUI(FrameLayout root) {
        // 使用半透明背景，保证在亮底或暗底模型上都能看清
        int cardSurface = (Theme.surfaceContainerHigh & 0x00FFFFFF) | 0xBF000000;

        // 左上角返回按钮
        backBtn = new MaterialCardView(this);
        // cardSurface keeps the RGB of the theme colour and replaces its alpha with 0xBF, which is
        // 191 of 255. For example, 0xFF202124 becomes 0xBF202124.
        backBtn.setCardBackgroundColor(cardSurface);
        backBtn.setRadius(dp(20));
        backBtn.setCardElevation(0);
        backBtn.setStrokeWidth(0);
        backBtn.setClickable(true);

        ImageView backIcon = new ImageView(this);
        backIcon.setImageDrawable(Icons.getDrawable(this, "arrow_back", Theme.onSurface));
        FrameLayout.LayoutParams backIconLp = new FrameLayout.LayoutParams(dp(24), dp(24));
        backIconLp.gravity = Gravity.CENTER;
        backBtn.addView(backIcon, backIconLp);

        FrameLayout.LayoutParams backLp = new FrameLayout.LayoutParams(dp(40), dp(40));
        backLp.gravity = Gravity.START | Gravity.TOP;
        backLp.setMargins(dp(16), dp(16), 0, 0);

        // The top margin is recomputed as the status bar height plus 16dp; a 24dp bar gives 40dp.
        // The same backLp object is mutated and set again.
        ViewCompat.setOnApplyWindowInsetsListener(backBtn, (v, insets) -> {
            int top = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top;
            backLp.setMargins(dp(16), top + dp(16), 0, 0);
            v.setLayoutParams(backLp);
            return insets;
        });
        // Goes through the dispatcher, so it saves the camera state before closing.
        backBtn.setOnClickListener(v -> getOnBackPressedDispatcher().onBackPressed());
        root.addView(backBtn, backLp);

        // 底部工具栏药丸 (初始隐藏，加载完成自动显示)
        pillContainer = new MaterialCardView(this);
        pillContainer.setCardBackgroundColor(cardSurface);
        pillContainer.setRadius(dp(50));
        pillContainer.setCardElevation(dp(8));
        pillContainer.setStrokeWidth(0);
        // Starts fully transparent, and updateLoadingUI fades it in at progress 100. Until then
        // the overlay covers it.
        pillContainer.setAlpha(0f);

        pillBar = new LinearLayout(this);
        pillBar.setOrientation(LinearLayout.HORIZONTAL);
        pillBar.setGravity(Gravity.CENTER_VERTICAL);
        pillBar.setPadding(dp(12), dp(8), dp(12), dp(8));
        pillContainer.addView(pillBar);

        // This depends on isCadFile already being set, which onCreate does before calling this
        // method.
        if (isCadFile) {
            setupCadBar();
        } else {
            setup3DBar();
        }

        FrameLayout.LayoutParams pillLp = new FrameLayout.LayoutParams(-2, -2);
        pillLp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        pillLp.setMargins(0, 0, 0, dp(32));

        ViewCompat.setOnApplyWindowInsetsListener(pillContainer, (v, insets) -> {
            int nav = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;
            // The bottom margin is the larger of 32dp and the nav bar height plus 16dp. A 48dp nav
            // bar gives 64dp, and no nav bar gives 32dp.
            pillLp.setMargins(0, 0, 0, Math.max(dp(32), nav + dp(16)));
            v.setLayoutParams(pillLp);
            return insets;
        });
        root.addView(pillContainer, pillLp);
    }

    /**
     * "预览" starts active, matching the page's orbit mode. The three mode buttons go through the
     * exclusive selection in addPillButton, while "重置" is action-only because of its label.
     */
    private void setup3DBar() {
        pillBar.removeAllViews();
        toolButtons.clear();
        addPillButton("预览", "image", true, v -> switchMode("orbit"));
        addPillButton("平移", "drag", false, v -> switchMode("translate"));
        addPillButton("旋转", "refresh", false, v -> switchMode("rotate"));
        // 重置直接调用 js 的方法
        addPillButton("重置", "history", false, v -> webView.evaluateJavascript("if(window.resetCamera) window.resetCamera();", null));
    }

    // ==========================================
    // 2D (CAD) 底部栏布局
    // ==========================================
    private void setupCadBar() {
        // The ruler gets a null listener because addPillButton's click handler toggles it by its
        // label. "图层" and "重置" only run their actions.
        pillBar.removeAllViews();
        toolButtons.clear();
        addPillButton("尺子", "straighten", false, null);
        addPillButton("图层", "layers", false, v -> callCadJs("cadToggleLayers", null, "图层"));
        // 将 cadFitView 挂载到重置上
        addPillButton("重置", "history", false, v -> callCadJs("cadFitView", null, "重置"));
    }

    /**
     * Wraps the call in an immediately run function that returns true only when window[fnName]
     * exists and returns a truthy value. Exceptions are logged to the page console and give false.
     * The single argument, if any, is placed in single quotes. For example, ("cadFitView", null,
     * "重置") evaluates window.cadFitView(), and any result other than "true" shows a toast.
     */
    private void callCadJs(String fnName, String arg, String feature) {
        if (webView == null) return;
        String js = "(function(){try{ if(typeof window." + fnName + "==='function'){ return " + (arg == null ? "window." + fnName + "()" : "window." + fnName + "('" + arg + "')") + " ? true : false; } return false; }catch(e){console.warn(e);return false;}})()";
        webView.evaluateJavascript(js, r -> {
            if (!"true".equals(r)) {
                runOnUiThread(() -> Toast.makeText(this, feature + " 功能当前 CAD 引擎不支持", Toast.LENGTH_SHORT).show());
            }
        });
    }

    // 按钮文字同时用于 getIconNameByText 定位图标
    private void addPillButton(String text, String iconName, boolean active, View.OnClickListener listener) {
        // The label text is the button's identity. It is the tag, it chooses the click behaviour
        // below, and setBtnActive maps it back to an icon, so labels must match the cases in
        // getIconNameByText.
        LinearLayout btnLayout = new LinearLayout(this);
        btnLayout.setOrientation(LinearLayout.HORIZONTAL);
        btnLayout.setGravity(Gravity.CENTER_VERTICAL);
        btnLayout.setPadding(dp(16), dp(10), dp(16), dp(10));
        btnLayout.setTag(text);

        ImageView icon = new ImageView(this);
        icon.setImageDrawable(Icons.getDrawable(this, iconName, Theme.onSurfaceVariant));
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(dp(20), dp(20));
        iconLp.rightMargin = dp(6);
        // The icon must stay child 0 and the label child 1, because setBtnActive casts the
        // children by position.
        btnLayout.addView(icon, iconLp);

        TextView label = new TextView(this);
        label.setText(text);
        label.setTextSize(14);
        label.setTypeface(Typeface.DEFAULT_BOLD);
        label.setTextColor(Theme.onSurfaceVariant);
        btnLayout.addView(label);

        setBtnActive(btnLayout, active);

// Clicks are dispatched by label in this order: the CAD ruler toggles, "重置" and "图层" only act, and
// every other button takes exclusive selection.
btnLayout.setOnClickListener(v -> {
    boolean isAlreadySelected = btnLayout.isSelected();
    // The ruler flips its selected state: on sends "measure" and off sends "select". Its listener
    // is not called, and the highlight changes even when the engine lacks cadSetTool and a toast
    // appears.
    if (isCadFile && "尺子".equals(text)) {
        if (isAlreadySelected) {
            setBtnActive(btnLayout, false);
            callCadJs("cadSetTool", "select", "尺子");
        } else {
            setBtnActive(btnLayout, true);
            callCadJs("cadSetTool", "measure", "尺子");
        }
        return;
    }

    // 重置与图层只执行动作，不参与激活状态
    if ("重置".equals(text) || "图层".equals(text)) {
        if (listener != null) listener.onClick(v);
        return;
    }

    // 手动实现互斥逻辑：所有工具只允许有一个激活
    for (View otherBtn : toolButtons) {
        if (otherBtn != btnLayout) {
            setBtnActive(otherBtn, false);
        }
    }
    
    // 设置当前按钮为激活状态
    setBtnActive(btnLayout, true);

    // 执行点击事件
    if (listener != null) {
        listener.onClick(v);
    }
});

        toolButtons.add(btnLayout);
        pillBar.addView(btnLayout);
    }

    /**
     * The selected flag set here is what the ruler toggle reads back. Active buttons get a new
     * 20dp-rounded background of primaryContainer at alpha 0xC8 (200 of 255); inactive buttons get
     * a transparent one. Both the label and the icon are recoloured, with the icon fetched again
     * by its label.
     */
    private void setBtnActive(View v, boolean active) {
        v.setSelected(active);
        LinearLayout ll = (LinearLayout) v;
        ImageView iv = (ImageView) ll.getChildAt(0);
        TextView tv = (TextView) ll.getChildAt(1);

        if (active) {
            GradientDrawable active_gd = new GradientDrawable();
            active_gd.setColor((Theme.primaryContainer & 0x00FFFFFF) | 0xC8000000);
            active_gd.setCornerRadius(dp(20));
            v.setBackground(active_gd);
            tv.setTextColor(Theme.onPrimaryContainer);
            iv.setImageDrawable(Icons.getDrawable(this, getIconNameByText(tv.getText().toString()), Theme.onPrimaryContainer));
        } else {
            v.setBackgroundColor(Color.TRANSPARENT);
            tv.setTextColor(Theme.onSurfaceVariant);
            iv.setImageDrawable(Icons.getDrawable(this, getIconNameByText(tv.getText().toString()), Theme.onSurfaceVariant));
        }
    }

    // 根据按钮文字获取图标名
    private String getIconNameByText(String text) {
        // Unknown labels fall back to "image".
        switch (text) {
            case "预览": return "image";
            case "平移": return "drag";
            case "旋转": return "refresh";
            case "重置": return "history";
            case "尺子": return "straighten";
            case "图层": return "layers";
            default: return "image";
        }
    }

    /**
     * The modes sent are "orbit", "translate" and "rotate". If the page defines no setEditMode,
     * nothing happens. The mode is placed inside single quotes as is.
     */
    private void switchMode(String mode) {
        if (webView != null) {
            webView.evaluateJavascript("if(window.setEditMode) window.setEditMode('" + mode + "');", null);
        }
    }

    // ==========================================
    // WebView 核心处理
    // ==========================================
    @SuppressLint("JavascriptInterface")
    private void setupWebView() {
        // There are two prefixes under the loader's default host: /assets/ serves files packaged
        // in the APK, and /models/ serves this one modelFile for any path after the prefix.
        final WebViewAssetLoader assetLoader = new WebViewAssetLoader.Builder()
                .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(this))
                .addPathHandler("/models/", new WebViewAssetLoader.PathHandler() {
                    @Nullable @Override
                    public WebResourceResponse handle(@NonNull String path) {
                        try {
                            if (modelFile.exists()) {
                                // The type is generic binary. The real file name reaches the page
                                // separately, as an argument of loadModelFromUrl.
                                return new WebResourceResponse("application/octet-stream", null, new FileInputStream(modelFile));
                            }
                        } catch (Exception e) { Log.e("ModelViewer", "读取文件流失败", e); }
                        return null;
                    }
                }).build();

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        // The page sees this object as window.AndroidInterface. Its methods run on a WebView
        // background thread, which is why they post UI work.
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface public void onProgress(String msg, int progress) {
                updateLoadingUI(msg, progress);
            }
            @JavascriptInterface public void onError(String err) { showErrorUI(err); }
            @JavascriptInterface public void onThumbnailReady(String dataUrl) {
                if (dataUrl == null || dataUrl.isEmpty()) return;
                try {
                    // Drops everything up to the first comma of a data URL;
                    // "data:image/png;base64,AAA" leaves "AAA". With no comma, indexOf gives -1,
                    // so the whole string is decoded.
                    String base64 = dataUrl.substring(dataUrl.indexOf(",") + 1);
                    byte[] imageBytes = Base64.decode(base64, Base64.DEFAULT);
                    // decodeByteArray returns null for bytes it cannot decode. The compress call
                    // then throws, and the catch below logs the failure.
                    Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                    File thumbDir = new File(getFilesDir(), "thumbnails");
                    if (!thumbDir.exists()) thumbDir.mkdirs();
                    // A model named part.skp writes thumbnails/part.skp.jpg, overwriting the
                    // previous thumbnail.
                    File thumbFile = new File(thumbDir, modelFile.getName() + ".jpg");
                    try (FileOutputStream out = new FileOutputStream(thumbFile)) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                    }
                    bitmap.recycle();
                } catch (Exception e) { Log.e("ModelViewer", "保存缩略图失败", e); }
            }
        }, "AndroidInterface");

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                Log.d("WebViewJS", consoleMessage.message() + " -- line " + consoleMessage.lineNumber());
                // Returning true marks the message as handled after it is logged here.
                return true;
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Nullable @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Every request passes through the loader. Unmatched URLs return null, which lets
                // the WebView fetch them normally.
                return assetLoader.shouldInterceptRequest(request.getUrl());
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // 根据文件名后缀再确认一次是否为 CAD
                if (fileName != null){
                    String lName = fileName.toLowerCase();
                    isCadFile = lName.endsWith(".dwg") || lName.endsWith(".dxf");
                }

                // Defaults to "" when this file has no saved state, and that value is passed as
                // the page's third argument.
                String savedState = prefs.getString("camera_" + modelFile.getName(), "");
                // The model URL always ends in model.skp, but the /models/ handler returns
                // modelFile whatever its name. Backslashes are escaped before quotes so the added
                // escapes aren't doubled, turning a'b.dxf into a\'b.dxf. Only quotes are escaped
                // in the state string.
                String jsCall = String.format("window.loadModelFromUrl('%s', '%s', '%s');",
                        "https://appassets.androidplatform.net/models/model.skp",
                        (fileName != null ? fileName.replace("\\", "\\\\").replace("'", "\\'") : "model.skp"),
                        savedState.replace("'", "\\'"));
                webView.evaluateJavascript(jsCall, null);
            }
        });

        // The page and the model are served from the same loader host, so the page's /models/
        // request is answered by the handler above.
        webView.loadUrl("https://appassets.androidplatform.net/assets/model_viewer.html");
    }

    /**
     * Rounds half up. With density 2.75, 42dp is 115.5 plus 0.5, giving 116px.
     */
    private int dp(float v) { return (int)(v * getResources().getDisplayMetrics().density + 0.5f); }

    /**
     * The field is cleared after destroy so the back callback's null check takes its direct-close
     * branch.
     */
    @Override protected void onDestroy() {
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

     /**
      * The back key goes through the OnBackPressedDispatcher, whose callback saves the thumbnail
      * and camera state before closing through the transition.
      */
     @Override
    public void onBackPressed() {  
                     getOnBackPressedDispatcher().onBackPressed();
    }

    // ==========================================
    // 自定义能设置 MaxHeight 的 ScrollView
    // ==========================================
    public static class MaxHeightScrollView extends ScrollView {
        /**
         * Stays 0 until setMaxHeight is called, and onMeasure clamps to whatever value is held.
         */
        private int maxHeight;

        public MaxHeightScrollView(Context context) { super(context); }
        public MaxHeightScrollView(Context context, AttributeSet attrs) { super(context, attrs); }

        public void setMaxHeight(int maxHeight) {
            this.maxHeight = maxHeight;
            // Requests a new layout so a changed cap takes effect on the next measure.
            requestLayout();
        }

        /**
         * An UNSPECIFIED height becomes AT_MOST maxHeight, and any offered size above the cap is
         * replaced by AT_MOST maxHeight. Smaller limits pass through unchanged. With a 660px cap,
         * an offer of AT_MOST 600px is kept and EXACTLY 900px becomes AT_MOST 660px.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            try {
                int measureHeightMode = MeasureSpec.getMode(heightMeasureSpec);
                int measureHeight = MeasureSpec.getSize(heightMeasureSpec);

                if (measureHeightMode == MeasureSpec.UNSPECIFIED) {
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
                } else if (measureHeight > maxHeight) {
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
                }
            } catch (Exception e) { e.printStackTrace(); }
            // The parent measures with the possibly clamped spec, so content taller than the cap
            // scrolls instead of growing the view.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
