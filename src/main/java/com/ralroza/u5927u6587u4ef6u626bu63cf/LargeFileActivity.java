/*
 * 大文件扫描: with storage access granted, walks external storage on a background thread while
 * WaterBallScanView shows the progress, then lists every file at or above the chosen size grouped by
 * source (微信, QQ, 下载, 相机, 视频, 音乐, 其他, from their folders or types), largest first. Files
 * can be selected and deleted after a confirmation; a tap opens one in the app's own viewers
 * (InternalPreview) when its type has one, else with the system's viewer.
 */
package com.ralroza.u5927u6587u4ef6u626bu63cf;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.webkit.MimeTypeMap;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.ralroza.Theme;
import com.ralroza.utils.InternalPreview;
import com.ralroza.utils.SimpleToolActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Scans on one worker thread and hands the sorted list back to the UI thread. found and selected
 * carry the page's state between scans and deletes.
 */
public class LargeFileActivity extends SimpleToolActivity {
	/**
	 * Sets the display order of the groups in showResults. sourceOf returns one of these strings,
	 * and a file it cannot place lands in the last one.
	 */
	static final String[] SOURCES = {"微信", "QQ", "下载", "相机", "视频", "音乐", "其他"};
	/**
	 * Threshold choices; the segment index maps straight into this array.
	 */
	private static final int[] SIZES_MB = {10, 50, 100, 500};
	/**
	 * Request code matched again in onRequestPermissionsResult.
	 */
	private static final int REQ_STORAGE = 7;

	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	/**
	 * Scan results, largest first; finishScan replaces them as a whole and deletes shrink them.
	 */
	private final List<File> found = new ArrayList<>();
	/**
	 * Files ticked in the list; cleared when a scan starts. The LinkedHashSet keeps them in tick
	 * order for the delete loop.
	 */
	private final Set<File> selected = new LinkedHashSet<>();
	private int thresholdMb = SIZES_MB[0];
	/**
	 * scanning blocks overlapping scans. waitingForAccess is set when the user goes off to grant
	 * access, so the return to this page can start the scan.
	 */
	private boolean scanning, waitingForAccess;
	private WaterBallScanView ball;
	private MaterialButton btnScan;
	private TextView tvSummary;
	private LinearLayout resultList;

	@Override
	protected String pageTitle() {
		return "大文件扫描";
	}

	@Override
	protected void buildContent(LinearLayout content) {
		LinearLayout top = card(content, null);
		ball = new WaterBallScanView(this);
		top.addView(ball, new LinearLayout.LayoutParams(-1, dp(220)));
		text(top, "文件大小不小于", 14, Theme.onSurfaceVariant);
		String[] labels = new String[SIZES_MB.length];
		for (int i = 0; i < SIZES_MB.length; i++) labels[i] = SIZES_MB[i] + " MB";
		segments(top, labels, 0, i -> thresholdMb = SIZES_MB[i]);
		LinearLayout r = row(top);
		btnScan = button(r, "开始扫描", v -> startScan());
		button(r, "删除所选", v -> confirmDelete());
		tvSummary = text(top, "", 14, Theme.onSurfaceVariant);
		resultList = card(content, "扫描结果");
	}

	private boolean hasAccess() {
		if (Build.VERSION.SDK_INT >= 30)
			return Environment.isExternalStorageManager(Environment.getExternalStorageDirectory());
		return checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
	}

	private void startScan() {
		if (scanning) return;
		// Without access no scan starts here; askAccess arranges for one to start once access is
		// granted.
		if (!hasAccess()) {
			askAccess();
			return;
		}
		scanning = true;
		btnScan.setEnabled(false);
		selected.clear();
		ball.startScan();
		ball.setStatusText("正在扫描…");
		tvSummary.setText("");
		// Computed as a long to compare with File.length(). 100 MB gives 104,857,600 bytes, and a
		// file of exactly that size counts.
		long minBytes = thresholdMb * 1024L * 1024L;
		// Read on the UI thread and also passed to finishScan, so sourceOf strips the same prefix.
		File root = Environment.getExternalStorageDirectory();
		worker.execute(() -> {
			List<File> result = new ArrayList<>();
			File[] top = root.listFiles();
			int n = top == null ? 0 : top.length;
			for (int i = 0; i < n; i++) {
				String name = top[i].getName();
				// name and progress are per-iteration copies, so each posted runnable shows its
				// own entry and value.
				runOnUiThread(() -> ball.setStatusText("正在扫描 " + name));
				walk(top[i], minBytes, result);
				// Progress counts top-level entries, not files. With 4 entries under the root it
				// steps 25, 50, 75, 100, however large each folder is.
				int progress = (i + 1) * 100 / n;
				runOnUiThread(() -> ball.setProgress(progress));
			}
			// Largest first; lengths are read again for each comparison.
			result.sort((a, b) -> Long.compare(b.length(), a.length()));
			runOnUiThread(() -> finishScan(result, root));
		});
	}

