/*
 * Runs an image editor's adjustment panel: a bottom sheet with a slider, a title, and cancel and
 * apply buttons, along with the values of sixteen slider adjustments and a chosen colour filter.
 * enterMode picks which value the slider edits and saves every value, so exitMode(false) can roll
 * them back. Slider callbacks write into the matching field and tell the listener. Brightness,
 * contrast and the filter matrix are drawn live through getColorFilter, while the other colour and
 * detail adjustments are baked into pixels by the static applyPixelEffects pipeline from a
 * Snapshot. Snapshots also let the host save and restore history states.
 */
package com.ralroza.u56feu5e93.u8c03u6574;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralroza.Icons;
import com.ralroza.Theme;
import com.google.android.material.card.MaterialCardView;

/**
 * Holds the live adjustment values and the saved copies, and owns the bottom-sheet views built in
 * the constructor. Every instance method that touches views depends on those views already
 * existing.
 */
public class ImageAdjustController {

    /**
     * Flat record of all adjustment values, used both for history and as the only input to the
     * static pixel pipeline. Its index order is not the adjustType order: type 12 (blue tone) is
     * IDX_BLUETONE 11, and type 13 (vignette) is IDX_VIGNETTE 12.
     */
    public static class Snapshot {
        public static final int COUNT = 17;
        public static final int IDX_BRIGHTNESS = 0;
        public static final int IDX_CONTRAST = 1;
        public static final int IDX_SATURATION = 2;
        public static final int IDX_HIGHLIGHTS = 3;
        public static final int IDX_SHADOWS = 4;
        public static final int IDX_TEMPERATURE = 5;
        public static final int IDX_WHITEPOINT = 6;
        public static final int IDX_BLACKS = 7;
        public static final int IDX_BLACKPOINT = 8;
        public static final int IDX_TINT = 9;
        public static final int IDX_SKINTONE = 10;
        public static final int IDX_BLUETONE = 11;
        public static final int IDX_VIGNETTE = 12;
        public static final int IDX_VIVIDNESS = 13;
        public static final int IDX_SHARPEN = 14;
        public static final int IDX_DENOISE = 15;
        public static final int IDX_FILTER = 16;
        /**
         * A fresh snapshot is all zeros, which every processing step treats as "no change".
         */
        public int[] values = new int[COUNT];
    }

    /**
     * Callbacks to the host. onStateChanged fires on every slider move, on setFilter, on
     * restoreSnapshot and on a cancelled exit. onSaveHistory fires only when a drag ends or the
     * reset button is pressed.
     */
    public interface OnAdjustActionListener {
        void onCancel();
        void onApply();
        void onSaveHistory();
        void onStateChanged();
        /**
         * Receives the adjustType (1 to 16) being edited when a drag begins.
         */
        default void onAdjustStart(int adjustType) {}
        /**
         * Fired after a drag ends or a reset, and only for types that needPixelProcessing, so the
         * host knows to rerun applyPixelEffects.
         */
        default void onPixelEffectFinished() {}
    }

    private final Context ctx;
    private final OnAdjustActionListener listener;

    private LinearLayout adjustBottomUI;
    private AdjustSliderView adjustSliderView;
    private TextView adjustTitleText;
    private TextView adjustValueText;
    private FrameLayout adjustLeftBox;
    private ImageView adjustIconView;

    /**
     * Live values. The slider keeps them in -100..100, with 0 as neutral. They are public, so the
     * host may also set them directly.
     */
    public int currentBrightness = 0;
    public int currentContrast = 0;
    public int currentSaturation = 0;
    public int currentHighlights = 0;
    public int currentShadows = 0;
    public int currentTemperature = 0;
    public int currentWhitePoint = 0;
    public int currentBlacks = 0;
    public int currentBlackPoint = 0;
    public int currentTint = 0;
    public int currentSkinTone = 0;
    public int currentVignette = 0;
    public int currentBlueTone = 0;
    public int currentVividness = 0;
    public int currentSharpen = 0;
    public int currentDenoise = 0;
    /**
     * Index of the chosen filter. Only this index goes into a Snapshot; the matrix does not.
     */
    private int currentFilterIndex = 0;
    /**
     * Optional colour matrix that getColorFilter applies before brightness and contrast. When it
     * is null, no filter is applied.
     */
    private ColorMatrix currentFilterMatrix = null;

    /**
     * Copies taken by enterMode and written back by exitMode(false). The filter index and matrix
     * are not copied, so cancelling leaves the filter as it is.
     */
    private int savedBrightness = 0;
    private int savedContrast = 0;
    private int savedSaturation = 0;
    private int savedHighlights = 0;
    private int savedShadows = 0;
    private int savedTemperature = 0;
    private int savedWhitePoint = 0;
    private int savedBlacks = 0;
    private int savedBlackPoint = 0;
    private int savedTint = 0;
    private int savedSkinTone = 0;
    private int savedVignette = 0;
    private int savedBlueTone = 0;
    private int savedVividness = 0;
    private int savedSharpen = 0;
    private int savedDenoise = 0;

    /**
     * Which adjustment the slider currently edits, 1 to 16. Any other value means the slider
     * changes no field.
     */
    private int adjustType = 0;

    /**
     * Builds the whole view tree at once, so getView and enterMode can be used straight after
     * construction.
     */
    public ImageAdjustController(Context ctx, OnAdjustActionListener listener) {
        this.ctx = ctx;
        this.listener = listener;
        buildAdjustBottomContent();
    }

