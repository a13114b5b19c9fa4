/*
 * Builds an app-wide Material 3 style color scheme from one seed color and keeps it, with the
 * user's theme choices, in static fields that any code can read. init loads the saved choices and
 * calls applyTheme, and every setter ends in applyTheme too. applyTheme settles light or dark, may
 * swap the seed for a system or wallpaper color, and derives hue and chroma per variant. It turns
 * those into colors through HSL, blends primary into the surface levels, copies the legacy fields,
 * tints an Activity's bars and saves the choices. Static helpers also cover corner radii, font
 * scaling and MaterialCardView styling.
 */
package com.ralroza;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.Window;

public class Theme {

    private static final String TAG = "MD3Theme";
    /**
     * loadSavedTheme and saveTheme must use these keys with the same value types.
     * SharedPreferences throws ClassCastException when a key is read as a different type than it
     * was stored with.
     */
    private static final String PREFS_NAME = "md3_theme_prefs";
    private static final String KEY_SEED_COLOR = "seed_color";
    private static final String KEY_THEME_MODE = "theme_mode";
    private static final String KEY_USE_DYNAMIC = "use_dynamic_color";
    private static final String KEY_VARIANT = "color_variant";
    private static final String KEY_FONT_SCALE = "font_scale";

    // ==================== 颜色变体 ====================
    public enum ColorVariant {
        /**
         * The constant names are what gets persisted. If one is renamed, loadSavedTheme's valueOf
         * fails on the old stored name and the variant falls back to TONAL_SPOT.
         */
        TONAL_SPOT, NEUTRAL, VIBRANT, EXPRESSIVE, RAINBOW,
        FRUIT_SALAD, MONOCHROME, FIDELITY, CONTENT
    }

    // ==================== Material 3 完整调色板 ====================
    public static int primary, onPrimary, primaryContainer, onPrimaryContainer;
    /**
     * Each call to generateFullMd3Palette overwrites every field in this palette group, so readers
     * always see the most recently applied scheme. Before any apply, they keep the int default of
     * 0.
     */
    public static int primaryFixed, primaryFixedDim, onPrimaryFixed, onPrimaryFixedVariant;
    public static int secondary, onSecondary, secondaryContainer, onSecondaryContainer;
    public static int secondaryFixed, secondaryFixedDim, onSecondaryFixed, onSecondaryFixedVariant;
    public static int tertiary, onTertiary, tertiaryContainer, onTertiaryContainer;
    public static int tertiaryFixed, tertiaryFixedDim, onTertiaryFixed, onTertiaryFixedVariant;
    public static int error, onError, errorContainer, onErrorContainer;
    public static int background, onBackground;
    public static int surface, surfaceDim, surfaceBright;
    /**
     * Only generateSurfaceLevels sets these, and it blends from primary and surface, so it has to
     * run after the palette is generated.
     */
    public static int surface1, surface2, surface3, surface4, surface5;
    public static int surfaceContainerLowest, surfaceContainerLow, surfaceContainer;
    public static int surfaceContainerHigh, surfaceContainerHighest;
    public static int onSurface, surfaceVariant, onSurfaceVariant;
    public static int outline, outlineVariant;
    public static int inverseSurface, inverseOnSurface, inversePrimary;
    public static int shadow, scrim;
    /**
     * Only the normal path of applyTheme assigns these. The error fallbacks leave them at their
     * previous values, and applyToActivity reads them.
     */
    public static int statusBar, navBar;

    // ==================== 兼容变量 ====================
    public static int bg;
    /**
     * Mirrors of background, onSurface and onSurfaceVariant. They refresh only when
     * syncCompatibleVariables runs.
     */
    public static int textMain;
    public static int textSub;

    // ==================== 状态变量 ====================
    public static ColorVariant currentVariant = ColorVariant.TONAL_SPOT;
    /**
     * Holds one of the MODE_* constants and is stored as an int, so those constant values must not
     * change.
     */
    public static int currentMode = 0;           // 0=跟随系统, 1=浅色, 2=深色
    /**
     * Derived by applyTheme from currentMode and the system night setting. It is never saved.
     */
    public static boolean isDark = false;
    /**
     * When nothing has been saved, loadSavedTheme replaces this default with
     * isDynamicColorSupported(), which gives true on API 31+ and false below.
     */
    public static boolean useDynamicColor = true;

    // ==================== 禁用的效果（保持扁平） ====================
    public static int shadowElevation = 0;
    public static int strokeWidth = 0;           // 描边完全禁用

    // ==================== 圆角系统 ====================
    public static int cardSpacing = 8;

    // 基础圆角
    public static int cornerRadius = 24;        // 标准卡片（24dp）
    /**
     * applyTheme resets cornerRadius to 24 on every call, so any runtime change to it lasts only
     * until the next apply.
     */
    public static int cornerLarge = 24;  // 大卡片
    public static int cornerMedium = 24; // 中卡片
    public static int cornerSmall = 16;  // 小卡片
    public static int cornerIcon = 12;   // 图标容器
    public static int cornerLabel = 4;   // 时间标签等小元素

