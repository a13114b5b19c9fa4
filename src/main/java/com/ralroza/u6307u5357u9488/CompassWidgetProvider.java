/*
 * Registers a compass widget category with the widget registry once, and that provider supplies
 * one 2×1 widget whose factory builds a new card view on each call. The card stacks a one-line
 * text row above a MiniNeedleView. While attached to a window, the view reads the accelerometer
 * and magnetometer, computes an azimuth, eases a drawn needle toward it, and reports each reading
 * through a callback. That callback refreshes the text and stores the latest value. Clicking the
 * card records a usage event and opens CompassActivity with that stored azimuth, starting the
 * activity directly if the transition call throws.
 */
package com.ralroza.u6307u5357u9488;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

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

/**
 * 指南针 Widget 提供器。
 *
 * - 通过 {@link WidgetProvider} 注册到 {@link WidgetRegistry}
 * - 部件内为 MiniNeedleView（等比居中），顶部一行显示方位名 + 度数
 * - 点击整卡 → ContainerTransition 打开 {@link CompassActivity}
 * - 启动 CompassActivity 时把当前方位角传过去，避免初始"0°跳变"
 */
public final class CompassWidgetProvider {

    /**
     * Only static members are used, so the class is never instantiated.
     */
    private CompassWidgetProvider() {}

    private static final int WIDGET_PAD_V_DP = 6;
    private static final int WIDGET_PAD_H_DP = 8;
    /**
     * 顶部行固定高度(dp)。
     */
    private static final int TOP_TEXT_H_DP = 16;

    /**
     * Set on the first call to registerAsWidgetProvider so that every later call returns before
     * registering a second provider.
     */
    private static boolean sRegistered = false;

    /** 只注册一次。 */
    public static void registerAsWidgetProvider() {
        if (sRegistered) return;
        sRegistered = true;

        // The categoryId "compass" returned here matches the category("compass") given to the
        // widget below, which ties the widget to this category.
        WidgetRegistry.get().registerProvider(new WidgetProvider() {
            @Override public String categoryId()   { return "compass"; }
            @Override public String categoryName() { return "指南针"; }
            @Override public String categoryIcon() { return "explore"; }

            @Override
            public List<Widget> provideWidgets() {
                List<Widget> ws = new ArrayList<>();
                ws.add(Widget.of("compass.main")
                        .name("指南针")
                        .desc("实时方位角")
                        .icon("explore")
                        .category("compass")
                        // 横版长条形态：2×1
                        .spanX(2)
                        .spanY(1)
                        .factory((c, host) -> buildCompassWidget(c))
                        .build());
                return ws;
            }
        });
    }

    // ── Widget View 构建 ──

    private static View buildCompassWidget(Context ctx) {
        // Used only for the corner radius, because dpv looks up the density again on its own.
        float density = ctx.getResources().getDisplayMetrics().density;

        MaterialCardView card = new MaterialCardView(ctx);
        card.setCardBackgroundColor(Theme.primaryContainer);
        card.setRadius(Theme.getCornerLargePx(density));
        card.setCardElevation(0f);
        card.setStrokeWidth(0);
        card.setClickable(true);
        card.setFocusable(true);
        card.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        // ★ Container Transform 共享元素：方位角部件展开到指南针
        card.setTransitionName("compass_card_transition");

        // Vertical column with a fixed-height text row on top, while the needle view takes
        // whatever height remains.
        LinearLayout content = new LinearLayout(ctx);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        content.setPadding(dpv(ctx, WIDGET_PAD_H_DP), dpv(ctx, WIDGET_PAD_V_DP),
                dpv(ctx, WIDGET_PAD_H_DP), dpv(ctx, WIDGET_PAD_V_DP));
        content.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        // 顶部文字：方位名 + 角度
        TextView tvValue = new TextView(ctx);
        // Placeholder shown until the first azimuth callback. If the device lacks either sensor,
        // no callback ever fires and "--" stays.
        tvValue.setText("--");
        tvValue.setTextSize(13f);
        tvValue.setTypeface(Typeface.DEFAULT_BOLD);
        tvValue.setTextColor(Theme.onPrimaryContainer);
        tvValue.setGravity(Gravity.CENTER);
        tvValue.setMaxLines(1);
        // Dropping the font padding keeps the 13sp bold line inside the fixed 16dp row height.
        tvValue.setIncludeFontPadding(false);
        LinearLayout.LayoutParams lpTop = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dpv(ctx, TOP_TEXT_H_DP));
        content.addView(tvValue, lpTop);