    public View getView() { return adjustBottomUI; }
    public int getAdjustType() { return adjustType; }
    /**
     * Scales the slider range to -1..1. For example, 40 becomes 0.4.
     */
    public float getVignetteStrength() { return currentVignette / 100f; }
    public int getBlueToneValue() { return currentBlueTone; }

    /**
     * Stores the index and matrix together and triggers a redraw through onStateChanged. Passing a
     * null matrix turns the filter off in getColorFilter.
     */
    public void setFilter(int filterIndex, ColorMatrix matrix) {
        this.currentFilterIndex = filterIndex;
        this.currentFilterMatrix = matrix;
        if (listener != null) listener.onStateChanged();
    }

    public int getFilterIndex() { return currentFilterIndex; }
    public ColorMatrix getFilterMatrix() { return currentFilterMatrix; }

    /**
     * Copies every value into a new array, so later slider moves do not change a snapshot already
     * handed to history.
     */
    public Snapshot getSnapshot() {
        Snapshot s = new Snapshot();
        s.values[Snapshot.IDX_BRIGHTNESS] = currentBrightness;
        s.values[Snapshot.IDX_CONTRAST] = currentContrast;
        s.values[Snapshot.IDX_SATURATION] = currentSaturation;
        s.values[Snapshot.IDX_HIGHLIGHTS] = currentHighlights;
        s.values[Snapshot.IDX_SHADOWS] = currentShadows;
        s.values[Snapshot.IDX_TEMPERATURE] = currentTemperature;
        s.values[Snapshot.IDX_WHITEPOINT] = currentWhitePoint;
        s.values[Snapshot.IDX_BLACKS] = currentBlacks;
        s.values[Snapshot.IDX_BLACKPOINT] = currentBlackPoint;
        s.values[Snapshot.IDX_TINT] = currentTint;
        s.values[Snapshot.IDX_SKINTONE] = currentSkinTone;
        s.values[Snapshot.IDX_BLUETONE] = currentBlueTone;
        s.values[Snapshot.IDX_VIGNETTE] = currentVignette;
        s.values[Snapshot.IDX_VIVIDNESS] = currentVividness;
        s.values[Snapshot.IDX_SHARPEN] = currentSharpen;
        s.values[Snapshot.IDX_DENOISE] = currentDenoise;
        // The filter index travels with the snapshot so undo can reselect it. The caller must
        // supply the matching matrix through setFilter.
        s.values[Snapshot.IDX_FILTER] = currentFilterIndex;
        return s;
    }

    /**
     * Writes the values back and notifies once. A null snapshot or a null array is ignored. The
     * filter slot is read only if the array is long enough to hold it.
     */
    public void restoreSnapshot(Snapshot s) {
        if (s == null || s.values == null) return;
        currentBrightness = s.values[Snapshot.IDX_BRIGHTNESS];
        currentContrast = s.values[Snapshot.IDX_CONTRAST];
        currentSaturation = s.values[Snapshot.IDX_SATURATION];
        currentHighlights = s.values[Snapshot.IDX_HIGHLIGHTS];
        currentShadows = s.values[Snapshot.IDX_SHADOWS];
        currentTemperature = s.values[Snapshot.IDX_TEMPERATURE];
        currentWhitePoint = s.values[Snapshot.IDX_WHITEPOINT];
        currentBlacks = s.values[Snapshot.IDX_BLACKS];
        currentBlackPoint = s.values[Snapshot.IDX_BLACKPOINT];
        currentTint = s.values[Snapshot.IDX_TINT];
        currentSkinTone = s.values[Snapshot.IDX_SKINTONE];
        currentBlueTone = s.values[Snapshot.IDX_BLUETONE];
        currentVignette = s.values[Snapshot.IDX_VIGNETTE];
        currentVividness = s.values[Snapshot.IDX_VIVIDNESS];
        currentSharpen = s.values[Snapshot.IDX_SHARPEN];
        currentDenoise = s.values[Snapshot.IDX_DENOISE];
        // Lets an array that ends before IDX_FILTER restore the adjustment values while keeping
        // the current filter index.
        if (s.values.length > Snapshot.IDX_FILTER) {
            currentFilterIndex = s.values[Snapshot.IDX_FILTER];
        }
        if (listener != null) listener.onStateChanged();
    }