    // ==================== 字号系统 ====================
    public static final int FONT_DISPLAY_LARGE = 57;
    /**
     * Base sizes in sp. scaledFontSize multiplies them by the global fontScale.
     */
    public static final int FONT_DISPLAY_MEDIUM = 45;
    public static final int FONT_DISPLAY_SMALL = 36;
    public static final int FONT_HEADLINE_LARGE = 32;
    public static final int FONT_HEADLINE_MEDIUM = 28;
    public static final int FONT_HEADLINE_SMALL = 24;
    public static final int FONT_TITLE_LARGE = 22;
    public static final int FONT_TITLE_MEDIUM = 16;
    public static final int FONT_TITLE_SMALL = 14;
    public static final int FONT_BODY_LARGE = 16;
    public static final int FONT_BODY_MEDIUM = 14;
    public static final int FONT_BODY_SMALL = 12;
    public static final int FONT_LABEL_LARGE = 14;
    public static final int FONT_LABEL_MEDIUM = 12;
    public static final int FONT_LABEL_SMALL = 11;
    /**
     * These short names repeat values of the longer-named constants, for example FONT_TITLE_L
     * equals FONT_TITLE_LARGE at 22.
     */
    public static final int FONT_TITLE_L = 22;
    public static final int FONT_TITLE_M = 16;
    public static final int FONT_BODY_M = 14;
    public static final int FONT_LABEL_M = 12;
    public static final int FONT_LABEL_S = 11;
    public static final int FONT_HEADLINE_S = 24;
    public static final int FONT_HEADLINE_M = 28;
    public static final int FONT_CAPTION = 10;

    // ==================== 间距系统 ====================
    public static final int SPACE_NONE = 0;
    /**
     * Spacing steps in dp. Callers multiply by the display scale to get pixels.
     */
    public static final int SPACE_MICRO = 2;
    public static final int SPACE_TINY = 4;
    public static final int SPACE_XS = 6;
    public static final int SPACE_SM = 8;
    public static final int SPACE_MD = 12;
    public static final int SPACE_LG = 16;
    public static final int SPACE_XL = 20;
    public static final int SPACE_XXL = 24;
    public static final int SPACE_XXXL = 32;
    public static final int SPACE_HUGE = 40;
    public static final int SPACE_MASSIVE = 48;

    // ==================== 圆角尺寸 ====================

    /**
     * 无圆角
     */
    public static final int CORNER_NONE = 0;

    /**
     * 大圆角
     */
    public static final int CORNER_LARGE = 24;

    /**
     * 中圆角
     */
    public static final int CORNER_MEDIUM = 24;

    /**
     * 小圆角
     */
    public static final int CORNER_SMALL = 16;

    /**
     * 图标容器圆角
     */
    public static final int CORNER_ICON = 12;

    /**
     * 标签圆角
     */
    public static final int CORNER_LABEL = 4;

    // ==================== 默认配置 ====================
    public static final int DEFAULT_SEED_COLOR = 0xFF6750A4;
    /**
     * The user's chosen seed. applyTheme never overwrites it with the system color, because it
     * uses a local copy, so turning dynamic color off brings back this value.
     */
    public static int seedColor = DEFAULT_SEED_COLOR;
    /**
     * Persisted by saveTheme and restored by loadSavedTheme. Only scaledFontSize uses it.
     */
    public static float fontScale = 1.0f;

    // ==================== 初始化方法 ====================

    /**
     * 初始化主题
     */
    public static void init(Context context) {
        // With a null context nothing changes, so palette fields keep whatever they held before.
        if (context == null) return;
        try {
            // Loading must come first so applyTheme works from the saved mode, seed, variant and
            // dynamic flag rather than the field defaults.
            loadSavedTheme(context);
            applyTheme(context, currentMode);
        } catch (Exception e) {
            Log.e(TAG, "Init error", e);
            // Fallback: default seed with TONAL_SPOT, keeping whatever isDark was set before the
            // failure. It leaves the bar colors alone and saves nothing.
            generatePaletteForVariant(DEFAULT_SEED_COLOR, isDark, ColorVariant.TONAL_SPOT);
            generateSurfaceLevels();
            syncCompatibleVariables();
        }
    }

    private static void loadSavedTheme(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        seedColor = prefs.getInt(KEY_SEED_COLOR, DEFAULT_SEED_COLOR);
        currentMode = prefs.getInt(KEY_THEME_MODE, MODE_SYSTEM);
        // On a first run, dynamic color is on only where the platform supports it.
        useDynamicColor = prefs.getBoolean(KEY_USE_DYNAMIC, isDynamicColorSupported());
        String variantStr = prefs.getString(KEY_VARIANT, ColorVariant.TONAL_SPOT.name());
        try {
            // valueOf throws IllegalArgumentException for any name not in the enum, for example a
            // stale value, and the catch below turns that into TONAL_SPOT.
            currentVariant = ColorVariant.valueOf(variantStr);
        } catch (Exception e) {
            currentVariant = ColorVariant.TONAL_SPOT;
        }
        fontScale = prefs.getFloat(KEY_FONT_SCALE, 1.0f);
    }

