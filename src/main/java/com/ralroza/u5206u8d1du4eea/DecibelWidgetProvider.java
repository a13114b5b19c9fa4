/*
 * Shows a live sound level from the microphone in a 2x2 card widget, with a rolling trend chart,
 * and opens DecibelActivity with a shared-element transition when the card is tapped.
 * registerAsWidgetProvider adds one provider to WidgetRegistry, and its factory builds a card that
 * holds a LiveDecibelView. That view starts an AudioRecord and a background thread when it is
 * attached to a window, and stops them when it is detached. The thread turns each buffer into a
 * smoothed dB value and posts it to the UI thread at most every 150 ms. The UI thread then updates
 * the number and pushes the value into TrendChartView's ring buffer.
 */
package com.ralroza.u5206u8d1du4eea;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ralroza.ContainerTransition;
import com.ralroza.Theme;
import com.ralroza.u7edfu8ba1.UsageTracker;
import com.ralroza.u90e8u4ef6.Widget;
import com.ralroza.u90e8u4ef6.WidgetProvider;
import com.ralroza.u90e8u4ef6.WidgetRegistry;
import com.google.android.material.card.MaterialCardView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** 分贝仪 WidgetProvider。 */
public final class DecibelWidgetProvider {

    /**
     * Boolean extra set to true on the Intent that launches DecibelActivity, so the activity can
     * tell it was opened from the widget card.
     */
    public static final String EXTRA_FROM_WIDGET = "extra_from_widget";

    private static final int WIDGET_PAD_DP = 8;
    /**
     * Threshold shared by both nested views: at or above 80 dB the number and the chart switch
     * from Theme.primary to Theme.error.
     */
    private static final float WARN_DB = 80f;

    /**
     * Set on the first call to registerAsWidgetProvider, so later calls return early and the
     * registry receives only one provider.
     */
    private static boolean sRegistered;

    private DecibelWidgetProvider() {}

    public static void registerAsWidgetProvider() {
        if (sRegistered) return;
        sRegistered = true;

        // The provider exposes one category, "decibel", with a single widget; the factory ignores
        // host and builds a new card on each call.
        WidgetRegistry.get().registerProvider(new WidgetProvider() {
            @Override public String categoryId() { return "decibel"; }
            @Override public String categoryName() { return "分贝仪"; }
            @Override public String categoryIcon() { return "mic"; }
            @Override public List<Widget> provideWidgets() {
                List<Widget> list = new ArrayList<>();
                list.add(Widget.of("decibel.main")
                    .name("分贝仪").desc("实时环境噪音")
                    .icon("mic").category("decibel")
                    .spanX(2).spanY(2)
                    .factory((context, host) -> buildDecibelWidget(context))
                    .build());
                return list;
            }
        });
    }