	/**
	 * Depth-first walk. A directory whose listFiles returns null is skipped silently, and any
	 * non-directory at or above minBytes is kept.
	 */
	private static void walk(File f, long minBytes, List<File> out) {
		if (f.isDirectory()) {
			File[] children = f.listFiles();
			if (children != null) for (File c : children) walk(c, minBytes, out);
		} else if (f.length() >= minBytes) {
			out.add(f);
		}
	}

	private void finishScan(List<File> result, File root) {
		scanning = false;
		btnScan.setEnabled(true);
		// Sets the ball to full even when the root listed no entries and no progress was posted.
		ball.setProgress(100);
		ball.stopScan();
		ball.setStatusText("扫描完成");
		found.clear();
		found.addAll(result);
		showResults(root);
	}

	private void showResults(File root) {
		// Keeps the card's first child and removes the previous rows.
		resultList.removeViews(1, resultList.getChildCount() - 1);
		if (found.isEmpty()) {
			tvSummary.setText("没有找到大于 " + thresholdMb + " MB 的文件");
			return;
		}
		long total = 0;
		for (File f : found) total += f.length();
		tvSummary.setText(String.format(Locale.CHINA, "共 %d 个大文件，%s", found.size(), size(total)));
		// One pass over found per source. Because found is sorted, each group lists its largest
		// file first, and groups with no files are left out.
		for (String source : SOURCES) {
			List<File> files = new ArrayList<>();
			long sum = 0;
			for (File f : found)
				if (source.equals(sourceOf(root, f))) {
					files.add(f);
					sum += f.length();
				}
			if (files.isEmpty()) continue;
			text(resultList, String.format(Locale.CHINA, "%s · %d 个 · %s", source, files.size(), size(sum)),
					15, Theme.primary).setPadding(0, dp(10), 0, 0);
			for (File f : files) {
				LinearLayout line = row(resultList);
				MaterialCheckBox cb = new MaterialCheckBox(this);
				// The tick is restored from selected, so the remaining ticks survive the rebuild
				// after a delete.
				cb.setChecked(selected.contains(f));
				cb.setOnCheckedChangeListener((b, checked) -> {
					if (checked) selected.add(f);
					else selected.remove(f);
				});
				line.addView(cb);
				TextView tv = text(line, f.getName() + "\n" + size(f.length()) + " · " + f.getParent(), 14, Theme.onSurface);
				tv.setOnClickListener(v -> open(f));
			}
		}
	}