    public static void saveTheme(Context context) {
        if (context == null) return;
        // apply() commits in memory at once and writes to disk in the background, so this returns
        // without waiting on I/O.
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putInt(KEY_SEED_COLOR, seedColor);
        editor.putInt(KEY_THEME_MODE, currentMode);
        editor.putBoolean(KEY_USE_DYNAMIC, useDynamicColor);
        editor.putString(KEY_VARIANT, currentVariant.name());
        editor.putFloat(KEY_FONT_SCALE, fontScale);
        editor.apply();
    }

    /**
     * 应用指定主题模式
     */
    public static void applyTheme(Context context, int mode) {
        try {
            // The mode is stored before anything that can throw, so it sticks even if the rest of
            // the apply falls back.
            currentMode = mode;
            if (mode == MODE_SYSTEM) {
                if (context != null) {
                    // Masking uiMode leaves only the night bits. UI_MODE_NIGHT_YES means dark, and
                    // NO or UNDEFINED mean light.
                    int currentNightMode = context.getResources().getConfiguration().uiMode
                            & Configuration.UI_MODE_NIGHT_MASK;
                    isDark = (currentNightMode == Configuration.UI_MODE_NIGHT_YES);
                } else {
                    isDark = false;
                }
            } else {
                // Any value other than MODE_DARK gives light here, so an unexpected mode such as 5
                // renders light while getModeDescription reports it as unknown.
                isDark = (mode == MODE_DARK);
            }

            int effectiveSeed = seedColor;
            if (useDynamicColor && isDynamicColorSupported() && context != null) {
                int systemSeed = getSeedFromSystem(context);
                // getSeedFromSystem returns 0 when it finds nothing. A found color always has
                // alpha above 0, so it can never be confused with that sentinel.
                if (systemSeed != 0) effectiveSeed = systemSeed;
            }

            // Order matters: surface levels blend from the new primary and surface, and the sync
            // copies background and onSurface, so both need the fresh palette.
            generatePaletteForVariant(effectiveSeed, isDark, currentVariant);
            generateSurfaceLevels();
            syncCompatibleVariables();

            // Dark themes give the bars the plain background. Light themes use the slightly tinted
            // surfaceContainerLow.
            statusBar = isDark ? background : surfaceContainerLow;
            navBar = isDark ? background : surfaceContainerLow;

            cornerRadius = 24;

            // Only an Activity context gets its window tinted. An application context just updates
            // the static fields and the saved preferences.
            if (context instanceof Activity) applyToActivity((Activity) context);
            // saveTheme ignores a null context, so with null the choices are applied but not
            // saved.
            saveTheme(context);
        } catch (Exception e) {
            Log.e(TAG, "Apply theme error", e);
            // Fallback after any failure, including the NullPointerException a null currentVariant
            // causes in the variant switch. The bar colors keep their old values and nothing is
            // saved.
            generatePaletteForVariant(DEFAULT_SEED_COLOR, isDark, ColorVariant.TONAL_SPOT);
            generateSurfaceLevels();
            syncCompatibleVariables();
        }
    }

    // ==================== 调色板生成 ====================

