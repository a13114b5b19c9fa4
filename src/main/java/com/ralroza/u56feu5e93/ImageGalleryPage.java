/*
 * A full-screen black overlay that pages horizontally through a list of image items. Each page is
 * decoded on a two-thread pool into a 32 MiB byte-sized cache, and the result is posted back to
 * the main thread. A top bar holds a back button, a tappable name and size block that opens
 * rename, and an "n / total" counter; a bottom bar holds four buttons, the last of which opens a
 * sheet of further actions. Every action goes through handleAction, which first offers it to an
 * external OnActionListener and runs the built-in save, rename, share, delete, info, edit or tool
 * launch only when the listener returns false or throws. Deletions and on-disk renames are
 * recorded for callers to read back, and call release once the page is discarded.
 */
package com.ralroza.u56feu5e93;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.ralroza.ContainerTransition;
import com.ralroza.Icons;
import com.ralroza.R;
import com.ralroza.Theme;
import com.ralroza.u56feu7247u683cu5f0fu8f6cu6362.raw.RawDecoder;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * ImageGalleryPage - 图片浏览器
 * 左右滑动切换，缩放、重命名、分享、保存，菜单支持扩展
 */
public class ImageGalleryPage extends FrameLayout {
	
	/**
	 * Sizes in dp; the FONT_ values go to TextView.setTextSize(float), which reads them as sp.
	 */
	private static final int ICON_SIZE_DP = 24;
	private static final int TOP_BTN_SIZE_DP = 40;
	private static final int FONT_H3 = 16;
	private static final int FONT_H4 = 14;
	private static final int FONT_H5 = 10;
	
	/**
	 * Returning true consumes the action and skips the built-in handling; pageIndex is
	 * currentIndex at the moment of the click. Anything the listener throws is swallowed and the
	 * built-in handling then runs.
	 */
	public interface OnActionListener {
		boolean onAction(String actionId, int pageIndex, GalleryItem item);
	}
	
	/**
	 * When set, this replaces the default of finishing the host Activity.
	 */
	public interface OnBackListener {
		void onBack();
	}

	/**
	 * Receives a fresh copy made by getItems, so changing that list does not change the gallery.
	 */
	public interface OnImagesChangedListener {
		void onImagesChanged(List<GalleryItem> itemsNow);
	}
	
	/**
	 * Used for every view, dialog and content resolver call; it must be an Activity for the editor
	 * overlay and for the default back behaviour.
	 */
	private final Context ctx;

	/**
	 * Decode results arrive on worker threads and are posted here, because views may only be
	 * touched on the main thread.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Two decode workers shared by all pages. After release calls shutdownNow, no page may be
	 * bound again, because new tasks would go to a stopped pool.
	 */
	private final ExecutorService executor = Executors.newFixedThreadPool(2);

	/**
	 * Keyed by the item's URI string. The budget is 32 × 1024 × 1024 = 33,554,432 bytes, so two
	 * 2048 × 1536 ARGB_8888 bitmaps (12,582,912 bytes each) fit at once but three do not.
	 */
	private final LruCache<String, Bitmap> bitmapCache =
			new LruCache<String, Bitmap>(32 * 1024 * 1024) {
				@Override
				protected int sizeOf(String key, Bitmap value) {
					// Must be in the same unit as the constructor's maximum (bytes), or eviction
					// would trigger at the wrong point.
					return value.getByteCount();
				}
			};
	
	private ViewPager2 viewPager;
	private TextView pageIndicator;
	private TextView titleView;
	private TextView subtitleView;
	private LinearLayout bottomBar;
	
	private GalleryAdapter adapter;
	
	/**
	 * The page's own copy of the entries; currentIndex is kept within 0..size-1, or at 0 while the
	 * list is empty.
	 */
	private final List<GalleryItem> items = new ArrayList<>();
	private int currentIndex = 0;
	/**
	 * URI strings of deleted items in deletion order, exposed through getDeletedUris.
	 */
	private final List<String> deletedUris = new ArrayList<>();
	/**
	 * Insertion order keeps the key list and the value list aligned index by index in
	 * getRenamedOldUris and getRenamedNewUris. Renaming A to B and then B to C yields two entries,
	 * A→B and B→C.
	 */
	private final java.util.LinkedHashMap<String, String> renamedUris = new java.util.LinkedHashMap<>();
	
	private String pageTitle = "图片";
	
	/**
	 * Only compared against "compress" and "watermark" to choose the first bottom button.
	 */
	private String sourceToolId = "";
	private OnActionListener actionListener;
	private OnImagesChangedListener imagesChangedListener;
	private OnBackListener onBackListener;
	
	/**
	 * Filled with defaultMoreActions in buildUI and read only when the sheet is built.
	 */
	private List<GalleryAction> moreActions;

	/**
	 * Holds direct references to the page's image and spinner; the itemView tag set in
	 * onBindViewHolder lets loads that finish late detect that the holder now shows another page.
	 */
	private static class GalleryVH extends RecyclerView.ViewHolder {
		ZoomImageView img;
		CircularProgressIndicator progress;

		GalleryVH(View v) {
			super(v);
		}
	}
	
	/**
	 * Theme and Icons initialisation failures are ignored so the view still builds; buildUI then
	 * lays everything out with an empty list.
	 */
	public ImageGalleryPage(Context context) {
		super(context);
		this.ctx = context;
		try { Theme.init(context); } catch (Exception ignored) {}
		try { Icons.init(context); } catch (Exception ignored) {}
		buildUI();
	}
	
	public ImageGalleryPage setTitle(String title) {
		// The title is displayed only while there is no current item; otherwise the item name
		// replaces it.
		pageTitle = TextUtils.isEmpty(title) ? "图片" : title;
		return this;
	}

	public ImageGalleryPage setSourceTool(String toolId) {
		this.sourceToolId = toolId == null ? "" : toolId;
		// The bar was built in the constructor; its first button depends on the source tool.
		rebuildBottomBar();
		return this;
	}

	/**
	 * Call this before setStartIndex, which clamps against the list in place at that time. A stale
	 * index is pulled back: index 5 with a new list of 3 becomes 2, and an empty list gives 0.
	 */
	public ImageGalleryPage setItems(List<GalleryItem> list) {
		items.clear();
		if (list != null) items.addAll(list);
		if (currentIndex >= items.size()) currentIndex = Math.max(0, items.size() - 1);
		rebuildPager();
		updateIndicator();
		updateTopBarInfo();
		return this;
	}

	/**
	 * Clamps into range, e.g. -3 becomes 0 and 10 with 4 items becomes 3, and then jumps without
	 * animation.
	 */
	public ImageGalleryPage setStartIndex(int idx) {
		if (items.isEmpty()) {
			currentIndex = 0;
		} else {
			if (idx < 0) idx = 0;
			if (idx >= items.size()) idx = items.size() - 1;
			currentIndex = idx;
		}

		if (viewPager != null && items.size() > 0) {
			int target = currentIndex;
			viewPager.setCurrentItem(target, false);
			// 布局完成后再校正一次
			viewPager.post(() -> viewPager.setCurrentItem(target, false));
		}

		updateIndicator();
		updateTopBarInfo();
		return this;
	}

	public ImageGalleryPage setOnActionListener(OnActionListener l) {
		this.actionListener = l;
		return this;
	}

	public ImageGalleryPage setOnImagesChangedListener(OnImagesChangedListener l) {
		this.imagesChangedListener = l;
		return this;
	}

	public ImageGalleryPage setOnBackListener(OnBackListener l) {
		this.onBackListener = l;
		return this;
	}

	/**
	 * Each getter below returns a new list, so callers cannot change the internal state through
	 * it.
	 */
	public List<GalleryItem> getItems() {
		return new ArrayList<>(items);
	}

	public int getCurrentIndex() {
		return currentIndex;
	}
	
	public GalleryItem getCurrentItem() {
		if (currentIndex < 0 || currentIndex >= items.size()) return null;
		return items.get(currentIndex);
	}
	
