/*
 * The plain frame the small tool screens (measuring and text tools) share: Theme and Icons set up,
 * a top bar with a round back button and the title, and a body below it that the screen fills.
 * Also the few widgets those screens build over and over (cards, labels, buttons, an input field),
 * coloured from Theme so they follow the light/dark scheme like the other code-built pages.
 */
package com.ralroza;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.ColorStateList;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.ralroza.utils.ToolPages;

public final class ToolPage {

	private ToolPage() {}

	/**
	 * Call right after super.onCreate (ContainerTransition.beforeCreate comes before it). Builds
	 * the page, sets it as content, binds the container transition and returns the body: a
	 * vertical layout under the top bar, scrolling when {@code scroll} is true, otherwise filling
	 * the rest of the screen.
	 */
	public static LinearLayout build(Activity a, String title, boolean scroll) {
		try { Theme.init(a); } catch (Exception ignored) {}
		try { Icons.init(a); } catch (Exception ignored) {}
		a.getWindow().setStatusBarColor(Theme.background);
		a.getWindow().setNavigationBarColor(Theme.background);

		LinearLayout root = new LinearLayout(a);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Theme.background);

		root.addView(ToolPages.topBar(a, title));

		LinearLayout body = new LinearLayout(a);
		body.setOrientation(LinearLayout.VERTICAL);
		body.setPadding(dp(a, 16), dp(a, 8), dp(a, 16), dp(a, 16));
		if (scroll) {
			ScrollView sv = new ScrollView(a);
			sv.setFillViewport(true);
			sv.addView(body, new FrameLayout.LayoutParams(-1, -2));
			root.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1f));
		} else {
			root.addView(body, new LinearLayout.LayoutParams(-1, 0, 1f));
		}
		a.setContentView(root);
		ContainerTransition.bindPage(a);
		return body;
	}

	/** A rounded surface card holding a vertical column, added to {@code parent}; returns the column. */
	public static LinearLayout card(LinearLayout parent) {
		Context c = parent.getContext();
		MaterialCardView card = new MaterialCardView(c);
		card.setCardBackgroundColor(Theme.surfaceContainerHigh);
		card.setRadius(dp(c, 20));
		card.setCardElevation(0);
		card.setStrokeWidth(0);
		LinearLayout col = new LinearLayout(c);
		col.setOrientation(LinearLayout.VERTICAL);
		col.setPadding(dp(c, 16), dp(c, 16), dp(c, 16), dp(c, 16));
		card.addView(col, new FrameLayout.LayoutParams(-1, -2));
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
		lp.bottomMargin = dp(c, 12);
		parent.addView(card, lp);
		return col;
	}

	public static TextView label(Context c, String text, int sp, int color) {
		TextView t = new TextView(c);
		t.setText(text);
		t.setTextSize(sp);
		t.setTextColor(color);
		return t;
	}

	/** A label added to {@code parent}. */
	public static TextView addLabel(LinearLayout parent, String text, int sp, int color) {
		TextView t = label(parent.getContext(), text, sp, color);
		parent.addView(t, new LinearLayout.LayoutParams(-1, -2));
		return t;
	}

	/** A filled (tonal when {@code tonal}) button; not added anywhere. */
	public static MaterialButton button(Context c, String text, boolean tonal, View.OnClickListener l) {
		MaterialButton b = new MaterialButton(c);
		b.setText(text);
		b.setAllCaps(false);
		b.setCornerRadius(dp(c, 20));
		b.setBackgroundTintList(ColorStateList.valueOf(tonal ? Theme.secondaryContainer : Theme.primary));
		b.setTextColor(tonal ? Theme.onSecondaryContainer : Theme.onPrimary);
		b.setOnClickListener(l);
		return b;
	}

	/** A row of equally wide buttons added to {@code parent}. */
	public static LinearLayout buttonRow(LinearLayout parent, MaterialButton... buttons) {
		Context c = parent.getContext();
		LinearLayout row = new LinearLayout(c);
		for (int i = 0; i < buttons.length; i++) {
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1f);
			if (i > 0) lp.leftMargin = dp(c, 8);
			row.addView(buttons[i], lp);
		}
		parent.addView(row, new LinearLayout.LayoutParams(-1, -2));
		return row;
	}

	/** An outlined text field with a hint, added to {@code parent}; returns its edit text. */
	public static TextInputEditText input(LinearLayout parent, String hint, int minLines) {
		Context c = parent.getContext();
		TextInputLayout til = new TextInputLayout(c);
		til.setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_OUTLINE);
		til.setBoxStrokeColor(Theme.outline);
		til.setHint(hint);
		TextInputEditText et = new TextInputEditText(til.getContext());
		et.setTextColor(Theme.onSurface);
		et.setGravity(Gravity.TOP | Gravity.START);
		if (minLines > 1) {
			et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
			et.setMinLines(minLines);
		} else {
			et.setSingleLine(true);
		}
		til.addView(et, new LinearLayout.LayoutParams(-1, -2));
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
		lp.bottomMargin = dp(c, 8);
		parent.addView(til, lp);
		return et;
	}

	/** A row of radio buttons (scrolling sideways when too wide) added to {@code parent}. */
	public static android.widget.RadioGroup choices(LinearLayout parent, String[] labels, int checked) {
		Context c = parent.getContext();
		android.widget.RadioGroup g = new android.widget.RadioGroup(c);
		g.setOrientation(android.widget.RadioGroup.HORIZONTAL);
		for (String l : labels) {
			android.widget.RadioButton rb = new android.widget.RadioButton(c);
			rb.setId(View.generateViewId());
			rb.setText(l);
			rb.setTextColor(Theme.onSurface);
			g.addView(rb);
		}
		g.check(g.getChildAt(checked).getId());
		android.widget.HorizontalScrollView hs = new android.widget.HorizontalScrollView(c);
		hs.setHorizontalScrollBarEnabled(false);
		hs.addView(g);
		parent.addView(hs, new LinearLayout.LayoutParams(-1, -2));
		return g;
	}

	/** Index of the checked button of a choices row. */
	public static int chosen(android.widget.RadioGroup g) {
		return g.indexOfChild(g.findViewById(g.getCheckedRadioButtonId()));
	}

	public static void copy(Context c, String text) {
		ClipboardManager cm = (ClipboardManager) c.getSystemService(Context.CLIPBOARD_SERVICE);
		if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("text", text));
	}

	/** The clipboard's first item as text, or "" when it is empty. */
	public static String paste(Context c) {
		ClipboardManager cm = (ClipboardManager) c.getSystemService(Context.CLIPBOARD_SERVICE);
		if (cm == null || !cm.hasPrimaryClip() || cm.getPrimaryClip().getItemCount() == 0) return "";
		CharSequence s = cm.getPrimaryClip().getItemAt(0).coerceToText(c);
		return s == null ? "" : s.toString();
	}

	/**
	 * Saves a PNG into the picture album (Pictures/工具箱 from Android 10 on) and returns its uri,
	 * or null when it could not be written (below Android 10 that needs the storage permission).
	 */
	public static android.net.Uri saveToAlbum(Context c, android.graphics.Bitmap bmp, String name) {
		android.content.ContentValues cv = new android.content.ContentValues();
		cv.put(android.provider.MediaStore.Images.Media.DISPLAY_NAME, name + "_" + System.currentTimeMillis() + ".png");
		cv.put(android.provider.MediaStore.Images.Media.MIME_TYPE, "image/png");
		if (android.os.Build.VERSION.SDK_INT >= 29)
			cv.put(android.provider.MediaStore.Images.Media.RELATIVE_PATH, "Pictures/工具箱");
		android.net.Uri uri = null;
		try {
			uri = c.getContentResolver().insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
			if (uri == null) return null;
			try (java.io.OutputStream os = c.getContentResolver().openOutputStream(uri)) {
				if (os == null || !bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, os)) throw new java.io.IOException("image not written");
			}
			return uri;
		} catch (Exception e) {
			if (uri != null) {
				try { c.getContentResolver().delete(uri, null, null); } catch (Exception ignored) {}
			}
			return null;
		}
	}

	/** Saves the picture as saveToAlbum does, then offers it to other apps; false if it could not be saved. */
	public static boolean shareImage(Context c, android.graphics.Bitmap bmp, String name) {
		android.net.Uri uri = saveToAlbum(c, bmp, name);
		if (uri == null) return false;
		android.content.Intent send = new android.content.Intent(android.content.Intent.ACTION_SEND)
				.setType("image/png").putExtra(android.content.Intent.EXTRA_STREAM, uri)
				.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
		c.startActivity(android.content.Intent.createChooser(send, "分享"));
		return true;
	}

	public static int dp(Context c, float v) {
		return (int) (v * c.getResources().getDisplayMetrics().density + 0.5f);
	}
}
