/*
 * Builds the bottom panel for marking mode, a scrollable MarkColorBar above a row of close, undo,
 * reset, redo, title and done controls, and relays user actions to an attached MarkPainterView.
 * currentMode and currentColor are the shared state: the color bar listener, enterMode,
 * attachPainter and the text dialog write or push them, so painter and bar stay in step whichever
 * is bound first. The constructor builds every view, so getView, enterMode and exitMode work at
 * once, while painter calls are skipped until attachPainter runs.
 */
package com.ralroza.u56feu5e93.u6807u8bb0;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralroza.Icons;
import com.ralroza.Theme;
import com.google.android.material.card.MaterialCardView;

/**
 * 标注模式 Controller
 * <p>颜色栏和工具按钮在底部UI中，文字工具通过对话框输入</p>
 */
public class MarkController {

    public interface OnMarkActionListener {
        void onDone();
        void onCancel();
    }

    private final Context ctx;
    private final OnMarkActionListener listener;

    // 画笔视图（通过 attachPainter 绑定）
    private MarkPainterView painter;

    // 颜色栏（底部UI内的调色盘）
    private MarkColorBar colorBar;
    // 标注模式底部UI
    private LinearLayout markBottomUI;
    private View colorBarContainer;
    private TextView titleText;

    // 状态（模式：0 画笔，1 荧光笔，2 文本）
    private int currentMode = 0;
    /**
     * Index 2 matches MarkColorBar's default selectedIndex, so the bar and the controller start on
     * the same color.
     */
    private int currentColor = MarkPainterView.PALETTE[2];

    public MarkController(Context ctx, OnMarkActionListener listener) {
        this.ctx = ctx;
        this.listener = listener;
        buildUI();
    }

    /** 标注模式的底部UI（颜色栏+工具栏） */
    public View getView() {
        // Returns the same panel every time; enterMode and exitMode only change its padding, alpha
        // and visibility.
        return markBottomUI;
    }

    /** 绑定画笔视图 */
    public void attachPainter(MarkPainterView v) {
        // Pushes the controller's state into the new painter, so a painter bound after colors or
        // modes were chosen starts in step. A second call rebinds to the new view and replaces its
        // text-request callback.
        painter = v;
        painter.setMode(currentMode);
        painter.setColor(currentColor);
        // The painter asks for text at a tapped position, and the coordinates are carried through
        // the dialog unchanged to addTextItem.
        painter.setOnRequestEditTextListener((x, y) -> {
            showTextInputDialog(x, y);
        });
    }

    /** 设置底部导航栏高度，底部UI抬高避开导航栏/手势条 */
    public void setNavBarHeight(int h) {
        if (markBottomUI != null) {
            // Left, top and right padding are reset to zero, so only the bottom inset remains.
            markBottomUI.setPadding(0, 0, 0, h);
        }
    }

    /** 进入标注模式 */
    public void enterMode(int mode, int bottomPad) {
        // Any value other than 0 or 1 shows the text title, but only exactly 2 hides the color
        // bar.
        currentMode = mode;
        if (painter != null) {
            painter.setMode(currentMode);
            painter.setColor(currentColor);
        }

        updateTitle();

        // 根据工具类型调整UI：文本模式隐藏颜色栏
        if (mode == 2) {
            colorBarContainer.setVisibility(View.GONE);
        } else {
            colorBarContainer.setVisibility(View.VISIBLE);
            // Resyncs the bar, since the text dialog can change currentColor without touching it.
            colorBar.setSelectedColor(currentColor);
        }

        // 抬高到导航栏上方并淡入
        markBottomUI.setPadding(0, 0, 0, bottomPad);
        markBottomUI.setVisibility(View.VISIBLE);
        // Alpha is forced to 0 before fading, so entering while the panel is already shown still
        // replays the fade.
        markBottomUI.setAlpha(0f);
        markBottomUI.animate().alpha(1f).setDuration(200).start();
    }

    /** 退出标注模式 */
    public void exitMode() {
        // The view becomes INVISIBLE rather than GONE, keeping its layout space, and only after
        // the 200 ms fade ends.
        markBottomUI.animate().alpha(0f).setDuration(200).withEndAction(() -> {
            markBottomUI.setVisibility(View.INVISIBLE);
        }).start();
    }

    private void updateTitle() {
        if (currentMode == 0) {
            titleText.setText("画笔");
        } else if (currentMode == 1) {
            titleText.setText("荧光笔");
        } else {
            titleText.setText("文本");
        }
    }