    /**
     * The card fills its parent and carries the transition name that ContainerTransition can use
     * as the shared element when the activity opens.
     */
    private static View buildDecibelWidget(Context context) {
        float d = context.getResources().getDisplayMetrics().density;

        MaterialCardView card = new MaterialCardView(context);
        card.setCardBackgroundColor(Theme.surface);
        card.setRadius(Theme.getCornerLargePx(d));
        card.setCardElevation(0f);
        card.setStrokeWidth(0);
        card.setClickable(true);
        card.setFocusable(true);
        card.setLayoutParams(new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        card.setTransitionName("decibel_card_transition");

        LiveDecibelView view = new LiveDecibelView(context);
        // Converts 8 dp to pixels, rounded to nearest: at density 2.75, 8*2.75+0.5 = 22.5,
        // truncated to 22.
        int pad = (int) (WIDGET_PAD_DP * d + 0.5f);
        view.setPadding(pad, pad, pad, pad);
        view.setLayoutParams(new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        card.addView(view);

        // The card itself is passed as the transition source, so the activity animates out of the
        // tapped card.
        card.setOnClickListener(v -> launchDecibel(v, card));
        return card;
    }

    /**
     * Records a usage stat first, swallowing any exception so a stat failure never blocks the
     * launch. The launch is tried a second time with the same arguments if the first throws; if
     * that also throws, the tap does nothing.
     */
    private static void launchDecibel(View anchor, View card) {
        Context ctx = anchor.getContext();
        try { UsageTracker.record(ctx, "tool", "tool." + com.ralroza.CategoryPage.buildStatKey("measure", "分贝仪")); } catch (Exception ignored) {}
        Intent i = new Intent(ctx, DecibelActivity.class);
        i.putExtra(EXTRA_FROM_WIDGET, true);
        try { ContainerTransition.openCtx(ctx, i, card); }
        catch (Exception e) {
            try { ContainerTransition.openCtx(ctx, i, card); }
            catch (Exception e2) { /* 全部回退失败，无法打开 */ }
        }
    }

    /**
     * Walks the ContextWrapper chain to the first Activity. It stops when a wrapper's base context
     * is itself, which prevents an endless loop, and returns null if no Activity is found.
     */
    private static Activity findActivity(Context ctx) {
        Context c = ctx;
        while (c instanceof ContextWrapper) {
            if (c instanceof Activity) return (Activity) c;
            Context b = ((ContextWrapper) c).getBaseContext();
            if (b == c) break; else c = b;
        }
        return null;
    }

    // ── 实时分贝View ─────────────────────────────────────────────────

    static class LiveDecibelView extends LinearLayout {

        /**
         * Mono 16-bit PCM at 44.1 kHz; each sample is a signed short, so 32767 is the full-scale
         * value used in the dB formula.
         */
        private static final int SAMPLE_RATE = 44100;
        private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;
        private static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
        /**
         * Added to the dBFS value so readings land on a positive scale: a full-scale RMS gives 0
         * dBFS, which becomes 90.
         */
        private static final float DB_OFFSET = 90f; // 相对偏移
        private static final float DB_MAX = 120f;
        /**
         * Minimum gap between UI posts from the recording thread, about six or seven updates per
         * second.
         */
        private static final long UI_INTERVAL_MS = 150;

        private final float d;

        private TextView valueText;
        private TextView unitText;
        private TrendChartView trendView;

        /**
         * Volatile because stopRecording writes it on the UI thread while the recording thread
         * reads it on every loop pass.
         */
        private volatile boolean isRecording = false;
        private AudioRecord audioRecord;
        private Thread recordThread;

        /**
         * Smoothed level and time of the last UI post, both updated by the recording thread. They
         * are kept across stop and start, so smoothing resumes from the last value.
         */
        private float currentDb = 0f;
        private long lastUiMs = 0;

        public LiveDecibelView(Context context) {
            super(context);
            d = context.getResources().getDisplayMetrics().density;
            setOrientation(VERTICAL);
            setGravity(Gravity.CENTER_HORIZONTAL);
            buildUI();
        }

        /**
         * Builds a centered row with the large value and a small bottom-aligned "dB" unit. The
         * chart goes below it with height 0 and weight 1, so it takes the remaining height.
         */
        private void buildUI() {
            // 数字行
            LinearLayout numRow = new LinearLayout(getContext());
            numRow.setOrientation(HORIZONTAL);
            numRow.setGravity(Gravity.CENTER);
            LayoutParams numRowP = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            numRowP.topMargin = dp(2);
            numRow.setLayoutParams(numRowP);

            valueText = new TextView(getContext());
            valueText.setText("0.0");
            valueText.setTextSize(34);
            valueText.setTextColor(Theme.primary);
            valueText.setTypeface(Typeface.DEFAULT_BOLD);
            valueText.setGravity(Gravity.CENTER);
            valueText.setIncludeFontPadding(false);
            numRow.addView(valueText);

            unitText = new TextView(getContext());
            unitText.setText("dB");
            unitText.setTextSize(13);
            unitText.setTextColor(Theme.onSurfaceVariant);
            unitText.setTypeface(Typeface.DEFAULT_BOLD);
            unitText.setGravity(Gravity.BOTTOM);
            LayoutParams unitP = new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            unitP.leftMargin = dp(4);
            unitP.bottomMargin = dp(4);
            unitText.setLayoutParams(unitP);
            numRow.addView(unitText);
            addView(numRow);

            trendView = new TrendChartView(getContext());
            LayoutParams chartP = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);
            chartP.topMargin = dp(6);
            trendView.setLayoutParams(chartP);
            addView(trendView);
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // The mic is held only while the view is attached. Without permission the value shows
            // "--", and recording is not tried again until the view is attached again.
            if (hasPermission()) startRecording();
            else valueText.setText("--");
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            stopRecording();
        }

        private boolean hasPermission() {
            return ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
        }

        private void startRecording() {
            // Returns early if a recorder already exists, so repeated attaches do not open a
            // second one.
            if (audioRecord != null) return;
            if (!hasPermission()) return;

            // Uses the platform minimum buffer size in bytes, but at least 8192. The recorder gets
            // twice that, and the read buffer holds bufSize shorts.
            int bufSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT), 8192);
            try {
                audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT, bufSize * 2);
            } catch (Exception e) { audioRecord = null; return; }
            // Construction can return without throwing yet leave the recorder uninitialized; it is
            // released and cleared so a later attach can try again.
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                try { audioRecord.release(); } catch (Exception ignored) {}
                audioRecord = null; return;
            }

            // The flag is set before start, so if startRecording throws, stopRecording clears it
            // and releases the recorder.
            isRecording = true;
            try { audioRecord.startRecording(); } catch (Exception e) { stopRecording(); return; }

            // Captures the instance this thread belongs to, so the loop exits once the field no
            // longer points at it.
            final AudioRecord own = audioRecord;
            recordThread = new Thread(() -> {
                short[] buf = new short[bufSize];
                while (isRecording) {
                    // Read the field once per pass. If stopRecording nulls it or a later start
                    // replaces it, the loop exits. If the instance has already been released,
                    // read() throws and the loop also exits.
                    AudioRecord rec = audioRecord;
                    if (rec == null || rec != own) break;
                    int read;
                    try { read = rec.read(buf, 0, buf.length); } catch (Exception e) { break; }
                    // Zero or negative counts carry no samples and are skipped; the loop polls
                    // again.
                    if (read <= 0) continue;
                    double sum = 0;
                    for (int i = 0; i < read; i++) sum += (double) buf[i] * buf[i];
                    // RMS of the read samples. Example: RMS 327.67 gives 327.67/32767 = 0.01,
                    // log10 = -2, *20 = -40, +90 = 50 dB. The 1e-9 keeps the log finite for
                    // silence, about -180+90 = -90, which is clamped to 0.
                    double rms = Math.sqrt(sum / read);
                    float raw = (float) (20.0 * Math.log10(rms / 32767.0 + 1e-9) + DB_OFFSET);
                    if (raw < 0f) raw = 0f;
                    if (raw > DB_MAX) raw = DB_MAX;
                    // Exponential smoothing that keeps 60% of the old value: from 50, a new raw 70
                    // gives 50*0.6 + 70*0.4 = 58.
                    currentDb = currentDb * 0.6f + raw * 0.4f;
                    long now = SystemClock.uptimeMillis();
                    // Throttles UI posts. The value is copied into a final local because currentDb
                    // keeps changing, and post runs onDbUpdate on the UI thread.
                    if (now - lastUiMs >= UI_INTERVAL_MS) {
                        lastUiMs = now;
                        final float db = currentDb;
                        post(() -> onDbUpdate(db));
                    }
                }
            }, "decibel-widget-record");
            recordThread.start();
        }

        /**
         * Clears the flag, then stops, releases and nulls the recorder. The thread exits when it
         * sees the flag, the field mismatch or a throwing read; it is not joined.
         */
        private void stopRecording() {
            isRecording = false;
            if (audioRecord != null) {
                try { audioRecord.stop(); } catch (Exception ignored) {}
                try { audioRecord.release(); } catch (Exception ignored) {}
                audioRecord = null;
            }
            recordThread = null;
        }

        private void onDbUpdate(float db) {
            // Formats with one decimal in the default locale, so the decimal separator follows the
            // device settings.
            valueText.setText(String.format(Locale.getDefault(), "%.1f", db));
            valueText.setTextColor(colorByDb(db));
            trendView.push(db);
        }

        private int colorByDb(float db) {
            if (db >= WARN_DB) return Theme.error;
            return Theme.primary;
        }

        private int dp(float v) { return (int) (v * d + 0.5f); }
    }

    // ── 轻量趋势折线图 ──────────────────────────────────────────────

    static class TrendChartView extends View {

        /**
         * Ring buffer of the last 60 readings. Pushes arrive at most every 150 ms, so a full
         * buffer spans at least about 9 seconds.
         */
        private static final int MAX_POINTS = 60;
        private static final float DB_MAX = 120f;

        private final float d;
        private final Paint bgPaint;
        private final Paint gridPaint;
        private final Paint linePaint;
        private final Paint fillPaint;
        private final Path linePath;
        private final Path fillPath;
        private final RectF bgRect;

        private final float[] values = new float[MAX_POINTS];
        /**
         * writeIndex is the next slot to overwrite; count is the number of valid entries, from 0
         * up to 60.
         */
        private int writeIndex = 0;
        private int count = 0;
        private float latestDb = 0f;

        public TrendChartView(Context context) {
            super(context);
            d = context.getResources().getDisplayMetrics().density;

            bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            bgPaint.setStyle(Paint.Style.FILL);
            bgPaint.setColor(withAlpha(Theme.surfaceVariant, 68));

            gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            gridPaint.setStyle(Paint.Style.STROKE);
            gridPaint.setStrokeWidth(dp(0.5f));
            gridPaint.setColor(withAlpha(Theme.onSurfaceVariant, 31));

            linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setStrokeWidth(dp(1.8f));
            linePaint.setStrokeCap(Paint.Cap.ROUND);
            linePaint.setStrokeJoin(Paint.Join.ROUND);

            fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            fillPaint.setStyle(Paint.Style.FILL);

            linePath = new Path();
            fillPath = new Path();
            bgRect = new RectF();
        }

        public void push(float db) {
            // Clamps the value to 0..120 and advances writeIndex modulo 60, overwriting the oldest
            // entry once the buffer is full. It then requests a redraw.
            if (db < 0f) db = 0f; if (db > DB_MAX) db = DB_MAX;
            values[writeIndex] = db;
            writeIndex = (writeIndex + 1) % MAX_POINTS;
            if (count < MAX_POINTS) count++;
            latestDb = db;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int w = getWidth(), h = getHeight();
            if (w <= 0 || h <= 0) return;

            bgRect.set(0, 0, w, h);
            canvas.drawRoundRect(bgRect, dp(8), dp(8), bgPaint);

            float padTop = dp(6), padBot = dp(6);
            float plotH = h - padTop - padBot;
            if (plotH <= 0) return;

            // Three grid lines, at 25%, 50% and 75% of the plot height.
            for (int i = 1; i <= 3; i++) {
                float y = padTop + plotH * i / 4f;
                canvas.drawLine(dp(6), y, w - dp(6), y, gridPaint);
            }

            // A line needs at least two points.
            if (count < 2) return;

            // The x spacing always assumes 60 points, so a partial buffer is right-aligned: with
            // count 10, startX moves 50 steps right and the newest point sits at the right edge.
            float plotW = w - dp(12), step = plotW / (MAX_POINTS - 1), startX = dp(6) + (MAX_POINTS - count) * step;
            // Index of the oldest entry: with writeIndex 3 and count 60, (3-60+60)%60 = 3.
            int start = (writeIndex - count + MAX_POINTS) % MAX_POINTS;

            linePath.reset(); fillPath.reset();
            boolean first = true;
            for (int i = 0; i < count; i++) {
                int vi = (start + i) % MAX_POINTS;
                // Maps 0 dB to the plot bottom and 120 dB to the top, so 60 dB lands at
                // mid-height.
                float v = values[vi], x = startX + i * step, y = padTop + plotH - v / DB_MAX * plotH;
                // The fill path starts on the baseline under the first point, follows the line,
                // and is closed down to the baseline under the last point.
                if (first) { linePath.moveTo(x, y); fillPath.moveTo(x, padTop + plotH); fillPath.lineTo(x, y); first = false; }
                else { linePath.lineTo(x, y); fillPath.lineTo(x, y); }
            }
            fillPath.lineTo(startX + (count - 1) * step, padTop + plotH); fillPath.close();

            int lc = colorByDb(latestDb);
            // The gradient runs from the line color at alpha 0x40 at the top of the plot to the
            // opaque line color at the bottom.
            int ct = lc & 0x00FFFFFF, cb = lc;
            fillPaint.setShader(new LinearGradient(0, padTop, 0, padTop + plotH, ct | 0x40000000, cb, Shader.TileMode.CLAMP));
            canvas.drawPath(fillPath, fillPaint); fillPaint.setShader(null);
            linePaint.setColor(lc); canvas.drawPath(linePath, linePaint);
        }

        private int colorByDb(float db) {
            if (db >= WARN_DB) return Theme.error;
            return Theme.primary;
        }

        /**
         * Unlike LiveDecibelView.dp, this returns an unrounded float.
         */
        private float dp(float v) { return v * d; }

        // 替换颜色的 alpha 通道
        private int withAlpha(int color, int alpha) {
            // Keeps the RGB bits and replaces the top byte; for example, alpha 68 becomes 0x44 in
            // the alpha channel.
            return color & 0x00FFFFFF | alpha << 24;
        }
    }
}