	/** Source of a file from its folder under the storage root, then from its type. */
	static String sourceOf(File root, File f) {
		// Strips the root prefix by length and lowercases, so <root>/DCIM/a.mp4 becomes
		// /dcim/a.mp4; Math.min keeps a path shorter than the root from overrunning.
		String path = f.getAbsolutePath().substring(Math.min(f.getAbsolutePath().length(),
				root.getAbsolutePath().length())).toLowerCase(Locale.ROOT);
		// A leading slash lets the top-level folder tests below match.
		if (!path.startsWith("/")) path = "/" + path;
		// These folders are matched anywhere in the path and are tested first, so they win over
		// every later folder and type rule.
		if (path.contains("/tencent/micromsg/") || path.contains("/com.tencent.mm/") || path.contains("/wechat/")
				|| path.contains("/weixin/")) return "微信";
		if (path.contains("/tencent/qq") || path.contains("/com.tencent.mobileqq/") || path.contains("/tencent/tim/"))
			return "QQ";
		// Download and DCIM count only directly under the root. Rules run in order, so /dcim/a.mp4
		// is 相机, not 视频.
		if (path.startsWith("/download/")) return "下载";
		if (path.startsWith("/dcim/")) return "相机";
		// The extension comes from the file URI. A name without one gives an empty string, which
		// matches none of the lists below.
		String ext = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(f).toString()).toLowerCase(Locale.ROOT);
		String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		// Video is tested before audio. Either the folder, a video MIME prefix or the extension
		// list places a file here.
		if (path.startsWith("/movies/") || (mime != null && mime.startsWith("video/"))
				|| ext.matches("mp4|mkv|avi|mov|3gp|flv|wmv|webm|ts")) return "视频";
		if (path.startsWith("/music/") || (mime != null && mime.startsWith("audio/"))
				|| ext.matches("mp3|flac|wav|aac|m4a|ogg|ape|amr")) return "音乐";
		return "其他";
	}

	/**
	 * Binary units: 1,610,612,736 bytes shows as "1.50 GB", and anything below 1 GiB shows in MB
	 * with one decimal, so 52,428,800 bytes is "50.0 MB".
	 */
	static String size(long bytes) {
		if (bytes >= 1L << 30) return String.format(Locale.ROOT, "%.2f GB", bytes / (double) (1L << 30));
		return String.format(Locale.ROOT, "%.1f MB", bytes / (double) (1L << 20));
	}

	private void confirmDelete() {
		if (selected.isEmpty()) {
			toast("请先选择要删除的文件");
			return;
		}
		long sum = 0;
		// Sizes are read before deletion for the confirmation message.
		for (File f : selected) sum += f.length();
		new MaterialAlertDialogBuilder(this)
				.setTitle("删除文件")
				.setMessage(String.format(Locale.CHINA, "确定删除选中的 %d 个文件（%s）吗？删除后无法恢复。",
						selected.size(), size(sum)))
				.setNegativeButton("取消", null)
				.setPositiveButton("删除", (d, w) -> {
					int deleted = 0;
					// Iterates a copy because selected changes inside the loop.
					for (File f : new ArrayList<>(selected)) {
						// A file that is already gone also counts as deleted; one that still
						// exists after a failed delete stays listed and ticked.
						if (f.delete() || !f.exists()) {
							found.remove(f);
							selected.remove(f);
							deleted++;
						}
					}
					toast(deleted == 0 ? "删除失败" : "已删除 " + deleted + " 个文件");
					// Rebuilds the list from the storage root with the remaining files.
					showResults(Environment.getExternalStorageDirectory());
				})
				.show();
	}

	/** Opens the file in the app's viewer for its type, else with the system's viewer. */
	private void open(File f) {
		// When InternalPreview.open returns true it has taken the file; only otherwise is a system
		// viewer sought.
		if (InternalPreview.open(this, f.getAbsolutePath(), f.getName())) return;
		String ext = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(f).toString()).toLowerCase(Locale.ROOT);
		String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		Intent it = new Intent(Intent.ACTION_VIEW);
		it.setDataAndType(FileProvider.getUriForFile(this, FILE_PROVIDER, f), mime == null ? "*/*" : mime);
		it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try {
			startActivity(it);
		} catch (ActivityNotFoundException e) {
			toast("没有可打开此文件的应用");
		}
	}

	private void askAccess() {
		new MaterialAlertDialogBuilder(this)
				.setTitle("需要存储权限")
				.setMessage("扫描大文件需要访问手机存储，请在接下来的页面中允许。")
				.setNegativeButton("取消", null)
				.setPositiveButton("去授权", (d, w) -> {
					// Set before leaving the page, so onResume starts the scan once the user
					// returns with access.
					waitingForAccess = true;
					if (Build.VERSION.SDK_INT >= 30) {
						// Opens the all-files access screen for this package; if no activity
						// handles it, the general list screen is opened.
						Intent it = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
								Uri.parse("package:" + getPackageName()));
						try {
							startActivity(it);
						} catch (ActivityNotFoundException e) {
							startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
						}
					} else {
						// Below API 30 the runtime request reports back in
						// onRequestPermissionsResult under REQ_STORAGE.
						requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
								Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQ_STORAGE);
					}
				})
				.show();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Handles the return from the settings screen, which sends no result callback.
		if (waitingForAccess && hasAccess()) {
			waitingForAccess = false;
			startScan();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
		super.onRequestPermissionsResult(requestCode, permissions, results);
		// Scans only if access is now granted; a denial leaves the page idle.
		if (requestCode == REQ_STORAGE && hasAccess()) {
			waitingForAccess = false;
			startScan();
		}
	}

	@Override
	protected void onDestroy() {
		// Stops the worker from taking tasks and interrupts it.
		worker.shutdownNow();
		super.onDestroy();
	}
}
