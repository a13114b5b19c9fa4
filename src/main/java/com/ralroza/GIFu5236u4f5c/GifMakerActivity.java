/*
 * GIF制作: picked images, or frames taken at an interval from a picked video
 * (MediaMetadataRetriever), become an animated GIF with the chosen frame delay, output width and
 * looping. The GIF is encoded on a background thread under Download/CH工具箱/, then previewed
 * (animated where the platform decodes it) and can be shared.
 */
package com.ralroza.GIFu5236u4f5c;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.Matrix;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textfield.TextInputEditText;
import com.ralroza.Theme;
import com.ralroza.utils.SimpleToolActivity;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Frames live in the frames list and are touched only on the UI thread; video extraction and
 * encoding both run on one single-thread executor, so such jobs run one at a time in submission
 * order and hand results back through runOnUiThread.
 */
public class GifMakerActivity extends SimpleToolActivity {
	private static final int REQ_IMAGES = 1, REQ_VIDEO = 2;
	/**
	 * Caps the list: image picks stop decoding once it holds 100 frames, and video sampling stops
	 * when its own count plus the list's count reaches 100.
	 */
	private static final int MAX_FRAMES = 100;

	private final List<Bitmap> frames = new ArrayList<>();
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	private LinearLayout strip;
	private TextView tvFrames, tvStatus;
	private TextInputEditText etDelay, etWidth, etInterval;
	private MaterialSwitch swLoop;
	private MaterialButton btnMake;
	private ImageView preview;
	private File lastGif;

	@Override
	protected String pageTitle() {
		return "GIF制作";
	}

	@Override
	protected void buildContent(LinearLayout content) {
		LinearLayout r = row(content);
		button(r, "选择图片", v -> pick(REQ_IMAGES, "image/*", true));
		button(r, "选择视频", v -> pick(REQ_VIDEO, "video/*", false));
		button(r, "清空", v -> {
			frames.clear();
			refresh();
		});

		LinearLayout framesCard = card(content, null);
		tvFrames = text(framesCard, "", 15, Theme.onSurface);
		HorizontalScrollView scroll = new HorizontalScrollView(this);
		strip = new LinearLayout(this);
		scroll.addView(strip);
		// -1 is MATCH_PARENT: the thumbnail strip spans the card and is 80dp tall, scrolling
		// sideways as frames are added.
		framesCard.addView(scroll, new LinearLayout.LayoutParams(-1, dp(80)));

		LinearLayout settings = card(content, "参数");
		LinearLayout line = row(settings);
		// These defaults are also the fallbacks orDefault uses when a field reads as NaN.
		etDelay = field(line, "帧间隔（毫秒）", true);
		etDelay.setText("200");
		etWidth = field(line, "输出宽度（像素）", true);
		etWidth.setText("320");
		etInterval = field(settings, "视频抽帧间隔（毫秒）", true);
		etInterval.setText("500");
		swLoop = new MaterialSwitch(this);
		swLoop.setText("循环播放");
		swLoop.setTextColor(Theme.onSurface);
		swLoop.setChecked(true);
		settings.addView(swLoop);
		btnMake = button(settings, "生成 GIF", v -> make());
		tvStatus = text(settings, "", 14, Theme.onSurfaceVariant);

		LinearLayout result = card(content, "预览");
		preview = new ImageView(this);
		preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
		result.addView(preview, new LinearLayout.LayoutParams(-1, dp(240)));
		button(result, "分享", v -> {
			if (lastGif != null) shareFile(lastGif, "image/gif");
			else toast("请先生成 GIF");
		});
		refresh();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick returns here and leaves the frames unchanged.
		if (resultCode != RESULT_OK) return;
		List<Uri> uris = pickedUris(data);
		if (requestCode == REQ_IMAGES) {
			for (Uri uri : uris) {
				// Once the cap is reached the remaining uris are skipped without decoding, and a
				// null decode is dropped; with 98 frames and 5 picks, only 2 are added.
				Bitmap b = frames.size() < MAX_FRAMES ? decode(uri, 720) : null;
				if (b != null) frames.add(b);
			}
			refresh();
		} else if (requestCode == REQ_VIDEO && !uris.isEmpty()) {
			// The interval is held to at least 50 ms, so entering 10 samples every 50 ms.
			long interval = Math.max(50, (long) orDefault(num(etInterval), 500));
			tvStatus.setText("正在抽取视频帧…");
			Uri video = uris.get(0);
			worker.execute(() -> {
				List<Bitmap> got = videoFrames(video, interval);
				runOnUiThread(() -> {
					frames.addAll(got);
					tvStatus.setText(got.isEmpty() ? "无法读取视频" : "已抽取 " + got.size() + " 帧");
					refresh();
				});
			});
		}
	}