    private static void generatePaletteForVariant(int seedColor, boolean isDark, ColorVariant variant) {
        float[] hsv = new float[3];
        // colorToHSV gives a hue in [0, 360), which callers later use directly as the HSL hue.
        Color.colorToHSV(seedColor, hsv);
        float sourceHue = hsv[0];
        // calculateChroma already clamps to 30..72, and that bounds every variant below. NEUTRAL's
        // clamp to 6..8 therefore always gives 8, TONAL_SPOT gives 30..40, VIBRANT gives 60..72,
        // and FIDELITY or CONTENT give 48..72.
        float sourceChroma = calculateChroma(seedColor);

        float primaryHue = sourceHue, primaryChroma, secondaryHue, secondaryChroma, tertiaryHue, tertiaryChroma;
        // Default ratios of secondary and tertiary chroma to primary chroma. NEUTRAL, RAINBOW and
        // FRUIT_SALAD use their own 0.9 and 0.85 instead.
        float secFactor = 0.85f, terFactor = 0.75f;

        // Each case sets all three hues and chromas. Hue offsets wrap with % 360, so a source hue
        // of 350 plus 15 becomes 5.
        switch (variant) {
            case NEUTRAL:
                primaryChroma = clamp(sourceChroma, 6f, 8f);
                secondaryChroma = primaryChroma * 0.9f;
                tertiaryChroma = primaryChroma * 0.85f;
                secondaryHue = tertiaryHue = primaryHue;
                break;
            case VIBRANT:
                primaryChroma = clamp(sourceChroma, 60f, 72f);
                secondaryChroma = primaryChroma * secFactor;
                tertiaryChroma = primaryChroma * terFactor;
                secondaryHue = (sourceHue + 15f) % 360;
                tertiaryHue = (sourceHue + 45f) % 360;
                break;
            case EXPRESSIVE:
                primaryChroma = clamp(sourceChroma, 40f, 50f);
                secondaryChroma = primaryChroma * secFactor;
                tertiaryChroma = primaryChroma * terFactor;
                // Unlike TONAL_SPOT, this variant also rotates primary away from the seed hue, by
                // 20 degrees.
                primaryHue = (sourceHue + 20f) % 360;
                secondaryHue = (sourceHue + 35f) % 360;
                tertiaryHue = (sourceHue + 60f) % 360;
                break;
            case RAINBOW:
                primaryChroma = clamp(sourceChroma, 30f, 45f);
                secondaryChroma = primaryChroma * 0.9f;
                tertiaryChroma = primaryChroma * 0.85f;
                // Primary, secondary and tertiary sit 60 degrees apart, starting 90 degrees from
                // the seed.
                primaryHue = (sourceHue + 90f) % 360;
                secondaryHue = (sourceHue + 150f) % 360;
                tertiaryHue = (sourceHue + 210f) % 360;
                break;
            case FRUIT_SALAD:
                primaryChroma = clamp(sourceChroma, 30f, 45f);
                secondaryChroma = primaryChroma * 0.9f;
                tertiaryChroma = primaryChroma * 0.85f;
                primaryHue = (sourceHue + 270f) % 360;
                secondaryHue = (sourceHue + 210f) % 360;
                tertiaryHue = (sourceHue + 150f) % 360;
                break;
            case MONOCHROME:
                // Zero chroma gives zero saturation in generateColor, so every seed-derived role
                // comes out grey. The fixed error colors still carry color.
                primaryChroma = secondaryChroma = tertiaryChroma = 0f;
                secondaryHue = tertiaryHue = primaryHue;
                break;
            case FIDELITY:
            case CONTENT:
                // FIDELITY and CONTENT share one path: chroma is kept at least 48, with the same
                // hue offsets as TONAL_SPOT.
                primaryChroma = Math.max(sourceChroma, 48f);
                secondaryChroma = primaryChroma * secFactor;
                tertiaryChroma = primaryChroma * terFactor;
                secondaryHue = (sourceHue + 15f) % 360;
                tertiaryHue = (sourceHue + 45f) % 360;
                break;
            case TONAL_SPOT:
            default:
                primaryChroma = clamp(sourceChroma, 30f, 40f);
                secondaryChroma = primaryChroma * secFactor;
                tertiaryChroma = primaryChroma * terFactor;
                secondaryHue = (sourceHue + 15f) % 360;
                tertiaryHue = (sourceHue + 45f) % 360;
                break;
        }

        generateFullMd3Palette(primaryHue, primaryChroma, secondaryHue, secondaryChroma, tertiaryHue, tertiaryChroma, isDark);
    }

    private static float clamp(float value, float min, float max) {
        // Pins the value into [min, max] when min <= max. If min exceeded max, the result would be
        // min.
        return Math.max(min, Math.min(max, value));
    }