    private void buildUI() {
        // ====== 底部UI容器 ======
        markBottomUI = new LinearLayout(ctx);
        markBottomUI.setOrientation(LinearLayout.VERTICAL);
        markBottomUI.setBackgroundColor(Theme.surface);
        // Starts transparent and invisible so nothing shows until enterMode fades it in.
        markBottomUI.setAlpha(0f);
        markBottomUI.setVisibility(View.INVISIBLE);

        // 颜色栏容器（胶囊形圆角）
        HorizontalScrollView barScroll = new HorizontalScrollView(ctx);
        barScroll.setHorizontalScrollBarEnabled(false);
        barScroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        GradientDrawable barBg = new GradientDrawable();
        barBg.setColor(com.ralroza.Theme.surfaceContainerHigh);
        // A 32dp corner radius on the 64dp-high container makes both ends fully round.
        barBg.setCornerRadius(dp(32));
        barScroll.setBackground(barBg);

        colorBar = new MarkColorBar(ctx);
        // Touch selection on the bar records the color for later enterMode and attachPainter calls
        // and forwards it to a painter if one is bound.
        colorBar.setOnColorChangedListener((color, idx) -> {
            currentColor = color;
            if (painter != null) {
                painter.setColor(color);
            }
        });
        colorBar.setSelectedColor(currentColor);
        // WRAP_CONTENT lets the bar keep its palette-sized width and scroll horizontally when
        // wider than the screen, while MATCH_PARENT gives it the 64dp container height.
        barScroll.addView(colorBar, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        colorBarContainer = barScroll;
        LinearLayout.LayoutParams barLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(64));
        // 16dp margin keeps the bar container away from the screen edges
        barLp.setMargins(dp(16), dp(16), dp(16), 0);
        markBottomUI.addView(colorBarContainer, barLp);

        // 工具栏行 - 关闭、撤销、重置、恢复、标题、完成
        LinearLayout toolsRow = new LinearLayout(ctx);
        toolsRow.setOrientation(LinearLayout.HORIZONTAL);
        toolsRow.setGravity(Gravity.CENTER_VERTICAL);
        toolsRow.setPadding(dp(16), dp(16), dp(16), dp(16));

        // ====== 关闭按钮 ======
        View closeBtn = createCircleIconButton("close", com.ralroza.Theme.onSurface, com.ralroza.Theme.surfaceContainerHighest, false);
        // onCancel is only reported; nothing here hides the panel or clears the painter.
        closeBtn.setOnClickListener(v -> {
            if (listener != null) {
                listener.onCancel();
            }
        });
        toolsRow.addView(closeBtn);

        // 间距
        addSpacer(toolsRow, 8);

        MaterialCardView undoBtn = createCircleIconButtonCard("undo_custom", com.ralroza.Theme.onSurface, com.ralroza.Theme.surfaceContainerHighest);
        undoBtn.setOnClickListener(v -> {
            // Undo, reset and redo act only on a bound painter and are ignored before
            // attachPainter.
            if (painter != null) painter.undo();
        });
        toolsRow.addView(undoBtn);

        addSpacer(toolsRow, 8);

        // ====== 刷新按钮 ======
        MaterialCardView resetBtn = createCircleIconButtonCard("refresh", com.ralroza.Theme.onSurface, com.ralroza.Theme.surfaceContainerHighest);
        resetBtn.setOnClickListener(v -> {
            if (painter != null) painter.reset();
        });
        toolsRow.addView(resetBtn);

        addSpacer(toolsRow, 8);

        // ====== 恢复按钮 ======
        MaterialCardView redoBtn = createCircleIconButtonCard("redo_custom", com.ralroza.Theme.onSurface, com.ralroza.Theme.surfaceContainerHighest);
        redoBtn.setOnClickListener(v -> {
            if (painter != null) painter.redo();
        });
        toolsRow.addView(redoBtn);

        // 中间标题
        LinearLayout centerLayout = new LinearLayout(ctx);
        centerLayout.setGravity(Gravity.CENTER);
        // Zero width with weight 1 makes the title take all leftover space, pushing the done
        // button to the right edge.
        LinearLayout.LayoutParams centerLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        centerLayout.setLayoutParams(centerLp);

        titleText = new TextView(ctx);
        titleText.setText("画笔");
        titleText.setTextColor(Theme.onSurface);
        titleText.setTextSize(16);
        titleText.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        titleText.setGravity(Gravity.CENTER);
        centerLayout.addView(titleText);
        toolsRow.addView(centerLayout);

        // 完成按钮
        View doneBtn = createCircleIconButton("done", com.ralroza.Theme.onPrimary, com.ralroza.Theme.primary, false);
        // Like close, done only reports to the listener and leaves the controller's state as it
        // is.
        doneBtn.setOnClickListener(v -> {
            if (listener != null) {
                listener.onDone();
            }
        });
        toolsRow.addView(doneBtn);

        markBottomUI.addView(toolsRow, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    // ====== 小工具方法 ======

    private void addSpacer(LinearLayout parent, int dpWidth) {
        View spacer = new View(ctx);
        // An empty view 1 px high that only provides a horizontal gap between buttons.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(dpWidth), 1);
        spacer.setLayoutParams(lp);
        parent.addView(spacer);
    }

    /**
     * 创建圆形图标按钮
     */
    private View createCircleIconButton(String iconName, int iconColor, int bgColor, boolean isApply) {
        // A 40dp card with a 20dp corner radius is a full circle, and the 24dp icon is centered in
        // it. With isApply true the fill is transparent whatever bgColor is.
        com.google.android.material.card.MaterialCardView btn = new com.google.android.material.card.MaterialCardView(ctx);
        if (isApply) {
            btn.setCardBackgroundColor(Color.TRANSPARENT);
        } else {
            btn.setCardBackgroundColor(bgColor);
        }
        btn.setRadius(dp(20));
        btn.setCardElevation(0f);
        btn.setStrokeWidth(0);
        btn.setClickable(true);
        btn.setFocusable(true);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(40), dp(40));
        lp.setMargins(dp(4), 0, dp(4), 0);
        btn.setLayoutParams(lp);

        ImageView icon = new ImageView(ctx);
        icon.setScaleType(ImageView.ScaleType.CENTER);
        icon.setImageDrawable(Icons.getDrawable(ctx, iconName, iconColor));
        FrameLayout.LayoutParams iconLp = new FrameLayout.LayoutParams(dp(24), dp(24));
        iconLp.gravity = Gravity.CENTER;
        icon.setLayoutParams(iconLp);
        btn.addView(icon);

        return btn;
    }

    /**
     * Builds the same circle button as createCircleIconButton without the transparent option,
     * returned as a MaterialCardView.
     */
    private com.google.android.material.card.MaterialCardView createCircleIconButtonCard(String iconName, int iconColor, int bgColor) {
        com.google.android.material.card.MaterialCardView btn = new com.google.android.material.card.MaterialCardView(ctx);
        btn.setCardBackgroundColor(bgColor);
        btn.setRadius(dp(20));
        btn.setCardElevation(0f);
        btn.setStrokeWidth(0);
        btn.setClickable(true);
        btn.setFocusable(true);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(40), dp(40));
        lp.setMargins(dp(4), 0, dp(4), 0);
        btn.setLayoutParams(lp);

        ImageView icon = new ImageView(ctx);
        icon.setScaleType(ImageView.ScaleType.CENTER);
        icon.setImageDrawable(Icons.getDrawable(ctx, iconName, iconColor));
        FrameLayout.LayoutParams iconLp = new FrameLayout.LayoutParams(dp(24), dp(24));
        iconLp.gravity = Gravity.CENTER;
        icon.setLayoutParams(iconLp);
        btn.addView(icon);

        return btn;
    }