    /**
     * Must be called before the slider is used for a new type. It records every current value as
     * the rollback point, sets the title and icon for the type, and shows the panel above the
     * navigation bar.
     */
    public void enterMode(int type, int navBarH) {
        this.adjustType = type;
        savedBrightness = currentBrightness;
        savedContrast = currentContrast;
        savedSaturation = currentSaturation;
        savedHighlights = currentHighlights;
        savedShadows = currentShadows;
        savedTemperature = currentTemperature;
        savedWhitePoint = currentWhitePoint;
        savedBlacks = currentBlacks;
        savedBlackPoint = currentBlackPoint;
        savedTint = currentTint;
        savedSkinTone = currentSkinTone;
        savedVignette = currentVignette;
        savedBlueTone = currentBlueTone;
        savedVividness = currentVividness;
        savedSharpen = currentSharpen;
        savedDenoise = currentDenoise;

        // Maps each adjustType to a title and an icon key. Types 5 and 8 share an icon, and any
        // unknown type falls back to a generic title and the "tune" icon.
        String title; String iconKey;
        if      (type == 1)  { title = "亮度";   iconKey = "brightness_custom"; }
        else if (type == 2)  { title = "对比度"; iconKey = "contrast"; }
        else if (type == 3)  { title = "饱和度"; iconKey = "saturation_custom"; }
        else if (type == 4)  { title = "高光";   iconKey = "highlights_custom"; }
        else if (type == 5)  { title = "阴影";   iconKey = "shadows_custom"; }
        else if (type == 6)  { title = "色温";   iconKey = "temperature_custom"; }
        else if (type == 7)  { title = "白点";   iconKey = "white_point_custom"; }
        else if (type == 8)  { title = "暗影";   iconKey = "shadows_custom"; }
        else if (type == 9)  { title = "黑点";   iconKey = "black_point_custom"; }
        else if (type == 10) { title = "色调";   iconKey = "colorize"; }
        else if (type == 11) { title = "肤色";   iconKey = "person"; }
        else if (type == 12) { title = "蓝色调"; iconKey = "color_fill"; }
        else if (type == 13) { title = "晕影";   iconKey = "vignette_custom"; }
        else if (type == 14) { title = "鲜明";   iconKey = "vividness_custom"; }
        else if (type == 15) { title = "锐化";   iconKey = "sharpen_custom"; }
        else if (type == 16) { title = "降噪";   iconKey = "denoise_custom"; }
        else                 { title = "调整";   iconKey = "tune"; }

        adjustTitleText.setText(title);
        adjustIconView.setImageDrawable(Icons.getDrawable(ctx, iconKey, Theme.onSurface));

        // A value that is not zero shows as a number in place of the icon. Reopening brightness at
        // 25 shows "25", while at 0 the icon shows.
        int currentVal = getCurrentValueForType(type);
        if (currentVal != 0) {
            adjustIconView.setVisibility(View.GONE);
            adjustValueText.setVisibility(View.VISIBLE);
            adjustValueText.setText(String.valueOf(currentVal));
        } else {
            adjustIconView.setVisibility(View.VISIBLE);
            adjustValueText.setVisibility(View.GONE);
        }

        // Bottom padding of navBarH keeps the slider clear of the system navigation bar.
        adjustBottomUI.setPadding(0, 0, 0, navBarH);
        adjustBottomUI.setVisibility(View.VISIBLE);
        adjustBottomUI.animate().alpha(1f).setDuration(200).start();

        // The range is set before the value, so a stored value from -100 to 100 is always within
        // range when applied.
        adjustSliderView.setRange(-100, 100);
        adjustSliderView.setValue(currentVal);
    }

    /**
     * When apply is false, every value saved by enterMode is restored and the listener redraws.
     * When apply is true, the current values are kept and no notification is sent. In both cases
     * the panel fades out over 200 ms and then becomes invisible instead of gone, so it keeps its
     * layout space.
     */
    public void exitMode(boolean apply) {
        if (!apply) {
            currentBrightness = savedBrightness;
            currentContrast = savedContrast;
            currentSaturation = savedSaturation;
            currentHighlights = savedHighlights;
            currentShadows = savedShadows;
            currentTemperature = savedTemperature;
            currentWhitePoint = savedWhitePoint;
            currentBlacks = savedBlacks;
            currentBlackPoint = savedBlackPoint;
            currentTint = savedTint;
            currentSkinTone = savedSkinTone;
            currentVignette = savedVignette;
            currentBlueTone = savedBlueTone;
            currentVividness = savedVividness;
            currentSharpen = savedSharpen;
            currentDenoise = savedDenoise;
            if (listener != null) listener.onStateChanged();
        }
        adjustBottomUI.animate().alpha(0f).setDuration(200)
                .withEndAction(() -> adjustBottomUI.setVisibility(View.INVISIBLE)).start();
    }

    /**
     * Uses the same type numbering as the enterMode titles and the slider switch. Any unknown type
     * reads as 0.
     */
    private int getCurrentValueForType(int type) {
        switch (type) {
            case 1: return currentBrightness;
            case 2: return currentContrast;
            case 3: return currentSaturation;
            case 4: return currentHighlights;
            case 5: return currentShadows;
            case 6: return currentTemperature;
            case 7: return currentWhitePoint;
            case 8: return currentBlacks;
            case 9: return currentBlackPoint;
            case 10: return currentTint;
            case 11: return currentSkinTone;
            case 12: return currentBlueTone;
            case 13: return currentVignette;
            case 14: return currentVividness;
            case 15: return currentSharpen;
            case 16: return currentDenoise;
            default: return 0;
        }
    }

    /**
     * True only if some value that needs per-pixel work is not zero. Brightness, contrast and the
     * filter are skipped because getColorFilter handles them, and vignette is skipped because it
     * is only exposed through getVignetteStrength. A snapshot with only brightness 50 returns
     * false.
     */
    public static boolean hasAnyPixelEffect(Snapshot s) {
        if (s == null || s.values == null) return false;
        for (int i = 0; i < s.values.length; i++) {
            // These four slots are skipped by index, so any other slot that is not zero, including
            // one past IDX_FILTER, counts as a pixel effect.
            if (i == Snapshot.IDX_BRIGHTNESS || i == Snapshot.IDX_CONTRAST
                    || i == Snapshot.IDX_VIGNETTE || i == Snapshot.IDX_FILTER) continue;
            if (s.values[i] != 0) return true;
        }
        return false;
    }

