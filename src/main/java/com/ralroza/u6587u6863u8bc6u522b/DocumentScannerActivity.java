/*
 * 文档识别: photos or album images become pages, each enhanced to a scanned look: greyscale with
 * its levels stretched (the darkest and lightest 1% clipped), optionally thresholded to black and
 * white. Pages can be moved and deleted; 生成 PDF writes one A4 page per image (a JPEG drawn to
 * fit) under Download/CH工具箱/ and offers to share it.
 */
package com.ralroza.u6587u6863u8bc6u522b;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.ralroza.Theme;
import com.ralroza.utils.SimpleToolActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DocumentScannerActivity extends SimpleToolActivity {
	private static final int REQ_CAMERA = 1, REQ_ALBUM = 2;

	/**
	 * Pages hold the enhanced greyscale bitmaps. Black-and-white is applied only by render() when
	 * showing or saving, so turning the switch off restores the grey pages.
	 */
	private final List<Bitmap> pages = new ArrayList<>();
	private boolean blackWhite;
	private LinearLayout pageList;
	private TextView tvStatus;

	@Override
	protected String pageTitle() {
		return "文档识别";
	}

	@Override
	protected void buildContent(LinearLayout content) {
		LinearLayout r = row(content);
		button(r, "拍照", v -> takePhoto(REQ_CAMERA));
		button(r, "相册", v -> pick(REQ_ALBUM, "image/*", true));
		LinearLayout options = card(content, null);
		MaterialSwitch bw = new MaterialSwitch(this);
		bw.setText("黑白模式");
		bw.setTextColor(Theme.onSurface);
		bw.setOnCheckedChangeListener((b, checked) -> {
			blackWhite = checked;
			refresh();
		});
		options.addView(bw);
		button(options, "生成 PDF", v -> makePdf());
		tvStatus = text(options, "", 14, Theme.onSurfaceVariant);
		pageList = card(content, "页面");
		refresh();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Uri photo = requestCode == REQ_CAMERA ? photoResult() : null;
		if (resultCode != RESULT_OK) return;
		// A camera request adds only the photo Uri, while an album request adds every picked Uri.
		// Each image that decodes is enhanced and appended after the existing pages; each one that
		// fails shows a toast.
		List<Uri> uris = requestCode == REQ_CAMERA ? new ArrayList<>() : pickedUris(data);
		if (photo != null) uris.add(photo);
		for (Uri uri : uris) {
			Bitmap bmp = decode(uri, 1600);
			if (bmp == null) toast("无法读取图片");
			else pages.add(enhance(bmp));
		}
		tvStatus.setText("");
		refresh();
	}

	/** Greyscale with the 1%–99% range of the brightness stretched to black–white. */
	static Bitmap enhance(Bitmap src) {
		int w = src.getWidth(), h = src.getHeight();
		int[] px = new int[w * h];
		src.getPixels(px, 0, w, 0, 0, w, h);
		int[] hist = new int[256];
		for (int i = 0; i < px.length; i++) {
			int c = px[i];
			// Integer luma weights of 0.299, 0.587 and 0.114 scaled to sum to 1000, so g stays
			// within 0 to 255.
			int g = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
			px[i] = g;
			hist[g]++;
		}
		// cut is 1% of the pixel count. lo climbs from 0 while the darkest levels together stay
		// within cut, and hi falls from 255 the same way. For example 1,000,000 pixels give a cut
		// of 10,000.
		int lo = 0, hi = 255, cut = px.length / 100, acc = 0;
		while (lo < 255 && (acc += hist[lo]) <= cut) lo++;
		acc = 0;
		while (hi > 0 && (acc += hist[hi]) <= cut) hi--;
		for (int i = 0; i < px.length; i++) {
			// A linear stretch maps lo to 0 and hi to 255, clamping values outside. With lo 40 and
			// hi 200, grey 120 becomes 80 * 255 / 160 = 127. When hi - lo is under 16 (a nearly
			// flat image) the grey is left unchanged, which avoids a huge gain or a division by
			// zero.
			int g = hi - lo < 16 ? px[i] : Math.max(0, Math.min(255, (px[i] - lo) * 255 / (hi - lo)));
			px[i] = Color.rgb(g, g, g);
		}
		// The result is opaque grey; any source alpha is dropped.
		return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
	}

	/** The page as shown and saved: thresholded at mid-grey in black-and-white mode. */
	private Bitmap render(Bitmap page) {
		// The red channel is enough because enhance() wrote equal red, green and blue values. A
		// new bitmap is built on every call.
		if (!blackWhite) return page;
		int w = page.getWidth(), h = page.getHeight();
		int[] px = new int[w * h];
		page.getPixels(px, 0, w, 0, 0, w, h);
		for (int i = 0; i < px.length; i++) px[i] = Color.red(px[i]) < 128 ? Color.BLACK : Color.WHITE;
		return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
	}

	private void refresh() {
		// The first child of the card is kept and all rows below it are rebuilt. The row buttons
		// capture index, so rebuilding after every change keeps those indexes valid.
		pageList.removeViews(1, pageList.getChildCount() - 1);
		if (pages.isEmpty()) text(pageList, "还没有页面，请拍照或从相册添加", 14, Theme.onSurfaceVariant);
		for (int i = 0; i < pages.size(); i++) {
			final int index = i;
			LinearLayout line = row(pageList);
			ImageView thumb = new ImageView(this);
			thumb.setScaleType(ImageView.ScaleType.FIT_CENTER);
			thumb.setImageBitmap(render(pages.get(i)));
			line.addView(thumb, new LinearLayout.LayoutParams(dp(64), dp(88)));
			text(line, "  第 " + (i + 1) + " 页", 15, Theme.onSurface);
			small(line, "上移", () -> move(index, index - 1));
			small(line, "下移", () -> move(index, index + 1));
			small(line, "删除", () -> {
				pages.remove(index);
				refresh();
			});
		}
	}

	private void small(LinearLayout line, String label, Runnable action) {
		TextView b = button(line, label, v -> action.run());
		b.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
		b.setMinimumWidth(0);
	}

	private void move(int from, int to) {
		// An out-of-range target makes 上移 on the first page and 下移 on the last do nothing.
		if (to < 0 || to >= pages.size()) return;
		pages.add(to, pages.remove(from));
		refresh();
	}

	private void makePdf() {
		if (pages.isEmpty()) {
			tvStatus.setText("请先添加页面");
			return;
		}
		String name = "扫描_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA).format(new Date()) + ".pdf";
		File out = new File(outputDir(), name);
		List<Bitmap> images = new ArrayList<>();
		// Each page is rendered at save time, so the current switch state applies to the PDF.
		for (Bitmap p : pages) images.add(render(p));
		try (OutputStream os = new FileOutputStream(out)) {
			writePdf(images, os);
		} catch (IOException e) {
			tvStatus.setText("生成失败：" + e.getMessage());
			return;
		}
		tvStatus.setText("已保存 " + pages.size() + " 页：" + out.getAbsolutePath());
		shareFile(out, "application/pdf");
	}

	/** A PDF with one A4 page per image, each a JPEG scaled to fit and centred. */
	static void writePdf(List<Bitmap> images, OutputStream os) throws IOException {
		// The whole file is built in memory so that each object's byte offset is known for the
		// xref table; it is then copied to os once.
		ByteArrayOutputStream pdf = new ByteArrayOutputStream();
		List<Integer> offsets = new ArrayList<>();
		int n = images.size();
		ascii(pdf, "%PDF-1.4\n");
		StringBuilder kids = new StringBuilder();
		// Object 1 is the catalog and object 2 the page tree. Image i takes three objects: the
		// page is 3+3i, its content stream 4+3i and its image 5+3i. Two images give Kids "3 0 R 6
		// 0 R" and objects 1 to 8.
		for (int i = 0; i < n; i++) kids.append(3 + i * 3).append(" 0 R ");
		// offsets[k] is the byte offset of object k+1, so objects must be written in number order.
		offsets.add(pdf.size());
		ascii(pdf, "1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n");
		offsets.add(pdf.size());
		ascii(pdf, "2 0 obj\n<< /Type /Pages /Kids [" + kids + "] /Count " + n + " >>\nendobj\n");
		for (int i = 0; i < n; i++) {
			Bitmap b = images.get(i);
			int page = 3 + i * 3;
			// A4 is 595×842 pt, and the 555×802 box leaves a 20 pt margin on each side. A
			// 1200×1600 image gets scale min(0.4625, 0.50125) = 0.4625, is drawn 555×740 and is
			// placed at (20, 51).
			float scale = Math.min(555f / b.getWidth(), 802f / b.getHeight());
			float w = b.getWidth() * scale, h = b.getHeight() * scale;
			// The cm matrix stretches the image's unit square to w×h and moves it to the centred
			// origin. Locale.ROOT keeps '.' as the decimal point, and the string is ASCII, so its
			// length is its byte count.
			String draw = String.format(Locale.ROOT, "q %.2f 0 0 %.2f %.2f %.2f cm /Im0 Do Q",
					w, h, (595 - w) / 2, (842 - h) / 2);
			offsets.add(pdf.size());
			ascii(pdf, page + " 0 obj\n<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents "
					+ (page + 1) + " 0 R /Resources << /XObject << /Im0 " + (page + 2) + " 0 R >> >> >>\nendobj\n");
			offsets.add(pdf.size());
			ascii(pdf, (page + 1) + " 0 obj\n<< /Length " + draw.length() + " >>\nstream\n" + draw
					+ "\nendstream\nendobj\n");
			ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
			b.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
			offsets.add(pdf.size());
			ascii(pdf, (page + 2) + " 0 obj\n<< /Type /XObject /Subtype /Image /Width " + b.getWidth()
					+ " /Height " + b.getHeight() + " /ColorSpace /DeviceRGB /BitsPerComponent 8"
					+ " /Filter /DCTDecode /Length " + jpeg.size() + " >>\nstream\n");
			jpeg.writeTo(pdf);
			ascii(pdf, "\nendstream\nendobj\n");
		}
		int xref = pdf.size();
		// The table starts with a free entry for object 0, then has one 20-byte entry per object
		// in order. /Size counts entry 0 too, and startxref gives the byte where the table starts.
		StringBuilder sb = new StringBuilder("xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
		for (int off : offsets) sb.append(String.format(Locale.ROOT, "%010d 00000 n \n", off));
		sb.append("trailer\n<< /Size ").append(offsets.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
				.append(xref).append("\n%%EOF\n");
		ascii(pdf, sb.toString());
		pdf.writeTo(os);
	}

	private static void ascii(ByteArrayOutputStream out, String s) {
		// US-ASCII makes each character one byte, so pdf.size() stays a valid byte offset for the
		// xref table.
		byte[] b = s.getBytes(StandardCharsets.US_ASCII);
		out.write(b, 0, b.length);
	}
}
