/*
 * Builds a bottom sheet dialog in code, once, from the constructor. The sheet holds a title, a
 * switch for showing tool labels, and a close button; show() only displays it. Turning the switch
 * stores the new value in showGridLabels and passes it to the registered listener, if there is
 * one. The switch takes its first state from showGridLabels, which starts as true, so the sheet
 * first opens with the switch on.
 */
package com.ralroza;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textview.MaterialTextView;

public class SettingBottomSheet {
    private final Context context;
    private final BottomSheetDialog dialog;
    
    /**
     * Field initializers run before the constructor body, so createContentView reads true here.
     * Each toggle writes this field, but nothing feeds it back into the switch.
     */
    private boolean showGridLabels = true;
    private int gridColumns = 2;
    
    public interface OnSettingChangeListener {
        void onShowLabelsChanged(boolean show);
    }
    
    /**
     * Stays null until setOnSettingChangeListener is called, and toggles before then only update
     * showGridLabels. The switch lambda reads this field at toggle time, so a listener registered
     * after construction still gets later changes.
     */
    private OnSettingChangeListener listener;
    
    public SettingBottomSheet(Context context) {
        this.context = context;
        this.dialog = new BottomSheetDialog(context);
        createContentView();
    }
    
    /**
     * Runs once, from the constructor, so the dialog's view tree is fixed for the life of this
     * object.
     */
    private void createContentView() {
        ScrollView scrollView = new ScrollView(context);
        scrollView.setFillViewport(true);
        
        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setPadding(dp(24), dp(24), dp(24), dp(24));
        scrollView.addView(container);
        
        // The 28dp rounded corners come from this drawable on the inner container, not from the
        // dialog's own shape.
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Theme.surfaceContainerHigh);
        bg.setCornerRadius(dp(28));
        container.setBackground(bg);
        
        MaterialTextView title = new MaterialTextView(context);
        title.setText("工具箱设置");
        title.setTextSize(20);
        title.setTextColor(Theme.onSurface);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        titleParams.bottomMargin = dp(20);
        title.setLayoutParams(titleParams);
        container.addView(title);
        
        LinearLayout switchRow = new LinearLayout(context);
        switchRow.setOrientation(LinearLayout.HORIZONTAL);
        switchRow.setGravity(Gravity.CENTER_VERTICAL);
        
        MaterialTextView switchLabel = new MaterialTextView(context);
        switchLabel.setText("显示工具标签");
        switchLabel.setTextSize(16);
        // A width of 0 with weight 1 gives the label all the leftover row width, which pushes the
        // switch to the end of the row.
        LinearLayout.LayoutParams switchLabelParams = new LinearLayout.LayoutParams(
            0, 
            LinearLayout.LayoutParams.WRAP_CONTENT, 
            1.0f
        );
        switchLabel.setLayoutParams(switchLabelParams);
        switchRow.addView(switchLabel);
        
        MaterialSwitch switchView = new MaterialSwitch(context);
        switchView.setChecked(showGridLabels);
        switchRow.addView(switchView);
        
        container.addView(switchRow);
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        rowParams.bottomMargin = dp(20);
        switchRow.setLayoutParams(rowParams);
        
        // The listener is attached after setChecked, so setting the initial state does not fire a
        // callback.
        switchView.setOnCheckedChangeListener((buttonView, isChecked) -> {
            showGridLabels = isChecked;
            if (listener != null) {
                listener.onShowLabelsChanged(isChecked);
            }
        });
        
        MaterialButton closeBtn = new MaterialButton(context);
        closeBtn.setText("关闭");
        closeBtn.setOnClickListener(v -> dialog.dismiss());
        container.addView(closeBtn);
        
        // Makes the window background transparent, so it does not fill in behind the container's
        // rounded corners.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        dialog.setContentView(scrollView);
    }
    
    public void show() {
        dialog.show();
    }
    
    public void setOnSettingChangeListener(OnSettingChangeListener listener) {
        this.listener = listener;
    }
    
    /**
     * Multiplies by density and adds 0.5 before truncating, which rounds to the nearest pixel. For
     * example, 28dp at density 2.625 gives 73.5 + 0.5 = 74px.
     */
    private int dp(int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