        // 底部 MiniNeedleView：等比居中
        MiniNeedleView needle = new MiniNeedleView(ctx);
        // A height of 0 with weight 1 gives the needle all the vertical space left after the
        // padding and the text row.
        LinearLayout.LayoutParams lpCompass = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                1f);
        content.addView(needle, lpCompass);

        // A one-element array lets both the azimuth callback and the click listener share a
        // mutable value. It stays 0 until the first reading, so a click before any reading sends
        // 0.
        final float[] lastAzimuth = {0f};

        // az arrives in [0, 360). The round-then-mod keeps the text off 360°, for example 359.6
        // rounds to 360 and becomes 0°.
        needle.setOnAzimuthChanged(az -> {
            lastAzimuth[0] = az;
            String dir = directionName(az);
            tvValue.setText(String.format(
                    java.util.Locale.getDefault(), "%s  %d°", dir, Math.round(az) % 360));
        });

        card.addView(content);

        // 点击：打开 CompassActivity（Container Transform，失败时再尝试一次）
        //
        // 实际打开页面前用 UsageTracker 记录一次打开，统计里归为 "tool" / "tool.measure.指南针"。
        card.setOnClickListener(v -> {
            android.content.Context innerCtx = v.getContext();
            try {
                // The statistics key is "tool." followed by whatever CategoryPage.buildStatKey
                // returns for "measure" and "指南针", and it is recorded under the "tool" group.
                UsageTracker.record(innerCtx, "tool", "tool." + com.ralroza.CategoryPage.buildStatKey("measure", "指南针"));
            } catch (Exception ignore) { /* 记录失败不阻断跳转 */ }
            Intent intent = new Intent(innerCtx, CompassActivity.class);
            // CompassActivity has to read this same key as a float extra to start from the
            // widget's last reading.
            intent.putExtra("extra_initial_azimuth", lastAzimuth[0]);

            try {
                // Returning on success skips the fallback below, and any exception from the
                // transition call falls through to it.
                ContainerTransition.openCtx(innerCtx, intent, card);
                return;
            } catch (Exception ignore) { }

            // If the first call throws, the Activity is started once more without the transition.
            // A second failure is logged.
            try {
                // Starting from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK, so the flag
                // is added only when no Activity is found in the wrapper chain.
                Activity act = findActivity(innerCtx);
                if (act != null) {
                    act.startActivity(intent);
                } else {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    innerCtx.startActivity(intent);
                }
            } catch (Exception e) {
                android.util.Log.w("CompassWidgetProvider", "Cannot open CompassActivity", e);
            }
        });

        return card;
    }

    /**
     * Walks getBaseContext links down the ContextWrapper chain until it reaches an Activity. It
     * stops when a base is the wrapper itself, which prevents an endless loop, or when a base is
     * not a wrapper (including null). In both cases it returns null.
     */
    private static Activity findActivity(Context ctx) {
        Context c = ctx;
        while (c instanceof ContextWrapper) {
            if (c instanceof Activity) return (Activity) c;
            Context base = ((ContextWrapper) c).getBaseContext();
            if (base == c) break;
            c = base;
        }
        return null;
    }

    /**
     * Splits the circle into 8 sectors of 45° centred on each direction. For example, 22.4/45 =
     * 0.498 rounds to 0 (北), 22.5 rounds to 1 (东北), and 350/45 = 7.78 rounds to 8, and the %8
     * wraps it back to 0 (北).
     */
    private static String directionName(float azimuth) {
        String[] dirs = {"北", "东北", "东", "东南", "南", "西南", "西", "西北"};
        int idx = Math.round(azimuth / 45f) % 8;
        return dirs[idx];
    }

    /**
     * Rounds to the nearest pixel, for example 6dp at density 2.75 gives 16.5 + 0.5, which
     * truncates to 17.
     */
    private static int dpv(Context ctx, float dp) {
        float density = ctx.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    // ========================================================================
    // MiniNeedleView —— 指南针迷你版（等比居中）
    // ========================================================================

    static class MiniNeedleView extends View implements SensorEventListener {

        /**
         * Receives each new azimuth in degrees on the view's UI thread, because onSensorChanged
         * delivers it through post.
         */
        public interface OnAzimuthChanged { void onAzimuth(float azimuthDeg); }

        /**
         * Either sensor, or the manager itself, may be null on devices without it, and then no
         * azimuth is ever computed.
         */
        private final SensorManager sensorManager;
        private final Sensor accelSensor;
        private final Sensor magSensor;

        private final float[] accelValues = new float[3];
        private final float[] magValues   = new float[3];
        /**
         * The 9-element rotation matrix and the orientation output are reused on every event
         * instead of being allocated each time.
         */
        private final float[] R           = new float[9];
        private final float[] orientation = new float[3];

        /**
         * An azimuth is computed only after each sensor has delivered at least one reading.
         */
        private boolean hasAccel = false;
        private boolean hasMag   = false;

        /**
         * azimuth is the latest target in [0, 360), and displayAzimuth is the angle actually
         * drawn, which eases toward it frame by frame.
         */
        private float azimuth = 0f;
        private float displayAzimuth = 0f;

        private final float density;
        /**
         * Multiplies every dp() size used in drawing, kept within 0.6 to 1, so the needle shrinks
         * in small cells.
         */
        private float scale = 1.0f;     // ★ 等比缩放

        /**
         * These stay 0 until the first onSizeChanged, so onDraw skips drawing before layout.
         */
        private float cx, cy, radius;

        private final Paint needleNPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint needleSPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint hubOuterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint hubInnerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint rimPaint      = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint markerPaint   = new Paint(Paint.ANTI_ALIAS_FLAG);

        private OnAzimuthChanged listener;

        public MiniNeedleView(Context context) {
            super(context);
            density = context.getResources().getDisplayMetrics().density;
            sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            accelSensor = (sensorManager != null)
                    ? sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) : null;
            magSensor = (sensorManager != null)
                    ? sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) : null;

            rimPaint.setStyle(Paint.Style.STROKE);
            rimPaint.setColor(Theme.outlineVariant);

            needleNPaint.setStyle(Paint.Style.FILL);
            needleNPaint.setColor(Theme.error);

            needleSPaint.setStyle(Paint.Style.FILL);
            needleSPaint.setColor(Theme.onSurfaceVariant);

            hubOuterPaint.setStyle(Paint.Style.FILL);
            hubOuterPaint.setColor(Theme.surfaceContainerHigh);

            hubInnerPaint.setStyle(Paint.Style.FILL);
            hubInnerPaint.setColor(Theme.onSurface);

            markerPaint.setStyle(Paint.Style.FILL);
            markerPaint.setColor(Theme.primary);
        }

        public void setOnAzimuthChanged(OnAzimuthChanged l) { this.listener = l; }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            if (sensorManager != null) {
                // Registering on attach and unregistering on detach limits sensor use to the time
                // the view is in a window.
                if (accelSensor != null) sensorManager.registerListener(this, accelSensor, SensorManager.SENSOR_DELAY_GAME);
                if (magSensor != null)   sensorManager.registerListener(this, magSensor,   SensorManager.SENSOR_DELAY_GAME);
            }
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            if (sensorManager != null) sensorManager.unregisterListener(this);
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                System.arraycopy(event.values, 0, accelValues, 0, 3);
                hasAccel = true;
            } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                System.arraycopy(event.values, 0, magValues, 0, 3);
                hasMag = true;
            }

            if (hasAccel && hasMag) {
                // When the readings cannot yield a rotation matrix, this returns false and the
                // event is dropped without updating the azimuth.
                boolean ok = SensorManager.getRotationMatrix(R, null, accelValues, magValues);
                if (ok) {
                    SensorManager.getOrientation(R, orientation);
                    // orientation[0] is the azimuth in radians in [-π, π]. Adding 360 maps
                    // negatives into range, for example -30° becomes 330°.
                    float az = (float) Math.toDegrees(orientation[0]);
                    if (az < 0f) az += 360f;
                    azimuth = az;
                    if (listener != null) {
                        final float finalAz = az;
                        // finalAz is captured so later events cannot change the value delivered,
                        // and post queues the call on the view's UI thread.
                        post(() -> listener.onAzimuth(finalAz));
                    }
                    postInvalidateOnAnimation();
                }
            }
        }

        @Override public void onAccuracyChanged(Sensor sensor, int accuracy) {}

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // dp() here still uses the scale from the previous size change, because scale is
            // recomputed below.
            cx = w / 2f;
            cy = h / 2f;
            // ★ 留 3dp 边距
            radius = Math.min(w, h) / 2f - dp(3f);

            // ★ 等比缩放：基准 64×64dp，取较小边
            final float BASE_DP = 64f;
            // Example at density 2, which gives basePx 128: a 100×80 view gives 80/128 = 0.625, a
            // 300×200 view is capped at 1, and a 60px side (0.47) is raised to 0.6.
            float basePx = BASE_DP * density;
            float minDim = Math.min(w, h);
            if (basePx > 0f) {
                scale = minDim / basePx;
                if (scale > 1f) scale = 1f;
                if (scale < 0.6f) scale = 0.6f;
            } else {
                scale = 1f;
            }

            rimPaint.setStrokeWidth(dp(1.5f));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (radius <= 0) return;

            // Wraps the gap to the shorter way around. With azimuth 10 and display 350, diff -340
            // becomes +20, so the needle turns 20° across north instead of 340° back.
            float diff = azimuth - displayAzimuth;
            while (diff > 180f) diff -= 360f;
            while (diff < -180f) diff += 360f;
            final float SMOOTHING = 0.2f;
            // Each frame covers 20% of the remaining gap, for example 20° moves 4°, then 3.2°.
            // Once the gap is within 0.2° it snaps exactly to the target.
            if (Math.abs(diff) > 0.2f) {
                displayAzimuth += diff * SMOOTHING;
            } else {
                displayAzimuth = azimuth;
            }
            while (displayAzimuth < 0f) displayAzimuth += 360f;
            while (displayAzimuth >= 360f) displayAzimuth -= 360f;

            canvas.drawCircle(cx, cy, radius - dp(1f), rimPaint);

            canvas.save();
            // Rotating by the negative azimuth turns the upward-drawn north tip toward magnetic
            // north, whichever way the device faces.
            canvas.rotate(-displayAzimuth, cx, cy);
            drawNeedle(canvas);
            canvas.restore();

            // The hub is drawn after restore so it sits unrotated on top of the needle's base.
            canvas.drawCircle(cx, cy, dp(5f), hubOuterPaint);
            canvas.drawCircle(cx, cy, dp(2.5f), hubInnerPaint);

            // A downward-pointing triangle fixed just above the rim marks the device's heading.
            // Its apex is 6dp below markerY.
            float markerY = cy - radius - dp(1f);
            android.graphics.Path tri = new android.graphics.Path();
            tri.moveTo(cx, markerY + dp(6f));
            tri.lineTo(cx - dp(5f), markerY);
            tri.lineTo(cx + dp(5f), markerY);
            tri.close();
            canvas.drawPath(tri, markerPaint);

            // Keeps requesting frames while the drawn angle still lags the target, so the easing
            // continues without new sensor events.
            if (Math.abs(azimuth - displayAzimuth) > 0.2f) {
                postInvalidateOnAnimation();
            }
        }

        private void drawNeedle(Canvas canvas) {
            // The needle is radius minus 6dp long but at least 10dp, and its half-width is the
            // larger of 4dp and 16% of the radius. For example, radius 100px at density 2 and
            // scale 1 gives a length of 88px and a half-width of 16px.
            float needleLen = radius - dp(6f);
            if (needleLen < dp(10f)) needleLen = dp(10f);
            float halfW = Math.max(dp(4f), radius * 0.16f);

            android.graphics.Path pathN = new android.graphics.Path();
            // The north and south triangles share a base through the centre and differ only in
            // direction and paint.
            pathN.moveTo(cx, cy - needleLen);
            pathN.lineTo(cx - halfW, cy);
            pathN.lineTo(cx + halfW, cy);
            pathN.close();
            canvas.drawPath(pathN, needleNPaint);

            android.graphics.Path pathS = new android.graphics.Path();
            pathS.moveTo(cx, cy + needleLen);
            pathS.lineTo(cx - halfW, cy);
            pathS.lineTo(cx + halfW, cy);
            pathS.close();
            canvas.drawPath(pathS, needleSPaint);
        }

        /**
         * Unlike dpv, this includes the view's scale and does not round, so sizes shrink along
         * with the widget.
         */
        private float dp(float v) { return v * density * scale; }
    }
}
