package com.ralroza.u6a21u578bu9884u89c8;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.ralroza.ContainerTransition;
import com.ralroza.Icons;
import com.ralroza.Theme;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ModelListPage extends FrameLayout {

	public static final int FONT_H1 = 22;
	public static final int FONT_H2 = 18;
	public static final int FONT_H3 = 16;
	public static final int FONT_H4 = 14;
	public static final int FONT_H5 = 10;

	private static final String PREFS = "model_list_prefs";
	private static final String KEY_LIST = "model_list_data";

	private static final char SEP = '\u0001';

	private static final String[] SUPPORTED_EXTENSIONS = {
		"skp", "3dm", "gltf", "glb", "obj",
		"fbx", "stl", "ply", "dae", "3ds", "3mf", "usdz",
		"dwg", "dxf"
	};
	private static final String SUPPORTED_HINT_SHORT =
		"skp / gltf / fbx / stl / dwg / dxf 等 14 种";

	private final Context ctx;
	private ModelAdapter adapter;
	private RecyclerView recycler;
	private LinearLayout emptyView;
	private final List<ModelItem> items = new ArrayList<>();
	private final LruCache<String, Bitmap> thumbCache = new LruCache<>(50);

	private boolean selectionMode = false;
	private final List<String> selectedPaths = new ArrayList<>();
	private final SharedPreferences prefs;
	private ActivityResultLauncher<Intent> pickLauncher;
	private ItemTouchHelper touchHelper;
	private LinearLayout topBar;
	private MaterialCardView backBtn;
	private TextView titleView;
	private MaterialCardView deleteBtn;
	private MaterialCardView switchViewBtn;
	private ExtendedFloatingActionButton fab;
	private final float density;

	// 方格模式开关：true = 方格模式，false = 列表模式
	private boolean isGridMode = false;

	public ModelListPage(Context ctx) {
		this(ctx, null);
	}

	public ModelListPage(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		this.ctx = ctx;
		this.density = ctx.getResources().getDisplayMetrics().density;
		this.prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		try { Theme.init(ctx); } catch (Exception ignored) {}
		// 读取上次的视图模式（默认为 false，也就是列表模式）
		this.isGridMode = prefs.getBoolean(KEY_VIEW_MODE, false);
		registerLauncher();
		loadData();
		buildUI();
	}

	private int dp(float dp) {
		return (int) (dp * density + 0.5f);
	}

	private int withAlpha(int color, float alphaRatio) {
		int a = Math.round(Color.alpha(color) * alphaRatio);
		return Color.argb(a, Color.red(color), Color.green(color), Color.blue(color));
	}

	private void registerLauncher() {
		try {
			if (ctx instanceof ComponentActivity) {
				ComponentActivity activity = (ComponentActivity) ctx;
				pickLauncher = activity.registerForActivityResult(
					new ActivityResultContracts.StartActivityForResult(),
					result -> {
						if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
							onPickResult(result.getData());
						}
					}
				);
			}
		} catch (Exception ignored) {}
	}

	public boolean handleBackPressed() {
		if (selectionMode) {
			exitSelection();
			return true;
		}
		return false;
	}

	public void refreshList() {
		// MainActivity may have prepended records while this page was hidden
		loadData();
		if (emptyView != null) updateEmptyState();
		thumbCache.evictAll();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	private static final int THUMB_SIZE_DP = 44;
	private static final int FAB_HEIGHT_DP = 56;
	private static final int CARD_PADDING_DP = 18;

	private static final int ICON_SIZE_DP = 24;
	private static final int TOP_BTN_SIZE_DP = 40;

	private static final int CORNER_SMALL_DP = 4;
	private static final int CORNER_LARGE_DP = 20;

	private static final int GRID_THUMB_MIN_HEIGHT_DP = 100;
	private static final int GRID_THUMB_MAX_HEIGHT_DP = 280;
	private static final int GRID_NO_THUMB_HEIGHT_DP = 140;
	private static final int LIST_GAP_DP = 2;
	private static final int LIST_ITEM_MIN_HEIGHT_DP = 72;
	private static final int LIST_ITEM_PADDING_H_DP = 16;

	// 动画 payload
	private static final Object PAYLOAD_SELECTION = new Object();
	private static final Object PAYLOAD_MODE = new Object();

	private static final String KEY_VIEW_MODE = "view_mode";

	private void buildUI() {
		setBackgroundColor(Theme.background);

		LinearLayout root = new LinearLayout(ctx);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Theme.background);
		addView(root, new FrameLayout.LayoutParams(-1, -1));

		topBar = new LinearLayout(ctx);
		topBar.setOrientation(LinearLayout.HORIZONTAL);
		topBar.setGravity(Gravity.CENTER_VERTICAL);
		topBar.setBackgroundColor(Theme.background);
		topBar.setPadding(dp(8), dp(8), dp(8), dp(8));
		root.addView(topBar, new LinearLayout.LayoutParams(-1, -2));

		backBtn = createIconBtn("arrow_back", Theme.onSurface, Theme.surfaceContainerHigh);
		backBtn.setOnClickListener(v -> {
			if (selectionMode) {
				exitSelection();
			} else if (ctx instanceof Activity) {
				((Activity) ctx).finish();
			}
		});
		topBar.addView(backBtn);

		titleView = new TextView(ctx);
		titleView.setText("模型预览");
		titleView.setTextSize(FONT_H1);
		titleView.setTextColor(Theme.onBackground);
		titleView.setTypeface(Typeface.DEFAULT_BOLD);
		LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(0, -2, 1);
		titleLp.leftMargin = dp(8);
		titleView.setLayoutParams(titleLp);
		topBar.addView(titleView);

		// 视图切换按钮，图标随当前模式变化
		switchViewBtn = createIconBtn(isGridMode ? "format_list_numbered" : "grid_view", Theme.onSurfaceVariant,
									  Theme.surfaceContainerHigh);
		switchViewBtn.setOnClickListener(v -> toggleViewMode());
		topBar.addView(switchViewBtn);

		deleteBtn = createIconBtn("delete", Theme.onErrorContainer, Theme.errorContainer);
		deleteBtn.setOnClickListener(v -> confirmDelete());
		deleteBtn.setVisibility(GONE);
		topBar.addView(deleteBtn);

		FrameLayout listContainer = new FrameLayout(ctx);
		root.addView(listContainer, new LinearLayout.LayoutParams(-1, 0, 1));

		recycler = new RecyclerView(ctx);
		recycler.setLayoutManager(createLayoutManager());
		updateRecyclerPadding();
		recycler.setClipToPadding(false);
		recycler.setBackgroundColor(Theme.background);
		recycler.setOverScrollMode(OVER_SCROLL_NEVER);
		listContainer.addView(recycler, new FrameLayout.LayoutParams(-1, -1));
		adapter = new ModelAdapter();
		recycler.setAdapter(adapter);
		setupDragAndDrop();

		emptyView = new LinearLayout(ctx);
		emptyView.setOrientation(LinearLayout.VERTICAL);
		emptyView.setGravity(Gravity.CENTER);
		emptyView.setPadding(dp(16), dp(40), dp(16), dp(40));

		ImageView emptyIcon = new ImageView(ctx);
		emptyIcon.setImageDrawable(Icons.getDrawable(ctx, "all_inbox", Theme.onSurfaceVariant));
		emptyIcon.setLayoutParams(new LinearLayout.LayoutParams(dp(48), dp(48)));
		emptyView.addView(emptyIcon);

		TextView emptyTitle = new TextView(ctx);
		emptyTitle.setText("还没有导入文件");
		emptyTitle.setTextSize(FONT_H3);
		emptyTitle.setTextColor(Theme.onSurface);
		emptyTitle.setTypeface(Typeface.DEFAULT_BOLD);
		emptyTitle.setGravity(Gravity.CENTER);
		emptyTitle.setPadding(0, dp(12), 0, 0);
		emptyView.addView(emptyTitle);

		TextView emptyHint = new TextView(ctx);
		emptyHint.setText("点击右下角按钮导入 3D 模型或 CAD 文件\n支持 skp / gltf / fbx / stl / dwg / dxf 等 14 种");
		emptyHint.setTextSize(FONT_H5);
		emptyHint.setTextColor(Theme.onSurfaceVariant);
		emptyHint.setGravity(Gravity.CENTER);
		emptyHint.setLineSpacing(0, 1.3f);
		emptyHint.setPadding(0, dp(4), 0, 0);
		emptyView.addView(emptyHint);

		listContainer.addView(emptyView);
		updateEmptyState();

		fab = new ExtendedFloatingActionButton(ctx);
		fab.setText("导入文件");
		fab.setTextSize(FONT_H4);
		fab.setTextColor(Theme.onTertiaryContainer);
		fab.setBackgroundTintList(ColorStateList.valueOf(Theme.tertiaryContainer));
		fab.setIcon(Icons.getDrawable(ctx, "add", Theme.onTertiaryContainer));
		fab.setIconTint(ColorStateList.valueOf(Theme.onTertiaryContainer));
		fab.setCornerRadius(dp(20));

		FrameLayout.LayoutParams fabLp = new FrameLayout.LayoutParams(-2, dp(FAB_HEIGHT_DP));
		fabLp.gravity = Gravity.BOTTOM | Gravity.END;
		fabLp.setMargins(0, 0, dp(16), dp(32));
		fab.setLayoutParams(fabLp);

		ViewCompat.setOnApplyWindowInsetsListener(fab, (view, insets) -> {
			int navBarHeight = insets.getInsets(
				WindowInsetsCompat.Type.navigationBars()).bottom;
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
			lp.bottomMargin = Math.max(dp(32), navBarHeight + dp(16));
			view.setLayoutParams(lp);
			return insets;
		});

		fab.setOnClickListener(v -> pickFiles());
		addView(fab);

		updateTopBar();
	}

	private RecyclerView.LayoutManager createLayoutManager() {
		if (isGridMode) {
			StaggeredGridLayoutManager staggered =
				new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
			staggered.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_MOVE_ITEMS_BETWEEN_SPANS);
			return staggered;
		}
		return new LinearLayoutManager(ctx);
	}

	private void updateRecyclerPadding() {
		if (recycler == null) return;
		if (isGridMode) {
			recycler.setPadding(dp(6), dp(6), dp(6), dp(120));
		} else {
			recycler.setPadding(dp(16), dp(8), dp(16), dp(120));
		}
	}

	private void toggleViewMode() {
		isGridMode = !isGridMode;
		prefs.edit().putBoolean(KEY_VIEW_MODE, isGridMode).apply();

		// 切换按钮图标
		setIcon(switchViewBtn, isGridMode ? "format_list_numbered" : "grid_view", Theme.onSurfaceVariant);

		recycler.setLayoutManager(createLayoutManager());
		updateRecyclerPadding();

		// 关键：强制重新绑定所有 ViewHolder，让它们按照当前模式重建布局
		adapter.notifyDataSetChanged();

		// 从顶部开始显示
		recycler.scrollToPosition(0);
	}

	private void updateEmptyState() {
		emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
	}

	private MaterialCardView createIconBtn(String iconName, int iconColor, int bgColor) {
		MaterialCardView card = new MaterialCardView(ctx);
		card.setCardBackgroundColor(bgColor);
		card.setRadius(dp(20));
		card.setCardElevation(0);
		card.setStrokeWidth(0);
		card.setClickable(true);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
			dp(TOP_BTN_SIZE_DP), dp(TOP_BTN_SIZE_DP));
		lp.leftMargin = dp(4);
		lp.rightMargin = dp(4);
		card.setLayoutParams(lp);
		ImageView iv = new ImageView(ctx);
		iv.setImageDrawable(Icons.getDrawable(ctx, iconName, iconColor));
		FrameLayout.LayoutParams ivLp = new FrameLayout.LayoutParams(dp(ICON_SIZE_DP), dp(ICON_SIZE_DP));
		ivLp.gravity = Gravity.CENTER;
		iv.setLayoutParams(ivLp);
		card.addView(iv);
		return card;
	}

	private void setIcon(MaterialCardView card, String iconName, int iconColor) {
		if (card.getChildCount() > 0) {
			ImageView iv = (ImageView) card.getChildAt(0);
			iv.setImageDrawable(Icons.getDrawable(ctx, iconName, iconColor));
		}
	}

	private void updateTopBar() {
		if (selectionMode) {
			setIcon(backBtn, "close", Theme.onSurface);
			titleView.setText("已选 " + selectedPaths.size() + " 个");
			switchViewBtn.setVisibility(GONE);
			deleteBtn.setVisibility(VISIBLE);
			// FAB 缩小淡出
			fab.animate()
					.scaleX(0f).scaleY(0f).alpha(0f)
					.setDuration(200)
					.setInterpolator(new AccelerateInterpolator())
					.start();
		} else {
			setIcon(backBtn, "arrow_back", Theme.onSurface);
			titleView.setText("模型预览");
			switchViewBtn.setVisibility(VISIBLE);
			deleteBtn.setVisibility(GONE);
			// FAB 恢复
			fab.animate()
					.scaleX(1f).scaleY(1f).alpha(1f)
					.setDuration(200)
					.start();
		}
	}

	private void exitSelection() {
		selectionMode = false;
		selectedPaths.clear();
		updateTopBar();
		// 触发模式切换动画，非选中项自动恢复圆角
		if (adapter != null && adapter.getItemCount() > 0) {
			adapter.notifyItemRangeChanged(0, adapter.getItemCount(), PAYLOAD_MODE);
		}
	}

	private void pickFiles() {
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		intent.setType("*/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
		if (pickLauncher != null) {
			pickLauncher.launch(intent);
		}
	}

	private boolean isSupportedFile(String name) {
		if (name == null) return false;
		String lower = name.toLowerCase(Locale.getDefault());
		int dot = lower.lastIndexOf('.');
		if (dot < 0 || dot == lower.length() - 1) return false;
		String ext = lower.substring(dot + 1);
		for (String supported : SUPPORTED_EXTENSIONS) {
			if (supported.equals(ext)) return true;
		}
		return false;
	}

	private void onPickResult(Intent data) {
		List<Uri> uris = new ArrayList<>();
		if (data.getClipData() != null) {
			int count = data.getClipData().getItemCount();
			for (int i = 0; i < count; i++) {
				uris.add(data.getClipData().getItemAt(i).getUri());
			}
		} else if (data.getData() != null) {
			uris.add(data.getData());
		}

		if (uris.isEmpty()) return;

		List<ModelItem> newItems = new ArrayList<>();
		int imported = 0;
		int skipped = 0;
		int failed = 0;
		for (Uri uri : uris) {
			String fileName = queryName(uri);
			if (!isSupportedFile(fileName)) {
				skipped++;
				continue;
			}
			ModelItem item = copyFileToLocal(uri, fileName);
			if (item != null) {
				newItems.add(item);
				imported++;
			} else {
				failed++;
			}
		}

		if (!newItems.isEmpty()) {
			items.addAll(0, newItems);
			saveData();
			adapter.notifyItemRangeInserted(0, newItems.size());
			recycler.scrollToPosition(0);
			updateEmptyState();

			if (skipped > 0) {
				Toast.makeText(ctx,
					"成功导入 " + imported + " 个，已跳过 " + skipped + " 个不支持的文件",
					Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(ctx, "成功导入 " + imported + " 个文件", Toast.LENGTH_SHORT).show();
			}
		} else if (failed == 0) {
			Toast.makeText(ctx, "未找到支持的文件格式\n支持：" + SUPPORTED_HINT_SHORT, Toast.LENGTH_LONG).show();
		}
		if (failed > 0) {
			Toast.makeText(ctx, failed + " 个文件导入失败", Toast.LENGTH_LONG).show();
		}
	}

	private ModelItem copyFileToLocal(Uri uri, String fileName) {
		File dest = null;
		try {
			File outDir = new File(ctx.getFilesDir(), "models");
			if (!outDir.exists()) outDir.mkdirs();
			String safeName = System.currentTimeMillis() + "_" + fileName.replaceAll("[\\\\/:*?\"<>|]", "_");
			dest = new File(outDir, safeName);
			try (InputStream is = ctx.getContentResolver().openInputStream(uri)) {
				if (is == null) return null;

				try (FileOutputStream fos = new FileOutputStream(dest)) {
					byte[] buffer = new byte[8192];
					int len;
					while ((len = is.read(buffer)) > 0) {
						fos.write(buffer, 0, len);
					}
				}
			}

			ModelItem item = new ModelItem();
			item.path = dest.getAbsolutePath();
			item.name = fileName;
			item.size = dest.length();
			item.modified = System.currentTimeMillis();
			return item;
		} catch (Exception e) {
			if (dest != null) dest.delete();
			return null;
		}
	}

	private String queryName(Uri uri) {
		String fileName = "model.skp";
		try {
			Cursor cursor = ctx.getContentResolver().query(uri, null, null, null, null);
			if (cursor != null) {
				int nameIndex = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
				if (cursor.moveToFirst() && nameIndex >= 0) {
					fileName = cursor.getString(nameIndex);
				}
				cursor.close();
			}
		} catch (Exception ignored) {}
		return fileName;
	}

	private void confirmDelete() {
		if (selectedPaths.isEmpty()) return;
		new MaterialAlertDialogBuilder(ctx)
			.setTitle("删除文件")
			.setMessage("确定删除选中的 " + selectedPaths.size() + " 个文件吗？")
			.setNegativeButton("取消", null)
			.setPositiveButton("删除", (dialog, which) -> {
				for (int i = items.size() - 1; i >= 0; i--) {
					if (selectedPaths.contains(items.get(i).path)) {
						try {
							File f = new File(items.get(i).path);
							f.delete();
							File thumbFile = new File(ctx.getFilesDir(), "thumbnails/" + f.getName() + ".jpg");
							if (thumbFile.exists()) thumbFile.delete();
						} catch (Exception ignored) {}
						items.remove(i);
						adapter.notifyItemRemoved(i);
					}
				}
				saveData();
				exitSelection();
				updateEmptyState();
			})
			.show();
	}

	private void openViewer(ModelItem item) {
		int idx = items.indexOf(item);
		if (idx > 0) {
			items.remove(idx);
			items.add(0, item);
			saveData();
			adapter.notifyItemMoved(idx, 0);
			recycler.postDelayed(() -> {
				adapter.notifyDataSetChanged();
				recycler.scrollToPosition(0);
			}, 300);
		}

		Intent intent = new Intent(ctx, ModelViewerActivity.class);
		intent.putExtra("file_path", item.path);
		intent.putExtra("file_name", item.name);
		ContainerTransition.openCtx(ctx, intent);
	}

	private void saveData() {
		StringBuilder sb = new StringBuilder();
		for (ModelItem item : items) {
			sb.append(item.path).append(SEP)
				.append(item.name).append(SEP)
				.append(item.size).append(SEP)
				.append(item.modified).append('\n');
		}
		prefs.edit().putString(KEY_LIST, sb.toString()).apply();
	}

	private void loadData() {
		items.clear();
		String raw = prefs.getString(KEY_LIST, "");
		if (TextUtils.isEmpty(raw)) return;
		String[] lines = raw.split("\n");
		for (String line : lines) {
			String[] parts = line.split(String.valueOf(SEP), -1);
			if (parts.length >= 4) {
				ModelItem item = new ModelItem();
				item.path = parts[0];
				item.name = parts[1];
				item.size = Long.parseLong(parts[2]);
				item.modified = Long.parseLong(parts[3]);
				if (new File(item.path).exists()) items.add(item);
			}
		}
	}

	private void setupDragAndDrop() {
		ItemTouchHelper.SimpleCallback callback = new ItemTouchHelper.SimpleCallback(
			ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
			@Override
			public boolean isLongPressDragEnabled() { return false; }

			@Override
			public boolean onMove(RecyclerView rv, RecyclerView.ViewHolder from, RecyclerView.ViewHolder to) {
				if (isGridMode) return false;
				int fi = from.getBindingAdapterPosition();
				int ti = to.getBindingAdapterPosition();
				items.add(ti, items.remove(fi));
				adapter.notifyItemMoved(fi, ti);
				return true;
			}
			@Override
			public void onSwiped(RecyclerView.ViewHolder vh, int dir) {}
			@Override
			public void clearView(RecyclerView rv, RecyclerView.ViewHolder vh) {
				super.clearView(rv, vh);
				if (isGridMode) return;
				saveData();
				// 拖拽结束后刷新所有项圆角
				adapter.notifyItemRangeChanged(0, adapter.getItemCount(), PAYLOAD_MODE);
			}
		};
		touchHelper = new ItemTouchHelper(callback);
		touchHelper.attachToRecyclerView(recycler);
	}

	/**
	 * 应用列表项圆角：首项顶角、末项底角 20dp，其余角 4dp；只有一项时全为 20dp
	 */
	private void applyListCardRadius(MaterialCardView card, int position, int totalCount) {
		float largeR = dp(CORNER_LARGE_DP);
		float smallR = dp(CORNER_SMALL_DP);

		float topR, bottomR;
		if (totalCount <= 1) {
			// 只有一项，全圆角
			topR = bottomR = largeR;
		} else if (position == 0) {
			topR = largeR;
			bottomR = smallR;
		} else if (position == totalCount - 1) {
			topR = smallR;
			bottomR = largeR;
		} else {
			topR = bottomR = smallR;
		}

		card.setShapeAppearanceModel(
			card.getShapeAppearanceModel().toBuilder()
				.setTopLeftCornerSize(topR)
				.setTopRightCornerSize(topR)
				.setBottomLeftCornerSize(bottomR)
				.setBottomRightCornerSize(bottomR)
				.build());
	}

	public static class ModelItem {
		public String path = "", name = "";
		public long size, modified;
	}

	// 辅助方法
	private String formatSize(long bytes) {
		if (bytes <= 0) return "0 B";
		if (bytes < 1024) return bytes + " B";
		if (bytes < 1024 * 1024) return String.format(Locale.getDefault(), "%.1f KB", bytes / 1024.0);
		if (bytes < 1024 * 1024 * 1024) return String.format(Locale.getDefault(), "%.1f MB", bytes / (1024.0 * 1024));
		return String.format(Locale.getDefault(), "%.2f GB", bytes / (1024.0 * 1024 * 1024));
	}

	private Bitmap loadThumbBitmap(ModelItem item) {
		String thumbName = new File(item.path).getName() + ".jpg";
		File thumbFile = new File(ctx.getFilesDir(), "thumbnails/" + thumbName);
		Bitmap cached = thumbCache.get(thumbName);
		if (cached != null) return cached;
		if (!thumbFile.exists()) return null;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(thumbFile.getAbsolutePath(), opts);
		int sampleSize = 1;
		while ((opts.outWidth / sampleSize) > 300 || (opts.outHeight / sampleSize) > 300) {
			sampleSize *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sampleSize;
		Bitmap bmp = BitmapFactory.decodeFile(thumbFile.getAbsolutePath(), opts);
		if (bmp != null) thumbCache.put(thumbName, bmp);
		return bmp;
	}

	private int placeholderIconColor(boolean isSelected) {
		return isSelected ? Theme.onTertiaryContainer : Theme.onSurfaceVariant;
	}

	private String getFileExtUpper(String fileName) {
		if (fileName == null) return "?";
		int dot = fileName.lastIndexOf('.');
		if (dot < 0 || dot == fileName.length() - 1) return "?";
		return fileName.substring(dot + 1).toUpperCase(Locale.getDefault());
	}

	private int estimateGridColumnWidthPx() {
		int screenW = ctx.getResources().getDisplayMetrics().widthPixels;
		int recyclerPaddingH = dp(6) * 2;
		int margin = dp(4) * 2;
		int colWidth = (screenW - (recyclerPaddingH + margin)) / 2;
		return Math.max(1, colWidth);
	}

	private void applyThumbGray(ImageView iv, boolean isSelected) {
		if (iv == null) return;
		if (isSelected) {
			ColorMatrix cm = new ColorMatrix();
			cm.setSaturation(0f);
			iv.setColorFilter(new ColorMatrixColorFilter(cm));
		} else {
			iv.clearColorFilter();
		}
	}

	private void onItemClick(int position) {
		if (position < 0 || position >= items.size()) return;
		ModelItem item = items.get(position);
		if (selectionMode) {
			// 选择模式下切换选中状态，全部取消时退出选择模式
			if (selectedPaths.contains(item.path)) {
				selectedPaths.remove(item.path);
				if (selectedPaths.isEmpty()) {
					exitSelection();
					return;
				}
			} else {
				selectedPaths.add(item.path);
			}
			adapter.notifyItemChanged(position, PAYLOAD_SELECTION);
			updateTopBar();
			return;
		}
		openViewer(item);
	}

	private void onItemLongClick(int position) {
		if (position < 0 || position >= items.size() || selectionMode) return;
		ModelItem item = items.get(position);
		selectionMode = true;
		selectedPaths.clear();
		selectedPaths.add(item.path);
		updateTopBar();
		adapter.notifyItemRangeChanged(0, adapter.getItemCount(), PAYLOAD_MODE);
	}

	// RecyclerView Adapter
	private class ModelAdapter extends RecyclerView.Adapter<ModelAdapter.VH> {

		ModelAdapter() {
			setHasStableIds(true);
		}

		@Override
		public long getItemId(int position) {
			ModelItem item = items.get(position);
			return item.path.hashCode();
		}

		@Override
		public int getItemViewType(int position) {
			return isGridMode ? 1 : 0;
		}

		@Override
		public int getItemCount() { return items.size(); }

		@Override
		public VH onCreateViewHolder(ViewGroup parent, int viewType) {
			MaterialCardView card = new MaterialCardView(ctx);
            card.setCardElevation(0);
            card.setStrokeWidth(0);
            card.setClickable(true);
            card.setFocusable(true);
            card.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
            return new VH(card, viewType);
		}

		@Override
		public void onBindViewHolder(VH holder, int position) {
			ModelItem item = items.get(position);
			boolean isSelected = selectedPaths.contains(item.path);
			bindFull(holder, item, isSelected, position);
		}

		@Override
		public void onBindViewHolder(VH holder, int position, List<Object> payloads) {
			if (payloads == null || payloads.isEmpty()) {
				onBindViewHolder(holder, position);
				return;
			}
			ModelItem item = items.get(position);
			boolean isSelected = selectedPaths.contains(item.path);

			for (Object payload : payloads) {
				if (payload == PAYLOAD_MODE) {
					// 模式切换：同时更新 CheckBox 可见性 + 圆角
					applyModeState(holder, position);
					// 模式切换时也顺便更新选中状态
					applySelectionState(holder, item, isSelected);
				} else if (payload == PAYLOAD_SELECTION) {
					applySelectionState(holder, item, isSelected);
				}
			}
		}

		private void bindFull(VH holder, ModelItem item, boolean isSelected, int position) {
			RecyclerView.LayoutParams cardLp = (RecyclerView.LayoutParams) holder.card.getLayoutParams();
			if (isGridMode) {
				int margin = dp(4);
				cardLp.setMargins(margin, margin, margin, margin);
			} else {
				cardLp.setMargins(0, 0, 0, dp(LIST_GAP_DP));
			}
			holder.card.setLayoutParams(cardLp);

			Bitmap thumbBmp = loadThumbBitmap(item);
			String fileExt = getFileExtUpper(item.name);

			if (isGridMode) {
				bindGridContent(holder, item, thumbBmp, fileExt);
				// 方格模式全圆角
				float r = dp(CORNER_LARGE_DP);
				holder.card.setShapeAppearanceModel(
					holder.card.getShapeAppearanceModel().toBuilder()
						.setTopLeftCornerSize(r).setTopRightCornerSize(r)
						.setBottomLeftCornerSize(r).setBottomRightCornerSize(r)
						.build());
			} else {
				bindListContent(holder, item, thumbBmp, fileExt);
				// 列表模式：第一项顶角大、末尾项底角大
				applyListCardRadius(holder.card, position, items.size());
			}

			applyModeState(holder, position);
			applySelectionState(holder, item, isSelected);

			// 设置点击/长按（不依赖 position，通过 holder 动态获取）
			holder.card.setOnClickListener(v -> {
				int pos = holder.getBindingAdapterPosition();
				if (pos != RecyclerView.NO_POSITION) onItemClick(pos);
			});
			holder.card.setOnLongClickListener(v -> {
				int pos = holder.getBindingAdapterPosition();
				if (pos != RecyclerView.NO_POSITION) onItemLongClick(pos);
				return true;
			});
		}

		private void bindListContent(VH holder, ModelItem item, Bitmap thumbBmp, String fileExt) {
			if (thumbBmp != null) {
				holder.thumbIv.setVisibility(VISIBLE);
				holder.thumbIv.setScaleType(ImageView.ScaleType.CENTER_CROP);
				holder.thumbIv.setPadding(0, 0, 0, 0);
				holder.thumbIv.setImageBitmap(thumbBmp);
				holder.thumbFormatTv.setVisibility(GONE);
			} else {
				holder.thumbIv.setVisibility(GONE);
				holder.thumbFormatTv.setVisibility(VISIBLE);
				holder.thumbFormatTv.setText(fileExt);
			}
			holder.nameTv.setText(item.name);
			String dateStr = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
				.format(new Date(item.modified));
			String metaText = dateStr + " · " + formatSize(item.size);
			holder.metaTv.setText(metaText);
		}

		private void bindGridContent(VH holder, ModelItem item, Bitmap thumbBmp, String fileExt) {
			LinearLayout.LayoutParams frameLp =
				(LinearLayout.LayoutParams) holder.gridThumbFrame.getLayoutParams();
			if (thumbBmp != null) {
				int colW = estimateGridColumnWidthPx();
				int bmpW = Math.max(1, thumbBmp.getWidth());
				int bmpH = Math.max(1, thumbBmp.getHeight());
				int calcH = (int) (colW * ((float) bmpH / (float) bmpW));
				int clampedH = Math.max(dp(GRID_THUMB_MIN_HEIGHT_DP), Math.min(dp(GRID_THUMB_MAX_HEIGHT_DP), calcH));
				frameLp.height = clampedH;
				holder.thumbIv.setVisibility(VISIBLE);
				holder.thumbIv.setScaleType(ImageView.ScaleType.CENTER_CROP);
				holder.thumbIv.setImageBitmap(thumbBmp);
				holder.thumbFormatTv.setVisibility(GONE);
			} else {
				frameLp.height = dp(GRID_NO_THUMB_HEIGHT_DP);
				holder.thumbIv.setVisibility(GONE);
				holder.thumbFormatTv.setVisibility(VISIBLE);
				holder.thumbFormatTv.setText(fileExt);
			}
			holder.gridThumbFrame.setLayoutParams(frameLp);
			holder.nameTv.setText(item.name);
			String dateStr = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
				.format(new Date(item.modified));
			String metaText = dateStr + " · " + formatSize(item.size);
			holder.metaTv.setText(metaText);
		}

		private void applyModeState(VH holder, int position) {
			holder.check.setVisibility(selectionMode ? VISIBLE : GONE);
			if (holder.dragHandle != null) {
				holder.dragHandle.setVisibility(selectionMode ? GONE : VISIBLE);
			}
			// 列表模式下模式切换时更新圆角
			if (!isGridMode && position != RecyclerView.NO_POSITION && position < items.size()) {
				applyListCardRadius(holder.card, position, items.size());
			}
		}

		private void applySelectionState(VH holder, ModelItem item, boolean isSelected) {
			int targetBg = isSelected ? Theme.tertiaryContainer : Theme.surfaceContainerHigh;
			holder.card.setCardBackgroundColor(targetBg);
			holder.nameTv.setTextColor(isSelected ? Theme.onTertiaryContainer : Theme.onSurface);
			holder.metaTv.setTextColor(isSelected ? Theme.onTertiaryContainer : Theme.onSurfaceVariant);
			if (holder.thumbFormatTv != null) {
				holder.thumbFormatTv.setTextColor(
					withAlpha(placeholderIconColor(isSelected), 0.55f));
			}
			applyThumbGray(holder.thumbIv, isSelected);
			holder.check.setChecked(isSelected);
		}

		class VH extends RecyclerView.ViewHolder {
			MaterialCardView card;
			LinearLayout listRow;
			ImageView dragHandle;
			FrameLayout gridThumbFrame;
			ImageView thumbIv;
			TextView thumbFormatTv;
			MaterialCheckBox check;
			TextView nameTv;
			TextView metaTv;

			VH(MaterialCardView card, int viewType) {
				super(card);
				this.card = card;
				if (viewType == 1) {
					buildGridVH();
				} else {
					buildListVH();
				}
			}

			private void buildListVH() {
				listRow = new LinearLayout(ctx);
				listRow.setOrientation(LinearLayout.HORIZONTAL);
				listRow.setGravity(Gravity.CENTER_VERTICAL);
				listRow.setPadding(dp(LIST_ITEM_PADDING_H_DP), dp(CARD_PADDING_DP),
					dp(LIST_ITEM_PADDING_H_DP), dp(CARD_PADDING_DP));
				listRow.setMinimumHeight(dp(LIST_ITEM_MIN_HEIGHT_DP));

				check = new MaterialCheckBox(ctx);
				check.setClickable(false);
				check.setFocusable(false);
				check.setVisibility(GONE);
				int[][] csl = {{android.R.attr.state_checked}, {-android.R.attr.state_checked}};
				int[] tints = {Theme.primary, Theme.onSurfaceVariant};
				check.setButtonTintList(new ColorStateList(csl, tints));
				listRow.addView(check);

				MaterialCardView thumbCard = new MaterialCardView(ctx);
				thumbCard.setRadius(dp(8));
				thumbCard.setCardElevation(0);
				thumbCard.setStrokeWidth(0);
				LinearLayout.LayoutParams tcLp = new LinearLayout.LayoutParams(
					dp(THUMB_SIZE_DP), dp(THUMB_SIZE_DP));
				tcLp.rightMargin = dp(16);
				thumbCard.setLayoutParams(tcLp);

				thumbIv = new ImageView(ctx);
				thumbIv.setScaleType(ImageView.ScaleType.CENTER_CROP);
				thumbIv.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
				thumbIv.setVisibility(GONE);
				thumbCard.addView(thumbIv);

				thumbFormatTv = new TextView(ctx);
				thumbFormatTv.setTextSize(11);
				thumbFormatTv.setTypeface(Typeface.DEFAULT_BOLD);
				thumbFormatTv.setGravity(Gravity.CENTER);
				thumbFormatTv.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
				thumbFormatTv.setVisibility(GONE);
				thumbCard.addView(thumbFormatTv);

				listRow.addView(thumbCard);

				LinearLayout textCol = new LinearLayout(ctx);
				textCol.setOrientation(LinearLayout.VERTICAL);
				LinearLayout.LayoutParams textColLp = new LinearLayout.LayoutParams(0, -2, 1);
				textColLp.rightMargin = dp(8);
				textCol.setLayoutParams(textColLp);

				nameTv = new TextView(ctx);
				nameTv.setTextSize(FONT_H4);
				nameTv.setTypeface(Typeface.DEFAULT_BOLD);
				nameTv.setMaxLines(1);
				nameTv.setEllipsize(TextUtils.TruncateAt.MIDDLE);
				textCol.addView(nameTv);

				metaTv = new TextView(ctx);
				metaTv.setTextSize(FONT_H5);
				metaTv.setPadding(0, dp(4), 0, 0);
				metaTv.setMaxLines(1);
				metaTv.setEllipsize(TextUtils.TruncateAt.END);
				textCol.addView(metaTv);
				listRow.addView(textCol);

				dragHandle = new ImageView(ctx);
				dragHandle.setImageDrawable(Icons.getDrawable(ctx, "drag", Theme.onSurfaceVariant));
				LinearLayout.LayoutParams handleLp = new LinearLayout.LayoutParams(dp(ICON_SIZE_DP), dp(ICON_SIZE_DP));
				listRow.addView(dragHandle, handleLp);
				// 按下拖动手柄即开始拖动排序（长按拖动已关闭）
				dragHandle.setOnTouchListener((v, e) -> {
					if (e.getActionMasked() == android.view.MotionEvent.ACTION_DOWN
						&& touchHelper != null && !selectionMode && !isGridMode) {
						touchHelper.startDrag(this);
					}
					return false;
				});

				card.addView(listRow);
			}

			private void buildGridVH() {
				LinearLayout gridColumn = new LinearLayout(ctx);
				gridColumn.setOrientation(LinearLayout.VERTICAL);
				gridColumn.setLayoutParams(new FrameLayout.LayoutParams(-1, -2));

				gridThumbFrame = new FrameLayout(ctx);
				LinearLayout.LayoutParams frameLp =
					new LinearLayout.LayoutParams(-1, dp(GRID_NO_THUMB_HEIGHT_DP));
				gridThumbFrame.setLayoutParams(frameLp);
				gridColumn.addView(gridThumbFrame);

				thumbIv = new ImageView(ctx);
				thumbIv.setScaleType(ImageView.ScaleType.CENTER_CROP);
				thumbIv.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
				thumbIv.setVisibility(GONE);
				gridThumbFrame.addView(thumbIv);

				thumbFormatTv = new TextView(ctx);
				thumbFormatTv.setTextSize(28);
				thumbFormatTv.setTypeface(Typeface.DEFAULT_BOLD);
				thumbFormatTv.setLetterSpacing(0.08f);
				thumbFormatTv.setGravity(Gravity.CENTER);
				thumbFormatTv.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
				thumbFormatTv.setVisibility(GONE);
				gridThumbFrame.addView(thumbFormatTv);

				check = new MaterialCheckBox(ctx);
				check.setClickable(false);
				check.setFocusable(false);
				check.setVisibility(GONE);
				int[][] csl = {{android.R.attr.state_checked}, {-android.R.attr.state_checked}};
				int[] tints = {Theme.primary, Theme.onSurfaceVariant};
				check.setButtonTintList(new ColorStateList(csl, tints));
				FrameLayout.LayoutParams checkLp = new FrameLayout.LayoutParams(-2, -2);
				checkLp.gravity = Gravity.TOP | Gravity.END;
				checkLp.setMargins(0, dp(6), dp(6), 0);
				gridThumbFrame.addView(check, checkLp);

				LinearLayout infoCol = new LinearLayout(ctx);
				infoCol.setOrientation(LinearLayout.VERTICAL);
				infoCol.setPadding(dp(12), dp(8), dp(12), dp(10));

				nameTv = new TextView(ctx);
				nameTv.setTextSize(FONT_H4);
				nameTv.setTypeface(Typeface.DEFAULT_BOLD);
				nameTv.setMaxLines(1);
				nameTv.setEllipsize(TextUtils.TruncateAt.MIDDLE);
				infoCol.addView(nameTv);

				metaTv = new TextView(ctx);
				metaTv.setTextSize(FONT_H5);
				metaTv.setPadding(0, dp(2), 0, 0);
				metaTv.setMaxLines(1);
				metaTv.setEllipsize(TextUtils.TruncateAt.END);
				infoCol.addView(metaTv);
				gridColumn.addView(infoCol);

				card.addView(gridColumn);
			}
		}
	}
}