    /**
     * Builds a matrix that is cheap enough to recompute on every slider move. The filter runs
     * first, then the brightness offset, then the contrast scale.
     */
    public ColorFilter getColorFilter() {
        // Adds a brightness offset to each RGB channel, in 0..255 units, and leaves alpha alone.
        // Brightness 50 adds 70, and -100 subtracts 140.
        float[] blind = new float[] {
                1f, 0f, 0f, 0f, currentBrightness * 1.4f,
                0f, 1f, 0f, 0f, currentBrightness * 1.4f,
                0f, 0f, 1f, 0f, currentBrightness * 1.4f,
                0f, 0f, 0f, 1f, 0f
        };
        // Contrast 0 gives scale 1 (no change), and contrast 100 gives scale 2.35.
        // Negative contrast scales down linearly, so -100 gives scale 0 (flat mid-grey).
        float scale = currentContrast >= 0
                ? 1f + (currentContrast / 100f) * 1.35f
                : 1f + currentContrast / 100f;
        // Keeps mid-grey fixed. With scale 2.35 the translate is -172.125, so 127.5 × 2.35 -
        // 172.125 = 127.5, while darker and lighter values spread away from it.
        float translate = (1f - scale) * 127.5f;
        float[] contrastMatrix = new float[] {
                scale, 0f, 0f, 0f, translate,
                0f, scale, 0f, 0f, translate,
                0f, 0f, scale, 0f, translate,
                0f, 0f, 0f, 1f, 0f
        };
        ColorMatrix mix = new ColorMatrix(blind);
        // postConcat places the contrast after the brightness step, so the brightness-shifted
        // colour is then stretched around mid-grey.
        mix.postConcat(new ColorMatrix(contrastMatrix));
        // preConcat places the filter before brightness and contrast, so those two act on the
        // filtered colours.
        if (currentFilterMatrix != null) mix.preConcat(currentFilterMatrix);
        return new ColorMatrixColorFilter(mix);
    }

    /**
     * Returns the same src object when nothing needs pixel work. Otherwise each stage returns a
     * new ARGB_8888 bitmap, and the source is never modified. Brightness, contrast and vignette
     * are not applied here.
     */
    public static Bitmap applyPixelEffects(Bitmap src, Snapshot s) {
        if (src == null || s == null) return src;
        if (!hasAnyPixelEffect(s)) return src;
        int denoiseVal = s.values[Snapshot.IDX_DENOISE];
        int sharpenVal = s.values[Snapshot.IDX_SHARPEN];
        Bitmap result = src;
        // Denoise runs first, on the original colours, so the edge weights compare unadjusted
        // pixels.
        if (denoiseVal > 0) result = applyDenoise(result, denoiseVal);
        // Colour work always runs once there is any pixel effect, even if only sharpen or denoise
        // is set.
        result = applyColorAdjust(result, s);
        // Sharpen runs last, so it boosts edges after colour changes and is not undone by them.
        if (sharpenVal > 0) result = applySharpen(result, sharpenVal);
        return result;
    }

    /**
     * Creates a snapshot where only blue tone is not zero, so applyColorAdjust takes just the
     * blue-tone branch. It does not go through hasAnyPixelEffect and only skips work when val is
     * 0.
     */
    public static Bitmap applyBlueTone(Bitmap src, int val) {
        if (src == null || val == 0) return src;
        Snapshot s = new Snapshot();
        s.values[Snapshot.IDX_BLUETONE] = val;
        return applyColorAdjust(src, s);
    }

