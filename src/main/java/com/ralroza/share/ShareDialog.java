/*
 * Builds a full-screen overlay and attaches it to the hosting Activity's decor view. The overlay
 * shows a ticket-style card: a top card with a square poster (a QR code of the download address
 * with the app icon in its centre) and a title and subtitle, then a dashed strip, then a bottom
 * card with the device model and a shortened Android ID, and finally a row of circles cut into the
 * bottom edge. The constructor reads the theme colours and builds the whole view tree. show()
 * attaches and animates the overlay in, squares the poster once it is laid out, and regenerates
 * the QR code. dismiss() animates the overlay out and detaches it. The share button renders
 * mainColumn to a PNG, clears the notch circles to transparency and opens the system chooser,
 * while the first show() also loads or creates a JSON config into shareItems.
 */
package com.ralroza.share;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.ralroza.Icons;
import com.ralroza.Theme;
import com.ralroza.UpdateVersionChecker;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.shape.CornerFamily;
import com.google.android.material.shape.ShapeAppearanceModel;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 分享弹窗
 * 上部：带海报的卡片（海报区显示下载二维码）
 * 下部：纯文本信息区
 * 两部分之间有一条虚线分隔
 */
public class ShareDialog {

    // -------------------------------------------------------------------------
    // 配置文件路径
    // -------------------------------------------------------------------------
    private final String configPath = "/storage/emulated/0/顺手宝工具箱/分享/分享配置.json";

    // -------------------------------------------------------------------------
    // 主题颜色
    // -------------------------------------------------------------------------
    private int cardBgColor;
    private int textPrimaryColor;
    private int textSecondaryColor;
    private int accentColor;
    /**
     * Used both as the overlay backdrop and as the fill of the notch circles, so the circles blend
     * with the backdrop and look like holes punched through the bottom card.
     */
    private int overlayBgColor;

    /**
     * show() casts this to an Activity to reach the decor view, so attaching fails unless the
     * context is an Activity.
     */
    private Context context;

    // -------------------------------------------------------------------------
    // 尺寸常量
    // -------------------------------------------------------------------------
    private static final int CARD_RADIUS_DP   = 18;
    /**
     * Shared by the poster background's corners and by getRoundedCornerBitmap, so the QR image's
     * corners match the frame it sits in.
     */
    private static final int POSTER_RADIUS_DP = 12;
    /**
     * The notch strip is twice this tall and pulled up by one radius, so every circle centre lies
     * on the bottom card's lower edge and half of each circle overlaps the card.
     */
    private static final int NOTCH_RADIUS_DP  = 10;
    /**
     * Read by both TicketNotchView.onDraw and shareCardImage so the transparent holes in the image
     * land on the drawn circles; it must be at least 2 because the spacing divides by count - 1.
     */
    private static final int NOTCH_COUNT      = 8;

    // -------------------------------------------------------------------------
    // 视图
    // -------------------------------------------------------------------------
    private FrameLayout  overlay;
    /**
     * The only view that is scaled, moved and faded by show() and dismiss(); the overlay itself
     * only fades.
     */
    private FrameLayout  wrapper;
    /**
     * Exactly this column is rendered into the shared image, so anything added here appears in the
     * PNG.
     */
    private LinearLayout mainColumn;
    private MaterialCardView topCard;    // 海报 + 标题（上卡片）
    private MaterialCardView bottomCard; // 说明文字（下卡片）
    private FrameLayout  posterArea;     // 海报区
    /**
     * Added to topCard after posterCardContent, so it draws on top of the poster and title.
     */
    private CircleStickerView vipSticker;
    /**
     * A child of the overlay rather than of mainColumn, so it floats below the card and stays out
     * of the shared image.
     */
    private MaterialButton shareButton;

    // -------------------------------------------------------------------------
    // 数据
    // -------------------------------------------------------------------------
    private List<ShareItem> shareItems = new ArrayList<>();
    /**
     * Set after the first show() so the config file is read at most once per dialog instance.
     */
    private boolean isLoaded = false;

    // -------------------------------------------------------------------------
    // 构造
    // -------------------------------------------------------------------------
    public ShareDialog(Context context) {
        this.context = context;
        // Must run before initView, which reads these colour fields while building views;
        // afterwards, later changes to Theme do not reach views that are already built.
        updateThemeColors();
        initView();
    }

    /**
     * Copies the current Theme values into fields.
     */
    private void updateThemeColors() {
        cardBgColor        = Theme.surfaceContainerHighest;
        textPrimaryColor   = Theme.onSurface;
        textSecondaryColor = Theme.onSurfaceVariant;
        accentColor        = Theme.primary;
        overlayBgColor     = Theme.surfaceContainerLow;
    }

