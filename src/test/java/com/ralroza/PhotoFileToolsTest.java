/*
 * Exercises the photo and file tools with native graphics. Pictures are painted into bitmaps,
 * saved as PNG files in the cache, and returned to each screen by answering its pending
 * startActivityForResult. The files the tools write are then read back and checked at the byte
 * level. The colour test covers album, camera and tap input, the scanner test parses the saved PDF
 * for pages and embedded JPEGs, and the GIF test checks frame delays and decodes frames with the
 * JVM's ImageIO. The large-file test creates sized files on external storage, scans them, opens
 * two and deletes one.
 */
package com.ralroza;

import static com.ralroza.utils.Screens.*;
import static com.ralroza.utils.ToolTestKit.find;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralroza.GIFu5236u4f5c.GifMakerActivity;
import com.ralroza.u5927u6587u4ef6u626bu63cf.LargeFileActivity;
import com.ralroza.u5927u6587u4ef6u626bu63cf.WaterBallScanView;
import com.ralroza.u6587u6863u8bc6u522b.DocumentScannerActivity;
import com.ralroza.u989cu8272u8bc6u522b.ColorRecognitionActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/** 拍照与文件工具: camera/album answered with images made here, files read back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoFileToolsTest {

	/** FileProvider keeps its roots in a static cache; each test has new storage folders. */
	@Before
	public void forgetFileProviderRoots() throws Exception {
		// sCache is a private static map in FileProvider; clearing it by reflection makes the next
		// lookup rebuild its roots from this test's folders.
		java.lang.reflect.Field f = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
		f.setAccessible(true);
		((java.util.Map<?, ?>) f.get(null)).clear();
	}

	/** A w×h image: left half `left`, right half `right`, saved as PNG. */
	private static Bitmap image(int w, int h, int left, int right) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		Paint p = new Paint();
		p.setColor(left);
		c.drawRect(0, 0, w / 2f, h, p);
		p.setColor(right);
		c.drawRect(w / 2f, 0, w, h, p);
		return b;
	}

	private static Uri save(Bitmap b, String name) throws Exception {
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		try (OutputStream os = new FileOutputStream(f)) {
			// PNG is lossless, so the quality of 100 has no effect and the pixels read back equal
			// the painted ones.
			b.compress(Bitmap.CompressFormat.PNG, 100, os);
		}
		return Uri.fromFile(f);
	}

	/** Answers the activity's last startActivityForResult with the given Uris. */
	private static void answer(Activity a, Uri... uris) {
		ShadowActivity sa = shadowOf(a);
		// Answers the most recent request, so each request must be answered before another is
		// started; the result is tied to that same request intent.
		Intent request = sa.getNextStartedActivityForResult().intent;
		// The first Uri is always the data. With more than one, all of them, the first included,
		// also go into ClipData as a multi-select result. An empty argument list throws.
		Intent data = new Intent().setData(uris[0]);
		if (uris.length > 1) {
			ClipData clip = ClipData.newRawUri("images", uris[0]);
			for (int i = 1; i < uris.length; i++) clip.addItem(new ClipData.Item(uris[i]));
			data.setClipData(clip);
		}
		sa.receiveResult(request, Activity.RESULT_OK, data);
		idle(100);
	}

	@Test
	public void colourReadFromAlbumCameraAndTap() throws Exception {
		ColorRecognitionActivity a = open(ColorRecognitionActivity.class);
		click(a, "相册");
		// Both halves are the same red, so one colour covers 100%; hex E5, 39, 35 is 229, 57, 53.
		answer(a, save(image(200, 100, 0xFFE53935, 0xFFE53935), "red.png"));
		String t = text(a);
		assertTrue(t, t.contains("HEX：#E53935\nRGB：229, 57, 53") && t.contains("色系：红"));
		assertTrue(t.contains("红  100%  #E53935"));

		click(a, "拍照");
		ShadowActivity sa = shadowOf(a);
		Intent capture = sa.getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// The camera request names its output Uri, and the test writes the photo there itself.
		Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try (OutputStream os = a.getContentResolver().openOutputStream(out)) {
			image(200, 100, 0xFF43A047, 0xFF1E88E5).compress(Bitmap.CompressFormat.PNG, 100, os);
		}
		// The result intent is null, so the activity has to read the photo from the output Uri it
		// chose.
		sa.receiveResult(capture, Activity.RESULT_OK, null);
		idle(100);
		t = text(a);
		assertTrue(t.contains("绿  50%") && t.contains("蓝  50%"));

		// A tap on the right quarter of the picture reads the blue half.
		ImageView iv = null;
		// Keeps the last ImageView in traversal order that holds a bitmap drawable, taken as the
		// shown picture.
		for (View v : all(root(a))) if (v instanceof ImageView && ((ImageView) v).getDrawable() instanceof android.graphics.drawable.BitmapDrawable) iv = (ImageView) v;
		// 0.75 of the width lies in the blue right half; hex 1E, 88, E5 is 30, 136, 229.
		float x = iv.getWidth() * 0.75f, y = iv.getHeight() / 2f;
		iv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		iv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		assertTrue(text(a).contains("HEX：#1E88E5\nRGB：30, 136, 229"));
	}

	/** A photo the camera takes while the page is recreated still reaches the new page. */
	@Test
	public void cameraPhotoReachesTheRecreatedPage() throws Exception {
		ActivityController<ColorRecognitionActivity> c = Robolectric.buildActivity(ColorRecognitionActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ColorRecognitionActivity.class)).setup();
		click(c.get(), "拍照");
		Intent capture = shadowOf(c.get()).getNextStartedActivityForResult().intent;
		Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try (OutputStream os = c.get().getContentResolver().openOutputStream(out)) {
			image(200, 100, 0xFF43A047, 0xFF1E88E5).compress(Bitmap.CompressFormat.PNG, 100, os);
		}
		// The photo is written before recreate and the result goes to the new instance from
		// c.get(), so the output location has to survive recreation.
		c.recreate();
		shadowOf(c.get()).receiveResult(capture, Activity.RESULT_OK, null);
		idle(100);
		String t = text(c.get());
		assertTrue(t, t.contains("绿  50%") && t.contains("蓝  50%"));
	}

	@Test
	public void twoAlbumImagesBecomeGreyTwoPagePdf() throws Exception {
		DocumentScannerActivity a = open(DocumentScannerActivity.class);
		click(a, "生成 PDF");
		// Generating with no pages shows the prompt instead.
		assertTrue(text(a).contains("请先添加页面"));
		click(a, "相册");
		answer(a, save(image(300, 400, Color.RED, Color.YELLOW), "p1.png"),
				save(image(300, 400, Color.BLUE, Color.WHITE), "p2.png"));
		assertTrue(text(a).contains("第 2 页"));
		assertFalse(text(a).contains("请先添加页面"));
		for (View v : all(root(a))) // each page label is as wide as its text
			if (v instanceof TextView && ((TextView) v).getText().toString().startsWith("  第 "))
				assertTrue(v.getWidth() >= ((TextView) v).getPaint().measureText(((TextView) v).getText().toString()));
		click(a, "生成 PDF");
		// Exactly one PDF is expected here, which relies on each test starting with fresh storage.
		File dir = new File(Environment.getExternalStorageDirectory(), "Download/CH工具箱");
		File[] pdfs = dir.listFiles((d, n) -> n.endsWith(".pdf"));
		assertEquals(1, pdfs.length);
		assertTrue(text(a).contains("已保存 2 页"));
		byte[] pdf = Files.readAllBytes(pdfs[0].toPath());
		// ISO-8859-1 maps each byte to one char, so string indices are byte offsets into pdf.
		String s = new String(pdf, "ISO-8859-1");
		assertTrue(s.startsWith("%PDF-") && s.contains("/Count 2"));
		int pages = 0, from = 0;
		while ((from = s.indexOf("/Type /Page ", from) + 1) > 0) pages++;
		assertEquals(2, pages);
		// Each page's JPEG decodes to grey pixels (r = g = b within JPEG noise).
		int jpegs = 0;
		// Each embedded JPEG runs from an FF D8 start marker to the next FF D9 end marker; the +2
		// includes the end marker itself.
		for (int i = s.indexOf("\u00ff\u00d8"); i >= 0; i = s.indexOf("\u00ff\u00d8", i + 2)) {
			int end = s.indexOf("\u00ff\u00d9", i) + 2;
			Bitmap b = BitmapFactory.decodeByteArray(Arrays.copyOfRange(pdf, i, end), 0, end - i);
			// (50, 200) and (250, 200) lie in the left and right halves of a 300×400 page, so both
			// source colours are checked.
			for (int[] p : new int[][]{{50, 200}, {250, 200}}) {
				int c = b.getPixel(p[0], p[1]);
				assertTrue(Math.abs(Color.red(c) - Color.green(c)) < 8 && Math.abs(Color.green(c) - Color.blue(c)) < 8);
			}
			jpegs++;
			i = end;
		}
		assertEquals(2, jpegs);
		// After saving, a share chooser is started.
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(a).getNextStartedActivity().getAction());
	}

	@Test
	public void threeFramesBecomeLoopingGif() throws Exception {
		GifMakerActivity a = open(GifMakerActivity.class);
		Bitmap gradient = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < 240; y++)
			for (int x = 0; x < 320; x++) gradient.setPixel(x, y, Color.rgb(x * 255 / 319, y * 255 / 239, 128));
		click(a, "选择图片");
		answer(a, save(gradient, "f1.png"));
		click(a, "生成 GIF");
		assertTrue(text(a).contains("至少需要两帧才能生成 GIF"));
		click(a, "选择图片");
		answer(a, save(image(320, 240, Color.BLUE, Color.BLUE), "f2.png"), save(image(320, 240, Color.GREEN, Color.RED), "f3.png"));
		// 150 ms per frame; GIF delays count hundredths of a second, so 15 is expected.
		type(a, "帧间隔", "150");
		click(a, "生成 GIF");
		waitFor(() -> text(a).contains("已保存"));
		File dir = new File(Environment.getExternalStorageDirectory(), "Download/CH工具箱");
		File gif = dir.listFiles((d, n) -> n.endsWith(".gif"))[0];
		byte[] bytes = Files.readAllBytes(gif.toPath());
		assertEquals("GIF89a", new String(bytes, 0, 6, "US-ASCII"));
		assertNotNull(BitmapFactory.decodeFile(gif.getAbsolutePath()));
		// Every graphic control block carries the 15/100 s delay.
		int delays = 0;
		// A graphic control extension starts 0x21 0xF9 with block size 4. After the packed byte at
		// i + 3, the delay sits little-endian at i + 4 and i + 5, and the bound keeps i + 5 inside
		// the array.
		for (int i = 0; i + 5 < bytes.length; i++)
			if ((bytes[i] & 0xFF) == 0x21 && (bytes[i + 1] & 0xFF) == 0xF9 && bytes[i + 2] == 4) {
				assertEquals(15, (bytes[i + 4] & 0xFF) | (bytes[i + 5] & 0xFF) << 8);
				delays++;
			}
		// One control block per frame, so three.
		assertEquals(3, delays);
		// The JVM's own GIF reader decodes all three frames to the pictured colours.
		try (ImageInputStream in = ImageIO.createImageInputStream(gif)) {
			ImageReader r = ImageIO.getImageReadersByFormatName("gif").next();
			r.setInput(in);
			assertEquals(3, r.getNumImages(true));
			// Integer division gives 160 * 255 / 319 = 127 and 60 * 255 / 239 = 64, so the
			// expected colour is (127, 64, 128).
			assertClose(Color.rgb(160 * 255 / 319, 60 * 255 / 239, 128), r.read(0).getRGB(160, 60));
			assertClose(Color.BLUE, r.read(1).getRGB(10, 10));
			// (300, 200) lies in the red right half of the third frame.
			assertClose(Color.RED, r.read(2).getRGB(300, 200));
		}
	}

	/**
	 * Compares the blue, green and red bytes (shifts 0, 8, 16) within 12 each to allow for palette
	 * quantisation; alpha is ignored. ImageIO's getRGB and Android colour ints share the ARGB
	 * layout.
	 */
	private static void assertClose(int expected, int actual) {
		for (int shift = 0; shift <= 16; shift += 8)
			assertTrue(Integer.toHexString(actual), Math.abs((expected >> shift & 0xFF) - (actual >> shift & 0xFF)) <= 12);
	}

	private static File sized(File root, String path, long mb) throws Exception {
		File f = new File(root, path);
		f.getParentFile().mkdirs();
		try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
			// setLength gives a file of mb mebibytes without writing any data; 60 becomes
			// 62,914,560 bytes, shown as 60.0 MB.
			raf.setLength(mb * 1024 * 1024);
		}
		return f;
	}

	private static void tapFile(Activity a, String name) {
		for (View v : all(root(a)))
			if (v instanceof TextView && String.valueOf(((TextView) v).getText()).startsWith(name + "\n")) v.performClick();
		idle(100);
	}

	@Test
	public void largeFilesListedBySourceAndDeleted() throws Exception {
		File root = Environment.getExternalStorageDirectory();
		sized(root, "Tencent/MicroMsg/Download/a.zip", 60);
		File apk = sized(root, "Download/b.apk", 20);
		sized(root, "DCIM/Camera/c.jpg", 15);
		sized(root, "Music/d.mp3", 12);
		sized(root, "Movies/e.mp4", 5);
		sized(root, "Documents/f.bin", 30);
		android.app.Application app = RuntimeEnvironment.getApplication();
		android.app.AppOpsManager ops = app.getSystemService(android.app.AppOpsManager.class);
		// MODE_DEFAULT for all-files access means access is not granted yet, so the first scan
		// must ask for it.
		shadowOf(ops).setMode("android:manage_external_storage", android.os.Process.myUid(),
				app.getPackageName(), android.app.AppOpsManager.MODE_DEFAULT);
		LargeFileActivity a = open(LargeFileActivity.class);
		click(a, "开始扫描");
		assertTrue(ShadowDialog.getLatestDialog().isShowing()); // asks for storage access first
		ShadowDialog.getLatestDialog().dismiss();
		shadowOf(app).grantPermissions(android.Manifest.permission.MANAGE_EXTERNAL_STORAGE);
		click(a, "开始扫描");
		// Five of the six files are listed; the 5 MB e.mp4 is left out.
		waitFor(() -> text(a).contains("共 5 个大文件"));
		List<String> drawn = new ArrayList<>(); // the finished scan's ball reads 100%
		// Only the scan ball's drawn text is recorded, to read its percentage.
		find(root(a), WaterBallScanView.class).draw(new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)) {
			@Override public void drawText(String s, float x, float y, Paint p) { drawn.add(s); }
		});
		assertTrue(drawn.toString(), drawn.contains("100%"));
		String t = text(a);
		// Each group header, with its count and size, sits directly above its file, and the groups
		// must follow this fixed order.
		assertTrue(t, t.indexOf("微信 · 1 个 · 60.0 MB\na.zip") < t.indexOf("下载 · 1 个 · 20.0 MB\nb.apk"));
		assertTrue(t.indexOf("下载") < t.indexOf("相机 · 1 个 · 15.0 MB\nc.jpg"));
		assertTrue(t.indexOf("相机") < t.indexOf("音乐 · 1 个 · 12.0 MB\nd.mp3"));
		assertTrue(t.indexOf("音乐") < t.indexOf("其他 · 1 个 · 30.0 MB\nf.bin"));
		assertFalse(t.contains("e.mp4"));
		// A tap opens a picture in the app's gallery and an archive with the system.
		tapFile(a, "c.jpg");
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(com.ralroza.u56feu5e93.ImageGalleryActivity.class.getName(), started.getComponent().getClassName());
		tapFile(a, "a.zip");
		started = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("application/zip", started.getType());
		for (View v : all(root(a)))
			if (v instanceof TextView && String.valueOf(((TextView) v).getText()).startsWith("b.apk"))
				((CheckBox) ((LinearLayout) v.getParent()).getChildAt(0)).setChecked(true);
		click(a, "删除所选");
		((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
				.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		idle(100);
		assertFalse(apk.exists());
		assertFalse(text(a).contains("b.apk"));
		// With b.apk removed, the total drops from 5 to 4.
		assertTrue(text(a).contains("共 4 个大文件"));
		// At a 500 MB threshold none of these files, 60 MB at most, qualifies.
		click(a, "500 MB");
		click(a, "开始扫描");
		waitFor(() -> text(a).contains("没有找到大于 500 MB 的文件"));
	}
}
