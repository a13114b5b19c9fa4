/*
 * Builds an about page entirely in code: a full-window WebView draws an animated backdrop with the
 * app's name and version, and native cards for update status and a group chat link are stacked
 * over it. onCreate reads the package label and version, initialises Theme and Icons, makes the
 * system bars transparent, sets the WebView as content and then adds the card layer into that same
 * content frame, so these steps must run in that order. The update card starts in a checking state
 * and is rewritten by UpdateVersionChecker callbacks. Those callbacks run again on every resume
 * and after each button press.
 */
package com.ralroza;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textview.MaterialTextView;

/**
 * 关于我们页面
 */
public class AboutUsActivity extends AppCompatActivity {

    private static final int FONT_H0 = 28;           // 特大标题

    /**
     * Filled by initAppInfo before the HTML template is built; both values become replacement text
     * there, so they must be non-null when initLiquidBackground runs, because String.replace
     * rejects a null replacement.
     */
    private String APP_NAME;
    private String APP_VERSION;

    /**
     * Kept as a field so the lifecycle methods can pause, resume and destroy the WebView along
     * with the activity.
     */
    private WebView liquidBackground;
    private MaterialTextView tvUpdateStatusTitle;    // 更新卡片标题
    private MaterialTextView tvUpdateSubtitle;       // 更新卡片副标题（版本+时间）
    /**
     * Status line shown while checking, when up to date or on error; it is hidden when a new
     * version is found.
     */
    private MaterialTextView tvUpdateStatus;
    /**
     * Release-name text inside updatePreviewContainer, capped at three lines with a trailing
     * ellipsis.
     */
    private MaterialTextView tvUpdatePreview;
    /**
     * Its label and colour change with each check result, but its click handler stays the same.
     */
    private MaterialButton checkUpdateBtn;

    /**
     * Starts GONE and is shown only when a found update has a non-empty name; the no-update path
     * hides it again.
     */
    private LinearLayout updatePreviewContainer;
    private ScrollView scrollContainer;
    /**
     * Pixel cap for the update card, 45% of the screen height. It is set in createUpdateStatusCard
     * before the card's first measure pass reads it.
     */
    private int maxCardHeight;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before initLiquidBackground, whose template replacement needs APP_NAME and
        // APP_VERSION.
        initAppInfo();
        // Theme and Icons are set up before any code below reads Theme colours or Theme.isDark, or
        // creates icon views.
        Theme.init(this);
        Icons.init(this);
        Theme.applyTheme(this, Theme.currentMode);

        setFullScreenStatusBar();
        // Sets the WebView frame as the content view. buildPageLayout then adds the cards into
        // that same content frame, so swapping these two calls would let setContentView replace
        // the cards.
        initLiquidBackground();
        buildPageLayout();