    private static void generateFullMd3Palette(float pHue, float pChroma, float sHue, float sChroma,
                                               float tHue, float tChroma, boolean isDark) {
        // The third argument is HSL lightness on a 0..100 scale. Dark schemes put accents light
        // (80 or 75) and containers dark (30 or 28), while the Fixed roles keep the same tones in
        // both schemes.
        if (isDark) {
            primary = generateColor(pHue, pChroma, 80);
            onPrimary = generateColor(pHue, pChroma, 20);
            primaryContainer = generateColor(pHue, pChroma, 30);
            onPrimaryContainer = generateColor(pHue, pChroma, 90);
            primaryFixed = generateColor(pHue, pChroma, 90);
            primaryFixedDim = generateColor(pHue, pChroma, 80);
            onPrimaryFixed = generateColor(pHue, pChroma, 10);
            onPrimaryFixedVariant = generateColor(pHue, pChroma, 30);
            secondary = generateColor(sHue, sChroma, 75);
            onSecondary = generateColor(sHue, sChroma, 20);
            secondaryContainer = generateColor(sHue, sChroma, 28);
            onSecondaryContainer = generateColor(sHue, sChroma, 88);
            secondaryFixed = generateColor(sHue, sChroma, 88);
            secondaryFixedDim = generateColor(sHue, sChroma, 78);
            onSecondaryFixed = generateColor(sHue, sChroma, 12);
            onSecondaryFixedVariant = generateColor(sHue, sChroma, 32);
            tertiary = generateColor(tHue, tChroma, 75);
            onTertiary = generateColor(tHue, tChroma, 20);
            tertiaryContainer = generateColor(tHue, tChroma, 28);
            onTertiaryContainer = generateColor(tHue, tChroma, 88);
            tertiaryFixed = generateColor(tHue, tChroma, 88);
            tertiaryFixedDim = generateColor(tHue, tChroma, 78);
            onTertiaryFixed = generateColor(tHue, tChroma, 12);
            onTertiaryFixedVariant = generateColor(tHue, tChroma, 32);

            // Error, background, surface, outline and inverse surface colors are fixed per scheme
            // and do not depend on the seed or variant.
            error = 0xFFF2B8B5;
            onError = 0xFF601410;
            errorContainer = 0xFF8C1D18;
            onErrorContainer = 0xFFF9DEDC;
            background = 0xFF141213;
            onBackground = 0xFFE6E1E5;
            surface = 0xFF141213;
            surfaceDim = 0xFF0F0D0E;
            surfaceBright = 0xFF3B383E;
            onSurface = 0xFFE6E1E5;
            surfaceVariant = 0xFF49454F;
            onSurfaceVariant = 0xFFCAC4D0;
            outline = 0xFF938F99;
            outlineVariant = 0xFF49454F;
            inverseSurface = 0xFFE6E1E5;
            inverseOnSurface = 0xFF322F35;
            // inversePrimary takes the other scheme's primary tone: 40 in dark, and 80 in the
            // light branch below.
            inversePrimary = generateColor(pHue, pChroma, 40);
        } else {
            primary = generateColor(pHue, pChroma, 40);
            onPrimary = generateColor(pHue, pChroma, 100);
            primaryContainer = generateColor(pHue, pChroma, 90);
            onPrimaryContainer = generateColor(pHue, pChroma, 10);
            primaryFixed = generateColor(pHue, pChroma, 90);
            primaryFixedDim = generateColor(pHue, pChroma, 80);
            onPrimaryFixed = generateColor(pHue, pChroma, 10);
            onPrimaryFixedVariant = generateColor(pHue, pChroma, 30);
            secondary = generateColor(sHue, sChroma, 40);
            onSecondary = generateColor(sHue, sChroma, 100);
            secondaryContainer = generateColor(sHue, sChroma, 88);
            onSecondaryContainer = generateColor(sHue, sChroma, 12);
            secondaryFixed = generateColor(sHue, sChroma, 88);
            secondaryFixedDim = generateColor(sHue, sChroma, 78);
            onSecondaryFixed = generateColor(sHue, sChroma, 12);
            onSecondaryFixedVariant = generateColor(sHue, sChroma, 32);
            tertiary = generateColor(tHue, tChroma, 40);
            onTertiary = generateColor(tHue, tChroma, 100);
            tertiaryContainer = generateColor(tHue, tChroma, 88);
            onTertiaryContainer = generateColor(tHue, tChroma, 12);
            tertiaryFixed = generateColor(tHue, tChroma, 88);
            tertiaryFixedDim = generateColor(tHue, tChroma, 78);
            onTertiaryFixed = generateColor(tHue, tChroma, 12);
            onTertiaryFixedVariant = generateColor(tHue, tChroma, 32);

            error = 0xFFB3261E;
            onError = 0xFFFFFFFF;
            errorContainer = 0xFFF9DEDC;
            onErrorContainer = 0xFF410E0B;
            background = 0xFFFFFBFE;
            onBackground = 0xFF1C1B1F;
            surface = 0xFFFFFBFE;
            surfaceDim = 0xFFDED8E1;
            surfaceBright = 0xFFFFFBFE;
            onSurface = 0xFF1C1B1F;
            surfaceVariant = 0xFFE7E0EC;
            onSurfaceVariant = 0xFF49454F;
            outline = 0xFF79747E;
            outlineVariant = 0xFFCAC4D0;
            inverseSurface = 0xFF313033;
            inverseOnSurface = 0xFFF4EFF4;
            inversePrimary = generateColor(pHue, pChroma, 80);
        }

        // Both shadow and scrim are opaque black in either scheme.
        shadow = 0xFF000000;
        scrim = 0xFF000000;
    }

