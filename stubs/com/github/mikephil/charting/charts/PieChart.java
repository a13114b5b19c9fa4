// Stand-in for MPAndroidChart v3.1.0 (com.github.mikephil.charting, served by no registry here),
// written from this project's callers (Chartwidgets, RecordBottomSheetHelper): only the members they use.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.renderer.DataRenderer;

import java.util.List;

/**
 * Slices clockwise from 12 o'clock, each as large as its share of the total, with the entry
 * labels and values on them; with the hole on, a ring around a hole of the hole colour.
 */
public class PieChart extends Chart<PieData> {
    private boolean mUsePercentValues = false;
    private boolean mDrawEntryLabels = true;
    private int mEntryLabelColor = Color.WHITE;
    private float mEntryLabelTextSize = 13f;
    private boolean mDrawHole = true;
    private float mHoleRadius = 50f;
    private float mTransparentCircleRadius = 55f;
    private int mHoleColor = Color.WHITE;
    private boolean mDrawRoundedSlices = false;
    private int mCenterTextColor = Color.BLACK;
    private final RectF mCircle = new RectF();
    private static final ValueFormatter VALUES = new ValueFormatter() { };

    public PieChart(Context ctx) {
        super(ctx);
        mRenderer = new DataRenderer(mAnimator, mViewPortHandler) {
            @Override public void initBuffers() { }
            @Override public void drawData(Canvas c) { drawSlices(c, mRenderPaint); }
            @Override public void drawValues(Canvas c) { drawTexts(c, mValuePaint, applyValueStyle(mData.getDataSetByIndex(0))); }
        };
    }

    public void setUsePercentValues(boolean b) { mUsePercentValues = b; }
    public void setDrawEntryLabels(boolean b) { mDrawEntryLabels = b; }
    public void setEntryLabelColor(int c) { mEntryLabelColor = c; }
    /** In dp. */
    public void setEntryLabelTextSize(float dp) { mEntryLabelTextSize = dp; }
    public void setDrawHoleEnabled(boolean b) { mDrawHole = b; }
    /** In percent of the pie's radius. */
    public void setHoleRadius(float percent) { mHoleRadius = percent; }
    /** In percent of the pie's radius: a translucent white band around the hole reaches this far. */
    public void setTransparentCircleRadius(float percent) { mTransparentCircleRadius = percent; }
    public void setHoleColor(int c) { mHoleColor = c; }
    /** Ends of the slices rounded (with the hole on). */
    public void setDrawRoundedSlices(boolean b) { mDrawRoundedSlices = b; }
    /**
     * The colour is only stored: this stub draws no centre text at all, unlike the library, which
     * draws any centre text that is set, in this colour.
     */
    public void setCenterTextColor(int c) { mCenterTextColor = c; }
    public int getCenterTextColor() { return mCenterTextColor; }

    @Override
    protected void collectLegend(List<String> labels, List<Integer> colors) {
        PieDataSet set = mData.getDataSetByIndex(0);
        for (int i = 0; i < set.getEntryCount(); i++) {
            String l = set.getEntryForIndex(i).getLabel();
            if (l == null || l.isEmpty()) continue;
            labels.add(l);
            colors.add(set.getColor(i));
        }
    }

    @Override
    protected void prepare() {
        float shift = dp(mData.getDataSetByIndex(0).getSelectionShift());
        float r = Math.max(0f, Math.min(mViewPortHandler.contentWidth(), mViewPortHandler.contentHeight()) / 2f - shift);
        float cx = mViewPortHandler.getContentRect().centerX(), cy = mViewPortHandler.getContentRect().centerY();
        mCircle.set(cx - r, cy - r, cx + r, cy + r);
    }

    private float total(PieDataSet set) {
        float sum = 0;
        for (int i = 0; i < set.getEntryCount(); i++) sum += Math.abs(set.getEntryForIndex(i).getValue());
        return sum;
    }