	public List<String> getDeletedUris() {
		return new ArrayList<>(deletedUris);
	}

	public List<String> getRenamedOldUris() {
		return new ArrayList<>(renamedUris.keySet());
	}

	public List<String> getRenamedNewUris() {
		return new ArrayList<>(renamedUris.values());
	}

	/**
	 * Call once when the page is removed from the screen; the pool is stopped and cannot be
	 * restarted.
	 */
	public void release() {
		try { bitmapCache.evictAll(); } catch (Exception ignored) {}
		try { executor.shutdownNow(); } catch (Exception ignored) {}
	}

	/**
	 * Used by the back button, by the delayed exit after the last image is deleted, and by hosts
	 * forwarding a system back press.
	 */
	public void handleBack() {
		if (onBackListener != null) {
			onBackListener.onBack();
		} else if (ctx instanceof Activity) {
			((Activity) ctx).finish();
		}
	}
	
	/**
	 * Eight entries; the sheet lays them out three per row, so rows of 3, 3 and 2 plus one spacer.
	 */
	private static List<GalleryAction> defaultMoreActions() {
		List<GalleryAction> list = new ArrayList<>();
		list.add(new GalleryAction("to_pdf", "转 PDF", "pdf"));
		list.add(new GalleryAction("to_format", "转格式", "compare"));
		list.add(new GalleryAction("to_word", "转 Word", "description"));
		list.add(new GalleryAction("to_ppt", "转 PPT", "play_square"));
		list.add(new GalleryAction("save", "保存到相册", "download"));
		list.add(new GalleryAction("rename", "重命名", "edit"));
		list.add(new GalleryAction("info", "图片信息", "info"));
		list.add(new GalleryAction("delete", "删除", "delete"));
		return list;
	}
	
	/**
	 * The pager is added first so that both bars, added after it, draw on top of the images.
	 */
	private void buildUI() {
		setBackgroundColor(0xFF000000);
		// Consumes touches so views under this overlay never receive them.
		setClickable(true);

		viewPager = new ViewPager2(ctx);
		viewPager.setOrientation(ViewPager2.ORIENTATION_HORIZONTAL);
		// Keeps one page bound on each side, so neighbours start decoding before the user swipes
		// to them.
		viewPager.setOffscreenPageLimit(1);
		viewPager.setBackgroundColor(0xFF000000);
		viewPager.setLayoutParams(new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.MATCH_PARENT));
		addView(viewPager);

