/*
 * Builds a rounded search field in code: a 56dp card holding a search icon, a single-line EditText
 * that takes the remaining width, and a clear button that starts hidden. The constructor only lays
 * out views. Clearing and showing the clear button start working only after bindClear is called,
 * and callers reach the text through getInput to attach their own listeners.
 */
package com.ralroza.u90e8u4ef6;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralroza.Icons;
import com.ralroza.Theme;
import com.google.android.material.card.MaterialCardView;

/**
 * 搜索栏控件 — MaterialCardView + EditText，支持清除
 */
public class SearchBarView extends LinearLayout {

    private final EditText input;
    private final ImageView clearBtn;

    public SearchBarView(Context ctx) {
        super(ctx);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        MaterialCardView card = new MaterialCardView(ctx);
        card.setCardBackgroundColor(Theme.surface);
        // A 28dp radius is half the 56dp card height, which gives fully rounded ends.
        card.setRadius(dp(ctx, 28));
        card.setCardElevation(0f);
        card.setStrokeWidth(0);
        LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(ctx, 56));
        addView(card, cardLp);

        LinearLayout inner = new LinearLayout(ctx);
        inner.setOrientation(HORIZONTAL);
        inner.setGravity(android.view.Gravity.CENTER_VERTICAL);
        inner.setPadding(dp(ctx, 16), 0, dp(ctx, 6), 0);
        card.addView(inner, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        ImageView icon = new ImageView(ctx);
        icon.setScaleType(ImageView.ScaleType.CENTER);
        icon.setImageDrawable(Icons.getDrawable(ctx, "search", Theme.onSurfaceVariant));
        inner.addView(icon, new LinearLayout.LayoutParams(dp(ctx, 24), dp(ctx, 24)));

        input = new EditText(ctx);
        input.setSingleLine(true);
        // Removing the default background and padding drops the EditText underline and inset, so
        // the text sits flush inside the card.
        input.setBackground(null);
        input.setPadding(0, 0, 0, 0);
        input.setTextSize(16);
        input.setTextColor(Theme.onSurface);
        input.setHintTextColor(Theme.onSurfaceVariant);
        input.setHint("搜索内容...");
        // The keyboard shows a search action key. Reacting to it is left to callers through
        // getInput.
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setGravity(Gravity.CENTER_VERTICAL);
        input.setTypeface(Typeface.DEFAULT);
        LinearLayout.LayoutParams etLp = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
        etLp.leftMargin = dp(ctx, 16);
        inner.addView(input, etLp);

        clearBtn = new ImageView(ctx);
        clearBtn.setScaleType(ImageView.ScaleType.CENTER);
        clearBtn.setImageDrawable(Icons.getDrawable(ctx, "close", Theme.onSurfaceVariant));
        // Starts hidden; only the watcher added in bindClear changes its visibility.
        clearBtn.setVisibility(GONE);
        clearBtn.setClickable(true);
        inner.addView(clearBtn, new LinearLayout.LayoutParams(dp(ctx, 32), dp(ctx, 32)));
    }

    public EditText getInput() { return input; }

    public void setHint(String text) {
        if (input != null) {
            input.setHint(text);
        }
    }

    /**
     * Each call adds one more TextWatcher, so call it once. After binding, tapping clear empties
     * the text, which fires the watcher and hides the button again.
     */
    public void bindClear() {
        if (clearBtn == null) return;
        clearBtn.setOnClickListener(v -> input.setText(""));
        input.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int st, int c, int a) {}
            public void onTextChanged(CharSequence s, int st, int b, int c) {}
            public void afterTextChanged(Editable s) {
                clearBtn.setVisibility(s.length() > 0 ? VISIBLE : GONE);
            }
        });
    }

    private static int dp(Context ctx, float d) {
        return (int) (d * ctx.getResources().getDisplayMetrics().density + 0.5f);
    }
}
