/*
 * Lets the user draw brush and marker strokes and place draggable text over an image shown through
 * a caller-supplied matrix, then bakes them into a bitmap. Touches are mapped back through the
 * inverse of that matrix, so every stroke point and text position is stored in image coordinates.
 * Widths and sizes are divided by the matrix scale at creation so they match their dp size on
 * screen at that zoom. Strokes and text share one ordered list that sets draw order and feeds
 * undo, while a second list holds undone items for redo. bindVisual must run before onDraw or
 * onTouchEvent do anything, and composeOnto replays the same list onto a cropped export.
 */
package com.ralroza.u56feu5e93.u6807u8bb0;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MarkPainterView extends View {

    /**
     * Opaque ARGB colours; the default pen colour is the entry at index 2.
     */
    public static final int[] PALETTE = new int[]{
            0xFF000000, 0xFFFFFFFF, 0xFFE53935, 0xFFFB8C00,
            0xFFFDD835, 0xFF43A047, 0xFF1E88E5
    };

    public static final int MODE_BRUSH = 0;
    public static final int MODE_MARKER = 1;
    public static final int MODE_TEXT = 2;

    public interface OnRequestEditTextListener {
        void onRequestEditText(float screenX, float screenY);
    }

    private OnRequestEditTextListener editTextListener;

    /**
     * Takes one of the MODE_ constants; a stroke copies the mode in effect at its ACTION_DOWN.
     */
    private int currentMode = MODE_BRUSH;

    private int currentColor = PALETTE[2];
    private float brushWidthDp = 4f;
    private float markerWidthDp = 24f;
    private float textSizeDp = 18f;

    private boolean markingMode = false;

    private Matrix imageMatrix;
    private RectF cropRect;

    /**
     * Holds Stroke and TextItem objects in draw order, so later entries paint on top; onDraw and
     * composeOnto skip anything else.
     */
    private final List<Object> items = new ArrayList<>();
    private final List<Object> redoStack = new ArrayList<>();

    /**
     * Stroke being drawn by the current gesture; it is drawn but not in items until ACTION_UP or
     * ACTION_CANCEL commits it.
     */
    private Stroke currentStroke = null;

    private TextItem draggingText = null;
    private float dragOffsetX = 0f;
    private float dragOffsetY = 0f;

    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path strokePath = new Path();
    private final RectF tmpRect = new RectF();

    public static class Stroke {
        public int mode;
        public int color;
        public float widthPx;
        /**
         * Each entry is an {x, y} pair in image coordinates.
         */
        public final List<float[]> points = new ArrayList<>();
    }

    public static class TextItem {
        public int color;
        public float sizePx;
        public String text;
        public float x;
        public float y;
    }

    public MarkPainterView(Context context) {
        super(context);
        setWillNotDraw(false);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
    }

    public void setOnRequestEditTextListener(OnRequestEditTextListener l) {
        this.editTextListener = l;
    }

    /**
     * Keeps the given Matrix and RectF objects themselves, so later changes made to them are seen
     * at the next draw.
     */
    public void bindVisual(Matrix m, RectF rect) {
        this.imageMatrix = m;
        this.cropRect = rect;
    }

    public void setMode(int mode) {
        this.currentMode = mode;
    }

    public void setColor(int colorArgb) {
        this.currentColor = colorArgb;
    }

    public void setMarkingMode(boolean enabled) {
        this.markingMode = enabled;
        // Turning marking off drops an unfinished stroke without committing it and ends any text
        // drag.
        if (!enabled) {
            draggingText = null;
            currentStroke = null;
        }
    }

    public void clear() {
        items.clear();
        // Unlike reset, this also empties the redo stack, so nothing cleared here can be brought
        // back.
        redoStack.clear();
        currentStroke = null;
        invalidate();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    private float[] screenToImage(float x, float y) {
        // With no matrix, or one that cannot be inverted, screen coordinates are used as image
        // coordinates unchanged.
        if (imageMatrix == null) return new float[]{x, y};
        float[] p = new float[]{x, y};
        Matrix inv = new Matrix();
        if (!imageMatrix.invert(inv)) return p;
        inv.mapPoints(p);
        return p;
    }

    private float getMatrixScale() {
        if (imageMatrix == null) return 1f;
        float[] v = new float[9];
        imageMatrix.getValues(v);
        // The length of the mapped x axis gives the zoom even when the matrix rotates; scale 2
        // rotated 90 degrees has MSCALE_X 0 and MSKEW_Y 2, giving 2.
        float s = (float) Math.hypot(v[Matrix.MSCALE_X], v[Matrix.MSKEW_Y]);
        // A near-zero scale falls back to 1 so the divisions by this value stay finite.
        return (s > 0.001f) ? s : 1f;
    }

    public void addTextItem(String text, float screenX, float screenY) {
        if (text == null || text.isEmpty()) return;
        // Takes screen coordinates, such as those passed to onRequestEditText, and stores the
        // image-space point.
        float[] img = screenToImage(screenX, screenY);
        TextItem t = new TextItem();
        t.color = currentColor;
        t.text = text;
        t.x = img[0];
        t.y = img[1];
        // With density 2 and zoom 3, 18dp is 36px, stored as 12 image pixels, which shows as 36
        // screen pixels at that zoom.
        t.sizePx = dp(textSizeDp) / getMatrixScale();
        items.add(t);
        redoStack.clear();
        invalidate();
        postInvalidateOnAnimation();
    }

    public boolean undo() {
        if (items.isEmpty()) return false;
        // Items move between the two lists by reference, so redo restores the same object.
        redoStack.add(items.remove(items.size() - 1));
        invalidate();
        return true;
    }

    public void reset() {
        if (items.isEmpty()) return;
        // Move all items to the redo stack so the reset can be undone via redo()
        redoStack.clear();
        redoStack.addAll(items);
        // Redo pops from the end, so reversing makes the oldest item come back first: items A, B,
        // C become C, B, A, and three redos rebuild A, B, C.
        Collections.reverse(redoStack);
        items.clear();
        invalidate();
    }

    public boolean redo() {
        if (redoStack.isEmpty()) return false;
        items.add(redoStack.remove(redoStack.size() - 1));
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (imageMatrix == null) return;

        canvas.save();
        // The clip is set before concat, so cropRect is in view coordinates while items are drawn
        // in image coordinates.
        if (cropRect != null && !cropRect.isEmpty()) canvas.clipRect(cropRect);
        canvas.concat(imageMatrix);

        for (Object o : items) {
            if (o instanceof Stroke) {
                drawStroke(canvas, (Stroke) o);
            } else if (o instanceof TextItem) {
                drawText(canvas, (TextItem) o);
            }
        }

        if (currentStroke != null) drawStroke(canvas, currentStroke);

        canvas.restore();
    }

    private void drawStroke(Canvas canvas, Stroke s) {
        if (s.points.size() < 1) return;
        strokePaint.setColor(s.color);
        strokePaint.setStrokeWidth(s.widthPx);
        // setAlpha after setColor replaces the colour's own alpha, so markers draw at 110 of 255
        // whatever colour was chosen.
        strokePaint.setAlpha(s.mode == MODE_MARKER ? 110 : 255);

        // A path of only a moveTo draws nothing, so a tap is shown as a dot of the stroke's width.
        if (s.points.size() == 1) {
            float[] p = s.points.get(0);
            canvas.drawCircle(p[0], p[1], s.widthPx / 2f, strokePaint);
            return;
        }

        strokePath.reset();
        float[] p0 = s.points.get(0);
        strokePath.moveTo(p0[0], p0[1]);
        for (int i = 1; i < s.points.size(); i++) {
            float[] p = s.points.get(i);
            strokePath.lineTo(p[0], p[1]);
        }
        canvas.drawPath(strokePath, strokePaint);
    }

    private void drawText(Canvas canvas, TextItem t) {
        textPaint.setColor(t.color);
        textPaint.setTextSize(t.sizePx);
        // Shadow blur and offset are divided by the zoom so they stay 2dp and 1dp on screen.
        textPaint.setShadowLayer(dp(2f) / getMatrixScale(), 0, dp(1f) / getMatrixScale(), 0x66000000);
        // Shifting the baseline down by 0.35 of the size puts the text's visual middle near t.y,
        // matching the box hitTestText centres on t.y.
        canvas.drawText(t.text, t.x, t.y + (t.sizePx * 0.35f), textPaint);
        textPaint.clearShadowLayer();
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Returning false when marking is off lets touches reach views below this one.
        if (!markingMode || imageMatrix == null) return false;

        float sx = e.getX();
        float sy = e.getY();
        float[] ip = screenToImage(sx, sy);
        float ix = ip[0];
        float iy = ip[1];

        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (currentMode == MODE_TEXT) {
                    TextItem hit = hitTestText(ix, iy);
                    if (hit != null) {
                        draggingText = hit;
                        // The offset keeps the grabbed point under the finger instead of snapping
                        // the text centre to it.
                        dragOffsetX = hit.x - ix;
                        dragOffsetY = hit.y - iy;
                        // Moving the hit item to the end of the list draws it on top and makes it
                        // the first item undo removes.
                        items.remove(hit);
                        items.add(hit);
                        invalidate();
                        return true;
                    }
                    // A miss in text mode asks the listener for new text at this screen point;
                    // nothing is added here.
                    if (editTextListener != null) editTextListener.onRequestEditText(sx, sy);
                    return true;
                } else {
                    currentStroke = new Stroke();
                    currentStroke.mode = currentMode;
                    currentStroke.color = currentColor;
                    float w = (currentMode == MODE_MARKER) ? markerWidthDp : brushWidthDp;
                    currentStroke.widthPx = dp(w) / getMatrixScale();
                    currentStroke.points.add(new float[]{ix, iy});
                    invalidate();
                    return true;
                }

            case MotionEvent.ACTION_MOVE:
                if (draggingText != null) {
                    draggingText.x = ix + dragOffsetX;
                    draggingText.y = iy + dragOffsetY;
                    invalidate();
                    return true;
                }
                if (currentStroke != null) {
                    float[] last = currentStroke.points.get(currentStroke.points.size() - 1);
                    float dx = ix - last[0];
                    float dy = iy - last[1];
                    // Points closer than 2dp on screen are skipped; at density 2 and zoom 1 the
                    // limit is 4 image px, so a move of (2, 2) gives 8 < 16 and is dropped while
                    // (3, 3) gives 18 and is kept.
                    float minDist = dp(2f) / getMatrixScale();
                    // Squared distances are compared to avoid a square root.
                    if (dx * dx + dy * dy >= minDist * minDist) {
                        currentStroke.points.add(new float[]{ix, iy});
                        invalidate();
                    }
                    return true;
                }
                return false;

            case MotionEvent.ACTION_UP:
            // A cancelled gesture commits its stroke just like a finished one.
            case MotionEvent.ACTION_CANCEL:
                if (draggingText != null) {
                    draggingText = null;
                    return true;
                }
                if (currentStroke != null) {
                    items.add(currentStroke);
                    // A new stroke starts a new history branch, so items undone earlier can no
                    // longer be redone.
                    redoStack.clear();
                    currentStroke = null;
                    invalidate();
                    return true;
                }
                return false;
        }
        return super.onTouchEvent(e);
    }

    private TextItem hitTestText(float ix, float iy) {
        // Scanning from the end returns the topmost text when boxes overlap.
        for (int i = items.size() - 1; i >= 0; i--) {
            Object o = items.get(i);
            if (!(o instanceof TextItem)) continue;
            TextItem t = (TextItem) o;
            // This changes the shared textPaint size, which drawText sets again before each use.
            textPaint.setTextSize(t.sizePx);
            float w = textPaint.measureText(t.text);
            float h = t.sizePx;
            // The box is padded by 8dp on screen so small text stays easy to grab.
            float pad = dp(8f) / getMatrixScale();
            tmpRect.set(
                    t.x - w / 2f - pad,
                    t.y - h / 2f - pad,
                    t.x + w / 2f + pad,
                    t.y + h / 2f + pad
            );
            if (tmpRect.contains(ix, iy)) return t;
        }
        return null;
    }

    public Bitmap composeOnto(Bitmap src, RectF srcToCrop, Matrix displaySrcToDst) {
        if (src == null) return null;
        // With nothing drawn, the source bitmap itself is returned, not a copy.
        if (items.isEmpty()) return src;

        int w = src.getWidth();
        int h = src.getHeight();
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(out);
        c.drawBitmap(src, 0, 0, null);

        // Factors that stretch the crop rectangle to the output size; a crop 200 wide with a
        // source 800 wide gives 4.
        float sx = w / srcToCrop.width();
        float sy = h / srcToCrop.height();

        // Image coordinates map through the display matrix, then shift so the crop's top-left is
        // the origin, then scale to the output; a point 50 right of the crop's left edge lands at
        // x 200 in the 800-wide example.
        Matrix m = new Matrix(displaySrcToDst);
        m.postTranslate(-srcToCrop.left, -srcToCrop.top);
        m.postScale(sx, sy);

        c.save();
        // Stroke widths and text sizes are scaled by the same matrix, so their size relative to
        // the image matches the screen.
        c.concat(m);

        for (Object o : items) {
            if (o instanceof Stroke) {
                Stroke s = (Stroke) o;
                Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeCap(Paint.Cap.ROUND);
                p.setStrokeJoin(Paint.Join.ROUND);
                p.setColor(s.color);
                p.setStrokeWidth(s.widthPx);
                p.setAlpha(s.mode == MODE_MARKER ? 110 : 255);

                if (s.points.size() == 1) {
                    float[] ip0 = s.points.get(0);
                    c.drawCircle(ip0[0], ip0[1], s.widthPx / 2f, p);
                } else {
                    Path path = new Path();
                    float[] ip0 = s.points.get(0);
                    path.moveTo(ip0[0], ip0[1]);
                    for (int i = 1; i < s.points.size(); i++) {
                        float[] ip = s.points.get(i);
                        path.lineTo(ip[0], ip[1]);
                    }
                    c.drawPath(path, p);
                }
            } else if (o instanceof TextItem) {
                TextItem t = (TextItem) o;
                Paint tp = new Paint(Paint.ANTI_ALIAS_FLAG);
                tp.setTextAlign(Paint.Align.CENTER);
                tp.setTypeface(Typeface.DEFAULT_BOLD);
                tp.setColor(t.color);
                tp.setTextSize(t.sizePx);
                // Export text uses the same centring offset as on screen but no shadow.
                c.drawText(t.text, t.x, t.y + (t.sizePx * 0.35f), tp);
            }
        }

        c.restore();
        return out;
    }

    private float dp(float v) {
        // Converts dp to pixels with the current display density, so density 2 turns 4dp into 8px.
        return v * getResources().getDisplayMetrics().density;
    }
}