    private static float calculateChroma(int color) {
        int r = Color.red(color), g = Color.green(color), b = Color.blue(color);
        // The channel range is scaled from 0..255 to 0..100 and then clamped to 30..72. For
        // example, r=200, g=100, b=50 gives 150/2.55 ≈ 58.8, while a pure grey gives 0, which is
        // raised to 30.
        float max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b));
        return Math.max(30f, Math.min(72f, (max - min) / 2.55f));
    }

    private static int generateColor(float hue, float chroma, float lightness) {
        // Chroma becomes saturation through division by 1.2, capped at 100. Hues strictly between
        // 30 and 210 lose another 10%, so chroma 36 at hue 120 gives 30 then 27.
        float adjustedSat = Math.min(100f, chroma / 1.2f);
        if (hue > 30f && hue < 210f) adjustedSat *= 0.9f;
        return hslToColor(hue, adjustedSat, lightness);
    }

    private static int hslToColor(float h, float s, float l) {
        // Saturation and lightness are clamped to 0..100 and turned into fractions. Hue is not
        // clamped, and every caller passes a value in [0, 360).
        s = Math.max(0f, Math.min(100, s)) / 100f;
        l = Math.min(100, Math.max(0, l)) / 100f;
        // Standard HSL to RGB: c is the strongest channel, x the middle one, and m lifts all
        // three. For l=0.4 and s=0.3, c=0.24 and m=0.28.
        float c = (1f - Math.abs(2f * l - 1f)) * s;
        float x = c * (1f - Math.abs((h / 60f) % 2f - 1f));
        float m = l - c / 2f;
        float r = 0f, g = 0f, b = 0f;

        if (h < 60) {
            r = c;
            g = x;
        } else if (h < 120) {
            r = x;
            g = c;
        } else if (h < 180) {
            g = c;
            b = x;
        } else if (h < 240) {
            g = x;
            b = c;
        } else if (h < 300) {
            r = x;
            b = c;
        } else {
            r = c;
            b = x;
        }

        // Casting truncates rather than rounds, and the largest possible value is exactly 255,
        // which stays in byte range.
        int red = (int) ((r + m) * 255), green = (int) ((g + m) * 255), blue = (int) ((b + m) * 255);
        return Color.rgb(red, green, blue);
    }

    // ==================== 表面层级生成 ====================

    private static void generateSurfaceLevels() {
        // Each level mixes in more primary. In the blend, 0.05 becomes an integer weight of 12 out
        // of 255.
        float[] overlayOpacities = {0.05f, 0.08f, 0.11f, 0.12f, 0.14f};
        surface1 = blendColors(primary, surface, overlayOpacities[0]);
        surface2 = blendColors(primary, surface, overlayOpacities[1]);
        surface3 = blendColors(primary, surface, overlayOpacities[2]);
        surface4 = blendColors(primary, surface, overlayOpacities[3]);
        surface5 = blendColors(primary, surface, overlayOpacities[4]);
        // In dark schemes the lowest container is the plain surface. In light schemes it gets a 2%
        // tint.
        surfaceContainerLowest = isDark ? surface : blendColors(primary, surface, 0.02f);
        surfaceContainerLow = blendColors(primary, surface, 0.04f);
        surfaceContainer = blendColors(primary, surface, 0.06f);
        surfaceContainerHigh = blendColors(primary, surface, 0.09f);
        surfaceContainerHighest = blendColors(primary, surface, 0.14f);
    }

    private static int blendColors(int color1, int color2, float alpha) {
        // The float weight becomes an integer 0..255, and each channel becomes (c1*a +
        // c2*(255-a))/255 with integer division. For example, 200 over 250 with a=12 gives
        // 63150/255 = 247. Color.rgb makes the result fully opaque.
        int a = (int) (alpha * 255), r1 = Color.red(color1), g1 = Color.green(color1), b1 = Color.blue(color1);
        int r2 = Color.red(color2), g2 = Color.green(color2), b2 = Color.blue(color2);
        return Color.rgb((r1 * a + r2 * (255 - a)) / 255, (g1 * a + g2 * (255 - a)) / 255, (b1 * a + b2 * (255 - a)) / 255);
    }

    private static void syncCompatibleVariables() {
        bg = background;
        textMain = onSurface;
        textSub = onSurfaceVariant;
    }

    // ==================== 系统取色 ====================

    public static boolean isDynamicColorSupported() {
        // API level 31 is the minimum the system accent lookup in getSeedFromSystem is tried on.
        return android.os.Build.VERSION.SDK_INT >= 31;
    }

    private static int getSeedFromSystem(Context context) {
        if (android.os.Build.VERSION.SDK_INT < 31 || context == null) return 0;
        try {
            Resources resources = context.getResources();
            // getIdentifier looks up the framework color resource by name and returns 0 when that
            // name does not exist.
            int id = resources.getIdentifier("system_accent1_600", "color", "android");
            if (id != 0) {
                int color = resources.getColor(id, null);
                // Requiring alpha above 0 keeps a transparent result from being used, and it means
                // a color returned here is never 0.
                if (Color.alpha(color) > 0) {
                    // The mask drops alpha so the log shows only six RGB hex digits.
                    Log.d(TAG, "Seed from system_accent1_600: #" + String.format("%06X", 0xFFFFFF & color));
                    return color;
                }
            }
        } catch (Exception ignored) {}
        // Reached only when the accent lookup finds nothing or throws. It falls back to the
        // primary color of the home-screen wallpaper, and getWallpaperColors can return null.
        if (android.os.Build.VERSION.SDK_INT >= 27) {
            try {
                android.app.WallpaperManager wm = android.app.WallpaperManager.getInstance(context);
                android.app.WallpaperColors colors = wm.getWallpaperColors(android.app.WallpaperManager.FLAG_SYSTEM);
                if (colors != null && colors.getPrimaryColor() != null) {
                    int color = colors.getPrimaryColor().toArgb();
                    if (Color.alpha(color) > 0) {
                        Log.d(TAG, "Seed from WallpaperColors: #" + String.format("%06X", 0xFFFFFF & color));
                        return color;
                    }
                }
            } catch (Exception ignored) {}
        }
        // 0 tells applyTheme to keep the user's seedColor.
        return 0;
    }

    public static void setDynamicColorEnabled(Context context, boolean enabled) {
        // applyTheme re-reads the flag at once and saves it, and keeps the current mode.
        useDynamicColor = enabled;
        applyTheme(context, currentMode);
    }

    // ==================== 应用到 Activity ====================

    public static void applyToActivity(Activity activity) {
        if (activity == null) return;
        try {
            Window window = activity.getWindow();
            if (window == null) return;
            // Uses the colors set by the latest successful applyTheme. Calling this before any
            // apply paints both bars with 0.
            window.setStatusBarColor(statusBar);
            window.setNavigationBarColor(navBar);
            if (android.os.Build.VERSION.SDK_INT >= 23) {
                View decorView = window.getDecorView();
                // Read-modify-write changes only the light-bar bits and keeps the other system UI
                // flags. A light flag asks for dark icons, which suits the light scheme's pale
                // bars.
                int flags = decorView.getSystemUiVisibility();
                if (isDark) {
                    flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                    // The light navigation bar flag exists only from API 26, so below that only
                    // the status bar icons change.
                    if (android.os.Build.VERSION.SDK_INT >= 26) flags &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
                } else {
                    flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                    if (android.os.Build.VERSION.SDK_INT >= 26) flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
                }
                decorView.setSystemUiVisibility(flags);
            }
        } catch (Exception e) {
            Log.e(TAG, "Apply to activity error", e);
        }
    }

    // ==================== 公开 API ====================

    public static void setSeedColor(Context context, int color) { seedColor = color; useDynamicColor = false; applyTheme(context, currentMode); }
    /**
     * The variant is stored before applyTheme. A null variant makes the palette switch throw, so
     * applyTheme takes its default fallback.
     */
    public static void setColorVariant(Context context, ColorVariant variant) { currentVariant = variant; applyTheme(context, currentMode); }
    public static void setThemeMode(Context context, int mode) { applyTheme(context, mode); }
    /**
     * The choice is based on the resolved isDark, so toggling from follow-system always sets an
     * explicit light or dark mode.
     */
    public static void toggleDarkMode(Context context) { applyTheme(context, isDark ? MODE_LIGHT : MODE_DARK); }
    /**
     * HSV saturation falls in [0.45, 0.80) and value in [0.55, 0.90). Going through setSeedColor
     * also turns dynamic color off, so a system seed cannot replace the random one.
     */
    public static void randomizeSeedColor(Context context) { float hue = (float) (Math.random() * 360), sat = 0.45f + (float) Math.random() * 0.35f, lum = 0.55f + (float) Math.random() * 0.35f; setSeedColor(context, Color.HSVToColor(new float[]{hue, sat, lum})); }

    // ==================== 模式/工具 ====================

    public static String getModeDescription() {
        String desc;
        switch (currentMode) {
            case MODE_LIGHT:
                desc = "浅色模式";
                break;
            case MODE_DARK:
                desc = "深色模式";
                break;
            case MODE_SYSTEM:
                desc = "跟随系统";
                break;
            default:
                desc = "未知";
        }

        // The suffix follows the same enabled-and-supported test that applyTheme uses to look for
        // a system seed.
        if (useDynamicColor && isDynamicColorSupported()) desc += " · 动态取色";
        return desc;
    }

    public static String getVariantDisplayName(ColorVariant variant) {
        // Null and the default branch both give the TONAL_SPOT label, matching the variant the
        // palette falls back to.
        if (variant == null) return "TonalSpot·默认";
        switch (variant) {
            case TONAL_SPOT:
                return "TonalSpot·默认";
            case NEUTRAL:
                return "Neutral·中性";
            case VIBRANT:
                return "Vibrant·鲜艳";
            case EXPRESSIVE:
                return "Expressive·表现力";
            case RAINBOW:
                return "Rainbow·彩虹";
            case FRUIT_SALAD:
                return "FruitSalad·果盘";
            case MONOCHROME:
                return "Monochrome·单色";
            case FIDELITY:
                return "Fidelity·保真";
            case CONTENT:
                return "Content·内容";
            default:
                return "TonalSpot·默认";
        }
    }

    public static String getVariantDescription(ColorVariant variant) {
        // Mirrors getVariantDisplayName: null and unknown values map to the TONAL_SPOT
        // description.
        if (variant == null) return "柔和协调";
        switch (variant) {
            case TONAL_SPOT:
                return "柔和协调";
            case NEUTRAL:
                return "低饱和、偏灰";
            case VIBRANT:
                return "高对比、醒目";
            case EXPRESSIVE:
                return "活泼、表现力强";
            case RAINBOW:
                return "多彩跳跃";
            case FRUIT_SALAD:
                return "明快多彩";
            case MONOCHROME:
                return "近乎单色";
            case FIDELITY:
                return "贴近种子色";
            case CONTENT:
                return "由内容色推导";
            default:
                return "柔和协调";
        }
    }

    /**
     * These are compile-time constants, so the switch labels above can use them even though they
     * are declared here. Their int values are what gets persisted as the theme mode.
     */
    public static final int MODE_SYSTEM = 0;
    public static final int MODE_LIGHT = 1;
    public static final int MODE_DARK = 2;

    // ==================== 比例圆角系统 ====================

    /**
     * 根据组件尺寸计算圆角：scale × getCornerForSize(sizeDp)
     *
     * @param scale  缩放系数
     * @param sizeDp 组件尺寸（dp）
     * @return 圆角大小
     */
    public static float getProportionalRadius(float scale, int sizeDp) {
        // 按尺寸取基础圆角，再乘以缩放系数
        return scale * getCornerForSize(sizeDp);
    }

    /**
     * 以 24dp 外圆角计算内圆角
     *
     * @param scale   缩放系数
     * @param padding 内部边距（dp）
     * @return 内部圆角
     */
    public static int getInnerRadius(float scale, int padding) {
        // Assumes an outer radius of 24dp, the same as CORNER_LARGE and CORNER_MEDIUM.
        return getInnerRadius(scale, 24, padding);
    }

    /**
     * 内圆角计算：scale × max(4, outerRadius - padding)
     *
     * @param scale       缩放系数
     * @param outerRadius 外部圆角（dp）
     * @param padding     内部边距（dp）
     * @return 内部圆角
     */
    public static int getInnerRadius(float scale, int outerRadius, int padding) {
        // Example at scale 2.75: outer 24 with padding 16 gives 8, so 22px. Padding 22 gives 2,
        // which is raised to 4, so 11px. The cast truncates the fraction.
        int inner = outerRadius - padding;
        // 确保内圆角至少为 4dp，避免负数或零
        if (inner < 4) inner = 4;
        return (int) (scale * inner);
    }

    // ==================== 分层圆角 ====================

    /**
     * 根据尺寸返回基础圆角（dp）
     */
    public static int getCornerForSize(int sizeDp) {
        // Checked from largest to smallest, so each size matches the first threshold it reaches.
        // For example, 150 gives 24, 60 gives 16, 30 gives 12, and 10 gives 4.
        if (sizeDp >= 200) {
            return CORNER_LARGE;    // 超大容器
        } else if (sizeDp >= 100) {
            return CORNER_MEDIUM;   // 中等容器
        } else if (sizeDp >= 48) {
            return CORNER_SMALL;    // 小容器
        } else if (sizeDp >= 24) {
            return CORNER_ICON;     // 图标容器
        } else {
            return CORNER_LABEL;    // 标签
        }
    }

    // ==================== 字号缩放 ====================

    /**
     * 根据全局字体缩放比例计算实际字号
     */
    public static int scaledFontSize(int baseSp) {
        // Rounds to the nearest whole sp. For example, 14 at scale 1.15 gives 16.1, so 16, and 11
        // at 1.3 gives 14.3, so 14.
        return Math.round(baseSp * fontScale);
    }

    /**
     * 获取图标容器圆角（12dp，像素）
     */
    public static float getCornerIconPx(float scale) {
        // Multiplies the dp constant by the display scale to get pixels. For example, 12 at scale
        // 3 gives 36.
        return CORNER_ICON * scale;
    }

    /**
     * 获取小容器圆角（16dp，像素）
     */
    public static float getCornerSmallPx(float scale) {
        return CORNER_SMALL * scale;
    }

    /**
     * 获取中容器圆角（24dp，像素）
     */
    public static float getCornerMediumPx(float scale) {
        return CORNER_MEDIUM * scale;
    }

    /**
     * 获取大容器圆角（24dp，像素）
     */
    public static float getCornerLargePx(float scale) {
        return CORNER_LARGE * scale;
    }

    // ==================== 卡片样式 ====================

    /**
     * 应用卡片样式，卡片尺寸从布局参数推断，否则按 360dp 计算
     */
    public static void applyCardStyle(com.google.android.material.card.MaterialCardView card, float scale) {
        if (card == null) return;

        // The 360dp fallback reaches the 200dp tier and gives a 24dp corner.
        int cardSize = 360; // 默认尺寸
        if (card.getLayoutParams() != null) {
            int width = card.getLayoutParams().width;
            // width > 0 rules out MATCH_PARENT (-1) and WRAP_CONTENT (-2), leaving only fixed
            // pixel widths. For example, 330px at scale 2.75 gives 120dp, so a 24dp corner and a
            // 66px radius.
            if (width > 0 && width != -1) { // 固定宽度
                cardSize = (int) (width / scale); // 还原基础尺寸
            }
        }

        // getProportionalRadius returns pixels, which is what MaterialCardView.setRadius expects.
        // Elevation and stroke are forced to zero on every call.
        card.setRadius(getProportionalRadius(scale, cardSize));
        card.setCardElevation(0f);
        card.setStrokeWidth(0);
        // strokeColor 不设置（描边完全禁用）
    }

    /**
     * 按指定卡片尺寸应用比例圆角
     */
    public static void applyProportionalRadius(com.google.android.material.card.MaterialCardView card, float scale, int cardSizeDp) {
        if (card == null) return;

        // Same styling as applyCardStyle, but it uses the given dp size and does not read the
        // layout params.
        card.setRadius(getProportionalRadius(scale, cardSizeDp));
        card.setCardElevation(0f);
        card.setStrokeWidth(0);
        // strokeColor 不设置（描边完全禁用）
    }
}