    // =========================================================================
    // 初始化视图
    // =========================================================================
    private void initView() {
        // ---- 全屏遮罩 ----
        overlay = new FrameLayout(context);
        overlay.setLayoutParams(new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
        // Stays hidden until show() makes it visible after preparing the entry animation.
        overlay.setVisibility(View.GONE);
        overlay.setClipChildren(false);
        // Clickable and focusable so taps on the backdrop are consumed here instead of reaching
        // the Activity underneath.
        overlay.setClickable(true);
        overlay.setFocusable(true);
        overlay.setBackgroundColor(overlayBgColor);
        // Any tap that reaches the backdrop closes the dialog; the two cards install empty click
        // listeners so taps on them stop there instead.
        overlay.setOnClickListener(v -> dismiss());

        // ---- 宽度为屏幕 70%，居中 ----
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        // Card width is 70% of the display width, e.g. a 1080 px screen gives a 756 px card.
        int cardWidth = (int)(screenWidth * 0.7f);

        wrapper = new FrameLayout(context);
        wrapper.setClipChildren(false);
        wrapper.setClipToPadding(false);
        FrameLayout.LayoutParams wlp = new FrameLayout.LayoutParams(cardWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        wlp.gravity = android.view.Gravity.CENTER;
        // With centre gravity, the bottom margin lifts the card upward and leaves room for the
        // share button anchored at the bottom of the overlay.
        wlp.bottomMargin = dp(56);
        wrapper.setLayoutParams(wlp);

        mainColumn = new LinearLayout(context);
        mainColumn.setOrientation(LinearLayout.VERTICAL);
        mainColumn.setClipChildren(false);
        mainColumn.setClipToPadding(false);
        mainColumn.setLayoutParams(new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));

        // ===================================================
        // 上卡片：海报 + 活动标题（只有上方圆角）
        // ===================================================
        topCard = new MaterialCardView(context);
        topCard.setLayoutParams(new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
        // No elevation or stroke, so the two cards and the strip between them read as one flat
        // ticket.
        topCard.setCardElevation(0);
        topCard.setCardBackgroundColor(cardBgColor);
        topCard.setStrokeWidth(0);
        topCard.setStrokeColor(Color.TRANSPARENT);
        topCard.setClipChildren(false);
        topCard.setClipToPadding(false);
        // Outline clipping is off so the sticker, pushed past the right edge by its negative
        // margin, is not cut to the card shape.
        topCard.setClipToOutline(false);
        // Empty listener consumes taps on the card so they do not fall through to the overlay's
        // dismiss listener.
        topCard.setOnClickListener(v -> {});

        // 顶部圆角
        ShapeAppearanceModel topModel = new ShapeAppearanceModel.Builder()
            .setTopLeftCorner(CornerFamily.ROUNDED, dp(CARD_RADIUS_DP))
            .setTopRightCorner(CornerFamily.ROUNDED, dp(CARD_RADIUS_DP))
            .setBottomLeftCorner(CornerFamily.ROUNDED, 0f)
            .setBottomRightCorner(CornerFamily.ROUNDED, 0f)
            .build();
        // Only the top corners are rounded so the flat bottom meets the dashed strip; bottomCard
        // mirrors this.
        topCard.setShapeAppearanceModel(topModel);

        LinearLayout posterCardContent = new LinearLayout(context);
        posterCardContent.setOrientation(LinearLayout.VERTICAL);
        posterCardContent.setPadding(0, 0, 0, 0);
        posterCardContent.setLayoutParams(new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));

        // ---- 海报区 ----
        posterArea = new FrameLayout(context);
        LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // No bottom margin; the gap to the title comes from infoArea's own top margin plus its
        // column's top margin.
        plp.setMargins(dp(20), dp(20), dp(20), 0);
        posterArea.setLayoutParams(plp);

        // 海报背景（渐变 + 边框）
        GradientDrawable posterBg = new GradientDrawable();
        posterBg.setOrientation(GradientDrawable.Orientation.TL_BR);
        // A three-stop diagonal gradient runs surface → card colour → surface, framed by a 2dp
        // accent stroke.
        posterBg.setColors(new int[]{Theme.surface, cardBgColor, Theme.surface});
        posterBg.setCornerRadius(dp(POSTER_RADIUS_DP));
        posterBg.setStroke(dp(2), accentColor);
        posterArea.setBackground(posterBg);
        // Clips the poster's children to the rounded background, so the QR image added later shows
        // no square corners.
        posterArea.setClipToOutline(true);

        // ---- 海报区（动态二维码 + 图标）----
        posterCardContent.addView(posterArea);

        // ---- 活动标题区 ----
        FrameLayout infoArea = buildInfoArea();
        // The title and subtitle block sits in the top card directly under the poster.
        LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ilp.setMargins(dp(20), dp(20), dp(20), dp(20));
        infoArea.setLayoutParams(ilp);
        posterCardContent.addView(infoArea);

        // The card holds posterCardContent first and the sticker second, so the sticker overlays
        // the content.
        topCard.addView(posterCardContent);
        mainColumn.addView(topCard);

        // ---- 装饰圆（盖过上卡片底部） ----
        vipSticker = new CircleStickerView(context);
        // With density 3 the sticker is 192 px square and is drawn as a circle inside that square.
        int stickerSize = dp(64);
        FrameLayout.LayoutParams slp = new FrameLayout.LayoutParams(stickerSize, stickerSize);
        // 使用绝对位置，让圆圈盖过卡片底部边缘
        slp.gravity = Gravity.BOTTOM | Gravity.END;
        slp.rightMargin = dp(-12); // 向右偏出一点，盖住右边缘
        // Gravity BOTTOM|END places the sticker in the card's lower right; this margin keeps it
        // 12dp above the card's bottom edge.
        slp.bottomMargin = dp(12);
        vipSticker.setLayoutParams(slp);
        // Tilts the sticker 30° counter-clockwise, rotating its curved and centre text with it.
        vipSticker.setRotation(-30f);
        topCard.addView(vipSticker);

        // ===================================================
        // 虚线分隔
        // ===================================================
        View tearLine = buildTearLine();
        // The strip has no background, so its 2dp of height shows the overlay colour between the
        // cards; the card-coloured dashes drawn across it make the tear line.
        tearLine.setLayoutParams(new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, dp(2)));
        mainColumn.addView(tearLine);

        // ===================================================
        // 下卡片：只有文字（只有下方圆角）
        // ===================================================
        bottomCard = new MaterialCardView(context);
        bottomCard.setLayoutParams(new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
        bottomCard.setCardElevation(0);
        bottomCard.setCardBackgroundColor(cardBgColor);
        bottomCard.setStrokeWidth(0);
        bottomCard.setStrokeColor(Color.TRANSPARENT);
        bottomCard.setClipChildren(false);
        bottomCard.setClipToPadding(false);
        bottomCard.setOnClickListener(v -> {});

        // 底部圆角
        ShapeAppearanceModel bottomModel = new ShapeAppearanceModel.Builder()
            .setTopLeftCorner(CornerFamily.ROUNDED, 0f)
            .setTopRightCorner(CornerFamily.ROUNDED, 0f)
            .setBottomLeftCorner(CornerFamily.ROUNDED, dp(CARD_RADIUS_DP))
            .setBottomRightCorner(CornerFamily.ROUNDED, dp(CARD_RADIUS_DP))
            .build();
        bottomCard.setShapeAppearanceModel(bottomModel);

        LinearLayout bottomContent = new LinearLayout(context);
        bottomContent.setOrientation(LinearLayout.VERTICAL);
        // Centres the model and ID lines horizontally within the bottom card.
        bottomContent.setGravity(Gravity.CENTER);
        bottomContent.setPadding(dp(16), dp(18), dp(16), dp(22));
        bottomContent.setLayoutParams(new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));

        // 获取设备型号
        String modelName = android.os.Build.MODEL;
        
        // 获取设备唯一标识并截取前8位
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // When ANDROID_ID is null or empty, a fixed placeholder is shown instead of an ID.
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = "未知";
        }
        // Keeps the first eight characters, e.g. "0123456789abcdef" becomes "01234567"; shorter
        // values such as the placeholder are shown whole.
        final String finalDeviceId = deviceId.length() > 8 ? deviceId.substring(0, 8) : deviceId;