    /**
     * Collects text and a color for a text item at painter position (x, y). The choice stays local
     * until the positive button, so cancelling or confirming empty text leaves currentColor and
     * the painter untouched.
     */
    private void showTextInputDialog(float x, float y) {

        // 创建输入框
        com.google.android.material.textfield.TextInputLayout textInputLayout = new com.google.android.material.textfield.TextInputLayout(ctx);
        textInputLayout.setBoxBackgroundMode(com.google.android.material.textfield.TextInputLayout.BOX_BACKGROUND_OUTLINE);
        textInputLayout.setBoxStrokeColor(Theme.primary);
        textInputLayout.setBoxStrokeWidth(dp(2));
        textInputLayout.setBoxStrokeWidthFocused(dp(2));
        textInputLayout.setHintTextColor(ColorStateList.valueOf(Theme.onSurfaceVariant));
        textInputLayout.setHint("输入文字");

        com.google.android.material.textfield.TextInputEditText editText = new com.google.android.material.textfield.TextInputEditText(textInputLayout.getContext());
        editText.setTextColor(Theme.onSurface);
        editText.setTextSize(16);
        // The multi-line flag together with maxLines 3 lets the field grow to three lines.
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        editText.setSingleLine(false);
        editText.setMinLines(1);
        editText.setMaxLines(3);

        textInputLayout.addView(editText);

        // 创建包含输入框的布局
        LinearLayout dialogContainer = new LinearLayout(ctx);
        dialogContainer.setOrientation(LinearLayout.VERTICAL);
        dialogContainer.setPadding(dp(24), dp(16), dp(24), dp(0));
        dialogContainer.addView(textInputLayout, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        HorizontalScrollView colorScroll = new HorizontalScrollView(ctx);
        colorScroll.setHorizontalScrollBarEnabled(false);
        colorScroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        LinearLayout.LayoutParams scrollLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        colorScroll.setPadding(0, dp(16), 0, 0);

        LinearLayout swatchContainer = new LinearLayout(ctx);
        swatchContainer.setOrientation(LinearLayout.HORIZONTAL);
        swatchContainer.setGravity(Gravity.CENTER_VERTICAL);

        // A one-element array lets the click lambdas update the choice, which starts at
        // currentColor.
        final int[] selectedColorHolder = {currentColor};
        final ImageView[] swatches = new ImageView[MarkPainterView.PALETTE.length];

        for (int i = 0; i < MarkPainterView.PALETTE.length; i++) {
            final int idx = i;
            ImageView swatch = new ImageView(ctx);
            GradientDrawable swatchBg = new GradientDrawable();
            swatchBg.setShape(GradientDrawable.OVAL);
            swatchBg.setColor(MarkPainterView.PALETTE[i]);
            // 当前选中颜色显示描边
            if (MarkPainterView.PALETTE[i] == selectedColorHolder[0]) {
                swatchBg.setStroke(dp(3), Theme.primary);
            }
            swatch.setBackground(swatchBg);
            LinearLayout.LayoutParams swatchLp = new LinearLayout.LayoutParams(dp(36), dp(36));
            swatchLp.setMargins(dp(8), 0, dp(8), 0);
            swatch.setLayoutParams(swatchLp);
            swatch.setClickable(true);
            swatches[i] = swatch;

            // Every swatch gets a fresh background on each click, so exactly one outline remains,
            // and the edit text color previews the pick.
            swatch.setOnClickListener(v -> {
                selectedColorHolder[0] = MarkPainterView.PALETTE[idx];
                // 更新选中状态
                for (int j = 0; j < swatches.length; j++) {
                    GradientDrawable bg = new GradientDrawable();
                    bg.setShape(GradientDrawable.OVAL);
                    bg.setColor(MarkPainterView.PALETTE[j]);
                    if (j == idx) {
                        bg.setStroke(dp(3), Theme.primary);
                    }
                    swatches[j].setBackground(bg);
                }
                editText.setTextColor(MarkPainterView.PALETTE[idx]);
            });
            swatchContainer.addView(swatch);
        }
        // The text is shown in the starting color before any swatch is tapped.
        editText.setTextColor(selectedColorHolder[0]);
        colorScroll.addView(swatchContainer, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        dialogContainer.addView(colorScroll, scrollLp);

        new com.google.android.material.dialog.MaterialAlertDialogBuilder(ctx)
                .setTitle("添加文字")
                .setView(dialogContainer)
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", (dialog, which) -> {
                    // The text is trimmed, so input of only whitespace counts as empty and adds
                    // nothing.
                    String text = editText.getText() == null ? "" : editText.getText().toString().trim();
                    if (!text.isEmpty()) {
                        int chosenColor = selectedColorHolder[0];
                        // The confirmed color becomes the controller's color, and colorBar picks
                        // it up on the next enterMode outside text mode.
                        currentColor = chosenColor;
                        if (painter != null) {
                            // 先设置颜色再添加文字，确保颜色正确
                            painter.setColor(chosenColor);
                            painter.addTextItem(text, x, y);
                            // invalidate redraws now, and postInvalidateOnAnimation schedules
                            // another redraw on the next animation frame.
                            painter.invalidate();
                            painter.postInvalidateOnAnimation();
                        }
                    }
                })
                .show();

        // 自动弹出输入法，避免用户需要手动点击输入框
        editText.requestFocus();
        // Posting defers showSoftInput until the field is attached in the shown dialog. Any
        // exception is swallowed, so the keyboard may simply not appear.
        editText.post(() -> {
            try {
                InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                }
            } catch (Exception ignored) {}
        });
    }

    private int dp(float v) {
        float d = ctx.getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel: 3dp at density 1.5 is 4.5 + 0.5 = 5 px.
        return (int) (v * d + 0.5f);
    }
}
