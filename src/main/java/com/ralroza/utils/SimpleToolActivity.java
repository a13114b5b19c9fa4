/*
 * Common frame of the small tool screens (calculators, timers, scanners): the usual start-up
 * (ContainerTransition, Theme, Icons), a top bar with a back button and the title, and a scrolling
 * column the subclass fills in buildContent. The helpers build Material cards, fields, buttons and
 * text rows in the app's Theme colours, so each screen only holds its own logic.
 */
package com.ralroza.utils;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.ralroza.ContainerTransition;
import com.ralroza.Icons;
import com.ralroza.Theme;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses supply pageTitle and buildContent, which onCreate calls once while building the view
 * tree. Apart from the layout helpers, the class keeps one piece of state, pendingPhoto, which
 * links takePhoto to photoResult and survives recreation through onSaveInstanceState.
 */
public abstract class SimpleToolActivity extends AppCompatActivity {
	/**
	 * The scrolling column that onCreate creates; it is null until onCreate runs, so subclasses
	 * use it from buildContent onwards.
	 */
	protected LinearLayout content;

	/** Title shown in the top bar. */
	protected abstract String pageTitle();

	/** Adds the screen's cards to the scrolling column. */
	protected abstract void buildContent(LinearLayout content);

	/**
	 * The order matters: ContainerTransition.beforeCreate runs before super.onCreate, buildContent
	 * fills the column before setContentView, and bindPage runs only after the content view is
	 * set.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ContainerTransition.beforeCreate(this);
		super.onCreate(savedInstanceState);
		// Restores the camera target file, so that a photo result arriving after the activity was
		// recreated still finds the file the camera wrote into.
		if (savedInstanceState != null && savedInstanceState.getString("pendingPhoto") != null)
			pendingPhoto = new File(savedInstanceState.getString("pendingPhoto"));
		// Failures of Theme.init and Icons.init are swallowed, so the screen still builds with
		// whatever colour values Theme already holds.
		try {
			Theme.init(this);
		} catch (Exception ignored) {
		}
		try {
			Icons.init(this);
		} catch (Exception ignored) {
		}
		getWindow().setStatusBarColor(Theme.background);
		getWindow().setNavigationBarColor(Theme.background);
		// The light status bar flag is only added, on API 23 and above, for a light theme; it is
		// never cleared here.
		if (Build.VERSION.SDK_INT >= 23 && !Theme.isDark) {
			View decor = getWindow().getDecorView();
			decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
		}

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Theme.background);
		root.addView(createTopBar());

		ScrollView scroll = new ScrollView(this);
		// fillViewport stretches the column to the visible height even when the cards are shorter
		// than the screen.
		scroll.setFillViewport(true);
		content = new LinearLayout(this);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setPadding(dp(16), dp(4), dp(16), dp(24));
		scroll.addView(content, new ScrollView.LayoutParams(-1, -2));
		// Height 0 with weight 1 gives the scroll view all of the height left below the top bar.
		root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));
		buildContent(content);

		setContentView(root);
		ContainerTransition.bindPage(this);
	}

	/**
	 * The 40dp back card has a 20dp radius, half its size, so it is drawn as a circle. It closes
	 * the page the same way the back key does, and the title's weight of 1 takes the rest of the
	 * width.
	 */
	private View createTopBar() {
		LinearLayout bar = new LinearLayout(this);
		bar.setGravity(Gravity.CENTER_VERTICAL);
		bar.setPadding(dp(12), dp(12), dp(12), dp(8));

		MaterialCardView back = new MaterialCardView(this);
		back.setRadius(dp(20));
		back.setCardElevation(0);
		back.setStrokeWidth(0);
		back.setCardBackgroundColor(Theme.surfaceContainerHigh);
		ImageView icon = Icons.createIconView(this, "arrow_back", Theme.onSurface, 24);
		back.addView(icon, new android.widget.FrameLayout.LayoutParams(dp(24), dp(24), Gravity.CENTER));
		back.setOnClickListener(v -> ContainerTransition.close(this));
		bar.addView(back, new LinearLayout.LayoutParams(dp(40), dp(40)));

		TextView title = new TextView(this);
		title.setText(pageTitle());
		title.setTextSize(22);
		title.setTextColor(Theme.onBackground);
		title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1f);
		lp.leftMargin = dp(12);
		bar.addView(title, lp);
		return bar;
	}

	@Override
	public void onBackPressed() {
		// super.onBackPressed is not called, so the default finish never runs and every back press
		// goes through ContainerTransition.
		ContainerTransition.close(this);
	}

	protected int dp(float v) {
		// Rounds to the nearest pixel; for example, 16dp at density 2.75 gives 44 px.
		return Math.round(v * getResources().getDisplayMetrics().density);
	}

	/** A rounded card added to parent; returns its vertical inner column. */
	protected LinearLayout card(LinearLayout parent, String heading) {
		MaterialCardView card = new MaterialCardView(this);
		card.setRadius(dp(Theme.cornerRadius));
		card.setCardElevation(0);
		card.setStrokeWidth(0);
		card.setCardBackgroundColor(Theme.surfaceContainerHigh);
		LinearLayout inner = new LinearLayout(this);
		inner.setOrientation(LinearLayout.VERTICAL);
		inner.setPadding(dp(16), dp(14), dp(16), dp(14));
		card.addView(inner);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
		lp.topMargin = dp(12);
		parent.addView(card, lp);
		// The heading goes through text(), so it fills the width of the vertical inner column and
		// gets a 4dp top margin.
		if (heading != null) text(inner, heading, 16, Theme.onSurface).setTypeface(
				Typeface.create("sans-serif-medium", Typeface.NORMAL));
		return inner;
	}

	/** A horizontal row whose children share the width. */
	protected LinearLayout row(LinearLayout parent) {
		LinearLayout row = new LinearLayout(this);
		row.setGravity(Gravity.CENTER_VERTICAL);
		parent.addView(row, new LinearLayout.LayoutParams(-1, -2));
		return row;
	}

	protected TextView text(LinearLayout parent, String s, float sizeSp, int color) {
		TextView tv = new TextView(this);
		tv.setText(s);
		tv.setTextSize(sizeSp);
		tv.setTextColor(color);
		tv.setTextIsSelectable(false);
		// In a horizontal row, width 0 with weight 1 makes siblings share the width equally; in a
		// vertical column the view fills the whole width.
		LinearLayout.LayoutParams lp = parent.getOrientation() == LinearLayout.HORIZONTAL
				? new LinearLayout.LayoutParams(0, -2, 1f) : new LinearLayout.LayoutParams(-1, -2);
		lp.topMargin = dp(4);
		parent.addView(tv, lp);
		return tv;
	}

	/** An outlined text field; numeric fields take signed decimals. */
	protected TextInputEditText field(LinearLayout parent, String hint, boolean numeric) {
		TextInputLayout til = new TextInputLayout(this);
		til.setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_OUTLINE);
		til.setBoxStrokeColor(Theme.outline);
		til.setHint(hint);
		// The edit text is built with the layout's own context so that it takes the
		// TextInputLayout's styling. Numeric fields accept digits, a decimal point and a minus
		// sign.
		TextInputEditText et = new TextInputEditText(til.getContext());
		et.setTextColor(Theme.onSurface);
		et.setSingleLine(true);
		if (numeric) et.setInputType(InputType.TYPE_CLASS_NUMBER
				| InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
		til.addView(et, new LinearLayout.LayoutParams(-1, -2));
		LinearLayout.LayoutParams lp = parent.getOrientation() == LinearLayout.HORIZONTAL
				? new LinearLayout.LayoutParams(0, -2, 1f) : new LinearLayout.LayoutParams(-1, -2);
		lp.topMargin = dp(8);
		// The right margin keeps neighbouring fields in a row apart.
		if (parent.getOrientation() == LinearLayout.HORIZONTAL) lp.rightMargin = dp(6);
		parent.addView(til, lp);
		return et;
	}

	protected MaterialButton button(LinearLayout parent, String label, View.OnClickListener l) {
		MaterialButton b = new MaterialButton(this);
		b.setText(label);
		b.setAllCaps(false);
		b.setBackgroundTintList(ColorStateList.valueOf(Theme.primary));
		b.setTextColor(Theme.onPrimary);
		b.setOnClickListener(l);
		LinearLayout.LayoutParams lp = parent.getOrientation() == LinearLayout.HORIZONTAL
				? new LinearLayout.LayoutParams(0, -2, 1f) : new LinearLayout.LayoutParams(-1, -2);
		lp.topMargin = dp(8);
		// In a row, the minimum width and the side padding are reduced so that several buttons fit
		// on one line.
		if (parent.getOrientation() == LinearLayout.HORIZONTAL) {
			lp.rightMargin = dp(6);
			b.setMinWidth(0);
			b.setPadding(dp(4), 0, dp(4), 0);
		}
		parent.addView(b, lp);
		return b;
	}

	/** One-of-several outlined buttons; onPick gets the index of the one checked. */
	protected MaterialButtonToggleGroup segments(LinearLayout parent, String[] labels, int checked,
			java.util.function.IntConsumer onPick) {
		MaterialButtonToggleGroup group = new MaterialButtonToggleGroup(this);
		group.setSingleSelection(true);
		group.setSelectionRequired(true);
		for (int i = 0; i < labels.length; i++) {
			MaterialButton b = new MaterialButton(this, null,
					com.google.android.material.R.attr.materialButtonOutlinedStyle);
			b.setText(labels[i]);
			b.setId(View.generateViewId());
			// The tag holds the button's index, which the checked listener reads back to report to
			// onPick.
			b.setTag(i);
			b.setMinWidth(0);
			b.setPadding(dp(2), 0, dp(2), 0);
			group.addView(b, new LinearLayout.LayoutParams(0, -2, 1f));
			// The initial check happens before the listener is added, so it does not call onPick.
			// When checked is out of range, no button starts checked.
			if (i == checked) group.check(b.getId());
		}
		group.addOnButtonCheckedListener((g, id, isChecked) -> {
			// Only the newly checked button is reported; with selection required, the last checked
			// button cannot be unchecked.
			if (isChecked) onPick.accept((int) g.findViewById(id).getTag());
		});
		parent.addView(group, new LinearLayout.LayoutParams(-1, -2));
		return group;
	}

	/** Reads a number from a field; NaN when it is empty or not a number. */
	protected static double num(TextView tv) {
		try {
			// Surrounding spaces are trimmed, so " 3.5 " gives 3.5, while an empty field or "abc"
			// throws and yields NaN.
			return Double.parseDouble(String.valueOf(tv.getText()).trim());
		} catch (NumberFormatException e) {
			return Double.NaN;
		}
	}

	/** Authority of the app's FileProvider (declared in the manifest). */
	public static final String FILE_PROVIDER = "com.ralroza.myFileProvider";
	/**
	 * Set by takePhoto and cleared by photoResult; its path is saved under the key "pendingPhoto"
	 * and read back in onCreate.
	 */
	private File pendingPhoto;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingPhoto != null) outState.putString("pendingPhoto", pendingPhoto.getAbsolutePath());
	}

	/** Starts the system camera writing into a new cache file; see photoResult. */
	protected void takePhoto(int requestCode) {
		File dir = new File(getCacheDir(), "camera");
		dir.mkdirs();
		// The millisecond timestamp gives each capture its own file name inside cacheDir/camera.
		pendingPhoto = new File(dir, "photo_" + System.currentTimeMillis() + ".jpg");
		Intent it = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera app receives a FileProvider content Uri along with read and write grants, so
		// it can write into the app's private cache file.
		it.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, FILE_PROVIDER, pendingPhoto));
		it.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try {
			startActivityForResult(it, requestCode);
		} catch (ActivityNotFoundException e) {
			// When no camera app exists, pendingPhoto stays set; photoResult then returns null
			// because the file was never written.
			toast("没有可用的相机应用");
		}
	}

	/** The file the camera wrote, or null when none was taken. */
	protected Uri photoResult() {
		File f = pendingPhoto;
		pendingPhoto = null;
		// Consumes the pending file, so a second call returns null. A missing or empty file has
		// length 0, which also yields null.
		return f != null && f.length() > 0 ? Uri.fromFile(f) : null;
	}

	/** Opens the album for one or several items of the MIME type. */
	protected void pick(int requestCode, String mime, boolean multiple) {
		// CATEGORY_OPENABLE limits results to Uris that can be opened as streams, which decode
		// relies on.
		Intent it = new Intent(Intent.ACTION_GET_CONTENT).setType(mime).addCategory(Intent.CATEGORY_OPENABLE);
		it.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
		try {
			startActivityForResult(Intent.createChooser(it, "选择文件"), requestCode);
		} catch (ActivityNotFoundException e) {
			toast("没有可用的相册应用");
		}
	}

	/** The Uris an album result carries (one in data, several in ClipData). */
	protected static List<Uri> pickedUris(Intent data) {
		List<Uri> out = new ArrayList<>();
		if (data == null) return out;
		ClipData clip = data.getClipData();
		// When ClipData is present, data.getData is ignored; with neither, the list stays empty.
		if (clip != null) for (int i = 0; i < clip.getItemCount(); i++) out.add(clip.getItemAt(i).getUri());
		else if (data.getData() != null) out.add(data.getData());
		return out;
	}

	/** Decodes an image with its long side brought down to about maxSide; null if unreadable. */
	protected Bitmap decode(Uri uri, int maxSide) {
		try {
			byte[] bytes;
			// The whole stream is read into memory, so the same bytes can be decoded twice: once
			// for the bounds and once for the pixels.
			try (InputStream in = getContentResolver().openInputStream(uri)) {
				ByteArrayOutputStream buf = new ByteArrayOutputStream();
				byte[] chunk = new byte[16384];
				for (int n; (n = in.read(chunk)) > 0; ) buf.write(chunk, 0, n);
				bytes = buf.toByteArray();
			}
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(bytes, 0, bytes.length, o);
			o.inJustDecodeBounds = false;
			o.inSampleSize = 1;
			while (Math.max(o.outWidth, o.outHeight) / (o.inSampleSize * 2) >= maxSide) o.inSampleSize *= 2;
			Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, o);
			if (bmp == null) return null;
			float scale = (float) maxSide / Math.max(bmp.getWidth(), bmp.getHeight());
			// A scale of 1 or more means the decoded image already fits, so it is returned without
			// upscaling.
			if (scale >= 1) return bmp;
			// Continuing the example, a scale of 0.6 gives 1200×900. Math.max keeps a very thin
			// image at least 1 px wide or high.
			return Bitmap.createScaledBitmap(bmp, Math.max(1, Math.round(bmp.getWidth() * scale)),
					Math.max(1, Math.round(bmp.getHeight() * scale)), true);
		} catch (Exception | OutOfMemoryError e) {
			return null;
		}
	}

	/** Download/CH工具箱/, where the tools save their output. */
	public static File outputDir() {
		File dir = new File(Environment.getExternalStorageDirectory(), "Download/CH工具箱");
		// The result of mkdirs is not checked; the folder is returned either way.
		dir.mkdirs();
		return dir;
	}

	/** Shares a file through the system chooser. */
	protected void shareFile(File file, String mime) {
		Intent it = new Intent(Intent.ACTION_SEND).setType(mime);
		// getUriForFile throws when the file lies outside the paths configured for the
		// FILE_PROVIDER authority; only ActivityNotFoundException is caught here.
		it.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, FILE_PROVIDER, file));
		it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try {
			startActivity(Intent.createChooser(it, "分享"));
		} catch (ActivityNotFoundException e) {
			toast("没有可分享的应用");
		}
	}

	protected void toast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
}