    // Edge-preserving 3x3 blur: neighbours are weighted by their colour distance to the centre pixel.
    private static Bitmap applyDenoise(Bitmap src, int val) {
        // An empty bitmap is returned as is, which also keeps the w*h arrays from being empty.
        int w = src.getWidth(), h = src.getHeight();
        if (w <= 0 || h <= 0) return src;
        int[] pixels = new int[w * h];
        src.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] out = new int[pixels.length];
        // Values of 75 or more give full strength. For example, 30 gives 0.4. Negative values give
        // 0, which leaves every pixel unchanged.
        float strength = Math.min(1f, Math.max(0, val) / 75f);

        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int idx = y * w + x;
                int c = pixels[idx];
                int a = (c >>> 24) & 0xFF;
                float cr = (c >> 16) & 0xFF;
                float cg = (c >> 8) & 0xFF;
                float cb = c & 0xFF;
                // At the image borders the 3x3 window is clipped, so a corner pixel averages only
                // its 2x2 block.
                int x0 = Math.max(0, x - 1), x1 = Math.min(w - 1, x + 1);
                int y0 = Math.max(0, y - 1), y1 = Math.min(h - 1, y + 1);
                float sumR = 0f, sumG = 0f, sumB = 0f, sumW = 0f;
                for (int yy = y0; yy <= y1; yy++) {
                    for (int xx = x0; xx <= x1; xx++) {
                        int nc = pixels[yy * w + xx];
                        float nr = (nc >> 16) & 0xFF;
                        float ng = (nc >> 8) & 0xFF;
                        float nb = nc & 0xFF;
                        float dr = cr - nr, dg = cg - ng, db = cb - nb;
                        // The squared RGB distance is divided by 3200. Equal colours get weight 1,
                        // and a neighbour off by 40 on each channel gets 4800/3200 = 1.5, so
                        // weight 0.4. This keeps edges from being blurred across.
                        float dist2 = (dr * dr + dg * dg + db * db) / 3200f;
                        float weight = 1f / (1f + dist2);
                        sumR += nr * weight;
                        sumG += ng * weight;
                        sumB += nb * weight;
                        sumW += weight;
                    }
                }
                // The centre pixel is always in the window with weight 1, so sumW is at least 1.
                if (sumW > 0f) {
                    float wr = sumR / sumW;
                    float wg = sumG / sumW;
                    float wb = sumB / sumW;
                    float keep = 1f - strength;
                    cr = cr * keep + wr * strength;
                    cg = cg * keep + wg * strength;
                    cb = cb * keep + wb * strength;
                }
                // Alpha is copied unchanged, and only RGB is blended between the original and the
                // weighted mean.
                out[idx] = (a << 24) | (clamp255(cr) << 16) | (clamp255(cg) << 8) | clamp255(cb);
            }
        }
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        result.setPixels(out, 0, w, 0, 0, w, h);
        return result;
    }

    /**
     * Runs every colour adjustment on each pixel in a fixed order: white point, blacks, black
     * point, shadows, highlights, temperature, tint, skin tone, saturation, vividness, then blue
     * tone. Each tone mask is recomputed from the already-changed colour, so changing the order
     * changes the result.
     */
    private static Bitmap applyColorAdjust(Bitmap src, Snapshot s) {
        int w = src.getWidth(), h = src.getHeight();
        if (w <= 0 || h <= 0) return src;
        int[] pixels = new int[w * h];
        src.getPixels(pixels, 0, w, 0, 0, w, h);
        
        // Each value becomes -1..1. Values of 0 skip their branch entirely.
        float sat = s.values[Snapshot.IDX_SATURATION] / 100f;
        float highlights = s.values[Snapshot.IDX_HIGHLIGHTS] / 100f;
        float shadows = s.values[Snapshot.IDX_SHADOWS] / 100f;
        float temperature = s.values[Snapshot.IDX_TEMPERATURE] / 100f;
        float whitePoint = s.values[Snapshot.IDX_WHITEPOINT] / 100f;
        float blacks = s.values[Snapshot.IDX_BLACKS] / 100f;
        float blackPoint = s.values[Snapshot.IDX_BLACKPOINT] / 100f;
        float tint = s.values[Snapshot.IDX_TINT] / 100f;
        float skinTone = s.values[Snapshot.IDX_SKINTONE] / 100f;
        float blueTone = s.values[Snapshot.IDX_BLUETONE] / 100f;
        float vividness = s.values[Snapshot.IDX_VIVIDNESS] / 100f;

        // Channels stay unclamped floats between steps and are clamped only once, when packed. An
        // early step can therefore push a channel past 255 and a later step can still use that
        // excess.
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            int a = (c >>> 24) & 0xFF;
            float r = (c >> 16) & 0xFF;
            float g = (c >> 8) & 0xFF;
            float b = c & 0xFF;

            // Luminance uses Rec. 709 weights on 0..1 values. The mask rises from 0 at lum 0.85 to
            // 1 at lum 1, so only near-white pixels change.
            if (whitePoint != 0f) {
                float rn = r / 255f, gn = g / 255f, bn = b / 255f;
                float lum = 0.2126f * rn + 0.7152f * gn + 0.0722f * bn;
                // Lum 0.925 gives t = 0.5 and a mask of 0.5. With whitePoint 1, such a pixel moves
                // halfway to 255.
                float mask = smoothstep(0.85f, 1.0f, lum);
                if (whitePoint > 0f) {
                    mask *= whitePoint;
                    r = r + (255f - r) * mask;
                    g = g + (255f - g) * mask;
                    b = b + (255f - b) * mask;
                } else {
                    // A negative white point darkens by scaling. At whitePoint -1 with mask 1,
                    // channels are multiplied by 0.3.
                    float s2 = 1f + whitePoint * 0.7f * mask;
                    r *= s2; g *= s2; b *= s2;
                }
            }

            if (blacks != 0f) {
                float rn = r / 255f, gn = g / 255f, bn = b / 255f;
                float lum = 0.2126f * rn + 0.7152f * gn + 0.0722f * bn;
                // The mask is 1 at black and fades to 0 by lum 0.35, so positive values lift dark
                // pixels toward white by up to 70 percent and negative values scale them down by
                // up to 80 percent.
                float mask = 1.0f - smoothstep(0.0f, 0.35f, lum);
                if (blacks > 0f) {
                    float amt = 0.7f * blacks * mask;
                    r = r + (255f - r) * amt;
                    g = g + (255f - g) * amt;
                    b = b + (255f - b) * amt;
                } else {
                    float amt = 1f + 0.8f * blacks * mask;
                    r *= amt;
                    g *= amt;
                    b *= amt;
                }
            }

            if (blackPoint != 0f) {
                float rn = r / 255f, gn = g / 255f, bn = b / 255f;
                float lum = 0.2126f * rn + 0.7152f * gn + 0.0722f * bn;
                // A narrower band than blacks: only pixels below lum 0.15 are affected, at up to
                // 60 percent when lifting and 90 percent when darkening.
                float mask = 1.0f - smoothstep(0.0f, 0.15f, lum);
                if (blackPoint > 0f) {
                    float amt = 0.6f * blackPoint * mask;
                    r = r + (255f - r) * amt;
                    g = g + (255f - g) * amt;
                    b = b + (255f - b) * amt;
                } else {
                    float amt = 1f + 0.9f * blackPoint * mask;
                    r *= amt;
                    g *= amt;
                    b *= amt;
                }
            }

            if (shadows != 0f) {
                float rn = r / 255f, gn = g / 255f, bn = b / 255f;
                float lum = 0.2126f * rn + 0.7152f * gn + 0.0722f * bn;
                // The mask is full below lum 0.05 and gone by 0.45, so pure black and the darkest
                // shadows get the whole shadows amount.
                float mask = 1.0f - smoothstep(0.05f, 0.45f, lum);
                if (shadows > 0f) {
                    float amt = 0.6f * shadows * mask;
                    r = r + (255f - r) * amt;
                    g = g + (255f - g) * amt;
                    b = b + (255f - b) * amt;
                } else {
                    float amt = 1f + 0.6f * shadows * mask;
                    r *= amt;
                    g *= amt;
                    b *= amt;
                }
            }

            if (highlights != 0f) {
                float rn = r / 255f, gn = g / 255f, bn = b / 255f;
                float lum = 0.2126f * rn + 0.7152f * gn + 0.0722f * bn;
                // Affects pixels from lum 0.55 up, reaching the full mask at 0.95. The strength
                // cap is 0.6 in both directions.
                float mask = smoothstep(0.55f, 0.95f, lum);
                if (highlights > 0f) {
                    float amt = 0.6f * highlights * mask;
                    r = r + (255f - r) * amt;
                    g = g + (255f - g) * amt;
                    b = b + (255f - b) * amt;
                } else {
                    float amt = 1f + 0.6f * highlights * mask;
                    r *= amt;
                    g *= amt;
                    b *= amt;
                }
            }

            // Temperature 1 multiplies red by 1.4 and blue by 0.6. Temperature -1 does the
            // reverse. Green is left alone.
            if (temperature != 0f) {
                float tr = 0.4f * temperature;
                float tb = -0.4f * temperature;
                r = r * (1f + tr);
                b = b * (1f + tb);
            }

            if (tint != 0f) {
                // Changes only green: tint 1 scales it by 0.75, and -1 scales it by 1.25.
                g = g * (1f - tint * 0.25f);
            }

            // The skin test runs on the colour after the tone and temperature steps, so earlier
            // adjustments can move a pixel into or out of the skin range.
            if (skinTone != 0f && isSkinTone(r, g, b)) {
                float st = skinTone;
                if (st > 0f) {
                    r *= (1f + 0.10f * st);
                    g *= (1f + 0.05f * st);
                    b *= (1f - 0.08f * st);
                } else {
                    r *= (1f + 0.08f * st);
                    g *= (1f + 0.03f * st);
                    b *= (1f - 0.10f * st);
                }
            }

            // Spreads each channel away from the pixel's luma. Saturation 1 gives factor 1.8, and
            // -1 gives factor 0.2.
            if (sat != 0f) {
                float luma = 0.2126f * r + 0.7152f * g + 0.0722f * b;
                float factor = 1f + (sat * 0.8f);
                r = luma + (r - luma) * factor;
                g = luma + (g - luma) * factor;
                b = luma + (b - luma) * factor;
            }

            // Vividness boosts weakly saturated colours more than already saturated ones
            if (vividness != 0f) {
                // Chroma is (max - min) / max. Grey gives 0 and a pure primary gives 1. Black is
                // assigned 0 so there is no division by zero.
                float max = Math.max(r, Math.max(g, b));
                float min = Math.min(r, Math.min(g, b));
                float chroma = max > 0f ? (max - min) / max : 0f;
                float chromaN = Math.min(chroma, 1f);
                // With vividness 1, grey gets factor 2.8 while a fully saturated colour keeps
                // factor 1.
                float factor = 1f + (vividness * 1.8f) * (1f - chromaN);
                // The floor at 0 stops negative vividness from flipping colours. At -1, a greyish
                // pixel's factor of -0.8 becomes 0, leaving it at its mean grey.
                if (factor < 0f) factor = 0f;
                float mean = (r + g + b) / 3f;
                r = mean + (r - mean) * factor;
                g = mean + (g - mean) * factor;
                b = mean + (b - mean) * factor;
            }

            // Blue tone only affects pixels where blue dominates red and green
            if (blueTone != 0f) {
                // This measures how far blue exceeds the average of red and green. For r=40, g=60,
                // b=200, presence = (200 - 50) / 255 ≈ 0.588.
                float bluePresence = (b - (r + g) * 0.5f) / 255f;
                if (bluePresence > 0f) {
                    float w2 = bluePresence * Math.abs(blueTone);
                    if (blueTone > 0f) {
                        r = Math.max(0f, r * (1f - 0.45f * w2));
                        g = Math.max(0f, g * (1f - 0.35f * w2));
                        // Continuing that example with blueTone 1, w2 ≈ 0.588. Red becomes about
                        // 29.4, and blue becomes about 241.2 + 18.5, which the min caps at 255.
                        b = Math.min(255f, b * (1f + 0.35f * w2) + 90f * w2 * 0.35f);
                    } else {
                        r = Math.min(255f, r * (1f + 0.45f * w2) + 90f * w2 * 0.25f);
                        g = Math.min(255f, g * (1f + 0.35f * w2) + 90f * w2 * 0.15f);
                        b = Math.max(0f, b * (1f - 0.35f * w2) - 90f * w2 * 0.35f);
                    }
                }
            }

            // clamp255 rounds and limits each channel once, and alpha is carried through from the
            // source pixel.
            pixels[i] = (a << 24) | (clamp255(r) << 16) | (clamp255(g) << 8) | clamp255(b);
        }
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, w, 0, 0, w, h);
        return result;
    }

    /**
     * Unsharp mask against the average of the four direct neighbours. val 100 gives strength 3.5,
     * so a channel of 120 next to an average of 100 becomes 120 + 20 × 3.5 = 190.
     */
    private static Bitmap applySharpen(Bitmap src, int val) {
        int w = src.getWidth(), h = src.getHeight();
        if (w <= 0 || h <= 0) return src;
        int[] pixels = new int[w * h];
        src.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] out = new int[pixels.length];
        float strength = (val / 100f) * 3.5f;

        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int idx = y * w + x;
                int c = pixels[idx];
                int a = (c >>> 24) & 0xFF;
                float cr = (c >> 16) & 0xFF;
                float cg = (c >> 8) & 0xFF;
                float cb = c & 0xFF;
                // Border pixels lack one or more neighbours and are copied through unsharpened.
                if (x > 0 && x < w - 1 && y > 0 && y < h - 1) {
                    int up = pixels[idx - w];
                    int down = pixels[idx + w];
                    int left = pixels[idx - 1];
                    int right = pixels[idx + 1];
                    float blurR = ((up >> 16 & 0xFF) + (down >> 16 & 0xFF) + (left >> 16 & 0xFF) + (right >> 16 & 0xFF)) / 4f;
                    float blurG = ((up >> 8 & 0xFF) + (down >> 8 & 0xFF) + (left >> 8 & 0xFF) + (right >> 8 & 0xFF)) / 4f;
                    float blurB = ((up & 0xFF) + (down & 0xFF) + (left & 0xFF) + (right & 0xFF)) / 4f;
                    cr += (cr - blurR) * strength;
                    cg += (cg - blurG) * strength;
                    cb += (cb - blurB) * strength;
                }
                out[idx] = (a << 24) | (clamp255(cr) << 16) | (clamp255(cg) << 8) | clamp255(cb);
            }
        }
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        result.setPixels(out, 0, w, 0, 0, w, h);
        return result;
    }

    /**
     * Rounds before clamping: 255.6 becomes 256 and then 255, while -0.4 becomes 0.
     */
    private static int clamp255(float v) {
        int i = Math.round(v);
        return i < 0 ? 0 : (i > 255 ? 255 : i);
    }

    /**
     * Builds the panel. A rounded row holds the left box (icon or value text), the slider and a
     * reset button. Below it a header holds cancel, the title and apply.
     */
    private void buildAdjustBottomContent() {
        adjustBottomUI = new LinearLayout(ctx);
        adjustBottomUI.setOrientation(LinearLayout.VERTICAL);
        adjustBottomUI.setBackgroundColor(Theme.surface);
        // The panel starts transparent and invisible, and enterMode fades it in.
        adjustBottomUI.setAlpha(0f);
        adjustBottomUI.setVisibility(View.INVISIBLE);

        LinearLayout sliderBar = new LinearLayout(ctx);
        sliderBar.setOrientation(LinearLayout.HORIZONTAL);
        sliderBar.setGravity(Gravity.CENTER_VERTICAL);
        GradientDrawable sliderBarBg = new GradientDrawable();
        sliderBarBg.setColor(Theme.surfaceContainerHigh);
        sliderBarBg.setCornerRadius(dp(32));
        sliderBar.setBackground(sliderBarBg);
        LinearLayout.LayoutParams lpSlider = new LinearLayout.LayoutParams(-1, dp(64));
        lpSlider.setMargins(dp(16), dp(16), dp(16), 0);
        adjustBottomUI.addView(sliderBar, lpSlider);

        adjustLeftBox = new FrameLayout(ctx);
        LinearLayout.LayoutParams lpLB = new LinearLayout.LayoutParams(dp(56), dp(48));
        adjustLeftBox.setLayoutParams(lpLB);
        adjustIconView = new ImageView(ctx);
        adjustIconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        adjustIconView.setLayoutParams(new FrameLayout.LayoutParams(dp(24), dp(24), Gravity.CENTER));
        adjustLeftBox.addView(adjustIconView);
        adjustValueText = new TextView(ctx);
        adjustValueText.setText("0");
        adjustValueText.setTextColor(Theme.onSurface);
        adjustValueText.setTextSize(14);
        adjustValueText.setTypeface(Typeface.DEFAULT_BOLD);
        adjustValueText.setGravity(Gravity.CENTER);
        adjustValueText.setVisibility(View.GONE);
        adjustLeftBox.addView(adjustValueText, new FrameLayout.LayoutParams(-1, -1));
        sliderBar.addView(adjustLeftBox);

        adjustSliderView = new AdjustSliderView(ctx);
        adjustSliderView.setOnAdjustChangedListener(new AdjustSliderView.OnAdjustChangedListener() {
            @Override public void onAdjustStart() {
                adjustIconView.setVisibility(View.GONE);
                adjustValueText.setVisibility(View.VISIBLE);
                // Swaps the icon for the value text as soon as a drag starts, so the live number
                // is visible.
                if (listener != null) listener.onAdjustStart(adjustType);
            }
            @Override public void onAdjustChanged(int v) {
                adjustValueText.setText(String.valueOf(v));
                // Writes the slider value into the field chosen by adjustType, then asks the host
                // to redraw. For types outside 1 to 16 only the label changes.
                switch (adjustType) {
                    case 1: currentBrightness = v; break;
                    case 2: currentContrast = v; break;
                    case 3: currentSaturation = v; break;
                    case 4: currentHighlights = v; break;
                    case 5: currentShadows = v; break;
                    case 6: currentTemperature = v; break;
                    case 7: currentWhitePoint = v; break;
                    case 8: currentBlacks = v; break;
                    case 9: currentBlackPoint = v; break;
                    case 10: currentTint = v; break;
                    case 11: currentSkinTone = v; break;
                    case 12: currentBlueTone = v; break;
                    case 13: currentVignette = v; break;
                    case 14: currentVividness = v; break;
                    case 15: currentSharpen = v; break;
                    case 16: currentDenoise = v; break;
                }
                if (listener != null) listener.onStateChanged();
            }
            @Override public void onAdjustFinished(int v) {
                // Returning to 0 shows the icon again, which matches enterMode's rule that zero
                // shows the icon.
                if (v == 0) {
                    adjustValueText.setVisibility(View.GONE);
                    adjustIconView.setVisibility(View.VISIBLE);
                }
                // Brightness, contrast and vignette are drawn without baking pixels, so only the
                // other types ask the host to rerun the pixel pipeline.
                if (needsPixelProcessing(adjustType)) {
                    if (listener != null) listener.onPixelEffectFinished();
                }
                // One history entry is saved per finished drag, not per value change.
                if (listener != null) listener.onSaveHistory();
            }
        });
        sliderBar.addView(adjustSliderView, new LinearLayout.LayoutParams(0, -1, 1f));

        ImageView refreshBtn = new ImageView(ctx);
        refreshBtn.setImageDrawable(Icons.getDrawable(ctx, "refresh", Theme.onSurface));
        refreshBtn.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        refreshBtn.setLayoutParams(new LinearLayout.LayoutParams(dp(48), dp(48)));
        refreshBtn.setPadding(dp(12), dp(12), dp(12), dp(12));
        refreshBtn.setClickable(true);
        // This handler updates only the label and icon and then notifies. The adjustment field
        // itself is changed only through the slider's callbacks.
        refreshBtn.setOnClickListener(v -> {
            adjustSliderView.reset();
            adjustValueText.setText("0");
            adjustValueText.setVisibility(View.GONE);
            adjustIconView.setVisibility(View.VISIBLE);
            if (needsPixelProcessing(adjustType)) {
                if (listener != null) listener.onPixelEffectFinished();
            }
            if (listener != null) listener.onSaveHistory();
        });
        sliderBar.addView(refreshBtn);

        LinearLayout header = new LinearLayout(ctx);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(16), dp(16), dp(16), dp(16));

        // Both header buttons are recoloured right after creation, so their final colours are set
        // here and not by createCircleIconButton.
        View leftBtn = createCircleIconButton(Icons.getDrawable(ctx, "close", Theme.onSurface), true, true);
        ((MaterialCardView) leftBtn).setCardBackgroundColor(Theme.surfaceContainerHighest);
        leftBtn.setOnClickListener(v -> { if (listener != null) listener.onCancel(); });
        header.addView(leftBtn);

        View spaceL = new View(ctx);
        spaceL.setLayoutParams(new LinearLayout.LayoutParams(0, 0, 1f));
        header.addView(spaceL);

        adjustTitleText = new TextView(ctx);
        adjustTitleText.setText("调整");
        adjustTitleText.setTextColor(Theme.onSurface);
        adjustTitleText.setTextSize(16);
        adjustTitleText.setTypeface(Typeface.DEFAULT_BOLD);
        header.addView(adjustTitleText);

        View spaceR = new View(ctx);
        spaceR.setLayoutParams(new LinearLayout.LayoutParams(0, 0, 1f));
        header.addView(spaceR);

        View rightBtn = createCircleIconButton(Icons.getDrawable(ctx, "done", Theme.onPrimary), true, false);
        ((MaterialCardView) rightBtn).setCardBackgroundColor(Theme.primary);
        rightBtn.setOnClickListener(v -> { if (listener != null) listener.onApply(); });
        header.addView(rightBtn);
        adjustBottomUI.addView(header, new LinearLayout.LayoutParams(-1, -2));
    }

    /**
     * Returns a 40dp rounded card with a centred 24dp icon. circle only matters when bold is true:
     * it picks between two surface colours. Otherwise the card is transparent.
     */
    private View createCircleIconButton(Drawable iconDrawable, boolean circle, boolean bold) {
        MaterialCardView card = new MaterialCardView(ctx);
        if (bold) {
            card.setCardBackgroundColor(circle ? Theme.surfaceContainerHighest : Theme.surfaceContainer);
        } else {
            card.setCardBackgroundColor(Color.TRANSPARENT);
        }
        card.setRadius(dp(20));
        card.setCardElevation(0f);
        card.setStrokeWidth(0);
        card.setClickable(true);
        card.setFocusable(true);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(40), dp(40));
        lp.setMargins(dp(4), 0, dp(4), 0);
        card.setLayoutParams(lp);
        ImageView img = new ImageView(ctx);
        img.setScaleType(ImageView.ScaleType.CENTER);
        img.setImageDrawable(iconDrawable);
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(dp(24), dp(24));
        flp.gravity = Gravity.CENTER;
        img.setLayoutParams(flp);
        card.addView(img);
        return card;
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel. At density 2, dp(16) = 32.5, which
     * truncates to 32.
     */
    private int dp(float d) { return (int) (d * ctx.getResources().getDisplayMetrics().density + 0.5f); }
    
    /**
     * The pixel must have red from 60 to 250, with red above green above blue. For example, r=200,
     * g=150, b=110 has rg=50 and rb=90, so it passes.
     */
    private static boolean isSkinTone(float r, float g, float b) {
        if (r < 60 || r > 250) return false;
        if (r <= g || g <= b) return false;
        float rg = r - g, rb = r - b;
        return rg >= 3 && rg <= 80 && rb >= 15 && rb <= 160;
    }
    
    /**
     * True for types 3 to 12 and 14 to 16. It is false for 1 (brightness), 2 (contrast) and 13
     * (vignette), which are drawn without rebaking pixels.
     */
    private static boolean needsPixelProcessing(int type) {
        return (type >= 3 && type <= 12) || (type >= 14 && type <= 16);
    }
    
    /**
     * Hermite ease from 0 at edge0 to 1 at edge1. It assumes edge0 and edge1 differ, since their
     * difference is the divisor.
     */
    private static float smoothstep(float edge0, float edge1, float x) {
        float t = (x - edge0) / (edge1 - edge0);
        // Clamping t first keeps the result flat at 0 below edge0 and at 1 above edge1.
        if (t < 0f) t = 0f; if (t > 1f) t = 1f;
        return t * t * (3f - 2f * t);
    }
}
