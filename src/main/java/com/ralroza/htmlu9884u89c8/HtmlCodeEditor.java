/*
 * A multi-line EditText for HTML source that colors tags, attribute names, quoted values and
 * comments with foreground spans, and changes text size by zoom calls or a two-finger pinch. Each
 * edit restarts a delayed highlight pass and runs the content listener, while setCode replaces the
 * text and highlights at once. A highlight pass first strips every color span, then scans for '<',
 * colors each tag and hands the stretch between the tag name and its '>' to the attribute pass.
 * Pinch factors are multiplied during the gesture and applied once at its end, clamped to a fixed
 * sp range.
 */
package com.ralroza.htmlu9884u89c8;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.EditText;

import com.ralroza.Theme;

public class HtmlCodeEditor extends EditText {
    /** Base font size (sp). */
    private static final int BASE_SP = 13;
    /**
     * Lower and upper bounds that applySp clamps every size request to.
     */
    private static final int MIN_SP = 9;
    private static final int MAX_SP = 30;
    /**
     * Milliseconds of typing pause before a scheduled highlight runs; each edit restarts the wait.
     */
    private static final long HIGHLIGHT_DELAY = 320L;
    /** Texts longer than this are not highlighted. */
    private static final int MAX_LENGTH = 60_000;

    /**
     * Bound to the main looper, so highlightTask runs on the UI thread that owns the text.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int currentSp = BASE_SP;
    /**
     * Product of the onScale factors since the pinch began; reset to 1 when the pinch ends.
     */
    private float scaleAccum = 1f;
    private Runnable contentListener;
    private final int colorTag, colorAttr, colorValue, colorComment;
    private final ScaleGestureDetector scaleDetector;
    /**
     * Makes sure the synthetic cancel is sent at most once per gesture.
     */
    private boolean pinchCanceled = false;
    /**
     * Marks that the closing UP or CANCEL of this gesture must be swallowed.
     */
    private boolean pinchHappened = false;

    private final Runnable highlightTask = new Runnable() {
        @Override
        public void run() {
            highlightNow();
        }
    };

    public HtmlCodeEditor(Context context) {
        super(context);
        float density = getResources().getDisplayMetrics().density;

        if (Theme.isDark) {
            colorTag = 0xFF569CD6;
            colorAttr = 0xFF9CDCFE;
            colorValue = 0xFFCE9178;
            colorComment = 0xFF6A9955;
        } else {
            colorTag = 0xFF0B69C7;
            colorAttr = 0xFF7A3E9D;
            colorValue = 0xFF0F7B3F;
            colorComment = 0xFF8C8C8C;
        }

        setTypeface(Typeface.MONOSPACE);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, BASE_SP);
        setTextColor(Theme.onSurface);
        setGravity(Gravity.TOP | Gravity.START);
        setBackground(null);
        // Converts dp to whole pixels with rounding; at density 2.0, 16 dp gives 32.5, truncated
        // to 32.
        int hPad = (int) (16 * density + 0.5f);
        int vPad = (int) (14 * density + 0.5f);
        int leftPad = (int) (52 * density + 0.5f);
        int bottomPad = (int) (96 * density + 0.5f);
        setPadding(leftPad, vPad, hPad, bottomPad);
        setLineSpacing((int) (3 * density + 0.5f), 1.06f);
        setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        setSingleLine(false);
        setHorizontallyScrolling(false);
        setVerticalScrollBarEnabled(true);
        setHighlightColor(alpha(Theme.primary, 0.25f));
        setCursorVisible(true);

        addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                // Each keystroke pushes the pass back, so highlighting happens once typing pauses.
                scheduleHighlight();
                notifyContent();
            }
        });

        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                // With currentSp 13, a product of 1.5 and a final factor of 1 gives 19.5, which
                // applySp rounds to 20.
                float total = scaleAccum * detector.getScaleFactor();
                scaleAccum = 1f;
                applySp(currentSp * total);
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                scaleAccum *= detector.getScaleFactor();
                return true;
            }
        });
    }

    /**
     * Scales the color's existing alpha rather than replacing it; opaque 255 times 0.25 is 63.75,
     * rounded to 64.
     */
    private int alpha(int color, float a) {
        int alpha = Math.round(Color.alpha(color) * a);
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    public void setCode(String code) {
        // setText fires the watcher, which schedules a pass and runs the listener; highlightNow
        // then cancels that pass and colors the text right away.
        handler.removeCallbacks(highlightTask);
        setText(code == null ? "" : code);
        setSelection(0);
        highlightNow();
    }

    public String getCode() {
        return getText() == null ? "" : getText().toString();
    }

    public void setContentListener(Runnable listener) {
        contentListener = listener;
    }

    private void notifyContent() {
        if (contentListener != null) contentListener.run();
    }

    public void zoomIn() {
        applySp(currentSp + 1);
    }

    public void zoomOut() {
        applySp(currentSp - 1);
    }

    /**
     * Rounds, clamps to 9..30 and returns early when the size is unchanged, so zoomOut at 9
     * neither resizes nor runs the listener.
     */
    private void applySp(float rawSp) {
        int value = Math.round(rawSp);
        if (value < MIN_SP) {
            value = MIN_SP;
        }
        if (value > MAX_SP) {
            value = MAX_SP;
        }
        if (value == currentSp) {
            return;
        }
        currentSp = value;
        setTextSize(TypedValue.COMPLEX_UNIT_SP, value);
        notifyContent();
    }

    /**
     * Drops a queued highlight so it cannot run after the editor is no longer used.
     */
    public void release() {
        handler.removeCallbacks(highlightTask);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // The detector is fed every event, including single-finger ones, so it can notice a pinch
        // starting.
        scaleDetector.onTouchEvent(event);
        // While two fingers are down or a scale is in progress, events are consumed and never
        // reach EditText, so no selection or scrolling happens.
        if (event.getPointerCount() > 1 || scaleDetector.isInProgress()) {
            if (action == MotionEvent.ACTION_POINTER_DOWN) {
                pinchHappened = true;
                if (!pinchCanceled) {
                    pinchCanceled = true;
                    // Cancel the ongoing single-pointer gesture once a second finger lands.
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                }
            }
            return true;
        }
        // A fresh gesture clears the pinch state left from the previous one.
        if (action == MotionEvent.ACTION_DOWN) {
            pinchCanceled = false;
            pinchHappened = false;
        }
        // Swallow the end of a gesture that included a pinch.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // EditText already received a cancel, so the leftover finger's release is consumed
            // instead of acting as a tap.
            if (pinchHappened) {
                pinchHappened = false;
                pinchCanceled = false;
                return true;
            }
        }
        return super.onTouchEvent(event);
    }

    private void scheduleHighlight() {
        handler.removeCallbacks(highlightTask);
        handler.postDelayed(highlightTask, HIGHLIGHT_DELAY);
    }

    public void highlightNow() {
        handler.removeCallbacks(highlightTask);
        Editable editable = getText();
        if (editable == null) {
            return;
        }
        int length = editable.length();
        // Removes every ForegroundColorSpan in the text, not only ones this class added.
        ForegroundColorSpan[] old = editable.getSpans(0, length, ForegroundColorSpan.class);
        for (ForegroundColorSpan span : old) {
            editable.removeSpan(span);
        }
        // Empty or very long text ends with its colors cleared and none reapplied, and these early
        // returns skip notifyContent.
        if (length == 0 || length > MAX_LENGTH) {
            return;
        }
        String text = editable.toString();
        int i = 0;
        int textLength = text.length();
        while (i < textLength) {
            char c = text.charAt(i);
            if (c != '<') {
                i++;
                continue;
            }
            if (text.startsWith("<!--", i)) {
                // An unclosed comment is colored to the end of the text; "<!-- a" spans all six
                // characters.
                int end = text.indexOf("-->", i + 4);
                int spanEnd = end < 0 ? textLength : end + 3;
                span(editable, i, spanEnd, colorComment);
                i = spanEnd;
                continue;
            }
            // A tag with no '>' is treated as running to the end of the text.
            int gt = text.indexOf('>', i);
            if (gt < 0) {
                gt = textLength;
            }
            // Declarations such as "<!DOCTYPE html>" and "<?...?>" take the comment color up to
            // and including the '>'.
            if (text.startsWith("<!", i) || text.startsWith("<?", i)) {
                int end = Math.min(gt + 1, textLength);
                span(editable, i, end, colorComment);
                i = end;
                continue;
            }
            int nameStart = i + 1;
            if (nameStart < textLength && text.charAt(nameStart) == '/') {
                nameStart++;
            }
            int nameEnd = nameStart;
            while (nameEnd < textLength && (Character.isLetterOrDigit(text.charAt(nameEnd))
                    || text.charAt(nameEnd) == '-' || text.charAt(nameEnd) == ':'
                    || text.charAt(nameEnd) == '_')) {
                nameEnd++;
            }
            // Colors the opening "<" or "</" separately from the name.
            span(editable, i, Math.min(nameStart, textLength), colorTag);
            if (nameEnd > nameStart) {
                span(editable, nameStart, nameEnd, colorTag);
            }
            if (gt < textLength) {
                span(editable, gt, gt + 1, colorTag);
            }
            // Only the range between the tag name and the '>' is searched for attributes.
            highlightAttrs(editable, text, nameEnd, gt);
            i = Math.min(gt + 1, textLength);
        }
        // Runs the listener after every completed pass, in addition to the call made on each edit.
        notifyContent();
    }

    private void highlightAttrs(Editable editable, String text, int start, int end) {
        int i = start;
        int length = text.length();
        while (i < end && i < length) {
            char c = text.charAt(i);
            // A quote with no closing match before the tag's '>' is colored only up to that '>'.
            if (c == '"' || c == '\'') {
                int close = text.indexOf(c, i + 1);
                int stop = close < 0 || close >= end ? end : close + 1;
                span(editable, i, Math.min(stop, end), colorValue);
                i = Math.min(stop, end);
                continue;
            }
            if (Character.isLetter(c) || c == '_' || c == ':') {
                int nameEnd = i;
                while (nameEnd < end && (Character.isLetterOrDigit(text.charAt(nameEnd))
                        || text.charAt(nameEnd) == '-' || text.charAt(nameEnd) == '_'
                        || text.charAt(nameEnd) == ':')) {
                    nameEnd++;
                }
                int eq = nameEnd;
                while (eq < end && Character.isWhitespace(text.charAt(eq))) {
                    eq++;
                }
                // A name counts as an attribute only when optional whitespace and '=' follow; in
                // "<input disabled id=a>" only id is colored.
                if (eq < end && text.charAt(eq) == '=') {
                    span(editable, i, nameEnd, colorAttr);
                }
                i = nameEnd;
                continue;
            }
            i++;
        }
    }

    private void span(Editable editable, int start, int end, int color) {
        // Ignores empty or out-of-range requests, such as a "<" at the very end with no name.
        if (start < 0 || end > editable.length() || start >= end) {
            return;
        }
        // EXCLUSIVE_EXCLUSIVE keeps text typed at a span's edge from taking its color until the
        // next pass.
        editable.setSpan(new ForegroundColorSpan(color), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