    private void drawSlices(Canvas c, Paint paint) {
        PieDataSet set = mData.getDataSetByIndex(0);
        float sum = total(set);
        if (sum <= 0) return;
        float r = mCircle.width() / 2f;
        float inner = mDrawHole ? r * mHoleRadius / 100f : 0f;
        float angle = 270f;
        for (int i = 0; i < set.getEntryCount(); i++) {
            float sweep = Math.abs(set.getEntryForIndex(i).getValue()) / sum * 360f * mAnimator.getPhaseY();
            // The slice space is cut off each slice at the outer edge.
            float gapDeg = set.getEntryCount() > 1 && r > 0 ? (float) Math.toDegrees(dp(set.getSliceSpace()) / r) : 0f;
            float s = Math.max(0f, sweep - gapDeg);
            paint.setColor(set.getColor(i));
            if (s > 0) {
                float mid = (r + inner) / 2f, width = r - inner;
                float capDeg = mid > 0 ? (float) Math.toDegrees(width / 2f / mid) : 0f;
                // A slice too short for its two round ends stays square.
                if (mDrawHole && mDrawRoundedSlices && inner > 0 && s > 2 * capDeg) {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(width);
                    paint.setStrokeCap(Paint.Cap.ROUND);
                    RectF ring = new RectF(mCircle.centerX() - mid, mCircle.centerY() - mid, mCircle.centerX() + mid, mCircle.centerY() + mid);
                    c.drawArc(ring, angle + gapDeg / 2f + capDeg, s - 2 * capDeg, false, paint);
                    paint.setStyle(Paint.Style.FILL);
                } else {
                    Path p = new Path();
                    p.arcTo(mCircle, angle + gapDeg / 2f, s);
                    if (inner > 0) {
                        RectF in = new RectF(mCircle.centerX() - inner, mCircle.centerY() - inner, mCircle.centerX() + inner, mCircle.centerY() + inner);
                        p.arcTo(in, angle + gapDeg / 2f + s, -s);
                    } else {
                        p.lineTo(mCircle.centerX(), mCircle.centerY());
                    }
                    p.close();
                    c.drawPath(p, paint);
                }
            }
            angle += sweep;
        }
        if (mDrawHole && inner > 0) {
            float tr = r * mTransparentCircleRadius / 100f;
            if (tr > inner) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(tr - inner);
                paint.setColor(Color.argb(100, 255, 255, 255));
                c.drawCircle(mCircle.centerX(), mCircle.centerY(), (tr + inner) / 2f, paint);
                paint.setStyle(Paint.Style.FILL);
            }
            paint.setColor(mHoleColor);
            c.drawCircle(mCircle.centerX(), mCircle.centerY(), inner, paint);
        }
    }

    /** Label and value at each slice's middle, halfway across the slice's depth. */
    private void drawTexts(Canvas c, Paint paint, boolean values) {
        PieDataSet set = mData.getDataSetByIndex(0);
        float sum = total(set);
        if (sum <= 0) return;
        float r = mCircle.width() / 2f;
        float inner = mDrawHole ? r * mHoleRadius / 100f : 0f;
        float at = inner > 0 ? (r + inner) / 2f : r * 0.6f;
        float angle = 270f;
        Paint label = new Paint(Paint.ANTI_ALIAS_FLAG);
        label.setTextAlign(Paint.Align.CENTER);
        label.setColor(mEntryLabelColor);
        label.setTextSize(dp(mEntryLabelTextSize));
        for (int i = 0; i < set.getEntryCount(); i++) {
            PieEntry e = set.getEntryForIndex(i);
            float sweep = Math.abs(e.getValue()) / sum * 360f;
            double mid = Math.toRadians(angle + sweep / 2f);
            float x = mCircle.centerX() + at * (float) Math.cos(mid);
            float y = mCircle.centerY() + at * (float) Math.sin(mid);
            angle += sweep;
            if (sweep <= 0) continue;
            boolean hasLabel = mDrawEntryLabels && e.getLabel() != null && !e.getLabel().isEmpty();
            if (hasLabel) c.drawText(e.getLabel(), x, values ? y : y + label.getTextSize() / 3f, label);
            if (values) {
                // Plain values go through a fixed default formatter here, so a value formatter set
                // on the data set is ignored, unlike the library, which formats slice values
                // through the set's formatter.
                String v = mUsePercentValues
                        ? String.format(java.util.Locale.ROOT, "%.1f %%", Math.abs(e.getValue()) / sum * 100f)
                        : VALUES.getFormattedValue(e.getValue());
                c.drawText(v, x, hasLabel ? y + paint.getTextSize() * 1.2f : y + paint.getTextSize() / 3f, paint);
            }
        }
    }
}
