// Stand-in for MPAndroidChart v3.1.0 (com.github.mikephil.charting, served by no registry here),
// written from this project's callers (Chartwidgets, RecordBottomSheetHelper): only the members they use.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.renderer.DataRenderer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * A View drawing its data in a content rectangle, with the legend and description around it.
 * Subclasses reserve room for their axes (calculateOffsets), scale the data (prepare) and draw
 * what lies under and over the data.
 */
public abstract class Chart<T extends ChartData<? extends IDataSet<? extends Entry>>> extends View {
    protected T mData;
    protected final ChartAnimator mAnimator = new ChartAnimator();
    protected final ViewPortHandler mViewPortHandler = new ViewPortHandler();
    protected final XAxis mXAxis = new XAxis();
    protected final Legend mLegend = new Legend();
    protected final Description mDescription = new Description();
    protected DataRenderer mRenderer;
    protected final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean mTouchEnabled = true;
    private float mExtraLeft, mExtraTop, mExtraRight, mExtraBottom;
    private final List<String> mLegendLabels = new ArrayList<>();
    private final List<Integer> mLegendColors = new ArrayList<>();
    private final List<int[]> mLegendRows = new ArrayList<>();

    public Chart(Context ctx) {
        super(ctx);
        Utils.init(ctx);
    }

    public Description getDescription() { return mDescription; }
    public XAxis getXAxis() { return mXAxis; }
    public Legend getLegend() { return mLegend; }
    public ChartAnimator getAnimator() { return mAnimator; }
    public ViewPortHandler getViewPortHandler() { return mViewPortHandler; }
    public T getData() { return mData; }
    public DataRenderer getRenderer() { return mRenderer; }

    public void setTouchEnabled(boolean enabled) { mTouchEnabled = enabled; }

    /** Extra room around the chart, in dp. */
    public void setExtraOffsets(float left, float top, float right, float bottom) {
        mExtraLeft = left; mExtraTop = top; mExtraRight = right; mExtraBottom = bottom;
    }

    public void setData(T data) {
        mData = data;
        if (mRenderer != null) mRenderer.initBuffers();
        invalidate();
    }

    public void setRenderer(DataRenderer renderer) {
        mRenderer = renderer;
        if (renderer != null && mData != null) renderer.initBuffers();
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mTouchEnabled && super.onTouchEvent(event);
    }

    protected static float dp(float v) { return Utils.convertDpToPixel(v); }

    /** Adds the room axes need to offs = {left, top, right, bottom} in pixels. */
    protected void calculateOffsets(float[] offs) { }

    /** Scales the data to the content rectangle, now set. */
    protected void prepare() { }

    protected void drawBelowData(Canvas c) { }

    protected void drawAboveData(Canvas c) { }