		// Keeps currentIndex in step with swipes; every action handler and both bars read
		// currentIndex.
		viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
				@Override public void onPageSelected(int position) {
					currentIndex = position;
					updateIndicator();
					updateTopBarInfo();
				}
			});

		View topBar = createTopBar();
		FrameLayout.LayoutParams topParams = new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT);
		topParams.gravity = Gravity.TOP;
		addView(topBar, topParams);

		bottomBar = new LinearLayout(ctx);
		bottomBar.setOrientation(LinearLayout.HORIZONTAL);
		bottomBar.setGravity(Gravity.CENTER);
		// Fades from near-opaque black at the bottom edge to transparent, so white labels stay
		// readable over any image.
		GradientDrawable navBg = new GradientDrawable(
			GradientDrawable.Orientation.BOTTOM_TOP,
			new int[]{ 0xE6000000, 0x00000000 });
		bottomBar.setBackground(navBg);
		int nbH = getNavigationBarHeight(ctx);
		// The navigation bar height is added to the bottom padding so the buttons sit above the
		// system navigation area.
		bottomBar.setPadding(dp(8), dp(30), dp(8), nbH + dp(16));

		FrameLayout.LayoutParams bottomParams = new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT);
		bottomParams.gravity = Gravity.BOTTOM;
		addView(bottomBar, bottomParams);

		// Always null here, because this runs from the constructor.
		if (moreActions == null) moreActions = defaultMoreActions();
		rebuildBottomBar();

		rebuildPager();
		updateIndicator();
		updateTopBarInfo();
	}
	
	// ==================== 顶部栏 ====================
	
	private View createTopBar() {
		// Built once; only titleView, subtitleView and pageIndicator are updated afterwards.
		LinearLayout bar = new LinearLayout(ctx);
		bar.setOrientation(LinearLayout.HORIZONTAL);
		bar.setGravity(Gravity.CENTER_VERTICAL);
		// Status bar height is added to the top padding so the bar clears the system status area.
		int topPad = getStatusBarHeight(ctx);
		bar.setPadding(dp(12), topPad + dp(8), dp(12), dp(16));

		GradientDrawable topBg = new GradientDrawable(
			GradientDrawable.Orientation.TOP_BOTTOM,
			new int[]{ 0xE6000000, 0x00000000 });
		bar.setBackground(topBg);

		MaterialCardView btnBack = createRoundIconButton("arrow_back", Color.WHITE, 0x33FFFFFF);
		btnBack.setOnClickListener(v -> handleBack());
		bar.addView(btnBack);

		LinearLayout infoWrap = new LinearLayout(ctx);
		infoWrap.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams wrapP = new LinearLayout.LayoutParams(
			0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
		wrapP.leftMargin = dp(8);
		wrapP.rightMargin = dp(8);
		infoWrap.setLayoutParams(wrapP);
		infoWrap.setClickable(true);
		infoWrap.setFocusable(true);
		// Tapping the name block is a shortcut to the rename dialog for the current item.
		infoWrap.setOnClickListener(v -> showRenameDialog());

		titleView = new TextView(ctx);
		titleView.setText("图片");
		titleView.setTextSize(FONT_H3);
		titleView.setTextColor(Color.WHITE);
		titleView.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
		titleView.setMaxLines(1);
		// A middle ellipsis keeps the start and the extension of long file names visible.
		titleView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
		titleView.setShadowLayer(dp(4), 0, dp(2), 0xFF000000);
		infoWrap.addView(titleView);

		subtitleView = new TextView(ctx);
		subtitleView.setText("");
		subtitleView.setTextSize(11);
		subtitleView.setTextColor(0xCCFFFFFF);
		subtitleView.setMaxLines(1);
		subtitleView.setEllipsize(TextUtils.TruncateAt.END);
		subtitleView.setPadding(0, dp(2), 0, 0);
		infoWrap.addView(subtitleView);

		bar.addView(infoWrap);

		pageIndicator = new TextView(ctx);
		pageIndicator.setText("0 / 0");
		pageIndicator.setTextSize(FONT_H4);
		pageIndicator.setTextColor(Color.WHITE);
		pageIndicator.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
		pageIndicator.setGravity(Gravity.CENTER);
		pageIndicator.setPadding(dp(6), dp(4), dp(6), dp(4));
		pageIndicator.setShadowLayer(dp(4), 0, dp(2), 0xFF000000);
		bar.addView(pageIndicator);

		return bar;
	}
	
	/**
	 * The radius is half the side, e.g. 40 dp with radius 20 dp, which makes the card a circle.
	 */
	private MaterialCardView createRoundIconButton(String iconName, int iconColor, int bgColor) {
		MaterialCardView btn = new MaterialCardView(ctx);
		btn.setCardBackgroundColor(bgColor);
		btn.setRadius(dp(TOP_BTN_SIZE_DP / 2));
		btn.setCardElevation(0);
		btn.setStrokeWidth(0);
		btn.setClickable(true);
		btn.setFocusable(true);
		LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(
			dp(TOP_BTN_SIZE_DP), dp(TOP_BTN_SIZE_DP));
		bp.leftMargin = dp(4);
		bp.rightMargin = dp(4);
		btn.setLayoutParams(bp);
		ImageView icon = new ImageView(ctx);
		icon.setScaleType(ImageView.ScaleType.CENTER);
		icon.setImageDrawable(Icons.getDrawable(ctx, iconName, iconColor));
		FrameLayout.LayoutParams ip = new FrameLayout.LayoutParams(
			dp(ICON_SIZE_DP), dp(ICON_SIZE_DP));
		ip.gravity = Gravity.CENTER;
		icon.setLayoutParams(ip);
		btn.addView(icon);
		return btn;
	}
	
	/**
	 * Example subtitle: size 2,516,582 bytes gives "2.4 MB", and for a name ending in .psd it
	 * gives "2.4 MB · PSD 文档". A size of 0 shows only the PSD label, or nothing.
	 */
	private void updateTopBarInfo() {
		if (titleView == null) return;
		GalleryItem item = getCurrentItem();
		if (item == null) {
			titleView.setText(TextUtils.isEmpty(pageTitle) ? "图片" : pageTitle);
			if (subtitleView != null) subtitleView.setText("");
			return;
		}
		titleView.setText(TextUtils.isEmpty(item.name) ? "未命名图片" : item.name);
		if (subtitleView != null) {
			String sizeStr = item.size > 0 ? formatSize(item.size) : "";
			boolean isPsd = item.name != null && item.name.toLowerCase(java.util.Locale.ROOT).endsWith(".psd");
			
			if (isPsd) {
				String psdLabel = "PSD 文档";
				subtitleView.setText(sizeStr.isEmpty() ? psdLabel : (sizeStr + " · " + psdLabel));
			} else {
				subtitleView.setText(sizeStr);
			}
		}
	}
	
	// ==================== 底部栏 ====================
	
	private void rebuildBottomBar() {
		// bottomBar is created in buildUI; the guard returns early if this runs before that.
		if (bottomBar == null) return;
		bottomBar.removeAllViews();
		
		String editAction;
		String editLabel;
		String editIcon;
		
		// A "compress" source offers watermarking first; every other source, including the empty
		// default, offers compression.
		if ("compress".equals(sourceToolId)) {
			editAction = "watermark";
			editLabel = "加水印";
			editIcon = "branding_watermark";
		} else if ("watermark".equals(sourceToolId)) {
			editAction = "compress";
			editLabel = "图片压缩";
			editIcon = "compress";
		} else {
			editAction = "compress";
			editLabel = "图片压缩";
			editIcon = "compress";
		}
		
		// 第1个：压缩/加水印
		bottomBar.addView(createFlatButton(new GalleryAction(
			editAction,
			editLabel,
			editIcon)));

		bottomBar.addView(createFlatButton(new GalleryAction(
			"edit",
			"编辑",
			"edit")));

		bottomBar.addView(createFlatButton(new GalleryAction(
			"share",
			"分享",
			"share")));

		bottomBar.addView(createFlatButton(new GalleryAction(
			"more",
			"更多",
			"more_horiz")));
	}
	
	/**
	 * Zero width with weight 1 shares the bar equally among the four buttons.
	 */
	private View createFlatButton(GalleryAction action) {
		LinearLayout col = new LinearLayout(ctx);
		col.setOrientation(LinearLayout.VERTICAL);
		col.setGravity(Gravity.CENTER);
		col.setPadding(dp(2), dp(8), dp(2), dp(8));
		col.setClickable(true);
		col.setFocusable(true);
		col.setLayoutParams(new LinearLayout.LayoutParams(
			0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		
		ImageView iconView = new ImageView(ctx);
		iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		iconView.setImageDrawable(Icons.getDrawable(ctx, action.icon, 0xFFFFFFFF));
		iconView.setLayoutParams(new LinearLayout.LayoutParams(dp(24), dp(24)));
		col.addView(iconView);
		
		TextView labelView = new TextView(ctx);
		labelView.setText(action.label);
		labelView.setTextSize(11);
		labelView.setTextColor(0xFFFFFFFF);
		labelView.setGravity(Gravity.CENTER);
		labelView.setSingleLine(true);
		labelView.setEllipsize(TextUtils.TruncateAt.END);
		labelView.setShadowLayer(dp(4), 0, dp(2), 0xFF000000);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.topMargin = dp(4);
		labelView.setLayoutParams(lp);
		col.addView(labelView);
		
		// "more" opens the sheet even with an empty list; the other buttons need at least one
		// image.
		col.setOnClickListener(v -> {
			if ("more".equals(action.id)) {
				showMoreSheet();
			} else {
				if (items.isEmpty()) {
					Toast.makeText(ctx, "没有可操作的图片", Toast.LENGTH_SHORT).show();
					return;
				}
				handleAction(action.id);
			}
		});
		return col;
	}
	
	// ==================== ViewPager ====================
	
	private void rebuildPager() {
		// The adapter is created once. Later calls rebind every visible page, which resets zoom
		// and reloads from cache or disk.
		if (adapter == null) {
			adapter = new GalleryAdapter();
			viewPager.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
		updateIndicator();
	}
	
	/**
	 * Shown 1-based: currentIndex 0 of 5 reads "1 / 5". The min() keeps a stale index from
	 * printing past the total.
	 */
	private void updateIndicator() {
		if (pageIndicator == null) return;
		int total = items.size();
		if (total == 0) {
			pageIndicator.setText("0 / 0");
			return;
		}
		int cur = Math.min(currentIndex, total - 1) + 1;
		pageIndicator.setText(cur + " / " + total);
	}
	
	// ==================== Adapter ====================
	
	private class GalleryAdapter extends RecyclerView.Adapter<GalleryVH> {

		/**
		 * The image is added before the spinner so the spinner draws above it;
		 * findCurrentZoomImageView relies on the image being child 0 of the frame.
		 */
		@NonNull
		@Override
		public GalleryVH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			FrameLayout frame = new FrameLayout(ctx);
			frame.setLayoutParams(new RecyclerView.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
			frame.setBackgroundColor(0xFF000000);

			ZoomImageView img = new ZoomImageView(ctx);
			img.setLayoutParams(new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
			frame.addView(img);

			CircularProgressIndicator progress =
				new CircularProgressIndicator(ctx);
			progress.setIndeterminate(true);
			progress.setIndicatorColor(0xFFFFFFFF);
			progress.setTrackColor(0x33FFFFFF);

			FrameLayout.LayoutParams pLp =
				new FrameLayout.LayoutParams(dp(40), dp(40));
			pLp.gravity = Gravity.CENTER;

			progress.setLayoutParams(pLp);
			frame.addView(progress);

			GalleryVH h = new GalleryVH(frame);
			h.img = img;
			h.progress = progress;
			return h;
		}

		@Override
		public void onBindViewHolder(@NonNull GalleryVH holder, int position) {
			// A recycled holder is cleared first so it never shows the previous page's bitmap
			// while the new one loads.
			GalleryItem item = items.get(position);

			holder.img.reset();
			holder.img.setImageBitmap(null);
			holder.progress.setVisibility(View.VISIBLE);
			// Records which page this holder now shows; late decode results and
			// findCurrentZoomImageView both check this tag.
			holder.itemView.setTag("gallery_" + position);

			loadBitmapAsync(item, holder, position);
		}

		@Override
		public int getItemCount() {
			return items.size();
		}
	}
	
	/**
	 * Cache hits are shown synchronously. Misses decode on the pool, store the result under the
	 * URI string, and post it back, where it is applied only if the holder still shows this page.
	 */
	private void loadBitmapAsync(GalleryItem item, GalleryVH holder, int pageIdx) {
		if (item == null || item.uri == null) {
			holder.progress.setVisibility(View.GONE);
			return;
		}

		String key = item.uri.toString();

		// 缓存优先
		Bitmap cached = bitmapCache.get(key);
		if (cached != null && !cached.isRecycled()) {
			holder.img.setImageBitmap(cached);
			holder.progress.setVisibility(View.GONE);
			return;
		}

		// The decoded bitmap is cached even when the holder has moved on, so swiping back to the
		// page is served from the cache.
		executor.execute(() -> {
				Bitmap bmp = decodeBitmap(item.uri, item.name);
				if (bmp != null) {
					bitmapCache.put(key, bmp);
				}

				mainHandler.post(() -> {
						// Two stale checks: the holder was rebound to another position, or the
						// list changed so that this position now holds a different object
						// (compared by identity).
						if (!("gallery_" + pageIdx).equals(holder.itemView.getTag())) return;
						if (pageIdx >= items.size() || items.get(pageIdx) != item) return;
						if (bmp == null || bmp.isRecycled()) {
							holder.progress.setVisibility(View.GONE);
							return;
						}
						holder.img.setImageBitmap(bmp);
						holder.progress.setVisibility(View.GONE);
					});
			});
	}

	/**
	 * Sniffs only the bytes returned by one read of at most 512, decodes them as UTF-8 and
	 * lowercases them before looking for vector markup. Any failure or an empty stream counts as
	 * not vector.
	 */
	private boolean looksLikeVectorContent(Uri uri) {
		if (uri == null) return false;
		InputStream in = null;
		try {
			in = openStream(uri);
			if (in == null) return false;
			byte[] buf = new byte[512];
			int len = in.read(buf);
			if (len <= 0) return false;
			String head = new String(buf, 0, len, "UTF-8").toLowerCase(Locale.ROOT);
			return head.contains("<svg")
				|| head.contains("<vector")
				|| head.contains("android:pathdata")
				|| head.contains("pathdata");
		} catch (Exception ignored) {
			return false;
		} finally {
			if (in != null) {
				try { in.close(); } catch (Exception ignored) {}
			}
		}
	}
	
	// ==================== 工具方法 ====================
	
	private Bitmap decodeBitmap(Uri uri, String name) {
		// The extension is the text after the last dot, lowercased: "photo.JPG" gives "jpg",
		// "a.tar.gz" gives "gz", and a name without a dot gives "". The checks below go in order:
		// RAW, PSD, SVG by extension, vector content sniffing, then the platform decoder.
		final String ext = (name != null && name.contains(".")) ? name.substring(name.lastIndexOf('.') + 1).toLowerCase(java.util.Locale.ROOT) : "";
		
		// RAW 格式通过 RawDecoder 处理
		if (RawDecoder.isRawExt(ext)) {
			// Passes 2048, the same number the platform decoder path below uses as its
			// downsampling threshold.
			return RawDecoder.decode(ctx, uri, 2048, null);
		}
		// PSD 格式提取预览图
		if (PsdDecoder.isPsdExt(ext)) {
			Bitmap psdBmp = PsdDecoder.decodeThumbnail(ctx, uri);
			return psdBmp != null ? psdBmp : null;
		}
		// SVG 格式通过 SvgPreviewDecoder 处理
		if (SvgPreviewDecoder.isSvgExt(ext)) {
			Bitmap svgBmp = SvgPreviewDecoder.decode(ctx, uri, name, 2048);
			return svgBmp != null ? svgBmp : null;
		}
		// 扩展名不是 SVG 时，按内容探测矢量图兜底
		if (!SvgPreviewDecoder.isSvgExt(ext) && looksLikeVectorContent(uri)) {
			Bitmap svgBmp = SvgPreviewDecoder.decode(
				ctx,
				uri,
				(name == null ? "vector" : name) + ".svg",
				2048
			);
			return svgBmp != null ? svgBmp : null;
		}
		
		// Two passes over the stream: the first reads only the dimensions, the second decodes at
		// the chosen sample size. Each pass opens a new stream, because the first one is consumed.
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			InputStream is = openStream(uri);
			if (is == null) return null;
			BitmapFactory.decodeStream(is, null, opts);
			is.close();

			int maxDim = Math.max(opts.outWidth, opts.outHeight);
			int sampleSize = 1;
			while (maxDim / (sampleSize * 2) > 2048) sampleSize *= 2;

			opts = new BitmapFactory.Options();
			opts.inSampleSize = sampleSize;
			// Four bytes per pixel, which is what the cache's sizeOf counts.
			opts.inPreferredConfig = Bitmap.Config.ARGB_8888;

			is = openStream(uri);
			if (is == null) return null;
			Bitmap bmp = BitmapFactory.decodeStream(is, null, opts);
			is.close();
			return bmp;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * file: URIs are opened directly and all other schemes go through the content resolver; any
	 * failure returns null, which callers treat as undecodable.
	 */
	private InputStream openStream(Uri uri) {
		if (uri == null) return null;
		try {
			if ("file".equals(uri.getScheme())) {
				return new FileInputStream(new File(uri.getPath()));
			}
			return ctx.getContentResolver().openInputStream(uri);
		} catch (Exception ignored) {
			return null;
		}
	}
	
	// ==================== 动作处理 ====================
	
	private void handleAction(String actionId) {
		// The listener sees the action first; a true return stops here, while false or a thrown
		// Throwable falls through to the built-in cases.
		if (items.isEmpty()) return;
		final GalleryItem item = getCurrentItem();
		if (item == null) return;
		
		if (actionListener != null) {
			try {
				if (actionListener.onAction(actionId, currentIndex, item)) return;
			} catch (Throwable ignored) {}
		}
		
		switch (actionId) {
			case "save":
				saveToGallery();
				break;
			case "rename":
				showRenameDialog();
				break;
			case "share":
				shareCurrent();
				break;
			case "delete":
				deleteCurrent();
				break;
			case "info":
				showInfoDialog();
				break;
			case "edit":
				// PSD files go through a confirmation dialog that extracts their embedded preview;
				// everything else opens the editor directly.
				if (item.name != null && item.name.toLowerCase(java.util.Locale.ROOT).endsWith(".psd")) {
					showPsdEditDialog(item);
				} else {
					launchEditorWithTransition(item);
				}
				break;
				
			// These all open another screen with the whole list passed along.
			case "to_format":
			case "to_word":
			case "to_pdf":
			case "to_ppt":
			case "compress":
			case "watermark":
				openTool(actionId);
				break;
				
			default:
				Toast.makeText(ctx, "未知操作", Toast.LENGTH_SHORT).show();
		}
	}
	
	/** 弹出确认对话框，提取 PSD 内嵌预览图后进入内置编辑器 */
	private void showPsdEditDialog(GalleryItem item) {
		new MaterialAlertDialogBuilder(ctx)
			.setTitle("PSD 编辑提示")
			.setMessage("PSD 文件由 Photoshop 创建，包含多层图层和智能对象，手机端无法直接编辑图层。\n\n是否将当前内嵌的预览图提取出来，作为普通图片进行裁剪和滤镜编辑？")
			.setNegativeButton("取消", null)
			.setPositiveButton("提取并编辑", (dialog, which) -> {
				// 提取图片缩略图并作为新的普通图片传递编辑
				Bitmap bmp = PsdDecoder.decodeThumbnail(ctx, item.uri);
				// Runs on the main thread inside the click handler; a null preview ends with a
				// message and no editor.
				if (bmp == null) {
					Toast.makeText(ctx, "该 PSD 文件未内嵌缩略图，无法提取", Toast.LENGTH_SHORT).show();
					return;
				}
				try {
					// 将提取的预览图保存为临时图片缓存
					File cacheDir = new File(ctx.getCacheDir(), "psd_cache");
					if (!cacheDir.exists()) cacheDir.mkdirs();
					// The timestamp in the name keeps repeated extractions from overwriting one
					// another; JPEG quality is 95.
					File outFile = new File(cacheDir, "psd_edit_" + System.currentTimeMillis() + ".jpg");
					try (FileOutputStream fos = new FileOutputStream(outFile)) {
						bmp.compress(Bitmap.CompressFormat.JPEG, 95, fos);
					}
					// 封装为 GalleryItem 并交给编辑器
					GalleryItem newItem = new GalleryItem(Uri.fromFile(outFile), outFile.getName());
					launchEditorWithTransition(newItem);
				} catch (Exception e) {
					Toast.makeText(ctx, "提取预览图失败", Toast.LENGTH_SHORT).show();
				}
			})
			.show();
	}
	
	/**
	 * 以 ImageEditPage 作为覆盖层编辑器启动，并带从当前图片放大的过渡动画。
	 */
	private void launchEditorWithTransition(GalleryItem item) {
			// The editor is added to the window's decor view above everything. Without an Activity
			// there is no decor view, so the editor is not opened.
			if (item == null || item.uri == null) return;
			
			if (!(ctx instanceof Activity)) {
				Toast.makeText(ctx, "无法在此环境启动编辑器", Toast.LENGTH_SHORT).show();
				return;
			}

			final ViewGroup decorView = (ViewGroup) ((Activity) ctx).getWindow().getDecorView();
			ZoomImageView sourceImg = findCurrentZoomImageView();

			final FrameLayout overlayLayer = new FrameLayout(ctx);
			ImageView anim = null;
			float fromX = 0, fromY = 0, fromW = 0, fromH = 0;
			
			// 仅当前页图片已显示时创建放大动画
			if (sourceImg != null && sourceImg.getDrawable() != null &&
				sourceImg.getWidth() > 0 && sourceImg.getHeight() > 0) {
				int[] loc = new int[2];
				sourceImg.getLocationInWindow(loc);
				fromX = loc[0];
				fromY = loc[1];
				fromW = sourceImg.getWidth();
				fromH = sourceImg.getHeight();
				
				anim = new ImageView(ctx);
				anim.setScaleType(ImageView.ScaleType.FIT_CENTER);
				if (sourceImg.getDrawable() instanceof BitmapDrawable) {
					Bitmap bmp = ((BitmapDrawable) sourceImg.getDrawable()).getBitmap();
					anim.setImageBitmap(bmp);
				} else {
					anim.setImageDrawable(sourceImg.getDrawable());
				}
				
				overlayLayer.setBackgroundColor(0xFF000000);
				overlayLayer.setAlpha(0f);
				
				android.widget.FrameLayout.LayoutParams animLp =
					new android.widget.FrameLayout.LayoutParams((int) fromW, (int) fromH);
				// Margins place the copy at the source image's window position, since the decor
				// view is the window's root.
				animLp.leftMargin = (int) fromX;
				animLp.topMargin = (int) fromY;
				
				overlayLayer.addView(anim, animLp);
				decorView.addView(overlayLayer,
					new android.widget.FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
			}

			final ImageEditPage editPage = new ImageEditPage(ctx);
			editPage.setImageUri(item.uri);

			decorView.addView(editPage,
				new android.widget.FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			// Starts transparent and fades in over 300 ms below; the overlay layer is removed when
			// the fade ends.
			editPage.setAlpha(0f);

			editPage.setOnEditListener(new ImageEditPage.OnEditListener() {
					@Override
					public void onClose() {
						editPage.animate().alpha(0f).setDuration(200)
							.withEndAction(() -> {
								try { decorView.removeView(editPage); } catch (Exception ignored) {}
								try { decorView.removeView(overlayLayer); } catch (Exception ignored) {}
							}).start();
					}

					@Override
					public void onSaved(String newUriStr, boolean replace) {
						// Closes the editor first (fade-out, then removal of both layers) and then
						// updates the list behind it.
						onClose();
						try {
							Uri newUri = Uri.parse(newUriStr);
							if (replace) {
								// 覆盖：替换 uri 并清除对应缓存
								try {
									// Dropping the old key forces a fresh decode even when the
									// editor overwrote the same URI. When the URI changed, any
									// stale entry under the new key is dropped too before the item
									// points to it.
									bitmapCache.remove(item.uri.toString());
								} catch (Exception ignored) {}

								if (!newUri.toString().equals(item.uri.toString())) {
									try {
										bitmapCache.remove(newUri.toString());
									} catch (Exception ignored) {}
									item.uri = newUri;
								}

								// notifyDataSetChanged can move the pager, so the current position
								// is restored after the next layout pass.
								rebuildPager();
								if (viewPager != null) {
									int target = currentIndex;
									viewPager.post(() -> viewPager.setCurrentItem(target, false));
								}
								updateTopBarInfo();
							} else {
								// 另存为：插入到当前图下一张
								GalleryItem newItem = new GalleryItem();
								newItem.uri = newUri;

								// Fallback name and size, used when neither the file nor the
								// resolver query supplies them; a size of 0 leaves the subtitle
								// blank.
								String name = "编辑_" + System.currentTimeMillis() + ".jpg";
								long size = 0;
								if ("file".equals(newUri.getScheme()) && newUri.getPath() != null) {
									File f = new File(newUri.getPath());
									if (f.exists()) {
										name = f.getName();
										size = f.length();
									}
								} else {
									Cursor cursor = null;
									try {
										String[] projection = new String[] {
											android.provider.OpenableColumns.DISPLAY_NAME,
											android.provider.OpenableColumns.SIZE
										};
										// Columns 0 and 1 follow the projection order: display
										// name, then size.
										cursor = ctx.getContentResolver().query(newUri, projection, null, null, null);
										if (cursor != null && cursor.moveToFirst()) {
											String dn = cursor.isNull(0) ? null : cursor.getString(0);
											long sz = cursor.isNull(1) ? 0L : cursor.getLong(1);
											if (dn != null && dn.length() > 0) name = dn;
											if (sz > 0) size = sz;
										}
									} catch (Exception ignored) {
									} finally {
										if (cursor != null) cursor.close();
									}
								}
								newItem.name = name;
								newItem.size = size;

								// Inserts right after the current image: current index 2 of 5
								// inserts at 3, giving 6 items and "4 / 6". With an empty list, 0
								// + 1 > 0 clamps to 0.
								int insertAt = currentIndex + 1;
								if (insertAt > items.size()) insertAt = items.size();

								items.add(insertAt, newItem);
								rebuildPager();

								if (viewPager != null) {
									int target = insertAt;
									viewPager.post(() -> viewPager.setCurrentItem(target, false));
								}

								// Set directly because the posted setCurrentItem runs later;
								// onPageSelected will then store the same value.
								currentIndex = insertAt;
								updateIndicator();
								updateTopBarInfo();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

						// Notified after either branch, even if the update above threw and was
						// caught.
						if (imagesChangedListener != null) {
							try { imagesChangedListener.onImagesChanged(getItems()); } catch (Exception ignored) {}
						}
					}
				});

			// The scale factors grow the copy from the source size to the window size: a 1080 ×
			// 1800 source in a 1080 × 2400 window gives scaleX 1 and scaleY about 1.33.
			if (anim != null && fromW > 0 && fromH > 0) {
				final float scaleX = decorView.getWidth() / fromW;
				final float scaleY = decorView.getHeight() / fromH;
				anim.animate()
					.x(0f).y(0f)
					.scaleX(scaleX).scaleY(scaleY)
					.setDuration(300)
					.start();
			}

			editPage.animate().alpha(1f).setDuration(300)
				.withEndAction(() -> {
					try {
						decorView.removeView(overlayLayer);
					} catch (Exception ignored) {}
				})
				.start();
	}
	
	/**
	 * Returns null whenever the current page's holder is not attached or has not been bound yet.
	 */
	private ZoomImageView findCurrentZoomImageView() {
		if (viewPager == null) return null;
		// ViewPager2 内部：RecyclerView -> item FrameLayout -> ZoomImageView
		View child = viewPager.getChildAt(0);
		if (!(child instanceof RecyclerView)) return null;
		RecyclerView rv = (RecyclerView) child;
		// The current page's holder, found by the tag onBindViewHolder gives it (child 0 is the
		// previous page whenever one is kept off screen).
		View vh = rv.findViewWithTag("gallery_" + currentIndex);
		if (!(vh instanceof FrameLayout)) return null;
		FrameLayout fl = (FrameLayout) vh;
		View inner = fl.getChildAt(0);
		if (inner instanceof ZoomImageView) return (ZoomImageView) inner;
		return null;
	}

	/**
	 * The item leaves the list first. Its URI is then recorded, a file: URI also has its file
	 * deleted from disk, and its cached bitmap is dropped.
	 */
	private void deleteCurrent() {
		if (items.isEmpty()) return;
		final GalleryItem item = items.get(currentIndex);
		items.remove(currentIndex);
		
		if (item != null) {
			try {
				if (item.uri != null) {
					deletedUris.add(item.uri.toString());
					if ("file".equals(item.uri.getScheme())) {
						File f = new File(item.uri.getPath());
						if (f.exists() && f.isFile()) {
							f.delete();
						}
					}
					bitmapCache.remove(item.uri.toString());
				}
			} catch (Exception ignored) {}
		}
		if (items.isEmpty()) {
			updateIndicator();
			rebuildPager();
			updateTopBarInfo();
			if (imagesChangedListener != null) {
				imagesChangedListener.onImagesChanged(getItems());
			}
			Toast.makeText(ctx, "已删除最后一张", Toast.LENGTH_SHORT).show();
			// The delay lets the message and the emptied page show before leaving.
			postDelayed(this::handleBack, 300L);
			return;
		}
		// Deleting the last of 5 (index 4) moves to index 3; deleting in the middle keeps the
		// index, which now points at the following image.
		if (currentIndex >= items.size()) currentIndex = items.size() - 1;
		rebuildPager();
		
		if (viewPager != null) {
			int target = currentIndex;
			viewPager.post(() -> viewPager.setCurrentItem(target, false));
		}
		updateIndicator();
		updateTopBarInfo();
		if (imagesChangedListener != null) {
			imagesChangedListener.onImagesChanged(getItems());
		}
	}
	
	/**
	 * file: URIs are wrapped in a FileProvider content URI with the authority package name +
	 * ".myFileProvider". getUriForFile throws for paths the provider does not cover, and that ends
	 * in the failure message.
	 */
	private void shareCurrent() {
		GalleryItem item = getCurrentItem();
		if (item == null || item.uri == null) return;
		try {
			Uri uri = item.uri;
			if ("file".equals(uri.getScheme())) {
				File f = new File(uri.getPath());
				uri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".myFileProvider", f);
			}
			String mime = guessMime(item.name);
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType(mime);
			intent.putExtra(Intent.EXTRA_STREAM, uri);
			// Grants the receiving app read access to the content URI for this share.
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			ctx.startActivity(Intent.createChooser(intent, "分享图片"));
		} catch (Exception e) {
			Toast.makeText(ctx, "分享失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Writes a copy into MediaStore images. On Android Q and above it goes into a subfolder of
	 * Pictures; below Q no relative path is set.
	 */
	private void saveToGallery() {
		GalleryItem item = getCurrentItem();
		if (item == null || item.uri == null) return;
		try {
			// A missing name becomes IMG_<millis>.jpg, and a name without any dot gets ".jpg"
			// appended.
			String name = TextUtils.isEmpty(item.name) ? ("IMG_" + System.currentTimeMillis() + ".jpg") : item.name;
			if (!name.contains(".")) name += ".jpg";

			ContentValues cv = new ContentValues();
			cv.put(MediaStore.Images.Media.DISPLAY_NAME, name);
			cv.put(MediaStore.Images.Media.MIME_TYPE, guessMime(name));
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				cv.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/CH工具箱");
			}

			Uri dst = ctx.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
			// A failed insert returns without any message.
			if (dst == null) return;

			try (InputStream is = ctx.getContentResolver().openInputStream(item.uri);
				 OutputStream os = ctx.getContentResolver().openOutputStream(dst)) {
				// Without both streams nothing can be copied, so the empty row just inserted is
				// removed again.
				if (is == null || os == null) {
					ctx.getContentResolver().delete(dst, null, null);
					return;
				}

				byte[] buf = new byte[8192];
				int len;
				while ((len = is.read(buf)) > 0) os.write(buf, 0, len);
			} catch (Exception e) {
				// A failed copy leaves no empty entry in the album.
				try { ctx.getContentResolver().delete(dst, null, null); } catch (Exception ignored) {}
				// Rethrown so the outer catch shows the failure message.
				throw e;
			}
			Toast.makeText(ctx, "已保存到相册", Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			Toast.makeText(ctx, "保存失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * The target class is loaded by name at runtime, so a missing class raises
	 * ClassNotFoundException and shows the failure message. Unknown ids leave cls null and return
	 * silently.
	 */
	private void openTool(String toolId) {
		try {
			String pkg = "com.ralroza.";
			Class<?> cls = null;
			
			switch (toolId) {
				case "to_format":
					cls = Class.forName(pkg + "u56feu7247u683cu5f0fu8f6cu6362.ImageFormatConvertActivity");
					break;
				case "to_word":
					cls = Class.forName(pkg + "u56feu7247u683cu5f0fu8f6cu6362.ImageFormatConvertActivity");
					break;
				case "to_pdf":
					cls = Class.forName(pkg + "u56feu7247u683cu5f0fu8f6cu6362.ImageFormatConvertActivity");
					break;
				case "to_ppt":
					cls = Class.forName(pkg + "u56feu7247u683cu5f0fu8f6cu6362.ImageFormatConvertActivity");
					break;
				case "compress":
					cls = Class.forName(pkg + "u56feu7247u538bu7f29.ImageCompressActivity");
					break;
				case "watermark":
					cls = Class.forName(pkg + "u56feu7247u52a0u6c34u5370.ImageWatermarkActivity");
					break;
			}
			
			if (cls == null) return;
			
			Intent intent = new Intent(ctx, cls);
			
			// 收集所有图片 URI（按当前顺序）
			ArrayList<String> uriStrs = new ArrayList<>();
			ArrayList<String> names = new ArrayList<>();
			// Builds two parallel lists of equal length; items without a URI are skipped in both
			// so the indexes stay paired.
			for (GalleryItem it : items) {
				if (it != null && it.uri != null) {
					uriStrs.add(it.uri.toString());
					names.add(it.name == null ? "" : it.name);
				}
			}
			
			if (!uriStrs.isEmpty()) {
				intent.putStringArrayListExtra("extra_image_uris", uriStrs);
				intent.putStringArrayListExtra("extra_image_names", names);
			}
			// Starting an Activity from a non-Activity context requires a new task.
			if (!(ctx instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ContainerTransition.openCtx(ctx, intent);
		} catch (Exception e) {
			Toast.makeText(ctx, "无法打开工具", Toast.LENGTH_SHORT).show();
		}
	}
	
	private void showInfoDialog() {
		GalleryItem item = getCurrentItem();
		if (item == null) return;
		// Reads only the dimensions through getImageSize; null shows "-".
		int[] size = getImageSize(item);

		LinearLayout content = new LinearLayout(ctx);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setPadding(0, dp(8), 0, dp(8));
		content.addView(createInfoRow(
			"文件名",
			TextUtils.isEmpty(item.name) ? "-" : item.name));
		content.addView(createInfoDivider());
		content.addView(createInfoRow(
			"大小",
			item.size > 0 ? formatSize(item.size) : "-"));
		content.addView(createInfoDivider());
		content.addView(createInfoRow(
			"分辨率",
			(size != null) ? (size[0] + " × " + size[1]) : "-"));
		content.addView(createInfoDivider());
		content.addView(createInfoRow(
			"序号",
			(currentIndex + 1) + " / " + items.size()));
		content.addView(createInfoDivider());
		content.addView(createInfoRow(
			"路径",
			(item.uri != null) ? item.uri.toString() : "-"));

		ScrollView sv = new ScrollView(ctx);
		sv.setFillViewport(true);
		sv.setVerticalScrollBarEnabled(false);
		sv.setOverScrollMode(View.OVER_SCROLL_NEVER);
		sv.addView(content);

		new MaterialAlertDialogBuilder(ctx)
			.setTitle("图片信息")
			.setView(sv)
			.setPositiveButton("确定", null)
			.setNeutralButton("重命名", (d, w) -> showRenameDialog())
			.show();
	}
	
	private View createInfoRow(String key, String value) {
		LinearLayout row = new LinearLayout(ctx);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.TOP);
		row.setPadding(dp(24), dp(12), dp(24), dp(12));

		TextView tvKey = new TextView(ctx);
		tvKey.setText(key);
		tvKey.setTextSize(FONT_H4);
		tvKey.setTextColor(Theme.onSurfaceVariant);
		LinearLayout.LayoutParams keyParams =
			new LinearLayout.LayoutParams(dp(72), ViewGroup.LayoutParams.WRAP_CONTENT);
		tvKey.setLayoutParams(keyParams);
		row.addView(tvKey);

		TextView tvValue = new TextView(ctx);
		tvValue.setText(value);
		tvValue.setTextSize(FONT_H4);
		tvValue.setTextColor(Theme.onSurface);
		LinearLayout.LayoutParams valParams =
			new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
		tvValue.setLayoutParams(valParams);
		// Selectable so values such as the path can be copied.
		tvValue.setTextIsSelectable(true);
		row.addView(tvValue);

		return row;
	}
	
	private View createInfoDivider() {
		View line = new View(ctx);
		line.setBackgroundColor(Theme.outlineVariant);
		LinearLayout.LayoutParams lp =
			new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				Math.max(1, dp(0.5f)));
		lp.leftMargin = dp(24);
		lp.rightMargin = dp(24);
		line.setLayoutParams(lp);
		return line;
	}
	
	/**
	 * Tries PsdDecoder for .psd names and falls back to a bounds-only platform decode; returns
	 * null unless both dimensions are positive.
	 */
	private int[] getImageSize(GalleryItem item) {
		if (item == null || item.uri == null) return null;
		
		// PSD 格式通过 PsdDecoder 处理
		String ext = (item.name != null && item.name.contains(".")) ? item.name.substring(item.name.lastIndexOf('.') + 1).toLowerCase(java.util.Locale.ROOT) : "";
		if (PsdDecoder.isPsdExt(ext)) {
			int[] psdSize = PsdDecoder.getPsdSize(ctx, item.uri);
			if (psdSize != null) return psdSize;
		}
		
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			InputStream is = openStream(item.uri);
			if (is == null) return null;
			BitmapFactory.decodeStream(is, null, opts);
			is.close();
			if (opts.outWidth > 0 && opts.outHeight > 0) {
				return new int[]{ opts.outWidth, opts.outHeight };
			}
		} catch (Exception ignored) {}
		return null;
	}
	
	private void showRenameDialog() {
		GalleryItem item = getCurrentItem();
		if (item == null) return;
		
		TextInputLayout inputLayout = new TextInputLayout(ctx);
		inputLayout.setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_OUTLINE);
		inputLayout.setBoxStrokeColor(Theme.outline);
		inputLayout.setBoxCornerRadii(dp(12), dp(12), dp(12), dp(12));
		inputLayout.setHint("文件名");
		inputLayout.setHintTextColor(ColorStateList.valueOf(Theme.onSurfaceVariant));
		
		LinearLayout wrap = new LinearLayout(ctx);
		wrap.setOrientation(LinearLayout.VERTICAL);
		wrap.setPadding(dp(24), dp(8), dp(24), 0);
		wrap.addView(inputLayout, new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT));
		
		TextInputEditText input = new TextInputEditText(inputLayout.getContext());
		String oldName = (item.name == null) ? "" : item.name;
		int dot = oldName.lastIndexOf('.');
		// Prefills only the base name: "trip.photo.jpg" gives "trip.photo", while ".hidden" (dot
		// at index 0) is kept whole.
		String base = (dot > 0) ? oldName.substring(0, dot) : oldName;
		input.setText(base);
		input.setTextSize(FONT_H3);
		input.setTextColor(Theme.onSurface);
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		input.setSingleLine(true);
		input.setSelection(input.getText().length());
		inputLayout.addView(input);
		
		new MaterialAlertDialogBuilder(ctx)
			.setTitle("重命名")
			.setView(wrap)
			.setNegativeButton("取消", null)
			.setPositiveButton("确定", (d, w) -> {
				String newName = (input.getText() == null) ? "" : input.getText().toString().trim();
				// The dialog still closes after this message, because the positive button
				// dismisses it.
				if (TextUtils.isEmpty(newName)) {
					Toast.makeText(ctx, "名称不能为空", Toast.LENGTH_SHORT).show();
					return;
				}
				renameCurrent(newName);
			})
			.show();
		
		// The keyboard request is posted so it runs after the dialog has attached the input.
		input.requestFocus();
		input.post(() -> {
			try {
				InputMethodManager imm = (InputMethodManager)
					ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
			} catch (Exception ignored) {}
		});
	}
	
	/**
	 * If the typed name has no dot, the old extension is kept: old "a.png" with input "b" gives
	 * "b.png", while input "b.jpg" stays as typed. Only file: URIs are renamed on disk; for other
	 * schemes only the displayed name changes.
	 */
	private void renameCurrent(String newName) {
		GalleryItem item = getCurrentItem();
		if (item == null || TextUtils.isEmpty(newName)) return;
		
		String oldName = (item.name == null) ? "" : item.name;
		int dot = oldName.lastIndexOf('.');
		String ext = (dot > 0) ? oldName.substring(dot) : "";
		if (!newName.toLowerCase(Locale.ROOT).contains(".") && !ext.isEmpty()) {
			newName += ext;
		}
		
		boolean renamedFile = false;
		if (item.uri != null && "file".equals(item.uri.getScheme())) {
			try {
				File oldFile = new File(item.uri.getPath());
				if (oldFile.exists()) {
					File newFile = new File(oldFile.getParentFile(), newName);
					// A different existing file with the target name aborts the rename before
					// anything is changed.
					if (newFile.exists() && !newFile.getAbsolutePath().equals(oldFile.getAbsolutePath())) {
						Toast.makeText(ctx, "同名文件已存在", Toast.LENGTH_SHORT).show();
						return;
					}
					// Typing the same name skips the disk rename but still updates the in-memory
					// name below.
					if (!newFile.getAbsolutePath().equals(oldFile.getAbsolutePath())) {
						if (oldFile.renameTo(newFile)) {
							renamedFile = true;
							bitmapCache.remove(item.uri.toString());

							String oldStr = item.uri.toString();
							item.uri = Uri.fromFile(newFile);
							renamedUris.put(oldStr, item.uri.toString());

							// 将旧路径与新路径追加记录到 SharedPreferences
							try {
								// Appends two lines per rename, the old absolute path and then the
								// new one, to the "log" string in private preferences.
								SharedPreferences sp = ctx.getSharedPreferences("gallery_rename_bridge", Context.MODE_PRIVATE);
								String log = sp.getString("log", "");
								log += oldFile.getAbsolutePath() + "\n" + newFile.getAbsolutePath() + "\n";
								sp.edit().putString("log", log).apply();
							} catch (Exception ignored) {}
						}
					}
				}
			} catch (Exception ignored) {}
		}
		
		// The displayed name changes even when renameTo returned false.
		item.name = newName;
		updateTopBarInfo();
		
		// A rebuild is needed only when the URI changed, so the page reloads from the new path.
		if (renamedFile) {
			rebuildPager();
			if (viewPager != null) {
				int target = currentIndex;
				viewPager.post(() -> viewPager.setCurrentItem(target, false));
			}
		}
		
		if (imagesChangedListener != null) {
			imagesChangedListener.onImagesChanged(getItems());
		}
		Toast.makeText(ctx, "已重命名为：" + newName, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * The sheet is rebuilt on every open from a copy of moreActions; when shown it opens fully
	 * expanded, skips the collapsed state, and gets rounded top corners.
	 */
	private void showMoreSheet() {
		BottomSheetDialog sheet = new BottomSheetDialog(ctx);
		sheet.setDismissWithAnimation(true);
		
		LinearLayout root = new LinearLayout(ctx);
		root.setOrientation(LinearLayout.VERTICAL);
		int hPad = dp(16), padV = dp(22), itemPad = dp(20);
		root.setPadding(hPad, padV, hPad, itemPad);
		root.setBackgroundColor(android.graphics.Color.TRANSPARENT);
		
		View handle = new View(ctx);
		LinearLayout.LayoutParams handleLp =
			new LinearLayout.LayoutParams(dp(32), dp(4));
		handleLp.gravity = Gravity.CENTER_HORIZONTAL;
		handle.setLayoutParams(handleLp);

		GradientDrawable handleShape = new GradientDrawable();
		handleShape.setCornerRadius(dp(2));
		handleShape.setColor(withAlpha(Theme.onSurfaceVariant, 0.4f));
		handle.setBackground(handleShape);

		root.addView(handle);

		TextView label = new TextView(ctx);
		label.setText("更多操作");
		label.setTextSize(FONT_H3);
		label.setTextColor(Theme.onSurface);
		label.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);

		LinearLayout.LayoutParams labelLp =
			new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		labelLp.topMargin = dp(16);
		label.setLayoutParams(labelLp);

		root.addView(label);

		List<GalleryAction> sheetItems = new ArrayList<>(moreActions);
		int perRow = 3;

		// Rows start at i = 0, 3, 6 …; with 8 actions the last row holds 2 items plus one spacer.
		// The spacer's weight keeps the columns aligned with the full rows above.
		for (int i = 0; i < sheetItems.size(); i += perRow) {
			LinearLayout row = new LinearLayout(ctx);
			row.setOrientation(LinearLayout.HORIZONTAL);

			LinearLayout.LayoutParams rowLp =
				new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			rowLp.topMargin = dp(8);
			row.setLayoutParams(rowLp);

			for (int j = 0; j < perRow; j++) {
				int idx = i + j;
				if (idx >= sheetItems.size()) {
					View spacer = new View(ctx);
					spacer.setLayoutParams(new LinearLayout.LayoutParams(
						0, 1, 1f));
					row.addView(spacer);
					continue;
				}

				row.addView(createMoreItem(
					sheetItems.get(idx),
					sheet));
			}

			root.addView(row);
		}
		
		sheet.setContentView(root);
		
		sheet.setOnShowListener(dialog -> {
			BottomSheetDialog dlg = (BottomSheetDialog) dialog;
			// design_bottom_sheet is the Material library's id for the sheet container.
			View bsView = dlg.findViewById(R.id.design_bottom_sheet);
			if (bsView != null) {
				FrameLayout fl = (FrameLayout) bsView;
				BottomSheetBehavior<FrameLayout> behavior =
					BottomSheetBehavior.from(fl);

				behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
				behavior.setSkipCollapsed(true);

				int peek = dp(600);

				behavior.setPeekHeight(peek);

				GradientDrawable bg = new GradientDrawable();
				bg.setColor(Theme.surfaceContainerHigh);
				float r = dp(28);
				// The radii go in (x, y) pairs for top-left, top-right, bottom-right and
				// bottom-left, so only the top corners are rounded.
				bg.setCornerRadii(new float[]{
						r, r, r, r, 0f, 0f, 0f, 0f
					});

				fl.setBackgroundDrawable(bg);
			}
		});
		
		sheet.show();
	}
	
	private View createMoreItem(GalleryAction action, BottomSheetDialog sheet) {
		LinearLayout col = new LinearLayout(ctx);
		col.setOrientation(LinearLayout.VERTICAL);
		col.setGravity(Gravity.CENTER);
		col.setPadding(dp(4), dp(10), dp(4), dp(10));
		col.setClickable(true);
		col.setFocusable(true);
		col.setLayoutParams(new LinearLayout.LayoutParams(
			0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		
		MaterialCardView iconWrap = new MaterialCardView(ctx);
		iconWrap.setCardBackgroundColor(Theme.secondaryContainer);
		iconWrap.setRadius(dp(14));
		iconWrap.setCardElevation(0f);
		iconWrap.setStrokeWidth(0);

		LinearLayout.LayoutParams wrapLp =
			new LinearLayout.LayoutParams(dp(48), dp(48));
		wrapLp.gravity = Gravity.CENTER_HORIZONTAL;
		iconWrap.setLayoutParams(wrapLp);

		ImageView iconImg = new ImageView(ctx);
		iconImg.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		iconImg.setImageDrawable(
			Icons.getDrawable(
				ctx,
				action.icon,
				Theme.onSecondaryContainer));

		android.widget.FrameLayout.LayoutParams iconLp =
			new android.widget.FrameLayout.LayoutParams(dp(24), dp(24));
		iconLp.gravity = Gravity.CENTER;

		iconImg.setLayoutParams(iconLp);
		iconWrap.addView(iconImg);
		col.addView(iconWrap);
		
		TextView labelView = new TextView(ctx);
		labelView.setText(action.label);
		// 10 + 2 gives 12 sp.
		labelView.setTextSize(FONT_H5 + 2);
		labelView.setTextColor(Theme.onSurface);
		labelView.setGravity(Gravity.CENTER);
		labelView.setSingleLine(true);
		labelView.setEllipsize(TextUtils.TruncateAt.END);
		
		LinearLayout.LayoutParams lp =
			new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.topMargin = dp(6);
		labelView.setLayoutParams(lp);
		col.addView(labelView);
		
		col.setOnClickListener(v -> {
			try { sheet.dismiss(); } catch (Exception ignored) {}
			// The action runs 200 ms after dismissal so any dialog it opens appears after the
			// sheet has gone; handleAction reads currentIndex at that later moment.
			mainHandler.postDelayed(() -> handleAction(action.id), 200L);
		});
		return col;
	}
	
	private String guessMime(String name) {
		if (name == null) return "image/*";
		String lower = name.toLowerCase(Locale.ROOT);
		if (lower.endsWith(".png")) return "image/png";
		if (lower.endsWith(".webp")) return "image/webp";
		if (lower.endsWith(".bmp")) return "image/bmp";
		if (lower.endsWith(".gif")) return "image/gif";
		if (lower.endsWith(".psd")) return "image/vnd.adobe.photoshop";
		return "image/jpeg";
	}
	
	/**
	 * 1023 gives "1023 B", 1536 gives "1.5 KB", 2,516,582 gives "2.4 MB"; the default locale may
	 * print a comma as the decimal separator.
	 */
	private String formatSize(long bytes) {
		if (bytes <= 0) return "0 B";
		if (bytes < 1024) return bytes + " B";
		if (bytes < 1024 * 1024)
			return String.format(Locale.getDefault(), "%.1f KB", bytes / 1024f);
		return String.format(Locale.getDefault(), "%.1f MB", bytes / (1024f * 1024f));
	}
	
	private int dp(float v) {
		// Adding 0.5 before truncating rounds to the nearest pixel: 5 dp at density 2.625 is
		// 13.125 + 0.5 = 13.625, which gives 13.
		return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
	}
	
	private int withAlpha(int color, float ratio) {
		// Scales the colour's existing alpha: opaque 255 × 0.4 gives 102.
		int alpha = Math.round(Color.alpha(color) * ratio);
		return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
	}
	
	private int getStatusBarHeight(Context c) {
		int h = 0;
		try {
			// Read from the system dimension resource; a missing or zero value falls back to 24
			// dp.
			int resId = c.getResources().getIdentifier("status_bar_height", "dimen", "android");
			if (resId > 0) h = c.getResources().getDimensionPixelSize(resId);
		} catch (Exception ignored) {}
		return h > 0 ? h : dp(24);
	}
	
	private int getNavigationBarHeight(Context c) {
		try {
			// Falls back to 0 when the system resource is missing or cannot be read.
			int resId = c.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
			if (resId > 0) return c.getResources().getDimensionPixelSize(resId);
		} catch (Exception ignored) {}
		return 0;
	}
}