	/**
	 * Samples at 0, interval, 2×interval, … up to the duration; a 2300 ms clip at 500 ms yields
	 * frames at 0, 500, 1000, 1500 and 2000. getFrameAtTime takes microseconds, hence t * 1000.
	 */
	private List<Bitmap> videoFrames(Uri video, long intervalMs) {
		List<Bitmap> out = new ArrayList<>();
		MediaMetadataRetriever mmr = new MediaMetadataRetriever();
		try {
			mmr.setDataSource(this, video);
			String d = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			// With no duration in the metadata only the frame at t = 0 is tried.
			long duration = d == null ? 0 : Long.parseLong(d);
			for (long t = 0; t <= duration && out.size() + frames.size() < MAX_FRAMES; t += intervalMs) {
				Bitmap b = mmr.getFrameAtTime(t * 1000, MediaMetadataRetriever.OPTION_CLOSEST);
				if (b != null && Math.max(b.getWidth(), b.getHeight()) > 720) {
					// Shrinks the long side to 720; a 1920×1080 frame gets s = 0.375 and becomes
					// 720×405.
					float s = 720f / Math.max(b.getWidth(), b.getHeight());
					Bitmap scaled = Bitmap.createScaledBitmap(b, Math.max(1, Math.round(b.getWidth() * s)),
							Math.max(1, Math.round(b.getHeight() * s)), true);
					// createScaledBitmap can return the same bitmap, so the source is recycled
					// only when a new one was made.
					if (scaled != b) b.recycle();
					b = scaled;
				}
				if (b != null) out.add(b);
			}
		} catch (Exception ignored) {
			// An unreadable video gives no frames.
		} finally {
			try {
				// Release runs even after a failure, and its own exception is swallowed so the
				// frames gathered so far are still returned.
				mmr.release();
			} catch (Exception ignored) {
			}
		}
		// Frames gathered before an exception are kept, so a video that fails partway still yields
		// its earlier frames.
		return out;
	}

	private void refresh() {
		tvFrames.setText(frames.isEmpty() ? "还没有帧：选择图片或视频" : "共 " + frames.size() + " 帧");
		// The strip is rebuilt from scratch each time, so it always mirrors the list in order.
		strip.removeAllViews();
		for (Bitmap b : frames) {
			ImageView iv = new ImageView(this);
			iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			iv.setImageBitmap(b);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(64), dp(72));
			lp.rightMargin = dp(6);
			strip.addView(iv, lp);
		}
	}

	private static double orDefault(double v, double d) {
		return Double.isNaN(v) ? d : v;
	}

	private void make() {
		// Fewer than two frames stops here, before any file is created.
		if (frames.size() < 2) {
			tvStatus.setText("至少需要两帧才能生成 GIF");
			return;
		}
		int delay = (int) orDefault(num(etDelay), 200);
		int width = (int) orDefault(num(etWidth), 320);
		// GifEncoder rounds the delay to hundredths of a second, so 10 ms is the smallest step it
		// can store; 200 ms becomes 20.
		if (delay < 10 || delay > 10000 || width < 16 || width > 1080) {
			tvStatus.setText("帧间隔应为 10~10000 毫秒，宽度应为 16~1080 像素");
			return;
		}
		boolean loop = swLoop.isChecked();
		// The worker gets a copy, so clearing or adding frames while it encodes does not change
		// the list it iterates.
		List<Bitmap> input = new ArrayList<>(frames);
		btnMake.setEnabled(false);
		tvStatus.setText("正在生成…");
		File out = new File(outputDir(), "GIF_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA)
				.format(new Date()) + ".gif");
		worker.execute(() -> {
			String message;
			try (OutputStream os = new BufferedOutputStream(new FileOutputStream(out))) {
				Bitmap first = input.get(0);
				// Every frame shares the first frame's aspect ratio: width 320 and a 1280×720
				// first frame give height 180; other frames are letterboxed into that box by fit.
				int height = Math.max(1, Math.round((float) width * first.getHeight() / first.getWidth()));
				GifEncoder enc = new GifEncoder(os, width, height, delay, loop);
				for (Bitmap b : input) enc.addFrame(fit(b, width, height));
				enc.finish();
				message = "已保存：" + out.getAbsolutePath();
			} catch (Exception e) {
				// The partial file is removed, so out.exists() is false below and the preview
				// keeps its previous image.
				out.delete();
				message = "生成失败：" + e.getMessage();
			}
			// The lambda needs an effectively final copy of message.
			String done = message;
			runOnUiThread(() -> {
				btnMake.setEnabled(true);
				tvStatus.setText(done);
				if (out.exists()) show(out);
			});
		});
	}

	/** The frame scaled to fit width × height, centred on black. */
	private static Bitmap fit(Bitmap b, int width, int height) {
		Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(out);
		c.drawColor(Color.BLACK);
		// The smaller scale keeps the whole frame visible: a 720×720 frame in a 320×180 box gets s
		// = 0.25, is drawn 180×180 and shifted 70 px right, leaving black bars at the sides.
		float s = Math.min((float) width / b.getWidth(), (float) height / b.getHeight());
		Matrix m = new Matrix();
		m.setScale(s, s);
		m.postTranslate((width - b.getWidth() * s) / 2, (height - b.getHeight() * s) / 2);
		c.drawBitmap(b, m, new android.graphics.Paint(android.graphics.Paint.FILTER_BITMAP_FLAG));
		return out;
	}

	private void show(File gif) {
		lastGif = gif;
		try {
			// ImageDecoder exists from API 28; the drawable is started when it is Animatable so
			// the preview plays the loop.
			if (Build.VERSION.SDK_INT >= 28) {
				Drawable d = ImageDecoder.decodeDrawable(ImageDecoder.createSource(gif));
				preview.setImageDrawable(d);
				if (d instanceof Animatable) ((Animatable) d).start();
				return;
			}
		} catch (Exception ignored) {
			// Falls back to the first frame.
		}
		preview.setImageBitmap(BitmapFactory.decodeFile(gif.getAbsolutePath()));
	}

	@Override
	protected void onDestroy() {
		// Interrupts a running job and drops queued ones; a job still running may later post to
		// this finished activity.
		worker.shutdownNow();
		super.onDestroy();
	}
}