    /** Legend items: by default one per data set that has a label. */
    protected void collectLegend(List<String> labels, List<Integer> colors) {
        // One entry per data set with a non-empty label, in its first color; MPAndroidChart's
        // legend also gives a set with several colors an entry per color and keeps unlabelled
        // sets.
        for (int i = 0; i < mData.getDataSetCount(); i++) {
            IDataSet<?> s = mData.getDataSetByIndex(i);
            if (s.getLabel() == null || s.getLabel().isEmpty()) continue;
            labels.add(s.getLabel());
            colors.add(s.getColor());
        }
    }

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);
        if (mData == null || mData.getEntryCount() == 0) {
            mTextPaint.setColor(Color.rgb(247, 189, 51));
            mTextPaint.setTextSize(dp(12f));
            mTextPaint.setTextAlign(Paint.Align.CENTER);
            c.drawText("No chart data available.", getWidth() / 2f, getHeight() / 2f, mTextPaint);
            return;
        }
        mViewPortHandler.setChartDimens(getWidth(), getHeight());
        float[] offs = {dp(mExtraLeft), dp(mExtraTop), dp(mExtraRight), dp(mExtraBottom)};
        float legendH = layoutLegend(getWidth() - offs[0] - offs[2]);
        boolean legendTop = mLegend.getVerticalAlignment() == Legend.LegendVerticalAlignment.TOP;
        if (legendTop) offs[1] += legendH; else offs[3] += legendH;
        calculateOffsets(offs);
        mViewPortHandler.restrainViewPort(offs[0], offs[1], offs[2], offs[3]);
        prepare();
        drawBelowData(c);
        if (mRenderer != null) {
            mRenderer.drawData(c);
            mRenderer.drawValues(c);
        }
        drawAboveData(c);
        if (legendH > 0) drawLegend(c, legendTop ? dp(mExtraTop) : getHeight() - dp(mExtraBottom) - legendH);
        if (mDescription.isEnabled() && !mDescription.getText().isEmpty()) {
            mTextPaint.setColor(mDescription.getTextColor());
            mTextPaint.setTextSize(dp(mDescription.getTextSize()));
            mTextPaint.setTextAlign(Paint.Align.RIGHT);
            c.drawText(mDescription.getText(), getWidth() - dp(mExtraRight) - dp(4), getHeight() - dp(mExtraBottom) - dp(4), mTextPaint);
        }
    }

    private float legendItemWidth(int i) {
        return dp(8f) + dp(4f) + mTextPaint.measureText(mLegendLabels.get(i));
    }

    /** Splits the legend items into rows; returns the height they take (0 without a legend). */
    private float layoutLegend(float width) {
        mLegendLabels.clear();
        mLegendColors.clear();
        mLegendRows.clear();
        if (!mLegend.isEnabled()) return 0;
        collectLegend(mLegendLabels, mLegendColors);
        if (mLegendLabels.isEmpty()) return 0;
        mTextPaint.setTextSize(dp(mLegend.getTextSize()));
        boolean vertical = mLegend.getOrientation() == Legend.LegendOrientation.VERTICAL;
        int start = 0;
        float used = 0;
        for (int i = 0; i < mLegendLabels.size(); i++) {
            float iw = legendItemWidth(i) + (i > start ? dp(8f) : 0);
            boolean wrap = i > start && (vertical || (mLegend.isWordWrapEnabled() && used + iw > width));
            if (wrap) {
                mLegendRows.add(new int[]{start, i});
                start = i;
                used = legendItemWidth(i);
            } else {
                used += iw;
            }
        }
        mLegendRows.add(new int[]{start, mLegendLabels.size()});
        return mLegendRows.size() * lineHeight() + dp(4f);
    }

    private float lineHeight() { return mTextPaint.getTextSize() * 1.4f; }

    private void drawLegend(Canvas c, float top) {
        mTextPaint.setTextSize(dp(mLegend.getTextSize()));
        mTextPaint.setTextAlign(Paint.Align.LEFT);
        Paint form = new Paint(Paint.ANTI_ALIAS_FLAG);
        float left = dp(mExtraLeft), right = getWidth() - dp(mExtraRight);
        float y = top + dp(4f);
        for (int[] row : mLegendRows) {
            float rowW = 0;
            for (int i = row[0]; i < row[1]; i++) rowW += legendItemWidth(i) + (i > row[0] ? dp(8f) : 0);
            float x;
            switch (mLegend.getHorizontalAlignment()) {
                case CENTER: x = (left + right - rowW) / 2f; break;
                case RIGHT: x = right - rowW; break;
                default: x = left;
            }
            float mid = y + lineHeight() / 2f;
            for (int i = row[0]; i < row[1]; i++) {
                form.setColor(mLegendColors.get(i));
                c.drawRect(x, mid - dp(4f), x + dp(8f), mid + dp(4f), form);
                mTextPaint.setColor(mLegend.getTextColor());
                c.drawText(mLegendLabels.get(i), x + dp(12f), mid + mTextPaint.getTextSize() / 3f, mTextPaint);
                x += legendItemWidth(i) + dp(8f);
            }
            y += lineHeight();
        }
    }
}