        // 第一个内容：设备型号
        TextView tvModel = new TextView(context);
        tvModel.setText(modelName);
        // TextView.setTextSize takes sp, so these sizes follow the user's font scale.
        tvModel.setTextSize(21);
        tvModel.setTextColor(textPrimaryColor);
        tvModel.getPaint().setFakeBoldText(true);
        tvModel.setGravity(Gravity.CENTER);
        bottomContent.addView(tvModel);

        // 第二个内容：设备标识前八位
        TextView tvDeviceId = new TextView(context);
        // The ID line sits 8dp below the model line and uses the secondary text colour.
        tvDeviceId.setText("专属编号：" + finalDeviceId);
        tvDeviceId.setTextSize(15);
        tvDeviceId.setTextColor(textSecondaryColor);
        tvDeviceId.setGravity(Gravity.CENTER);
        tvDeviceId.setPadding(0, dp(8), 0, 0);
        bottomContent.addView(tvDeviceId);

        bottomCard.addView(bottomContent);
        mainColumn.addView(bottomCard);

        // ---- 底部锯齿缺口 ----
        TicketNotchView notch = new TicketNotchView(context, dp(NOTCH_RADIUS_DP), overlayBgColor, NOTCH_COUNT);
        // The strip is 2×radius tall and full width; TicketNotchView draws the circles along its
        // vertical middle.
        LinearLayout.LayoutParams nlp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, dp(NOTCH_RADIUS_DP * 2));
        // The negative top margin pulls the strip up over the bottom card by one radius.
        nlp.topMargin = -dp(NOTCH_RADIUS_DP);
        nlp.gravity = Gravity.BOTTOM;
        notch.setLayoutParams(nlp);
        mainColumn.addView(notch);

        // View tree: overlay → wrapper → mainColumn → [topCard, tearLine, bottomCard, notch], plus
        // shareButton directly on the overlay.
        wrapper.addView(mainColumn);
        overlay.addView(wrapper);

        // ---- 分享按钮（挂在overlay上，悬浮在卡片底部） ----
        shareButton = new MaterialButton(context);
        shareButton.setText("分享此卡片");
        // The icon is tinted with onPrimary so it matches the button text on the accent
        // background.
        Drawable shareIcon = Icons.getDrawable(context, "share", Theme.onPrimary);
        shareButton.setIcon(shareIcon);
        shareButton.setIconGravity(MaterialButton.ICON_GRAVITY_START);
        shareButton.setCornerRadius(dp(28));
        shareButton.setBackgroundColor(accentColor);
        shareButton.setTextColor(Theme.onPrimary);
        shareButton.setPadding(dp(20), dp(12), dp(20), dp(12));
        shareButton.setGravity(Gravity.CENTER);

        FrameLayout.LayoutParams shareLp = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT);
        shareLp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        shareLp.bottomMargin = dp(16);
        shareButton.setLayoutParams(shareLp);
        // Sharing renders the current state of mainColumn, including whatever QR code is in the
        // poster at that moment.
        shareButton.setOnClickListener(v -> shareCardImage());

        overlay.addView(shareButton);
    }

    // =========================================================================
    // 构建信息区（标题 + 说明文字，不带卡片背景）
    // =========================================================================
    private FrameLayout buildInfoArea() {
        // Called once from initView, so the time and version in the subtitle reflect when the
        // dialog was built, not each show().
        FrameLayout root = new FrameLayout(context);
        root.setLayoutParams(new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.setPadding(0, 0, 0, 0);
        root.setClipChildren(false);
        root.setClipToPadding(false);

        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        clp.topMargin = dp(20);
        column.setLayoutParams(clp);

        // 标题
        TextView tvActivityTitle = new TextView(context);
        // Title and subtitle are fixed text; nothing here reads shareItems.
        tvActivityTitle.setText("扫一扫下载 · 顺手宝");
        tvActivityTitle.setTextSize(22);
        tvActivityTitle.setTextColor(textPrimaryColor);
        tvActivityTitle.getPaint().setFakeBoldText(true);
        tvActivityTitle.setLineSpacing(0, 1.35f);
        column.addView(tvActivityTitle);

        // 副标题（时间 + 版本 + 简介，动态获取）
        String timeStr = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date());
        
        // 获取版本号
        String versionName = "1.0.0";
        // If the package lookup throws, the "1.0.0" default is kept; if it succeeds with a null
        // versionName, the text shows "vnull".
        try {
            android.content.pm.PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (Exception e) {
            // ignore
        }
        
        // Produces two lines: "yyyy-MM-dd HH:mm  ·  v<version>" and then a fixed tagline.
        String subtitle = timeStr + "  ·  v" + versionName + "\n100+实用办公工具 · 一键搞定";
        TextView tvSub = new TextView(context);
        tvSub.setText(subtitle);
        tvSub.setTextSize(15);
        tvSub.setTextColor(textSecondaryColor);
        tvSub.setLineSpacing(0, 1.6f);
        tvSub.setPadding(0, dp(10), 0, 0);
        column.addView(tvSub);

        root.addView(column);
        return root;
    }

    // =========================================================================
    // 公开方法
    // =========================================================================
    public void show() {
        // Guards against a missing view tree; initView always creates the overlay, so in practice
        // this is a safety check.
        if (overlay == null) return;
        // Attaches only when the overlay has no parent; a caller that placed getView() itself
        // skips this step, and dismiss() detaches the overlay so the next show() attaches it
        // again.
        if (overlay.getParent() == null) {
            try {
                // Throws ClassCastException when the context is not an Activity; the catch shows a
                // toast and aborts show() before any animation.
                ViewGroup decor = (ViewGroup) ((android.app.Activity) context)
                    .getWindow().getDecorView();
                decor.addView(overlay, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            } catch (Exception e) {
                e.printStackTrace();
                android.widget.Toast.makeText(context, "弹窗挂载失败",
                    android.widget.Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // The first successful show() loads the config; if the attach step failed, isLoaded stays
        // false and loading is retried on the next show().
        if (!isLoaded) {
            loadConfig();
            isLoaded = true;
        }

        // Starting values for the entry animation: both views transparent and the card at half
        // size.
        overlay.setAlpha(0f);
        overlay.setVisibility(View.VISIBLE);
        wrapper.setAlpha(0f);
        wrapper.setScaleX(0.5f);
        wrapper.setScaleY(0.5f);

        // Posted so the code runs after the newly attached overlay has been laid out and
        // wrapper.getHeight() and posterArea.getWidth() are real.
        wrapper.post(() -> {
            float h = wrapper.getHeight();
            // The card starts one full height below its place and overshoots slightly (tension
            // 1.2) on its way up over 500 ms.
            wrapper.setTranslationY(h);
            wrapper.animate()
                .translationY(0)
                .scaleX(1f)
                .scaleY(1f)
                .alpha(1f)
                .setDuration(500)
                .setInterpolator(new OvershootInterpolator(1.2f))
                .start();
            // The backdrop fades in over 300 ms, faster than the card moves.
            overlay.animate().alpha(1f).setDuration(300).start();

            // 设置海报为正方形（宽度 = 高度）
            int posterWidth = posterArea.getWidth();
            // Forces the poster square by setting its height to its measured width, e.g. 756 px
            // card minus 2×20dp margins at density 3 gives 636 × 636; then the QR code is rebuilt
            // every show(), sized from this width.
            if (posterWidth > 0) {
                ViewGroup.LayoutParams lp = posterArea.getLayoutParams();
                if (lp.height != posterWidth) {
                    lp.height = posterWidth;
                    posterArea.setLayoutParams(lp);
                }
            }

            // 动态生成二维码（使用下载地址）
            updatePosterWithQR();
        });
    }

    /**
     * Mirrors show(): the card drops by its own height while shrinking to 0.5 and fading over 200
     * ms.
     */
    public void dismiss() {
        if (overlay == null) return;
        // Height is read from the current layout; if the dialog was never laid out, it is 0 and
        // the card only scales and fades.
        float h = wrapper.getHeight();
        wrapper.animate()
            .translationY(h)
            .scaleX(0.5f)
            .scaleY(0.5f)
            .alpha(0f)
            .setDuration(200)
            .withEndAction(() -> {
                // The end action restores translation and scale, so the next show() starts from a
                // known state.
                overlay.setVisibility(View.GONE);
                wrapper.setTranslationY(0);
                wrapper.setScaleX(1f);
                wrapper.setScaleY(1f);
                // Alpha is left at 0 because show() sets it to 0 again anyway before animating in.
                wrapper.setAlpha(0f);
                // Detaching here lets show() re-attach to the decor view next time.
                if (overlay.getParent() != null) {
                    ((ViewGroup) overlay.getParent()).removeView(overlay);
                }
            }).start();
        // The backdrop fades out in step with the card.
        overlay.animate().alpha(0f).setDuration(200).start();
    }


    /**
     * Returns the overlay root; if the caller adds it to its own parent, show() skips the
     * decor-view attach.
     */
    public View getView() { return overlay; }

    // =========================================================================
    // 工具方法
    // =========================================================================

    private int dp(int value) {
        // Converts dp to pixels by truncation, e.g. 18dp at density 2.75 gives 49.5, stored as 49;
        // negative values truncate toward zero.
        return (int)(value * context.getResources().getDisplayMetrics().density);
    }


    // =========================================================================
    // 撕裂线（虚线）
    // =========================================================================
    private View buildTearLine() {
        // An anonymous View that draws one horizontal dashed stroke across its full width.
        return new View(context) {
            private Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

            {
                // Dashes use the card colour, so they look like a continuation of the cards across
                // the overlay-coloured gap.
                linePaint.setColor(cardBgColor);
                linePaint.setStrokeWidth(context.getResources().getDisplayMetrics().density * 1.5f);
                linePaint.setStyle(Paint.Style.STROKE);
                // Dash pattern is 5dp on, 4dp off, starting at phase 0 on the left.
                linePaint.setPathEffect(new DashPathEffect(new float[]{dp(5), dp(4)}, 0));
            }

            @Override
            protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                // Draws at half the 2dp height, centring the 1.5dp stroke in the strip.
                float y = getHeight() / 2f;
                canvas.drawLine(0, y, getWidth(), y, linePaint);
            }
        };
    }

    // =========================================================================
    // 锯齿缺口 View
    // =========================================================================
    private static class TicketNotchView extends View {
        /**
         * Draws count filled circles in a row, inset 26dp from each side, in the colour passed in.
         */
        private final Paint  paint;
        private final float  radius;
        private final int    color;
        private final int    count;

        TicketNotchView(Context ctx, float radius, int color, int count) {
            super(ctx);
            this.radius = radius;
            this.color  = color;
            this.count  = count;
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(color);
            paint.setStyle(Paint.Style.FILL);
            // Transparent background so only the circles cover the bottom card.
            setBackgroundColor(Color.TRANSPARENT);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Same 26dp inset that shareCardImage uses to place the transparent holes.
            float padding = 26 * getContext().getResources().getDisplayMetrics().density;
            // Example: width 756 px at density 3 gives padding 78 and span (756 − 156) / 7 ≈ 85.7,
            // so the centres run from 78 to 678.
            float span    = (getWidth() - 2 * padding) / (count - 1);
            // The centre sits one radius below the top; with the strip 2×radius tall and raised by
            // one radius, this matches the bottom card's edge.
            float cy      = radius;
            for (int i = 0; i < count; i++) {
                canvas.drawCircle(padding + i * span, cy, radius, paint);
            }
        }
    }


    // =========================================================================
    // 自定义圆形贴纸View
    // =========================================================================
    private static class CircleStickerView extends View {
        /**
         * A round badge with a translucent sweep gradient, a blurred halo, a top arc of text, a
         * centre word and a bottom word.
         */
        private Paint bgPaint;      // 渐变背景
        private Paint edgePaint;    // 边缘阴影效果
        private Paint curvedTextPaint;  // 顶部弧形文字
        private Paint centerPaint;  // 中心文字
        private Paint bottomPaint;  // 底部文字
        
        private float density;
        
        // 文字内容
        private String curvedText = "SHUN SHOU BAO";  // 弧形文字
        /**
         * All three texts are fixed at construction; nothing in the shown code changes them.
         */
        private String centerText = "SSB";            // 中心文字
        private String bottomText = "PRO";            // 底部文字
        
        public CircleStickerView(Context context) {
            super(context);
            density = context.getResources().getDisplayMetrics().density;
            init();
        }
        
        private void init() {
            // 背景渐变：浅蓝 → 浅紫 → 粉色 → 浅橙 → 浅蓝
            bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // The last colour repeats the first so the sweep closes without a seam at 0°.
            int[] colors = {
                0xFFA8C8FF,  // 浅蓝
                0xFFD8B8FF,  // 浅紫
                0xFFFFC0D8,  // 粉色
                0xFFFFD8B0,  // 浅橙
                0xFFC0E8FF,  // 浅天蓝
                0xFFA8C8FF   // 回到浅蓝（闭合）
            };
            // The gradient is centred at (0, 0); onDraw translates the canvas to the view centre
            // before drawing, so the colours sweep around the circle's centre.
            SweepGradient gradient = new SweepGradient(0, 0, colors, null);
            bgPaint.setShader(gradient);
            // An alpha of 200 out of 255 lets the card behind show through the badge.
            bgPaint.setAlpha(200);  // 半透明，能看到背后卡片
            
            // 边缘阴影效果（柔和外发光）
            edgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            edgePaint.setColor(0xFFE6EAF2);  // 浅灰色阴影
            edgePaint.setStyle(Paint.Style.FILL);
            // The blur radius is 8dp, so the halo spreads softly beyond the drawn circle.
            edgePaint.setMaskFilter(new android.graphics.BlurMaskFilter(8 * density, android.graphics.BlurMaskFilter.Blur.NORMAL));
            
            // 弧形文字画笔
            curvedTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            curvedTextPaint.setTextSize(7 * density);
            curvedTextPaint.setColor(0xFF333333);
            curvedTextPaint.setFakeBoldText(true);
            
            // 中心文字画笔
            centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            centerPaint.setTextSize(12 * density);
            centerPaint.setColor(0xFF333333);
            centerPaint.setFakeBoldText(true);
            
            // 底部文字画笔
            bottomPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            bottomPaint.setTextSize(14 * density);
            bottomPaint.setColor(0xFF333333);
            bottomPaint.setFakeBoldText(true);
        }
        
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            
            int width = getWidth();
            int height = getHeight();
            int centerX = width / 2;
            int centerY = height / 2;
            // The radius comes from the shorter side, so a non-square view still gets a circle,
            // e.g. 192 px gives 96.
            float radius = Math.min(width, height) / 2f;
            
            // 绘制外层边缘阴影效果（柔和扩散）
            canvas.save();
            canvas.translate(centerX, centerY);
            // The halo circle is 3dp larger than the badge; together with the blur it reaches past
            // the view's own bounds.
            canvas.drawCircle(0, 0, radius + 3 * density, edgePaint);
            canvas.restore();
            
            // 绘制主背景
            canvas.save();
            canvas.translate(centerX, centerY);
            canvas.drawCircle(0, 0, radius, bgPaint);
            canvas.restore();
            
            // 1. 绘制顶部弧形文字 - 直接画到画布上
            drawCurvedText(canvas, centerX, centerY, radius);
            
            // 2. 绘制中心文字 - 使用translate + drawText
            canvas.save();
            canvas.translate(centerX, centerY);
            float centerTextWidth = centerPaint.measureText(centerText);
            // The x position centres the word horizontally; its baseline sits 4dp above the
            // centre, leaving the lower half for the bottom text.
            canvas.drawText(centerText, -centerTextWidth / 2, -4 * density, centerPaint);
            canvas.restore();
            
            // 3. 绘制底部文字 - 直接画
            drawBottomText(canvas, centerX, centerY, radius);
        }
        
        /**
         * The text follows the upper half of a circle 14dp inside the badge edge, e.g. radius 96
         * at density 3 gives a text radius of 54 and a path length of π·54 ≈ 170 px.
         */
        private void drawCurvedText(Canvas canvas, int centerX, int centerY, float radius) {
            // 弧形路径从左到右（顶部弧形）
            float textRadius = radius - 14 * density;
            // The rectangle is built around the origin and then moved to the view centre, because
            // this text is drawn without a canvas translate.
            RectF rect = new RectF(-textRadius, -textRadius, textRadius, textRadius);
            rect.offset(centerX, centerY);
            
            // addArc(180, 180) sweeps clockwise from the left point through the top to the right
            // point, so the text reads left to right over the top.
            Path path = new Path();
            // 从180度（左）经顶部到360度（右）的弧
            path.addArc(rect, 180, 180);
            
            float textWidth = curvedTextPaint.measureText(curvedText);
            float pathLength = new android.graphics.PathMeasure(path, false).getLength();
            // Half of the unused path length goes before the text, centring it along the arc.
            float hOffset = (pathLength - textWidth) / 2;
            
            // 垂直居中：计算文字高度
            Paint.FontMetrics fm = curvedTextPaint.getFontMetrics();
            float textHeight = fm.descent - fm.ascent;
            // A negative vertical offset of 40% of half the text height lifts the glyphs slightly
            // off the path, away from the centre.
            float vOffset = -(textHeight / 2) * 0.4f;
            
            // The text is drawn directly in view coordinates, because the path already includes
            // the centre offset.
            canvas.drawTextOnPath(curvedText, path, hOffset, vOffset, curvedTextPaint);
        }
        
        /**
         * The baseline is placed so the text's descent ends 14dp above the circle's bottom, e.g.
         * 96 + 96 − 42 − descent at density 3, and the word is centred horizontally.
         */
        private void drawBottomText(Canvas canvas, int centerX, int centerY, float radius) {
            // 底部文字，直接画到底部
            Paint.FontMetrics fm = bottomPaint.getFontMetrics();
            // 距离底部14dp
            float baseline = centerY + radius - 14 * density - fm.descent;
            float textWidth = bottomPaint.measureText(bottomText);
            canvas.drawText(bottomText, centerX - textWidth / 2, baseline, bottomPaint);
        }
    }

    // =========================================================================
    // 分享卡片图片
    // =========================================================================
    /**
     * 分享卡片图片
     * 截图 mainColumn，并把底部锯齿缺口处镂空为透明
     */
    private void shareCardImage() {
        // Renders mainColumn into a bitmap, cuts the notch circles to transparency, saves a PNG to
        // the cache and opens a share chooser; every failure ends in a toast.
        if (mainColumn == null) return;
        
        // Posted so the drawing happens after any pending layout pass.
        mainColumn.post(() -> {
            try {
                int width = mainColumn.getWidth();
                int height = mainColumn.getHeight();
                // A zero size means the column has not been laid out yet, so there is nothing to
                // render.
                if (width <= 0 || height <= 0) {
                    Toast.makeText(context, "布局未完成，请重试", Toast.LENGTH_SHORT).show();
                    return;
                }

                // ARGB_8888 keeps an alpha channel, which the CLEAR pass below needs for real
                // transparency.
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                
                // 先截取整个 mainColumn（包含上卡片 + 虚线 + 下卡片 + 锯齿）
                mainColumn.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                // draw() renders the column and all its children, but not the share button, which
                // lives on the overlay; the layer type is switched to software only for this call
                // and then reset to none.
                mainColumn.draw(canvas);
                mainColumn.setLayerType(View.LAYER_TYPE_NONE, null);
                
                // 在 TicketNotchView 的缺口位置镂空，与其绘制的圆位置一致
                for (int i = 0; i < mainColumn.getChildCount(); i++) {
                    // Looks for the notch strip among mainColumn's direct children; its left and
                    // top are in mainColumn coordinates, which are the bitmap's coordinates too.
                    View child = mainColumn.getChildAt(i);
                    if (child instanceof TicketNotchView) {
                        int left = child.getLeft();
                        int top = child.getTop();
                        // This geometry repeats TicketNotchView.onDraw exactly (26dp inset, count
                        // − 1 gaps, centre one radius below the top), so the holes land on the
                        // drawn circles.
                        float edgePadding = 26 * context.getResources().getDisplayMetrics().density;
                        float notchSpacing = (child.getWidth() - 2 * edgePadding) / (NOTCH_COUNT - 1);
                        float notchRadius = dp(NOTCH_RADIUS_DP);
                        Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                        // CLEAR sets every covered pixel to fully transparent, so the PNG shows
                        // real holes instead of the overlay colour.
                        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                        float notchCenterY = top + notchRadius;  // 缺口中心
                        for (int j = 0; j < NOTCH_COUNT; j++) {
                            canvas.drawCircle(left + edgePadding + j * notchSpacing, notchCenterY, notchRadius, clearPaint);
                        }
                        // Stops after the first notch strip; the column contains only one.
                        break;
                    }
                }
                
                // 保存到缓存
                File cacheDir = context.getExternalCacheDir();
                // Falls back to internal cache when external storage is unavailable; the fixed
                // file name is overwritten on each share.
                if (cacheDir == null) cacheDir = context.getCacheDir();
                File imageFile = new File(cacheDir, "share_card.png");
                
                try (FileOutputStream fos = new FileOutputStream(imageFile)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                }
                
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/png");
                // getUriForFile throws IllegalArgumentException when the file is not under a path
                // configured for this provider authority; the catch below turns that into a toast.
                shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(
                    context, "com.ralroza.myFileProvider", imageFile));
                // Grants the receiving app read access to the content URI for this share.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                context.startActivity(Intent.createChooser(shareIntent, "分享卡片"));
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(context, "分享失败：" + e.getMessage(), 
                    Toast.LENGTH_SHORT).show();
            }
        });
    }

    // =========================================================================
    // 生成动态二维码
    // =========================================================================
    /**
     * 生成海报二维码（使用 UpdateVersionChecker 中的下载地址）
     */
    private void updatePosterWithQR() {
        // Replaces the poster's content with a QR code of the download address with the app icon
        // stamped in the middle; on failure, it shows an error label instead.
        if (posterArea == null) return;
        
        // 从 UpdateVersionChecker 获取下载地址
        String downloadUrl = UpdateVersionChecker.getDownloadUrl();
        // An empty or null address from UpdateVersionChecker falls back to a fixed address, so
        // there is always something to encode.
        if (TextUtils.isEmpty(downloadUrl)) {
            // 如果下载地址为空，使用备用地址
            downloadUrl = "https://example.com/download";
        }

        try {
            // 获取海报区域的宽度（假设海报区域是方形的）
            int size = posterArea.getWidth();
            // Before layout the width is 0, so a 180dp square is used instead; show() calls this
            // after layout, so the measured width is normally available.
            if (size <= 0) size = dp(180); // 如果还未测量，使用默认值
            
            // 生成二维码 Bitmap
            Bitmap qrBitmap = generateQRCode(downloadUrl, size, size);
            
            // 获取软件的 icon
            Drawable appIcon = context.getApplicationInfo().loadIcon(context.getPackageManager());
            // The icon is one fifth of the code's side, e.g. 127 px on 636, covering about 4% of
            // the area, well under the 30% that level H can recover; it never drops below 20 px.
            int iconSize = size / 5;
            if (iconSize < 20) iconSize = 20;
            Bitmap iconBitmap = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
            Canvas iconCanvas = new Canvas(iconBitmap);
            // The icon drawable is scaled into a square bitmap.
            appIcon.setBounds(0, 0, iconSize, iconSize);
            appIcon.draw(iconCanvas);
            
            // 合并二维码和icon
            Bitmap mergedBitmap = mergeBitmap(qrBitmap, iconBitmap);
            
            // 给 Bitmap 添加圆角
            mergedBitmap = getRoundedCornerBitmap(mergedBitmap, dp(POSTER_RADIUS_DP));
            
            ImageView ivQRCode = new ImageView(context);
            ivQRCode.setImageBitmap(mergedBitmap);
            // FIT_CENTER keeps the square bitmap undistorted if the poster is not exactly square.
            ivQRCode.setScaleType(ImageView.ScaleType.FIT_CENTER);
            ivQRCode.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            
            // Clearing first keeps repeated show() calls from stacking images in the poster.
            posterArea.removeAllViews(); 
            posterArea.addView(ivQRCode);
        } catch (Exception e) {
            e.printStackTrace();
            
            // 显示错误信息
            posterArea.removeAllViews(); 
            
            // White text on the poster gradient, shown when encoding or drawing throws.
            TextView errorMessage = new TextView(context);
            errorMessage.setText("二维码生成失败");
            errorMessage.setTextColor(Color.WHITE);
            errorMessage.setGravity(Gravity.CENTER);
            posterArea.addView(errorMessage);
        }
    }

    /**
     * 给 Bitmap 添加圆角
     */
    private Bitmap getRoundedCornerBitmap(Bitmap bitmap, float cornerRadius) {
        // Returns a new bitmap of the same size; the input is left as it was.
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        
        // The rounded rectangle is drawn first as the mask, in the paint's default opaque colour.
        canvas.drawRoundRect(new RectF(rect), cornerRadius, cornerRadius, paint);
        // SRC_IN keeps source pixels only where the mask was drawn, so the four corners outside
        // the rounded rectangle stay transparent.
        paint.setXfermode(new android.graphics.PorterDuffXfermode(android.graphics.PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        
        return output;
    }

    /**
     * Encodes text as a QR code and paints it pixel by pixel into a width×height bitmap, black for
     * set modules and white elsewhere; it throws WriterException when the text cannot be encoded.
     */
    private Bitmap generateQRCode(String text, int width, int height) throws WriterException {
        QRCodeWriter writer = new QRCodeWriter();
        // 设置边距为1
        Map<EncodeHintType, Object> hints = new HashMap<>();
        // A margin of 1 keeps a one-module quiet zone around the code, smaller than the usual
        // four, so the code fills more of the poster.
        hints.put(EncodeHintType.MARGIN, 1);
        // The app icon covers the centre, so the code carries the highest error correction (H, 30%).
        hints.put(EncodeHintType.ERROR_CORRECTION, com.google.zxing.qrcode.decoder.ErrorCorrectionLevel.H);
        // The writer scales the code to the requested pixel size, so the matrix can be read
        // directly at bitmap coordinates.
        BitMatrix bitMatrix = writer.encode(text, BarcodeFormat.QR_CODE, width, height, hints);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // This makes one setPixel call per pixel, e.g. 636 × 636 ≈ 404,000 calls on the UI thread.
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                bitmap.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        return bitmap;
    }

    /**
     * Copies the QR bitmap and draws the icon centred on it, e.g. (636 − 127) / 2 = 254 px from
     * the left and top, using integer division.
     */
    private Bitmap mergeBitmap(Bitmap qrBitmap, Bitmap iconBitmap) {
        int width = qrBitmap.getWidth();
        int height = qrBitmap.getHeight();
        Bitmap merged = Bitmap.createBitmap(width, height, qrBitmap.getConfig());
        Canvas canvas = new Canvas(merged);
        canvas.drawBitmap(qrBitmap, 0, 0, null);
        // A null paint draws the icon with its own alpha, so transparent parts of the icon show
        // the code beneath.
        canvas.drawBitmap(iconBitmap, (width - iconBitmap.getWidth()) / 2,
                (height - iconBitmap.getHeight()) / 2, null);
        return merged;
    }

    // =========================================================================
    // 配置管理
    // =========================================================================
    private void loadConfig() {
        // Rebuilds shareItems from the JSON array file and creates the file with defaults first if
        // it does not exist.
        shareItems.clear();
        try {
            File configFile = new File(configPath);
            // createDefaultConfig fills the list and writes the file, but this method then clears
            // nothing further and re-reads the file it just wrote.
            if (!configFile.exists()) createDefaultConfig();
            BufferedReader reader = new BufferedReader(new FileReader(configFile));
            StringBuilder json = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) json.append(line);
            // Lines are joined without separators, which JSON parsing tolerates because whitespace
            // between tokens is optional.
            reader.close();
            JSONArray array = new JSONArray(json.toString());
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                // optString turns missing keys into an empty string, and missing type into "link".
                shareItems.add(new ShareItem(
                    obj.optString("title"),
                    obj.optString("desc"),
                    obj.optString("icon"),
                    obj.optString("link"),
                    obj.optString("qrCode"),
                    obj.optString("type", "link")
                ));
            }
        } catch (Exception e) {
            // Any read, parse or permission error replaces the list with the single default item
            // and tries to rewrite the file, overwriting malformed content.
            createDefaultConfig();
        }
    }

    /**
     * Resets shareItems to one built-in item and writes it out.
     */
    private void createDefaultConfig() {
        shareItems.clear();
        shareItems.add(new ShareItem(
            "顺手宝",
            "100+实用办公工具，一键搞定",
            "",
            "https://example.com/download",
            "",
            "card"
        ));
        // A failed write is only logged, so the default item stays in memory even when nothing is
        // saved.
        saveConfig();
    }

    /**
     * Writes shareItems back to the config path as an indented JSON array.
     */
    private void saveConfig() {
        try {
            JSONArray array = new JSONArray();
            for (ShareItem item : shareItems) {
                JSONObject obj = new JSONObject();
                obj.put("title", item.title);
                obj.put("desc", item.desc);
                obj.put("icon", item.icon);
                obj.put("link", item.link);
                obj.put("qrCode", item.qrCode);
                // The type key is written as the literal "card" for every item, whatever item.type
                // holds.
                obj.put("type", "card");
                array.put(obj);
            }
            File configFile = new File(configPath);
            // Creates the missing folders on the way to the config file; the result of mkdirs is
            // not checked, and a failure surfaces as an exception from FileWriter.
            configFile.getParentFile().mkdirs();
            FileWriter writer = new FileWriter(configFile);
            // Indents the JSON by two spaces per level.
            writer.write(array.toString(2));
            writer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A plain holder with public mutable fields, one per key in the config objects.
     */
    public static class ShareItem {
        public String title, desc, icon, link, qrCode, type;
        public ShareItem(String title, String desc, String icon, String link, String qrCode, String type) {
            this.title = title; this.desc = desc; this.icon = icon;
            this.link = link; this.qrCode = qrCode; this.type = type;
        }
    }
}
