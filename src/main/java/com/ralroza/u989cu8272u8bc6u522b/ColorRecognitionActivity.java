/*
 * 颜色识别: a photo (system camera) or an album image is shown; tapping a point reads the average
 * colour of a small square around it (the centre is read when an image arrives) and shows HEX, RGB,
 * HSV and the colour family. The image's main colours are listed, grouped by family, and the HEX
 * can be copied.
 */
package com.ralroza.u989cu8272u8bc6u522b;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralroza.Theme;
import com.ralroza.utils.SimpleToolActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ColorRecognitionActivity extends SimpleToolActivity {
	private static final int REQ_CAMERA = 1, REQ_ALBUM = 2;
	static final String[] FAMILIES = {"红", "橙", "黄", "绿", "青", "蓝", "紫", "粉", "棕", "黑", "白", "灰"};

	private Bitmap bitmap;
	private ImageView image;
	private View swatch;
	private TextView tvColor;
	private LinearLayout paletteList;
	private String hex;

	@Override
	protected String pageTitle() {
		return "颜色识别";
	}

	@Override
	protected void buildContent(LinearLayout content) {
		LinearLayout r = row(content);
		button(r, "拍照", v -> takePhoto(REQ_CAMERA));
		button(r, "相册", v -> pick(REQ_ALBUM, "image/*", false));

		LinearLayout card = card(content, "点按图片取色");
		image = new ImageView(this);
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		image.setAdjustViewBounds(true);
		image.setOnTouchListener((v, e) -> {
			if (bitmap != null && e.getAction() == MotionEvent.ACTION_UP) {
				float[] p = {e.getX(), e.getY()};
				Matrix inverse = new Matrix();
				image.getImageMatrix().invert(inverse);
				p[0] -= image.getPaddingLeft();
				p[1] -= image.getPaddingTop();
				inverse.mapPoints(p);
				read((int) p[0], (int) p[1]);
				v.performClick();
			}
			return true;
		});
		card.addView(image, new LinearLayout.LayoutParams(-1, dp(280)));

		LinearLayout info = card(content, "颜色信息");
		LinearLayout line = row(info);
		swatch = new View(this);
		line.addView(swatch, new LinearLayout.LayoutParams(dp(48), dp(48)));
		tvColor = text(line, "请先拍照或从相册选择图片", 15, Theme.onSurface);
		tvColor.setPadding(dp(12), 0, 0, 0);
		button(info, "复制 HEX", v -> {
			if (hex == null) return;
			((ClipboardManager) getSystemService(CLIPBOARD_SERVICE))
					.setPrimaryClip(ClipData.newPlainText("color", hex));
			toast("已复制 " + hex);
		});
		paletteList = card(content, "主要颜色");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Uri uri = requestCode == REQ_CAMERA ? photoResult() : null;
		if (resultCode != RESULT_OK) return;
		if (requestCode == REQ_ALBUM) {
			List<Uri> uris = pickedUris(data);
			uri = uris.isEmpty() ? null : uris.get(0);
		}
		Bitmap bmp = uri == null ? null : decode(uri, 1024);
		if (bmp == null) {
			toast("无法读取图片");
			return;
		}
		bitmap = bmp;
		image.setImageBitmap(bmp);
		read(bmp.getWidth() / 2, bmp.getHeight() / 2);
		listMainColours();
	}

	/** Reads the mean colour of the 5×5 square around (x, y) of the bitmap. */
	private void read(int x, int y) {
		if (x < 0 || y < 0 || x >= bitmap.getWidth() || y >= bitmap.getHeight()) return;
		long r = 0, g = 0, b = 0;
		int n = 0;
		for (int dy = -2; dy <= 2; dy++)
			for (int dx = -2; dx <= 2; dx++) {
				int px = x + dx, py = y + dy;
				if (px < 0 || py < 0 || px >= bitmap.getWidth() || py >= bitmap.getHeight()) continue;
				int c = bitmap.getPixel(px, py);
				r += Color.red(c);
				g += Color.green(c);
				b += Color.blue(c);
				n++;
			}
		int color = Color.rgb((int) (r / n), (int) (g / n), (int) (b / n));
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		hex = String.format(Locale.ROOT, "#%06X", color & 0xFFFFFF);
		GradientDrawable d = new GradientDrawable();
		d.setCornerRadius(dp(12));
		d.setColor(color);
		d.setStroke(dp(1), Theme.outlineVariant);
		swatch.setBackground(d);
		tvColor.setText(String.format(Locale.CHINA, "HEX：%s\nRGB：%d, %d, %d\nHSV：%.0f°, %.0f%%, %.0f%%\n色系：%s",
				hex, Color.red(color), Color.green(color), Color.blue(color),
				hsv[0], hsv[1] * 100, hsv[2] * 100, family(color)));
	}

	/** Shares of each family over a 64-px copy of the image, largest first, with the mean colour. */
	private void listMainColours() {
		paletteList.removeViews(1, paletteList.getChildCount() - 1);
		Bitmap small = Bitmap.createScaledBitmap(bitmap, 64, 64, true);
		long[][] sums = new long[FAMILIES.length][4];
		for (int y = 0; y < 64; y++)
			for (int x = 0; x < 64; x++) {
				int c = small.getPixel(x, y);
				long[] s = sums[indexOf(family(c))];
				s[0]++;
				s[1] += Color.red(c);
				s[2] += Color.green(c);
				s[3] += Color.blue(c);
			}
		List<Integer> order = new ArrayList<>();
		for (int i = 0; i < FAMILIES.length; i++) if (sums[i][0] > 0) order.add(i);
		order.sort((a, b) -> Long.compare(sums[b][0], sums[a][0]));
		for (int i : order) {
			long[] s = sums[i];
			int mean = Color.rgb((int) (s[1] / s[0]), (int) (s[2] / s[0]), (int) (s[3] / s[0]));
			LinearLayout line = row(paletteList);
			View chip = new View(this);
			chip.setBackgroundColor(mean);
			line.addView(chip, new LinearLayout.LayoutParams(dp(24), dp(24)));
			text(line, String.format(Locale.CHINA, "  %s  %.0f%%  #%06X", FAMILIES[i],
					s[0] * 100.0 / (64 * 64), mean & 0xFFFFFF), 14, Theme.onSurface);
		}
	}

	private static int indexOf(String family) {
		for (int i = 0; i < FAMILIES.length; i++) if (FAMILIES[i].equals(family)) return i;
		return FAMILIES.length - 1;
	}

	/** The colour family of a colour by its hue, saturation and value. */
	static String family(int color) {
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		float h = hsv[0], s = hsv[1], v = hsv[2];
		if (v < 0.18f) return "黑";
		if (s < 0.15f) return v > 0.85f ? "白" : "灰";
		if ((h < 45 || h >= 345) && v < 0.55f) return "棕";
		if (h >= 345 || h < 15) return s < 0.45f && v > 0.75f ? "粉" : "红";
		if (h < 45) return "橙";
		if (h < 70) return "黄";
		if (h < 160) return "绿";
		if (h < 195) return "青";
		if (h < 255) return "蓝";
		if (h < 290) return "紫";
		return "粉";
	}
}