        // Starts the first fetch only after the card views exist, so the callbacks find their
        // target views.
        checkForUpdateAndUpdateUI();
    }

    /**
     * Reads the visible app label and versionName from PackageManager. If either lookup throws,
     * both fields fall back to fixed defaults together, so a failed version lookup also replaces a
     * label that was already read.
     */
    private void initAppInfo() {
        try {
            PackageManager pm = getPackageManager();
            APP_NAME = pm.getApplicationLabel(getApplicationInfo()).toString();
            APP_VERSION = pm.getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            APP_NAME = "CH工具箱";
            APP_VERSION = "1.0.0";
        }
    }

    /**
     * Lets the window draw behind the status and navigation bars. buildPageLayout makes up for
     * this by padding the card layer with the bar heights.
     */
    private void setFullScreenStatusBar() {
        Window window = getWindow();
        // Without this flag the window does not apply the transparent bar colours set on the next
        // two lines.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        // LAYOUT_STABLE combined with the two LAYOUT flags extends content under both bars without
        // hiding them, so the WebView backdrop fills the whole screen.
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        );
        // setNavigationBarContrastEnforced exists from API 29 onward. Turning it off stops the
        // system laying a scrim over the transparent navigation bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.setNavigationBarContrastEnforced(false);
        }
    }

    private void initLiquidBackground() {
        // A full-screen WebView used as a decorative backdrop; it also renders the title and
        // version text.
        liquidBackground = new WebView(this);
        liquidBackground.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        liquidBackground.setBackgroundColor(Color.TRANSPARENT);
        // Kept out of clicking, focus and scrolling, and shown without scrollbars, so it stays a
        // static backdrop behind the native cards.
        liquidBackground.setClickable(false);
        liquidBackground.setFocusable(false);
        liquidBackground.setScrollContainer(false);
        liquidBackground.setVerticalScrollBarEnabled(false);
        liquidBackground.setHorizontalScrollBarEnabled(false);

        WebSettings settings = liquidBackground.getSettings();
        // JavaScript is required because the page script creates and animates the moving blurred
        // circles.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setMediaPlaybackRequiresUserGesture(false);

        // 标题距顶部 50dp
        int topOffset = dp(50);

        // Fills the four placeholders; String.replace swaps every occurrence, so TOP_OFFSET
        // reaches both the title and subtitle rules. Example: at density 3.0, dp(50) gives 150, so
        // the title's CSS top is 150px and the subtitle sits at 150px plus 52px. The background
        // takes the dark colour only when Theme.isDark is set.
        String html = getLiquidHtml()
                .replace("{{APP_NAME}}", APP_NAME)
                .replace("{{APP_VERSION}}", APP_VERSION)
                .replace("{{TOP_OFFSET}}", String.valueOf(topOffset))
                .replace("{{BG_COLOR}}", Theme.isDark ? "#1a1a2e" : "#f9e7f1");
        // Loads the filled markup as inline UTF-8 HTML with a null base URL.
        liquidBackground.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);

        FrameLayout liquidContainer = new FrameLayout(this);
        liquidContainer.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        liquidContainer.addView(liquidBackground);

        // The frame holding the WebView becomes the activity's content, the lowest layer of the
        // page.
        setContentView(liquidContainer);
    }

    /**
     * Returns the page template with its placeholders. The script prepends four blurred circles,
     * each starting at a random x within the top 60% of the height. Each circle moves by a random
     * step between -0.6 and 0.6 px per frame. A velocity flips when the centre passes half the
     * circle's size beyond an edge: a 520px circle in a 400px-wide view flips below -260 or above
     * 660.
     */
    private String getLiquidHtml() {
        return "<!DOCTYPE html>\n" +
                "<html lang=\"zh-CN\">\n" +
                "<head>\n" +
                "<meta charset=\"UTF-8\">\n" +
                "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no\">\n" +
                "<title>CH工具箱</title>\n" +
                "<style>\n" +
                "*{\n" +
                "    margin: 0;\n" +
                "    padding: 0;\n" +
                "    box-sizing: border-box;\n" +
                "}\n" +
                "html, body{\n" +
                "    width: 100%;\n" +
                "    height: 100%;\n" +
                "    overflow: hidden;          /* 禁止滑动 */\n" +
                "    position: relative;\n" +
                "    background: {{BG_COLOR}};\n" +
                "    font-family: system-ui,-apple-system,sans-serif;\n" +
                "}\n" +
                "\n" +
                ".ball{\n" +
                "    border-radius: 50%;\n" +
                "    filter: blur(55px);\n" +
                "    opacity: 0.72;\n" +
                "    position: absolute;\n" +
                "    transition: transform 0.06s linear;\n" +
                "}\n" +
                "\n" +
                "/* 磨砂噪点层 HyperOS质感 */\n" +
                ".noise{\n" +
                "    position: fixed;\n" +
                "    inset: 0;\n" +
                "    pointer-events: none;\n" +
                "    background-image: url(\"data:image/svg+xml,%3Csvg viewBox='0 0 200 200' xmlns='http://www.w3.org/2000/svg'%3E%3Cfilter id='noise'%3E%3CfeTurbulence type='fractalNoise' baseFrequency='0.85' numOctaves='3' stitchTiles='stitch'/%3E%3C/filter%3E%3Crect width='100%25' height='100%25' filter='url(%23noise)' opacity='0.04'/%3E%3C/svg%3E\");\n" +
                "}\n" +
                "\n" +
                ".title-main{\n" +
                "    position: absolute;\n" +
                "    top: {{TOP_OFFSET}}px;      /* 动态替换为50dp对应的px */\n" +
                "    left: 50%;\n" +
                "    transform: translateX(-50%);\n" +
                "    font-size: 38px;\n" +
                "    font-weight: 600;\n" +
                "    letter-spacing: 2px;\n" +
                "    z-index: 10;\n" +
                "    background: linear-gradient(90deg, #282096, #6c2886, #b05b90, #282096);\n" +
                "    background-size: 300% 300%;\n" +
                "    -webkit-background-clip: text;\n" +
                "    background-clip: text;\n" +
                "    color: transparent;\n" +
                "    animation: textFlow 16s linear infinite;\n" +
                "    text-shadow: 0 0 30px rgba(255,255,255,0.2);\n" +
                "    white-space: nowrap;\n" +
                "}\n" +
                "@keyframes textFlow{\n" +
                "    0% {background-position: 0% 50%}\n" +
                "    100% {background-position: 300% 50%}\n" +
                "}\n" +
                "\n" +
                ".sub-text{\n" +
                "    position: absolute;\n" +
                "    top: calc({{TOP_OFFSET}}px + 52px);\n" +
                "    left: 50%;\n" +
                "    transform: translateX(-50%);\n" +
                "    font-size: 20px;\n" +
                "    color: #8888aa;\n" +
                "    z-index: 10;\n" +
                "    letter-spacing: 1px;\n" +
                "    white-space: nowrap;\n" +
                "}\n" +
                "</style>\n" +
                "</head>\n" +
                "<body>\n" +
                "<div class=\"noise\"></div>\n" +
                "\n" +
                "<div class=\"title-main\">{{APP_NAME}}</div>\n" +
                "<div class=\"sub-text\">V{{APP_VERSION}}</div>\n" +
                "\n" +
                "<script>\n" +
                "// 圆球配置 颜色、大小\n" +
                "const config = [\n" +
                "    {color:'#ffc7df', size:520},\n" +
                "    {color:'#d3d6ff', size:580},\n" +
                "    {color:'#e6cfff', size:460},\n" +
                "    {color:'#ffd1e9', size:490},\n" +
                "];\n" +
                "const balls = [];\n" +
                "\n" +
                "// 创建圆球，初始位置集中在屏幕上半部分（顶部60%区域）\n" +
                "config.forEach(item=>{\n" +
                "    const div = document.createElement('div');\n" +
                "    div.className = \"ball\";\n" +
                "    div.style.width = item.size + \"px\";\n" +
                "    div.style.height = item.size + \"px\";\n" +
                "    div.style.background = item.color;\n" +
                "    document.body.prepend(div);\n" +
                "    const initialY = Math.random() * window.innerHeight * 0.6;\n" +
                "    const initialX = Math.random() * window.innerWidth;\n" +
                "    balls.push({\n" +
                "        el: div,\n" +
                "        x: initialX,\n" +
                "        y: initialY,\n" +
                "        vx: (Math.random()-0.5)*1.2,\n" +
                "        vy: (Math.random()-0.5)*1.2,\n" +
                "        size: item.size\n" +
                "    })\n" +
                "})\n" +
                "\n" +
                "// 持续运动，边界反弹（全屏范围）\n" +
                "function animate(){\n" +
                "    const w = window.innerWidth;\n" +
                "    const h = window.innerHeight;\n" +
                "    balls.forEach(b=>{\n" +
                "        b.x += b.vx;\n" +
                "        b.y += b.vy;\n" +
                "        const half = b.size/2;\n" +
                "        if(b.x < -half || b.x > w+half) b.vx *= -1;\n" +
                "        if(b.y < -half || b.y > h+half) b.vy *= -1;\n" +
                "        b.el.style.transform = `translate(${b.x-half}px,${b.y-half}px)`;\n" +
                "    })\n" +
                "    requestAnimationFrame(animate);\n" +
                "}\n" +
                "animate();\n" +
                "\n" +
                "// 窗口大小自适应（不额外处理）\n" +
                "window.addEventListener(\"resize\",()=>{});\n" +
                "</script>\n" +
                "</body>\n" +
                "</html>";
    }

    /**
     * Adds a second full-size layer into the content frame that already holds the WebView, so the
     * app bar and cards draw above the backdrop. Top padding clears the status bar plus 6dp and
     * bottom padding clears the navigation bar, because the window lays out under both bars.
     */
    private void buildPageLayout() {
        // android.R.id.content is the frame that received liquidContainer through setContentView.
        FrameLayout rootView = getWindow().getDecorView().findViewById(android.R.id.content);

        FrameLayout mainContainer = new FrameLayout(this);
        mainContainer.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        mainContainer.setPadding(0,
                getStatusBarHeight() + dp(6),
                0,
                getNavigationBarHeight());
        rootView.addView(mainContainer);

        // 顶部导航栏 50dp
        FrameLayout.LayoutParams topBarParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(50)
        );
        topBarParams.topMargin = dp(4);
        topBarParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        // The 50dp bar is pinned to the top with a 4dp margin, inside the status-bar padding.
        mainContainer.addView(createTopAppBar(), topBarParams);

        // 更新状态卡片（底部留出 QQ 群卡片高度 + 间距）
        FrameLayout.LayoutParams updateCardParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        updateCardParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        // Both cards use BOTTOM gravity in the same FrameLayout, so this reserve lifts the update
        // card: 80 + 20 gives a 100dp bottom margin, while the group card sits 28dp from the
        // bottom.
        int qqGroupHeight = 80; // 约 80dp
        updateCardParams.setMargins(dp(16), 0, dp(16), dp(qqGroupHeight + 20));
        mainContainer.addView(createUpdateStatusCard(), updateCardParams);

        // QQ群入口卡片（底部）
        FrameLayout.LayoutParams qqCardParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        qqCardParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        qqCardParams.setMargins(dp(16), 0, dp(16), dp(28));
        // Added last, so it draws above the update card wherever the two overlap.
        mainContainer.addView(createQQGroupCard(), qqCardParams);
    }

    /**
     * Holds only a back icon, 40dp square and 16dp from the left edge, which closes the activity.
     */
    private View createTopAppBar() {
        LinearLayout appBar = new LinearLayout(this);
        appBar.setOrientation(LinearLayout.HORIZONTAL);
        appBar.setGravity(Gravity.CENTER_VERTICAL);
        appBar.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(50)
        ));

        ImageView backBtn = Icons.createIconView(this, "arrow_back", Theme.onSurface, 24);
        LinearLayout.LayoutParams backParams = new LinearLayout.LayoutParams(dp(40), dp(40));
        backParams.leftMargin = dp(16);
        backBtn.setLayoutParams(backParams);
        backBtn.setOnClickListener(v -> finish());
        appBar.addView(backBtn);

        return appBar;
    }

    // ========== 更新状态卡片 ==========
    private View createUpdateStatusCard() {
        // Computed from the full display height. For example, 2400px gives (int) 1080.0, a 1080px
        // cap.
        maxCardHeight = (int) (getScreenHeight() * 0.45);

        // 限制卡片最大高度为屏幕高度的 45%
        FrameLayout cardRoot = new FrameLayout(this) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int heightSize = MeasureSpec.getSize(heightMeasureSpec);
                int heightMode = MeasureSpec.getMode(heightMeasureSpec);
                int heightSpec;
                // An unconstrained parent and a parent offering more than the cap both get AT_MOST
                // maxCardHeight, so the card wraps its content up to the cap. With a 1080px cap,
                // an AT_MOST 1800 spec becomes AT_MOST 1080, while an AT_MOST 900 spec passes
                // through unchanged.
                if (heightMode == MeasureSpec.UNSPECIFIED || heightSize > maxCardHeight) {
                    heightSpec = MeasureSpec.makeMeasureSpec(maxCardHeight, MeasureSpec.AT_MOST);
                } else {
                    heightSpec = heightMeasureSpec;
                }
                super.onMeasure(widthMeasureSpec, heightSpec);
            }
        };
        cardRoot.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        MaterialCardView card = new MaterialCardView(this);
        card.setCardBackgroundColor(Theme.onPrimary);
        card.setRadius(Theme.getProportionalRadius(getResources().getDisplayMetrics().density, 360));
        card.setCardElevation(0);
        card.setStrokeWidth(0);
        card.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        // When the cap is smaller than the column's height, this ScrollView scrolls the content
        // inside the card instead of clipping it.
        scrollContainer = new ScrollView(this);
        scrollContainer.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        // With clipToPadding off, scrolled children also draw inside the 4dp padding band.
        scrollContainer.setClipToPadding(false);
        scrollContainer.setPadding(dp(4), dp(4), dp(4), dp(4));

        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(dp(24), dp(24), dp(24), dp(24));

        tvUpdateStatusTitle = new MaterialTextView(this);
        tvUpdateStatusTitle.setText("版本更新状态");
        tvUpdateStatusTitle.setTextSize(16);
        tvUpdateStatusTitle.setTextColor(Theme.onSurface);
        tvUpdateStatusTitle.setTypeface(Typeface.DEFAULT_BOLD);
        column.addView(tvUpdateStatusTitle);

        tvUpdateSubtitle = new MaterialTextView(this);
        tvUpdateSubtitle.setText("实时检测推送新版本更新通知");
        tvUpdateSubtitle.setTextSize(14);
        tvUpdateSubtitle.setTextColor(Theme.onSurfaceVariant);
        tvUpdateSubtitle.setPadding(0, dp(4), 0, dp(16));
        column.addView(tvUpdateSubtitle);

        tvUpdateStatus = new MaterialTextView(this);
        // Placeholder text, shown until the first callback replaces it.
        tvUpdateStatus.setText("检查更新中...");
        tvUpdateStatus.setTextSize(14);
        tvUpdateStatus.setTextColor(Theme.onSurfaceVariant);
        tvUpdateStatus.setPadding(0, dp(10), 0, dp(10));
        column.addView(tvUpdateStatus);

        updatePreviewContainer = new LinearLayout(this);
        updatePreviewContainer.setOrientation(LinearLayout.VERTICAL);
        // Hidden until updateCardWithNewVersion has a release name to show.
        updatePreviewContainer.setVisibility(View.GONE);
        updatePreviewContainer.setPadding(0, dp(4), 0, dp(12));

        MaterialTextView previewLabel = new MaterialTextView(this);
        previewLabel.setText("更新内容：");
        previewLabel.setTextSize(14);
        previewLabel.setTextColor(Theme.onSurfaceVariant);
        previewLabel.setTypeface(Typeface.DEFAULT_BOLD);
        updatePreviewContainer.addView(previewLabel);

        tvUpdatePreview = new MaterialTextView(this);
        tvUpdatePreview.setTextSize(14);
        tvUpdatePreview.setTextColor(Theme.onSurface);
        tvUpdatePreview.setPadding(0, dp(4), 0, 0);
        tvUpdatePreview.setMaxLines(3);
        tvUpdatePreview.setEllipsize(TextUtils.TruncateAt.END);
        updatePreviewContainer.addView(tvUpdatePreview);

        column.addView(updatePreviewContainer);

        checkUpdateBtn = new MaterialButton(this);
        checkUpdateBtn.setText("手动检测更新");
        checkUpdateBtn.setCornerRadius(dp(24));
        checkUpdateBtn.setBackgroundColor(Theme.tertiary);
        checkUpdateBtn.setTextColor(Theme.onPrimary);
        checkUpdateBtn.setStrokeWidth(0);
        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(56));
        btnParams.topMargin = dp(18);
        checkUpdateBtn.setLayoutParams(btnParams);
        // Runs UpdateVersionChecker.checkUpdate with the true flag, then refetches to refresh the
        // card. The same handler runs whether the button shows the manual-check label or the
        // upgrade label.
        checkUpdateBtn.setOnClickListener(v -> {
            UpdateVersionChecker.checkUpdate(this, true);
            checkForUpdateAndUpdateUI();
        });
        column.addView(checkUpdateBtn);

        scrollContainer.addView(column);
        card.addView(scrollContainer);
        cardRoot.addView(card);
        return cardRoot;
    }

    // ========== QQ群入口卡片（底部图标左对齐）==========
    private View createQQGroupCard() {
        // The whole card is the tap target; it is made clickable and focusable so it responds to
        // touch and focus.
        MaterialCardView card = new MaterialCardView(this);
        card.setCardBackgroundColor(Theme.onPrimary);
        card.setRadius(Theme.getProportionalRadius(getResources().getDisplayMetrics().density, 360));
        card.setCardElevation(0);
        card.setStrokeWidth(0);
        card.setClickable(true);
        card.setFocusable(true);

        LinearLayout innerLayout = new LinearLayout(this);
        innerLayout.setOrientation(LinearLayout.HORIZONTAL);
        innerLayout.setGravity(Gravity.CENTER_VERTICAL);
        innerLayout.setPadding(dp(20), dp(14), dp(20), dp(14));

        // 图标左对齐
        ImageView groupIcon = Icons.createIconView(this, "chat", Theme.primary, 28);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(32), dp(32));
        iconParams.rightMargin = dp(16);
        groupIcon.setLayoutParams(iconParams);
        innerLayout.addView(groupIcon);

        LinearLayout textLayout = new LinearLayout(this);
        textLayout.setOrientation(LinearLayout.VERTICAL);

        TextView mainText = new TextView(this);
        mainText.setText("加入QQ群");
        mainText.setTextSize(14);
        mainText.setTextColor(Theme.onSurface);
        mainText.setTypeface(Typeface.DEFAULT_BOLD);
        textLayout.addView(mainText);

        TextView subText = new TextView(this);
        subText.setText("与我们一起交流反馈");
        subText.setTextSize(12);
        subText.setTextColor(Theme.onSurfaceVariant);
        subText.setPadding(0, dp(4), 0, 0);
        textLayout.addView(subText);

        // Zero width with weight 1 gives the text column all the space between the icon and the
        // trailing arrow, which pushes the arrow to the right edge.
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        innerLayout.addView(textLayout, textParams);

        ImageView arrowIcon = Icons.createIconView(this, "chevron_right", Theme.onSurfaceVariant, 20);
        LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams(dp(24), dp(24));
        innerLayout.addView(arrowIcon, arrowParams);

        card.addView(innerLayout);
        card.setOnClickListener(v -> joinQQGroup());
        return card;
    }

    /**
     * Tries the group-card deep link first. startActivity throws when no app handles that scheme,
     * which falls through to opening the web invite link. A short toast is shown only when that
     * second attempt also throws.
     */
    private void joinQQGroup() {
        String qqGroup = "123456789";
        try {
            String qqScheme = "mqqapi://card/show_pslcard?src_type=internal&version=1&uin=" + qqGroup
                    + "&card_type=group&source=qrcode";
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(qqScheme));
            // NEW_TASK lets the app that handles the link open in its own task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://qm.qq.com/q/" + "ExampleCode")));
            } catch (Exception ex) {
                Toast.makeText(this, "请先安装手机QQ或检查网络", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Each call starts a new fetch. The three callbacks change the card through runOnUiThread, so
     * view changes happen on the main thread whichever thread reports the result. It runs from
     * onCreate, from onResume and after each button press, so the first start triggers it from
     * both onCreate and onResume.
     */
    private void checkForUpdateAndUpdateUI() {
        UpdateVersionChecker.fetchUpdateInfo(this, new UpdateVersionChecker.UpdateInfoCallback() {
            @Override
            public void onSuccess(UpdateVersionChecker.UpdateInfo info) {
                runOnUiThread(() -> updateCardWithNewVersion(info));
            }

            @Override
            public void onNoUpdate() {
                // Restores the initial title and subtitle, since an earlier success may have
                // changed them. It also hides the preview and greys the button with
                // outlineVariant.
                runOnUiThread(() -> {
                    // Null checks skip any card view that has not been created yet.
                    if (tvUpdateStatusTitle != null) tvUpdateStatusTitle.setText("版本更新状态");
                    if (tvUpdateSubtitle != null) tvUpdateSubtitle.setText("实时检测推送新版本更新通知");
                    if (tvUpdateStatus != null) {
                        tvUpdateStatus.setText("当前已是最新版本");
                        tvUpdateStatus.setTextColor(Theme.secondary);
                        tvUpdateStatus.setVisibility(View.VISIBLE);
                    }
                    if (updatePreviewContainer != null) updatePreviewContainer.setVisibility(View.GONE);
                    if (checkUpdateBtn != null) {
                        checkUpdateBtn.setText("手动检测更新");
                        checkUpdateBtn.setBackgroundColor(Theme.outlineVariant);
                        checkUpdateBtn.setTextColor(Theme.onPrimary);
                    }
                });
            }

            @Override
            public void onError(String error) {
                // Only the status line changes here. Title, subtitle, preview and button keep
                // whatever an earlier result set, so an error after a found update leaves the
                // upgrade button in place.
                runOnUiThread(() -> {
                    if (tvUpdateStatus != null) {
                        tvUpdateStatus.setText("检查更新失败");
                        tvUpdateStatus.setTextColor(Theme.error);
                        tvUpdateStatus.setVisibility(View.VISIBLE);
                    }
                });
            }
        });
    }

    /**
     * Switches the card to the new-version state using the fetched info.
     */
    private void updateCardWithNewVersion(UpdateVersionChecker.UpdateInfo info) {
        if (tvUpdateStatusTitle != null) tvUpdateStatusTitle.setText("发现新版本");

        if (tvUpdateSubtitle != null) {
            String subtitle = "版本 " + info.version;
            // Example: version 2.1.0 with an empty time gives 版本 2.1.0; with a time T it gives 版本
            // 2.1.0 · T.
            if (!TextUtils.isEmpty(info.time)) subtitle += " · " + info.time;
            tvUpdateSubtitle.setText(subtitle);
        }
        // The status line is hidden because the title and subtitle now carry the result.
        if (tvUpdateStatus != null) tvUpdateStatus.setVisibility(View.GONE);

        // With an empty name, the preview keeps its previous text and visibility.
        if (tvUpdatePreview != null && !TextUtils.isEmpty(info.name)) {
            tvUpdatePreview.setText(info.name);
            tvUpdatePreview.setMaxLines(3);
            tvUpdatePreview.setEllipsize(TextUtils.TruncateAt.END);
            if (updatePreviewContainer != null) updatePreviewContainer.setVisibility(View.VISIBLE);
        }
        if (checkUpdateBtn != null) {
            checkUpdateBtn.setText("升级");
            checkUpdateBtn.setBackgroundColor(Theme.primary);
            checkUpdateBtn.setTextColor(Theme.onPrimary);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 10086 is handled. When at least one result exists and the first is
        // granted, a toast asks the user to press the update button again; a denial shows nothing.
        if (requestCode == 10086) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "存储权限已授予，请再次点击\"更新\"按钮", Toast.LENGTH_SHORT).show();
            }
        }
    }

    // ========== 工具方法 ==========
    private int getStatusBarHeight() {
        // Reads the platform's status_bar_height dimension. getIdentifier returns 0 when the
        // resource is missing, and in that case the 24dp fallback is used.
        int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (id > 0) return getResources().getDimensionPixelSize(id);
        return dp(24);
    }

    private int getNavigationBarHeight() {
        // Same lookup for navigation_bar_height, with a 48dp fallback when the identifier is 0.
        int id = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if (id > 0) return getResources().getDimensionPixelSize(id);
        return dp(48);
    }

    private int getScreenHeight() {
        // Display height in pixels, taken from the current DisplayMetrics.
        return getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Converts dp to pixels by multiplying by density and truncating; for example, dp(50) at
     * density 2.75 is 137.5, which gives 137.
     */
    private int dp(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density);
    }

    // ========== 生命周期 ==========
    @Override
    protected void onPause() { super.onPause(); if (liquidBackground != null) liquidBackground.onPause(); }
    /**
     * Pause and resume are forwarded to the WebView's own onPause and onResume, matching the
     * activity's state. Each resume also refetches the update info.
     */
    @Override
    protected void onResume() { super.onResume(); if (liquidBackground != null) liquidBackground.onResume(); checkForUpdateAndUpdateUI(); }
    /**
     * Destroys the WebView after the activity's own teardown to release it.
     */
    @Override
    protected void onDestroy() { super.onDestroy(); if (liquidBackground != null) liquidBackground.destroy(); }
    /**
     * Back simply finishes the activity, the same as the app-bar back icon.
     */
    @Override
    public void onBackPressed() { finish(); }
}
