package com.ralroza.u56feu7247u538bu7f29;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.viewpager2.widget.ViewPager2;

import com.ralroza.ContainerTransition;
import com.ralroza.Icons;
import com.ralroza.R;
import com.ralroza.Theme;
import com.ralroza.u538bu7f29.FileCompressActivity;
import com.ralroza.u56feu5e93.ImageGalleryActivity;
import com.ralroza.u56feu7247u52a0u6c34u5370.ImageWatermarkActivity;
import com.ralroza.u56feu7247u683cu5f0fu8f6cu6362.ImageFormatConvertActivity;
import com.ralroza.u7edfu8ba1.UsageTracker;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.slider.Slider;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageCompressActivity extends AppCompatActivity {

    /**
     * Size of the grab bar at the top of the parameters sheet, converted through dp() in
     * createDragHandle.
     */
    private static final int DRAG_HANDLE_WIDTH_DP = 32;
    private static final int DRAG_HANDLE_RADIUS_DP = 2;

    /**
     * Spacing and timing for the history-page menu. The 8 dp gap separates pills, and the 4 dp gap
     * sits between the last pill and the morph button. Each pill's animation starts its index
     * times 30 ms late and runs for 260 ms when the menu opens.
     */
    private static final int FAB_MENU_GAP_DP = 8;
    private static final int FAB_MENU_FAB_GAP_DP = 4;
    private static final int FAB_MENU_ITEM_HEIGHT_DP = 56;
    private static final int FAB_MENU_STAGGER_MS = 30;
    private static final int FAB_MENU_DURATION_MS = 260;

    /**
     * Text sizes passed straight to setTextSize, which reads them as sp.
     */
    private static final int FONT_H1 = 22;
    private static final int FONT_H2 = 18;
    private static final int FONT_H3 = 16;
    private static final int FONT_H4 = 14;
    private static final int FONT_H5 = 10;

    /**
     * Layout sizes in dp. Every one goes through dp(), which scales by display density, before it
     * reaches a view.
     */
    private static final int TOP_BTN_SIZE_DP = 40;
    private static final int LIST_ITEM_MIN_HEIGHT_DP = 72;
    private static final int LIST_ITEM_PADDING_H_DP = 16;
    private static final int LIST_GAP_DP = 2;
    private static final int CARD_PADDING_DP = 18;
    private static final int PREVIEW_HEIGHT_DP = 180;
    private static final int FAB_HEIGHT_DP = 56;
    private static final int FAB_SIZE_DP = 56;
    private static final int ADD_BTN_SIZE_DP = 56;
    private static final int ICON_SIZE_DP = 24;
    private static final int THUMB_SIZE_DP = 44;
    private static final int CORNER_LARGE_DP = 20;
    private static final int CORNER_SMALL_DP = 4;
    private static final int DRAG_HANDLE_TOP_MARGIN_DP = 22;
    private static final int DRAG_HANDLE_HEIGHT_DP = 4;
    private static final int SHEET_BUTTON_HEIGHT_DP = 56;
    private static final int SHEET_TOP_RADIUS_DP = 28;
    private static final int SHEET_BOTTOM_PADDING_DP = 16;
    private static final int SHEET_H_PADDING_DP = 16;
    /**
     * Field separator inside one stored history line. It has to differ from '\n', because
     * saveRecords and loadRecords use the newline between records.
     */
    private static final char RECORD_SEP = (char) 1;

    /**
     * Output folder relative to the external storage root. compressSingle creates it on first use.
     */
    private static final String OUTPUT_DIR = "Download/CH工具箱/图片压缩";
    /**
     * History cap. startCompression trims the list to this size after inserting new results,
     * dropping entries from the end (the oldest), and saveRecords writes at most this many.
     */
    private static final int MAX_RECORDS = 100;
    private static final String PREFS_NAME = "image_compress_prefs";
    /**
     * Preferences file written by the gallery screen. consumeRenameBridge reads its "log" key and
     * removes it after applying the renames.
     */
    private static final String RENAME_BRIDGE_PREFS = "gallery_rename_bridge";
    private static final String RENAME_BRIDGE_OLD = "old_path";
    private static final String RENAME_BRIDGE_NEW = "new_path";
    /**
     * The rename extra keys are taken from ImageGalleryActivity, so sender and receiver always use
     * the same strings.
     */
    private static final String EXTRA_RENAMED_OLD_URIS = ImageGalleryActivity.EXTRA_RENAMED_OLD_URIS;
    private static final String EXTRA_RENAMED_NEW_URIS = ImageGalleryActivity.EXTRA_RENAMED_NEW_URIS;

    /**
     * Index matches the ViewPager2 page: 0 is the pending list, 1 is the history.
     */
    private static final String[] TAB_TITLES = {"待压缩", "已压缩"};
    /**
     * Parallel arrays. Each size chip shows the label and carries the matching value as its tag. A
     * value of 0 keeps the decoded dimensions; any other value caps the longest side at that many
     * pixels.
     */
    private static final String[] SIZE_LABELS = {"原图", "1920px", "1280px", "800px", "480px"};
    private static final int[] SIZE_VALUES = {0, 1920, 1280, 800, 480};

    /**
     * One selectable output format. key is saved in prefs and in every record, ext names the
     * output file, minApi decides whether the chip is enabled, and lossless switches the quality
     * hint and the preview label.
     */
    static class FormatDef {
        String key;
        String label;
        String ext;
        String desc;
        int minApi;
        boolean lossless;

        FormatDef(String key, String label, String ext, String desc, int minApi, boolean lossless) {
            this.key = key; this.label = label; this.ext = ext;
            this.desc = desc; this.minApi = minApi; this.lossless = lossless;
        }
    }

    /**
     * Array order is chip order. getCurrentFormatDef falls back to index 0 (JPEG) for an unknown
     * key. Both WEBP entries write ".webp" files, and getCompressFormat tells them apart by key.
     */
    private static final FormatDef[] FORMATS = {
            new FormatDef("JPEG", "JPEG", "jpg", "最通用，不支持透明", 1, false),
            new FormatDef("WEBP", "WEBP", "webp", "高压缩率，支持透明", 14, false),
            new FormatDef("WEBP_LOSSLESS", "WEBP 无损", "webp", "无损压缩，Android 10+", 30, true),
            new FormatDef("PNG", "PNG", "png", "无损，支持透明", 1, true),
    };
    /**
     * Preference keys for the three sheet settings and for the serialized history string.
     */
    private static final String KEY_QUALITY = "quality";
    private static final String KEY_MAX_SIZE = "max_size";
    private static final String KEY_FORMAT = "format";
    private static final String KEY_RECORDS = "records";
    /**
     * Carries worker results back to the UI thread. onDestroy clears every pending callback on it,
     * including delayed preview updates and delayed menu hides.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Two worker threads shared by list thumbnails, the sheet preview and compression. At most two
     * images encode at once, and thumbnail or preview decodes queued after a batch's tasks wait
     * behind them.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    /**
     * The budget is in bytes because sizeOf returns each bitmap's byte count: 20 * 1024 * 1024 =
     * 20971520 bytes. Keys carry a "uri:", "file:" or "preview:" prefix, so the three decode paths
     * never overwrite each other's entries.
     */
    private final LruCache<String, Bitmap> thumbCache = new LruCache<String, Bitmap>(20 * 1024 * 1024) {
        @Override protected int sizeOf(String key, Bitmap bitmap) { return bitmap.getByteCount(); }
    };
    private SharedPreferences prefs;
    /**
     * Current sheet settings. loadSettings fills them at start, and the sheet controls write each
     * change back to prefs at once. compressSingle reads them when each task runs, not when the
     * batch starts.
     */
    private int quality = 80;
    private int maxSize = 1920;
    private String format = "JPEG";

    /**
     * Pending images in display order. Index 0 is the image the parameters sheet previews.
     */
    private final List<SelectedImage> selectedImages = new ArrayList<>();
    /**
     * History with the newest entries first, because completed batches are inserted at index 0.
     */
    private final List<CompressRecord> convertRecords = new ArrayList<>();

    /**
     * Keys of selected rows on the current page. Changing pages calls exitSelectionMode, which
     * clears the set, so keys from the two pages never mix.
     */
    private final Set<String> selectedKeys = new HashSet<>();
    private boolean selectionMode = false;
    /**
     * Read by worker tasks to decide whether to encode their image. The cancel button, onDestroy
     * and the completion of the current batch clear it.
     */
    private volatile boolean isCompressing = false;
    /** Counts started batches, so tasks and completions of an older batch know they are stale. */
    private volatile int batchGen = 0;
    /**
     * Guards openFabMenu and closeFabMenu against repeated calls, and lets delayed hides and
     * posted animations see whether the menu was reopened or closed in the meantime.
     */
    private boolean fabMenuOpen = false;
    /**
     * Mirrors the pager position from onPageSelected. It decides which list toggleSelectAll,
     * confirmDeleteSelected and the FAB act on.
     */
    private int currentTab = 0;
    private TabLayout tabLayout;
    private ViewPager2 viewPager;

    private MaterialCardView backButton;
    private TextView titleView;
    private MaterialCardView selectAllButton;
    private MaterialCardView deleteButton;

    private PickAdapter pickAdapter;
    private RecordAdapter recordAdapter;

    private LinearLayout fabMenu;

    private MaterialCardView fabMorph;
    private ImageView fabShareIcon;
    private ImageView fabCloseIcon;

    private ExtendedFloatingActionButton fab;
    private MaterialCardView addImageBtn;

    private ImageView previewImage;
    private TextView previewInfo;

    private OnBackPressedCallback backCallback;

    /**
     * Opens the system document picker for any image type, with multiple selection. A cancelled
     * pick delivers null or an empty list and adds nothing.
     */
    private final ActivityResultLauncher<String[]> pickLauncher =
            registerForActivityResult(new ActivityResultContracts.OpenMultipleDocuments(), uris -> {
                if (uris != null && !uris.isEmpty()) addImagesFromUris(uris);
            });

    /**
     * The gallery can report deleted URIs and two parallel lists of old and new URIs for renames.
     * The rename lists are used only when both are present and the same length, and entries are
     * paired by index. All renames are applied first and saved once at the end.
     */
    private final ActivityResultLauncher<Intent> galleryLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                    ArrayList<String> deleted = result.getData()
                            .getStringArrayListExtra("deleted_uris");
                    if (deleted != null && !deleted.isEmpty()) {
                        onGalleryDeletedUris(deleted);
                    }
                    ArrayList<String> oldUris = result.getData()
                            .getStringArrayListExtra(EXTRA_RENAMED_OLD_URIS);
                    ArrayList<String> newUris = result.getData()
                            .getStringArrayListExtra(EXTRA_RENAMED_NEW_URIS);
                    if (oldUris != null && newUris != null && oldUris.size() == newUris.size()) {
                        boolean changed = false;
                        for (int i = 0; i < oldUris.size(); i++) {
                            if (onGalleryRenamedUri(oldUris.get(i), newUris.get(i))) changed = true;
                        }
                        // onGalleryRenamedUri leaves saving to its caller.
                        if (changed) saveRecords();
                    }
                }
            });

    /**
     * Extras another screen can use to hand over URI strings and optional display names.
     * handleIncomingIntent pairs names with URIs by index.
     */
    public static final String EXTRA_IMAGE_URIS = "extra_image_uris";
    public static final String EXTRA_IMAGE_NAMES = "extra_image_names";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ContainerTransition.beforeCreate(this);
        super.onCreate(savedInstanceState);
        // Failures in Theme or Icons setup are swallowed. The views built below still read Theme
        // colors and Icons drawables either way.
        try { Theme.init(this); } catch (Exception ignored) {}
        try { Icons.init(this); } catch (Exception ignored) {}
        // Settings and history must be loaded before buildRoot and the adapters read quality,
        // format and convertRecords.
        prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        loadSettings();
        loadRecords();

        getWindow().setStatusBarColor(Theme.background);
        getWindow().setNavigationBarColor(Theme.background);
        // Makes status bar icons dark on light themes and light on dark themes. The flag needs API
        // 23.
        if (Build.VERSION.SDK_INT >= 23) {
            View decor = getWindow().getDecorView();
            int flags = decor.getSystemUiVisibility();
            if (!Theme.isDark) flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            else flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            decor.setSystemUiVisibility(flags);
        }

        setContentView(buildRoot());

        // The callback starts disabled. updateTopBarAndFab enables it only while a selection holds
        // keys, so back first clears the selection and only a second press leaves.
        backCallback = new OnBackPressedCallback(false) {
            @Override public void handleOnBackPressed() { exitSelectionMode(); }
        };
        getOnBackPressedDispatcher().addCallback(this, backCallback);

        // Usage statistics are best effort; any exception is ignored so it cannot stop the screen
        // from opening.
        try { UsageTracker.record(this, "tool", "tool." + com.ralroza.CategoryPage.buildStatKey("image", "图片压缩")); } catch (Exception ignored) {}

        // Handled after the views exist so the toast and the page switch have a screen to act on.
        // updateTopBarAndFab then sets the FAB for the resulting list size.
        handleIncomingIntent(getIntent());

        updateTopBarAndFab();
        ContainerTransition.bindPage(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent current. The new intent's images are appended to the existing
        // list rather than replacing it, and duplicates are skipped.
        setIntent(intent);
        handleIncomingIntent(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing isCompressing makes any task still starting skip its image. Bumping
        // previewToken drops preview results still in flight. shutdownNow keeps queued tasks from
        // starting and interrupts running ones.
        isCompressing = false;
        mainHandler.removeCallbacksAndMessages(null);
        previewToken++;
        executor.shutdownNow();
        try { thumbCache.evictAll(); } catch (Exception ignored) {}
    }

    /**
     * Collects URIs from three sources in order: the EXTRA_IMAGE_URIS list with its names, then
     * one or more shared streams, then a view intent's data. A URI already collected is not added
     * twice, and one already in selectedImages is skipped when the list is built.
     */
    private void handleIncomingIntent(Intent intent) {
        if (intent == null) return;
        List<Uri> uris = new ArrayList<>();
        List<String> names = new ArrayList<>();

        ArrayList<String> extraU = intent.getStringArrayListExtra(EXTRA_IMAGE_URIS);
        if (extraU != null && !extraU.isEmpty()) {
            ArrayList<String> extraN = intent.getStringArrayListExtra(EXTRA_IMAGE_NAMES);
            for (int i = 0; i < extraU.size(); i++) {
                String us = extraU.get(i);
                // A blank entry is skipped, but the name lookup below still uses the same index i,
                // so every kept URI gets the name meant for it.
                if (TextUtils.isEmpty(us)) continue;
                try {
                    uris.add(Uri.parse(us));
                    // A missing or shorter name list yields null here, and queryFileName supplies
                    // the name later.
                    names.add(extraN != null && i < extraN.size() ? extraN.get(i) : null);
                } catch (Exception ignored) {}
            }
        }

        String action = intent.getAction();
        if (Intent.ACTION_SEND.equals(action)) {
            Uri u = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (u != null && !uris.contains(u)) { uris.add(u); names.add(null); }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            ArrayList<Uri> us = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (us != null) for (Uri u : us) {
                if (u != null && !uris.contains(u)) { uris.add(u); names.add(null); }
            }
        } else if (Intent.ACTION_VIEW.equals(action) && intent.getData() != null) {
            Uri u = intent.getData();
            if (!uris.contains(u)) { uris.add(u); names.add(null); }
        }

        if (uris.isEmpty()) return;

        // Tries to keep read access to content URIs across restarts. This works only for grants
        // that allow it; failures are ignored, so the image is still usable for this session.
        for (Uri u : uris) {
            if (u != null && "content".equals(u.getScheme())) {
                try { getContentResolver().takePersistableUriPermission(u, Intent.FLAG_GRANT_READ_URI_PERMISSION); }
                catch (Exception ignored) {}
            }
        }

        int added = 0;
        for (int i = 0; i < uris.size(); i++) {
            Uri u = uris.get(i);
            if (u == null) continue;
            boolean dup = false;
            // Compares Uri objects by equality against the current list, so importing the same
            // image twice adds it once.
            for (SelectedImage s : selectedImages) if (s.uri.equals(u)) { dup = true; break; }
            if (dup) continue;
            SelectedImage si = new SelectedImage();
            si.uri = u;
            si.name = names.size() > i ? names.get(i) : null;
            // An empty or missing passed-in name falls back to the provider's display name or the
            // last path segment.
            if (TextUtils.isEmpty(si.name)) si.name = queryFileName(u);
            // The size is read once, at import. It later becomes the record's original size and
            // the base for the percentage saved.
            si.originalSize = queryFileSize(u);
            selectedImages.add(si);
            added++;
        }
        if (added > 0) {
            refreshPick();
            updateTopBarAndFab();
            // Switches to the pending page so the newly imported images are visible.
            if (currentTab != 0 && viewPager != null) viewPager.setCurrentItem(0, true);
            Toast.makeText(this, "已导入 " + added + " 张图片，可直接压缩", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds the whole screen in code: a vertical column (top bar, tabs, pager) filling a
     * FrameLayout, with the add button, the extended FAB and the history menu layered at the
     * bottom end on top of it.
     */
    private View buildRoot() {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Theme.background);

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        content.addView(createTopBar());

        tabLayout = new TabLayout(this);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.setBackgroundColor(Theme.background);
        tabLayout.setSelectedTabIndicatorColor(Theme.primary);
        tabLayout.setTabTextColors(Theme.onSurfaceVariant, Theme.onSurface);
        tabLayout.setTabRippleColor(android.content.res.ColorStateList.valueOf(withAlpha(Theme.primary, 0.12f)));
        tabLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        content.addView(tabLayout);

        viewPager = new ViewPager2(this);
        viewPager.setOrientation(ViewPager2.ORIENTATION_HORIZONTAL);
        // Keeps both pages alive, so each page holder keeps its adapter and is not rebound on
        // every tab switch.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        // The adapter must be set before TabLayoutMediator attaches, since the mediator creates
        // one tab per adapter item (two here).
        viewPager.setAdapter(new PageAdapter());
        try {
            new TabLayoutMediator(tabLayout, viewPager, (tab, pos) -> tab.setText(TAB_TITLES[pos])).attach();
        } catch (Exception ignored) {}
        // A tab switch always ends selection, because a URI key from one page cannot match a row
        // on the other.
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override public void onPageSelected(int pos) {
                currentTab = pos; exitSelectionMode(); updateTopBarAndFab();
            }
        });
        content.addView(viewPager);
        root.addView(content);

        addImageBtn = new MaterialCardView(this);
        addImageBtn.setCardBackgroundColor(Theme.secondaryContainer);
        addImageBtn.setRadius(dp(ADD_BTN_SIZE_DP / 2f));
        addImageBtn.setCardElevation(dp(4));
        addImageBtn.setStrokeWidth(0);
        addImageBtn.setClickable(true);
        addImageBtn.setFocusable(true);
        addImageBtn.setRippleColor(android.content.res.ColorStateList.valueOf(withAlpha(Theme.onSecondaryContainer, 0.12f)));
        FrameLayout.LayoutParams addLp = new FrameLayout.LayoutParams(dp(ADD_BTN_SIZE_DP), dp(ADD_BTN_SIZE_DP));
        addLp.gravity = Gravity.BOTTOM | Gravity.END;
        // The FAB sits 16 dp from the bottom and is 56 dp tall, so an 84 dp bottom margin places
        // this button 12 dp above it.
        addLp.setMargins(0, 0, dp(16), dp(84));
        addImageBtn.setLayoutParams(addLp);
        // Hidden at start. updateFabAppearance shows it on the pending page once images exist and
        // the FAB has shrunk to its compress role.
        addImageBtn.setVisibility(View.GONE);
        ImageView addIcon = new ImageView(this);
        addIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        addIcon.setImageDrawable(Icons.getDrawable(this, "add", Theme.onSecondaryContainer));
        FrameLayout.LayoutParams addIconLp = new FrameLayout.LayoutParams(dp(ICON_SIZE_DP), dp(ICON_SIZE_DP));
        addIconLp.gravity = Gravity.CENTER;
        addIcon.setLayoutParams(addIconLp);
        addImageBtn.addView(addIcon);
        addImageBtn.setOnClickListener(v -> {
            // Adding images is refused while a batch runs; a toast explains why.
            if (isCompressing) { Toast.makeText(this, "正在压缩中，请稍候", Toast.LENGTH_SHORT).show(); return; }
            pickLauncher.launch(new String[]{"image/*"});
        });
        root.addView(addImageBtn);

        fab = new ExtendedFloatingActionButton(this);
        fab.setTextSize(FONT_H4);
        fab.setCornerRadius(dp(CORNER_LARGE_DP));
        FrameLayout.LayoutParams fabLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, dp(FAB_HEIGHT_DP));
        fabLp.gravity = Gravity.BOTTOM | Gravity.END;
        fabLp.setMargins(0, 0, dp(LIST_ITEM_PADDING_H_DP), dp(LIST_ITEM_PADDING_H_DP));
        fab.setLayoutParams(fabLp);
        // One FAB with two roles on the pending page: it opens the picker when the list is empty
        // and the parameters sheet otherwise.
        fab.setOnClickListener(v -> onFabClick());
        root.addView(fab);

        // The menu and the morph button are added after the FAB, so they draw above it in the
        // FrameLayout.
        buildFabMenu(root);
        updateFabAppearance();

        return root;
    }

    /**
     * Top bar with back (close while selecting), title, and the select-all and delete buttons. The
     * last two stay hidden until updateTopBarAndFab sees a non-empty selection.
     */
    private View createTopBar() {
        LinearLayout topBar = new LinearLayout(this);
        topBar.setOrientation(LinearLayout.HORIZONTAL);
        topBar.setGravity(Gravity.CENTER_VERTICAL);
        topBar.setBackgroundColor(Theme.background);
        topBar.setPadding(dp(8), dp(8), dp(8), dp(8));

        backButton = createRoundIconButton("arrow_back", Theme.onSurface, Theme.surfaceContainerHigh);
        backButton.setOnClickListener(v -> {
            // While selecting, this button clears the selection instead of leaving the screen.
            if (selectionMode) exitSelectionMode(); else finish();
        });
        topBar.addView(backButton);

        titleView = new TextView(this);
        titleView.setText("图片压缩");
        titleView.setTextSize(FONT_H1);
        titleView.setTextColor(Theme.onBackground);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setMaxLines(1);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        titleLp.leftMargin = dp(8);
        titleView.setLayoutParams(titleLp);
        topBar.addView(titleView);

        selectAllButton = createRoundIconButton("checklist", Theme.onPrimaryContainer, Theme.primaryContainer);
        selectAllButton.setOnClickListener(v -> toggleSelectAll());
        selectAllButton.setVisibility(View.GONE);
        topBar.addView(selectAllButton);

        deleteButton = createRoundIconButton("delete", Theme.onErrorContainer, Theme.errorContainer);
        deleteButton.setOnClickListener(v -> confirmDeleteSelected());
        deleteButton.setVisibility(View.GONE);
        topBar.addView(deleteButton);

        return topBar;
    }

    /**
     * 40 dp circular card (the radius is half the size) with a centered 24 dp icon as its only
     * child. setRoundIcon relies on that first child to swap the icon later.
     */
    private MaterialCardView createRoundIconButton(String iconName, int iconColor, int bgColor) {
        MaterialCardView card = new MaterialCardView(this);
        card.setCardBackgroundColor(bgColor);
        card.setRadius(dp(TOP_BTN_SIZE_DP / 2f));
        card.setCardElevation(0);
        card.setStrokeWidth(0);
        card.setClickable(true);
        card.setFocusable(true);
        card.setRippleColor(android.content.res.ColorStateList.valueOf(withAlpha(iconColor, 0.12f)));
        LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(dp(TOP_BTN_SIZE_DP), dp(TOP_BTN_SIZE_DP));
        cardLp.leftMargin = dp(4);
        cardLp.rightMargin = dp(4);
        card.setLayoutParams(cardLp);

        ImageView icon = new ImageView(this);
        icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        icon.setImageDrawable(Icons.getDrawable(this, iconName, iconColor));
        FrameLayout.LayoutParams iconLp = new FrameLayout.LayoutParams(dp(ICON_SIZE_DP), dp(ICON_SIZE_DP));
        iconLp.gravity = Gravity.CENTER;
        icon.setLayoutParams(iconLp);
        card.addView(icon);
        return card;
    }

    private void setRoundIcon(MaterialCardView card, String iconName, int iconColor) {
        // A card with no children is left alone, and only an ImageView first child is updated.
        if (card == null || card.getChildCount() == 0) return;
        View child = card.getChildAt(0);
        if (child instanceof ImageView) {
            ((ImageView) child).setImageDrawable(Icons.getDrawable(this, iconName, iconColor));
        }
    }

    /**
     * Selection chrome shows only when selectionMode is on and at least one key is held. The same
     * condition enables the back callback. Every list or selection change ends up here, which
     * keeps the title count, buttons and FAB in step.
     */
    private void updateTopBarAndFab() {
        if (selectionMode && !selectedKeys.isEmpty()) {
            setRoundIcon(backButton, "close", Theme.onSurface);
            titleView.setText("已选 " + selectedKeys.size() + " 个");
            selectAllButton.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.VISIBLE);
        } else {
            setRoundIcon(backButton, "arrow_back", Theme.onSurface);
            titleView.setText("图片压缩");
            selectAllButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
        }
        if (backCallback != null) backCallback.setEnabled(selectionMode && !selectedKeys.isEmpty());
        updateFabAppearance();
    }

    /**
     * Falls back to a decelerate curve if a PathInterpolator cannot be created.
     */
    private Interpolator emphasized() {
        try { return new PathInterpolator(0.05f, 0.7f, 0.1f, 1f); }
        catch (Throwable t) { return new DecelerateInterpolator(); }
    }

    /**
     * Builds the history-page menu: a column of four pill buttons anchored above a 56 dp morph
     * button. Both start hidden; updateFabAppearance shows the morph button on the history page.
     */
    private void buildFabMenu(FrameLayout root) {
        fabMenu = new LinearLayout(this);
        fabMenu.setOrientation(LinearLayout.VERTICAL);
        fabMenu.setGravity(Gravity.END);
        fabMenu.setClipChildren(false);
        fabMenu.setClipToPadding(false);
        FrameLayout.LayoutParams menuLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        menuLp.gravity = Gravity.BOTTOM | Gravity.END;
        // Bottom margin 16 + 56 + 4 = 76 dp puts the column's lower edge 4 dp above the morph
        // button, which sits 16 dp from the bottom.
        menuLp.setMargins(0, 0, dp(LIST_ITEM_PADDING_H_DP), dp(LIST_ITEM_PADDING_H_DP + FAB_HEIGHT_DP + FAB_MENU_FAB_GAP_DP));
        fabMenu.setLayoutParams(menuLp);
        fabMenu.setVisibility(View.GONE);
        root.addView(fabMenu);

        // Each item first closes the menu with animation and then runs its action.
        fabMenu.addView(createFabMenuItem("分享全部", "share",
                () -> { closeFabMenu(false); onShareFabClick(); }), pillLp(false));
        fabMenu.addView(createFabMenuItem("格式转换", "pdf",
                () -> { closeFabMenu(false); onConvertFabClick(); }), pillLp(false));
        fabMenu.addView(createFabMenuItem("图片加水印", "branding_watermark",
                () -> { closeFabMenu(false); onWatermarkFabClick(); }), pillLp(false));
        fabMenu.addView(createFabMenuItem("文件压缩", "folder_zip",
                () -> { closeFabMenu(false); onFileCompressFabClick(); }), pillLp(true));

        fabMorph = new MaterialCardView(this);
        fabMorph.setRadius(dp(16));
        fabMorph.setCardElevation(dp(6));
        fabMorph.setStrokeWidth(0);
        fabMorph.setCardBackgroundColor(Theme.tertiaryContainer);
        fabMorph.setClickable(true);
        fabMorph.setFocusable(true);
        FrameLayout.LayoutParams morphLp = new FrameLayout.LayoutParams(dp(FAB_SIZE_DP), dp(FAB_SIZE_DP));
        morphLp.gravity = Gravity.BOTTOM | Gravity.END;
        morphLp.setMargins(0, 0, dp(LIST_ITEM_PADDING_H_DP), dp(LIST_ITEM_PADDING_H_DP));
        fabMorph.setLayoutParams(morphLp);

        // Both icons are centered on the same card. morphFab cross-fades and rotates between them.
        fabShareIcon = new ImageView(this);
        fabShareIcon.setScaleType(ImageView.ScaleType.CENTER);
        fabShareIcon.setImageDrawable(Icons.getDrawable(this, "share", Theme.onTertiaryContainer));
        fabShareIcon.setLayoutParams(new FrameLayout.LayoutParams(dp(ICON_SIZE_DP), dp(ICON_SIZE_DP),
                Gravity.CENTER));
        fabMorph.addView(fabShareIcon);

        fabCloseIcon = new ImageView(this);
        fabCloseIcon.setScaleType(ImageView.ScaleType.CENTER);
        fabCloseIcon.setImageDrawable(Icons.getDrawable(this, "close", Theme.onTertiary));
        fabCloseIcon.setLayoutParams(new FrameLayout.LayoutParams(dp(ICON_SIZE_DP), dp(ICON_SIZE_DP),
                Gravity.CENTER));
        // The close icon starts transparent, so the closed state shows only the share icon.
        fabCloseIcon.setAlpha(0f);
        fabMorph.addView(fabCloseIcon);

        final MaterialCardView morphRef = fabMorph;
        morphRef.setOnClickListener(v -> {
            try { v.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK); } catch (Throwable ignored) {}
            if (fabMenuOpen) closeFabMenu(false);
            else openFabMenu();
        });
        morphRef.setVisibility(View.GONE);
        root.addView(morphRef);
    }

    /**
     * The last pill, nearest the morph button, gets the 4 dp gap. The others get 8 dp between
     * pills.
     */
    private LinearLayout.LayoutParams pillLp(boolean last) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, dp(FAB_MENU_ITEM_HEIGHT_DP));
        lp.gravity = Gravity.END;
        lp.bottomMargin = dp(last ? FAB_MENU_FAB_GAP_DP : FAB_MENU_GAP_DP);
        return lp;
    }

    /**
     * Pill-shaped MaterialButton. The corner radius is half the 56 dp height, and the insets are
     * zeroed so the visible pill fills that full height. The tap plays haptic feedback before
     * running the action.
     */
    private View createFabMenuItem(String text, String iconName, Runnable action) {
        MaterialButton btn = new MaterialButton(this);
        btn.setText(text);
        btn.setTextSize(FONT_H4);
        btn.setAllCaps(false);
        btn.setCornerRadius(dp(FAB_MENU_ITEM_HEIGHT_DP / 2f));
        btn.setInsetTop(0);
        btn.setInsetBottom(0);
        btn.setMinHeight(dp(FAB_MENU_ITEM_HEIGHT_DP));
        btn.setMinimumHeight(dp(FAB_MENU_ITEM_HEIGHT_DP));
        btn.setMinimumWidth(0);
        btn.setPadding(dp(LIST_ITEM_PADDING_H_DP + 8), 0, dp(LIST_ITEM_PADDING_H_DP + 8), 0);
        btn.setBackgroundTintList(ColorStateList.valueOf(Theme.tertiaryContainer));
        btn.setTextColor(Theme.onTertiaryContainer);
        btn.setStrokeWidth(0);
        btn.setElevation(dp(6));
        btn.setIcon(Icons.getDrawable(this, iconName, Theme.onTertiaryContainer));
        btn.setIconTint(android.content.res.ColorStateList.valueOf(Theme.onTertiaryContainer));
        btn.setIconGravity(MaterialButton.ICON_GRAVITY_TEXT_START);
        btn.setIconPadding(dp(12));
        btn.setIconSize(dp(20));
        btn.setOnClickListener(v -> {
            try { v.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK); } catch (Throwable ignored) {}
            if (action != null) action.run();
        });
        return btn;
    }

    /**
     * Reapplies the current Theme colors to the morph button, its two icons and every pill.
     * Callers run it before showing or opening the menu, so colors match the Theme values at that
     * moment.
     */
    private void syncFabMenuColors() {
        int tcBg = Theme.tertiaryContainer;
        int onTc = Theme.onTertiaryContainer;
        int onT = Theme.onTertiary;
        if (fabMorph != null) {
            fabMorph.setCardBackgroundColor(tcBg);
            if (fabShareIcon != null) {
                fabShareIcon.setImageDrawable(Icons.getDrawable(this, "share", onTc));
                fabShareIcon.setColorFilter(onTc);
            }
            if (fabCloseIcon != null) {
                fabCloseIcon.setImageDrawable(Icons.getDrawable(this, "close", onT));
                fabCloseIcon.setColorFilter(onT);
            }
        }
        if (fabMenu != null) {
            for (int i = 0; i < fabMenu.getChildCount(); i++) {
                View child = fabMenu.getChildAt(i);
                if (child instanceof MaterialButton) {
                    MaterialButton b = (MaterialButton) child;
                    b.setBackgroundTintList(ColorStateList.valueOf(tcBg));
                    b.setTextColor(onTc);
                    b.setIconTint(ColorStateList.valueOf(onTc));
                }
            }
        }
    }

    /**
     * Over 240 ms, animates the morph button's corner radius between 16 and 28 dp and blends its
     * background between tertiaryContainer and tertiary, in the direction given by open.
     */
    private void morphFab(boolean open) {
        if (fabMorph == null) return;
        float fromR = open ? 16f : 28f;
        float toR = open ? 28f : 16f;
        final int fromBg = open ? Theme.tertiaryContainer : Theme.tertiary;
        final int toBg = open ? Theme.tertiary : Theme.tertiaryContainer;

        ValueAnimator vr = ValueAnimator.ofFloat(fromR, toR);
        vr.setDuration(240);
        vr.setInterpolator(emphasized());
        final float span = toR - fromR;
        vr.addUpdateListener(a -> {
            float r = (float) a.getAnimatedValue();
            // The blend fraction comes from the animated radius. When opening, r = 22 gives (22 -
            // 16) / 12 = 0.5, a half blend. The span check avoids dividing by zero, and the clamp
            // keeps the fraction in 0..1.
            float frac = span == 0f ? 1f : Math.max(0f, Math.min(1f, (r - fromR) / span));
            fabMorph.setRadius(dp(r));
            fabMorph.setCardBackgroundColor(blendColor(fromBg, toBg, frac));
        });
        vr.start();

        // Opening shrinks, spins and fades out the share icon, while the close icon, set to
        // rotated and small, animates in 20 ms later. Closing mirrors the two.
        if (open) {
            if (fabShareIcon != null)
                fabShareIcon.animate().alpha(0f).rotation(-90f).scaleX(0.7f).scaleY(0.7f)
                        .setDuration(200).setInterpolator(emphasized()).start();
            if (fabCloseIcon != null) {
                fabCloseIcon.setRotation(90f); fabCloseIcon.setScaleX(0.7f); fabCloseIcon.setScaleY(0.7f);
                fabCloseIcon.animate().alpha(1f).rotation(0f).scaleX(1f).scaleY(1f)
                        .setDuration(200).setStartDelay(20).setInterpolator(emphasized()).start();
            }
        } else {
            if (fabCloseIcon != null)
                fabCloseIcon.animate().alpha(0f).rotation(90f).scaleX(0.7f).scaleY(0.7f)
                        .setDuration(200).start();
            if (fabShareIcon != null) {
                fabShareIcon.setRotation(-90f); fabShareIcon.setScaleX(0.7f); fabShareIcon.setScaleY(0.7f);
                fabShareIcon.animate().alpha(1f).rotation(0f).scaleX(1f).scaleY(1f)
                        .setDuration(200).setStartDelay(20).setInterpolator(emphasized()).start();
            }
        }
    }

    /**
     * Linear per-channel blend including alpha: t = 0 gives c1 and t = 1 gives c2. Red channels
     * 255 and 0 at t = 0.5 give (int) 127.5 = 127.
     */
    private static int blendColor(int c1, int c2, float t) {
        float inv = 1f - t;
        int r = (int) (Color.red(c1) * inv + Color.red(c2) * t);
        int g = (int) (Color.green(c1) * inv + Color.green(c2) * t);
        int b = (int) (Color.blue(c1) * inv + Color.blue(c2) * t);
        int a = (int) (Color.alpha(c1) * inv + Color.alpha(c2) * t);
        return Color.argb(a, r, g, b);
    }

    /**
     * Pills start transparent, squashed and 10 dp low, then each animates in after i * 30 ms. The
     * top pill (index 0) starts first and the fourth starts at 90 ms.
     */
    private void openFabMenu() {
        if (fabMenu == null || fabMorph == null || fabMenuOpen) return;
        fabMenuOpen = true;
        syncFabMenuColors();
        morphFab(true);
        fabMenu.setVisibility(View.VISIBLE);
        for (int i = 0; i < fabMenu.getChildCount(); i++) {
            View it = fabMenu.getChildAt(i);
            // Cancels any running close animation so its end state does not override the reset
            // below.
            it.animate().cancel();
            it.setAlpha(0f); it.setScaleX(0.3f); it.setScaleY(0.55f); it.setTranslationY(dp(10));
        }
        // Posted so layout has run and getWidth/getHeight return real sizes for the bottom-right
        // pivot. The fabMenuOpen check skips the animation if the menu was closed before the post
        // ran.
        fabMenu.post(() -> {
            if (!fabMenuOpen) return;
            for (int i = 0; i < fabMenu.getChildCount(); i++) {
                View it = fabMenu.getChildAt(i);
                it.setPivotX(it.getWidth()); it.setPivotY(it.getHeight());
                it.animate().alpha(1f).scaleX(1f).scaleY(1f).translationY(0f)
                        .setStartDelay(i * FAB_MENU_STAGGER_MS).setDuration(FAB_MENU_DURATION_MS)
                        .setInterpolator(emphasized()).start();
            }
        });
    }

    /**
     * Closing runs the open stagger in reverse. With four pills, index 3 starts at 0 ms and index
     * 0 at 90 ms. The immediate form skips the morph and sets the pills transparent without
     * animating.
     */
    private void closeFabMenu(boolean immediate) {
        // If the menu is already closed, this only makes sure the column is hidden.
        if (!fabMenuOpen) { if (fabMenu != null) fabMenu.setVisibility(View.GONE); return; }
        fabMenuOpen = false;
        if (!immediate) morphFab(false);
        if (fabMenu != null) {
            for (int i = 0; i < fabMenu.getChildCount(); i++) {
                View it = fabMenu.getChildAt(i);
                int stagger = (fabMenu.getChildCount() - 1 - i) * FAB_MENU_STAGGER_MS;
                it.setPivotX(it.getWidth()); it.setPivotY(it.getHeight());
                if (immediate) it.setAlpha(0f);
                else it.animate().alpha(0f).scaleX(0.3f).scaleY(0.55f).translationY(dp(8))
                        .setStartDelay(stagger).setDuration(150)
                        .setInterpolator(emphasized()).start();
            }
        }
        // Waits 480 ms, which covers the longest stagger (90 ms) plus the 150 ms fade, before
        // hiding the column. The check leaves it visible if the menu was reopened in between.
        mainHandler.postDelayed(() -> { if (!fabMenuOpen && fabMenu != null) fabMenu.setVisibility(View.GONE); },
                immediate ? 0 : 480);
    }

    /**
     * Keeps the current selection as a filter.
     */
    private boolean collectRecordUris(ArrayList<String> uris, ArrayList<String> names, String emptyMsg) {
        return collectRecordUris(uris, names, emptyMsg, false);
    }

    private boolean collectRecordUris(ArrayList<String> uris, ArrayList<String> names,
                                      String emptyMsg, boolean ignoreSelection) {
        for (CompressRecord r : convertRecords) {
            if (r == null || TextUtils.isEmpty(r.outputPath)) continue;
            if (!ignoreSelection && selectionMode && !selectedKeys.isEmpty()
                    && !selectedKeys.contains(r.outputPath)) continue;
            File f = new File(r.outputPath);
            if (f.exists() && f.length() > 0) {
                uris.add(Uri.fromFile(f).toString());
                names.add(f.getName());
            }
        }
        if (uris.isEmpty()) {
            Toast.makeText(this, emptyMsg, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Hands the result files to the format converter under EXTRA_IMAGE_URIS and EXTRA_IMAGE_NAMES.
     * Selection is cleared only after collecting, because collecting reads it.
     */
    private void onConvertFabClick() {
        if (isCompressing) { Toast.makeText(this, "正在压缩中，请稍候", Toast.LENGTH_SHORT).show(); return; }
        ArrayList<String> uriStrings = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        if (!collectRecordUris(uriStrings, names, "没有可转换的图片")) return;
        if (selectionMode) exitSelectionMode();
        Intent intent = new Intent(this, ImageFormatConvertActivity.class);
        intent.putStringArrayListExtra(EXTRA_IMAGE_URIS, uriStrings);
        intent.putStringArrayListExtra(EXTRA_IMAGE_NAMES, names);
        // If the container transition launch throws, a plain startActivity is tried, and a failure
        // there is ignored too.
        try {
            ContainerTransition.openCtx(this, intent);
        } catch (Throwable t) {
            try { startActivity(intent); } catch (Throwable ignored) {}
        }
    }

    /**
     * Always sends every existing result file, whatever is selected, under the file compression
     * screen's own extra keys.
     */
    private void onFileCompressFabClick() {
        if (isCompressing) { Toast.makeText(this, "正在压缩中，请稍候", Toast.LENGTH_SHORT).show(); return; }
        ArrayList<String> uriStrings = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        if (!collectRecordUris(uriStrings, names, "没有可打包的文件", true)) return;
        if (selectionMode) exitSelectionMode();
        Intent intent = new Intent(this, FileCompressActivity.class);
        intent.putStringArrayListExtra("extra_file_uris", uriStrings);
        intent.putStringArrayListExtra("extra_file_names", names);
        try {
            ContainerTransition.openCtx(this, intent);
        } catch (Throwable t) {
            try { startActivity(intent); } catch (Throwable ignored) {}
        }
    }

    /**
     * Same flow as the converter: the selection is respected, files are collected, then the
     * selection is cleared before launch.
     */
    private void onWatermarkFabClick() {
        if (isCompressing) { Toast.makeText(this, "正在压缩中，请稍候", Toast.LENGTH_SHORT).show(); return; }
        ArrayList<String> uriStrings = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        if (!collectRecordUris(uriStrings, names, "没有可加水印的图片")) return;
        if (selectionMode) exitSelectionMode();
        Intent intent = new Intent(this, ImageWatermarkActivity.class);
        intent.putStringArrayListExtra(EXTRA_IMAGE_URIS, uriStrings);
        intent.putStringArrayListExtra(EXTRA_IMAGE_NAMES, names);
        try {
            ContainerTransition.openCtx(this, intent);
        } catch (Throwable t) {
            try { startActivity(intent); } catch (Throwable ignored) {}
        }
    }

    /**
     * The history page shows only the morph button, reset to its closed look unless the menu is
     * open. The pending page shows the extended FAB: on an empty list it is extended with an add
     * icon, and once images exist it shrinks to a compress icon and the separate add button
     * appears.
     */
    private void updateFabAppearance() {
        if (fab == null) return;
        if (currentTab == 1) {
            fab.setVisibility(View.GONE);
            if (addImageBtn != null) addImageBtn.setVisibility(View.GONE);
            syncFabMenuColors();
            if (fabMorph != null && !fabMenuOpen) {
                fabMorph.setVisibility(View.VISIBLE);
                fabMorph.setRadius(dp(16));
                if (fabShareIcon != null) { fabShareIcon.setAlpha(1f); fabShareIcon.setRotation(0f); fabShareIcon.setScaleX(1f); fabShareIcon.setScaleY(1f); }
                if (fabCloseIcon != null) { fabCloseIcon.setAlpha(0f); fabCloseIcon.setRotation(90f); fabCloseIcon.setScaleX(0.7f); fabCloseIcon.setScaleY(0.7f); }
                if (fabMenu != null) fabMenu.setVisibility(View.GONE);
            }
        } else {
            // Leaving the history page closes the menu without animation, so it does not stay over
            // the pending page.
            if (fabMenuOpen) closeFabMenu(true);
            if (fabMorph != null) fabMorph.setVisibility(View.GONE);
            fab.setVisibility(View.VISIBLE);
            fab.setCornerRadius(dp(CORNER_LARGE_DP));
            fab.setAlpha(1f); fab.setScaleX(1f); fab.setScaleY(1f);
            // The FAB's text is set only for the empty case. The shrunk compress state shows the
            // icon alone, so its text is never seen.
            if (selectedImages.isEmpty()) {
                fab.setText("选择图片");
                fab.setIcon(Icons.getDrawable(this, "add", Theme.onTertiaryContainer));
                fab.setIconTint(android.content.res.ColorStateList.valueOf(Theme.onTertiaryContainer));
                fab.setBackgroundTintList(android.content.res.ColorStateList.valueOf(Theme.tertiaryContainer));
                fab.setTextColor(Theme.onTertiaryContainer);
                if (!fab.isExtended()) fab.extend();
                if (addImageBtn != null) addImageBtn.setVisibility(View.GONE);
            } else {
                fab.setIcon(Icons.getDrawable(this, "compress", Theme.onTertiaryContainer));
                fab.setIconTint(android.content.res.ColorStateList.valueOf(Theme.onTertiaryContainer));
                fab.setBackgroundTintList(android.content.res.ColorStateList.valueOf(Theme.tertiaryContainer));
                fab.setTextColor(Theme.onTertiaryContainer);
                if (fab.isExtended()) fab.shrink();
                if (addImageBtn != null) addImageBtn.setVisibility(View.VISIBLE);
            }
        }
    }

    private void onFabClick() {
        // On the history page the morph button replaces the FAB, so taps here are ignored.
        if (currentTab == 1) return;
        if (isCompressing) { Toast.makeText(this, "正在压缩中，请稍候", Toast.LENGTH_SHORT).show(); return; }
        if (selectedImages.isEmpty()) {
            pickLauncher.launch(new String[]{"image/*"});
        } else {
            showParamsSheet();
        }
    }

    /**
     * Shares the selected records, or every record when nothing is selected. shareRecords drops
     * files that no longer exist.
     */
    private void onShareFabClick() {
        List<CompressRecord> toShare = new ArrayList<>();
        if (selectionMode && !selectedKeys.isEmpty()) {
            for (CompressRecord r : convertRecords) if (selectedKeys.contains(r.outputPath)) toShare.add(r);
        } else {
            toShare.addAll(convertRecords);
        }
        if (toShare.isEmpty()) { Toast.makeText(this, "没有可分享的图片", Toast.LENGTH_SHORT).show(); return; }
        shareRecords(toShare);
        if (selectionMode) exitSelectionMode();
    }

    /**
     * Sends every existing result file to the gallery so the user can swipe through all of them,
     * starting at the tapped one. startIndex counts existing files only: with records A (missing),
     * B, C and B tapped, files are [B, C] and startIndex is 0. The launcher's callback handles
     * deletions and renames made there.
     */
    private void openGalleryFromRecords(CompressRecord record) {
        List<File> files = new ArrayList<>();
        List<String> rawNames = new ArrayList<>();
        int startIndex = 0;
        for (CompressRecord r : convertRecords) {
            if (r == null || TextUtils.isEmpty(r.outputPath)) continue;
            File f = new File(r.outputPath);
            if (!f.exists() || !f.isFile()) continue;
            if (r == record) startIndex = files.size();
            files.add(f);
            rawNames.add(f.getName());
        }
        if (files.isEmpty()) { Toast.makeText(this, "没有可查看的图片", Toast.LENGTH_SHORT).show(); return; }
        try {
            List<String> uris = new ArrayList<>();
            for (File f : files) uris.add(Uri.fromFile(f).toString());
            Intent intent = new Intent(this, ImageGalleryActivity.class);
            intent.putStringArrayListExtra("paths", new ArrayList<>(uris));
            intent.putStringArrayListExtra("names", new ArrayList<>(rawNames));
            intent.putExtra("start_index", startIndex);
            intent.putExtra("title", "已压缩图片");
            intent.putExtra(ImageGalleryActivity.EXTRA_SOURCE_TOOL, "compress");
            galleryLauncher.launch(intent);
        } catch (Exception e) {
            Toast.makeText(this, "打开看图页失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Drops every record whose output path matches any URI the gallery reports as deleted, evicts
     * their cached thumbnails, then saves, redraws and reports the count.
     */
    private void onGalleryDeletedUris(List<String> deletedUris) {
        if (deletedUris == null || deletedUris.isEmpty()) return;
        List<CompressRecord> toRemove = new ArrayList<>();
        for (CompressRecord r : convertRecords) {
            if (r == null || TextUtils.isEmpty(r.outputPath)) continue;
            for (String u : deletedUris) {
                if (uriMatchesPath(u, r.outputPath)) { toRemove.add(r); break; }
            }
        }
        if (toRemove.isEmpty()) return;
        for (CompressRecord r : toRemove) {
            try { thumbCache.remove("file:" + r.outputPath); } catch (Exception ignored) {}
        }
        convertRecords.removeAll(toRemove);
        saveRecords();
        refreshRecords();
        updateTopBarAndFab();
        Toast.makeText(this, "已同步移除 " + toRemove.size() + " 条记录", Toast.LENGTH_SHORT).show();
    }

    private boolean uriMatchesPath(String url, String path) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(path)) return false;
        String up = uriToPath(url);
        String pp = uriToPath(path);
        if (up != null && pp != null) return up.equals(pp);
        return false;
    }

    // file:// URIs become plain paths; anything else is returned unchanged.
    private String uriToPath(String u) {
        // Empty input gives null, which makes uriMatchesPath return false.
        if (TextUtils.isEmpty(u)) return null;
        try {
            Uri uri = Uri.parse(u);
            if ("file".equals(uri.getScheme())) {
                String p = uri.getPath();
                return p != null ? p : null;
            }
            if ("content".equals(uri.getScheme())) return u;
        } catch (Exception ignored) {}
        return u;
    }

    /**
     * Renames can happen in the gallery or outside the app while this screen is hidden. Both kinds
     * are applied before the lists redraw, so rows point at current files.
     */
    @Override
    protected void onResume() {
        super.onResume();
        consumeRenameBridge();
        reconcileRenamesFromDisk();
        refreshPick();
        refreshRecords();
    }

    // The bridge log stores renames as alternating old-path / new-path lines.
    private void consumeRenameBridge() {
        try {
            SharedPreferences sp = getSharedPreferences(RENAME_BRIDGE_PREFS, MODE_PRIVATE);
            // An empty log means there is nothing to apply. With an odd number of lines, the last
            // line has no partner and is ignored.
            String log = sp.getString("log", "");
            if (TextUtils.isEmpty(log)) return;
            String[] lines = log.split("\n");
            boolean changed = false;
            for (int i = 0; i + 1 < lines.length; i += 2) {
                String oldPath = lines[i].trim();
                String newPath = lines[i + 1].trim();
                if (!TextUtils.isEmpty(oldPath) && !TextUtils.isEmpty(newPath)) {
                    if (onGalleryRenamedUri(oldPath, newPath)) changed = true;
                }
            }
            // The log is removed even when no entry matched, so the same pairs are never applied
            // twice. All changes are saved in one write at the end.
            sp.edit().remove("log").apply();
            if (changed) saveRecords();
        } catch (Exception ignored) {}
    }

    private boolean onGalleryRenamedUri(String oldUriStr, String newUriStr) {
        if (TextUtils.isEmpty(oldUriStr) || TextUtils.isEmpty(newUriStr)) return false;
        boolean changed = false;
        String newPath = uriToPath(newUriStr);
        String newFileName = newPath == null ? null : new File(newPath).getName();
        String newBaseName = newFileName == null ? null : baseNameOf(newFileName);

        for (CompressRecord r : convertRecords) {
            if (r == null || TextUtils.isEmpty(r.outputPath)) continue;
            if (uriMatchesPath(oldUriStr, r.outputPath)) {
                if (newPath != null) r.outputPath = newPath;
                if (newBaseName != null) r.originalName = newBaseName;
                changed = true;
            }
        }
        for (SelectedImage si : selectedImages) {
            if (si == null || si.uri == null) continue;
            if (uriMatchesPath(oldUriStr, si.uri.toString())) {
                if (newPath != null) {
                    try { si.uri = Uri.fromFile(new File(newPath)); } catch (Exception ignored) {}
                }
                if (newFileName != null) si.name = newFileName;
                changed = true;
            }
        }
        if (changed) {
            // The old thumbnail is evicted by its "file:" key, so the next bind decodes the file
            // at its new path.
            thumbCache.remove("file:" + uriToPath(oldUriStr));
            refreshRecords();
            refreshPick();
            updateTopBarAndFab();
        }
        return changed;
    }

    // Follows files that were renamed outside the app by looking for a single replacement in the same folder.
    private void reconcileRenamesFromDisk() {
        boolean changed = false;
        // Files that an entry already holds are never taken as another entry's replacement.
        Set<String> taken = new HashSet<>();
        for (CompressRecord r : convertRecords) if (r != null && !TextUtils.isEmpty(r.outputPath)) taken.add(r.outputPath);
        // Pending images' file paths are held too, so a record can never adopt a file that the
        // pending list still points at.
        for (SelectedImage si : selectedImages) if (si != null && si.uri != null && "file".equals(si.uri.getScheme())) taken.add(si.uri.getPath());
        for (CompressRecord r : convertRecords) {
            if (r == null || TextUtils.isEmpty(r.outputPath)) continue;
            File f = new File(r.outputPath);
            if (f.exists() && f.isFile()) continue;
            File dir = f.getParentFile();
            // An entry whose folder is gone or unreadable keeps its missing path unchanged.
            if (dir == null || !dir.canRead()) continue;
            String ext = extOfName(f.getName());
            // The replacement must be the only file in the folder with the same extension that no
            // entry holds. In a folder holding several such files, nothing is adopted and the
            // entry keeps its missing path.
            File match = findSoleNewFile(dir, taken, ext);
            if (match != null) {
                // The adopted file joins taken at once, so a second missing entry in the same
                // folder cannot adopt it as well. With a.jpg held, b.jpg missing and c.jpg new,
                // b's record moves to c.jpg; if d.jpg is also new, nothing moves.
                taken.add(match.getAbsolutePath());
                r.outputPath = match.getAbsolutePath();
                r.originalName = baseNameOf(match.getName());
                // The stale thumbnail under the old path is evicted so the row decodes the adopted
                // file.
                thumbCache.remove("file:" + f.getAbsolutePath());
                changed = true;
            }
        }
        for (SelectedImage si : selectedImages) {
            if (si == null || si.uri == null || !"file".equals(si.uri.getScheme())) continue;
            String pth = si.uri.getPath();
            if (pth == null) continue;
            File f = new File(pth);
            if (f.exists() && f.isFile()) continue;
            File dir = f.getParentFile();
            if (dir == null || !dir.canRead()) continue;
            String ext = extOfName(f.getName());
            File match = findSoleNewFile(dir, taken, ext);
            if (match != null) {
                taken.add(match.getAbsolutePath());
                si.uri = Uri.fromFile(match);
                si.name = match.getName();
                thumbCache.remove("file:" + pth);
                changed = true;
            }
        }
        if (changed) saveRecords();
    }

    // Returns the only file in dir (other than the taken paths) with the given extension, or null if there are none or several.
    private File findSoleNewFile(File dir, Set<String> taken, String ext) {
        // listFiles returns null for an unreadable folder or an I/O error, and that gives no
        // match.
        File[] files = dir.listFiles();
        if (files == null) return null;
        File single = null;
        for (File f : files) {
            if (!f.isFile()) continue;
            if (taken.contains(f.getAbsolutePath())) continue;
            // An empty ext (the old name had no dot) lets any unclaimed file count. The comparison
            // ignores case, so ".JPG" matches ".jpg".
            if (!TextUtils.isEmpty(ext) && !extOfName(f.getName()).equalsIgnoreCase(ext)) continue;
            // A second candidate makes the choice ambiguous, so the scan stops with null at once.
            if (single != null) return null;
            single = f;
        }
        return single;
    }

    /**
     * Strips only the last extension: "a.b.jpg" gives "a.b". A name starting with its only dot,
     * such as ".nomedia", is kept whole, and null or empty gives "".
     */
    private static String baseNameOf(String fileName) {
        if (TextUtils.isEmpty(fileName)) return "";
        int dot = fileName.lastIndexOf('.');
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }

    /**
     * Returns the extension with its dot: "a.JPG" gives ".JPG", "README" gives "", and ".nomedia"
     * gives the whole name.
     */
    private static String extOfName(String fileName) {
        if (TextUtils.isEmpty(fileName)) return "";
        int dot = fileName.lastIndexOf('.');
        return dot >= 0 ? fileName.substring(dot) : "";
    }

    /**
     * Two fixed pages, each a RecyclerView. Page 0 hosts PickAdapter and page 1 hosts
     * RecordAdapter; both are created lazily and kept in fields so refreshPick and refreshRecords
     * can reach them.
     */
    private class PageAdapter extends RecyclerView.Adapter<PageVH> {
        @NonNull @Override
        public PageVH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            RecyclerView rv = new RecyclerView(ImageCompressActivity.this);
            rv.setLayoutManager(new LinearLayoutManager(ImageCompressActivity.this));
            rv.setBackgroundColor(Theme.background);
            rv.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            rv.setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);
            rv.setClipToPadding(false);
            // Bottom padding of 160 dp with clipToPadding off lets the last rows scroll up past
            // the FAB and the add button.
            rv.setPadding(dp(LIST_ITEM_PADDING_H_DP), dp(LIST_ITEM_PADDING_H_DP / 2f),
                    dp(LIST_ITEM_PADDING_H_DP),
                    dp(160));
            rv.setHasFixedSize(true);
            rv.setItemViewCacheSize(20);
            // Change animations are off and all durations are zero, so the frequent full rebinds
            // from refresh and selection updates apply instantly.
            if (rv.getItemAnimator() instanceof SimpleItemAnimator) {
                ((SimpleItemAnimator) rv.getItemAnimator())
                        .setSupportsChangeAnimations(false);
            }
            if (rv.getItemAnimator() != null) {
                rv.getItemAnimator().setChangeDuration(0);
                rv.getItemAnimator().setAddDuration(0);
                rv.getItemAnimator().setRemoveDuration(0);
            }
            // Adds a 2 dp gap above every row except the first.
            rv.addItemDecoration(new TopSpacingDecoration(dp(LIST_GAP_DP)));
            return new PageVH(rv);
        }

        @Override
        public void onBindViewHolder(@NonNull PageVH holder, int position) {
            if (position == 0) {
                if (pickAdapter == null) pickAdapter = new PickAdapter();
                // The adapter is attached once per page holder. The refresh right after fills its
                // rows from the current list.
                if (holder.rv.getAdapter() != pickAdapter) {
                    holder.rv.setAdapter(pickAdapter); pickAdapter.refresh();
                }
            } else {
                if (recordAdapter == null) recordAdapter = new RecordAdapter();
                if (holder.rv.getAdapter() != recordAdapter) {
                    holder.rv.setAdapter(recordAdapter); recordAdapter.refresh();
                }
            }
        }

        @Override
        public int getItemCount() { return 2; }
    }

    private static class PageVH extends RecyclerView.ViewHolder {
        RecyclerView rv;
        PageVH(View v) { super(v); rv = (RecyclerView) v; }
    }

    /**
     * Rebuilds its Row list from selectedImages on every refresh; an empty list gives a single
     * empty-state row. Each image row stores its index and the list size, which
     * applyListCardRadius uses to shape the corners.
     */
    private class PickAdapter extends RecyclerView.Adapter<SimpleVH> {
        private final List<Row> rows = new ArrayList<>();

        void refresh() {
            rows.clear();
            if (selectedImages.isEmpty()) {
                rows.add(Row.empty("还没有图片", "点击右下角按钮选择图片"));
            } else {
                for (int i = 0; i < selectedImages.size(); i++) {
                    Row row = new Row();
                    row.type = Row.TYPE_IMAGE; row.image = selectedImages.get(i);
                    row.position = i; row.total = selectedImages.size(); rows.add(row);
                }
            }
            notifyDataSetChanged();
        }

        /**
         * Rebinds every row so checkboxes and colors follow selectedKeys, without rebuilding the
         * rows.
         */
        void notifySelectionChanged() {
            if (getItemCount() == 0) return;
            notifyItemRangeChanged(0, getItemCount());
        }

        @Override public int getItemCount() { return rows.size(); }
        @Override public int getItemViewType(int position) { return rows.get(position).type; }

        @NonNull @Override
        public SimpleVH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // The empty-state holder starts as a bare container. onBindViewHolder replaces its
            // children with the row's title and text.
            if (viewType == Row.TYPE_EMPTY) return new SimpleVH(createEmptyState("", ""));
            MaterialCardView card = new MaterialCardView(ImageCompressActivity.this);
            card.setCardElevation(0); card.setStrokeWidth(0);
            card.setClickable(true); card.setFocusable(true);
            card.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new SimpleVH(card);
        }

        @Override public void onBindViewHolder(@NonNull SimpleVH holder, int position) {
            Row row = rows.get(position);
            if (row.type == Row.TYPE_EMPTY) {
                LinearLayout container = (LinearLayout) holder.itemView;
                container.removeAllViews();
                container.addView(createEmptyState(row.emptyTitle, row.emptyDesc));
                return;
            }
            bindImageItem(holder, row);
        }

        /**
         * Clears the card and builds its content anew on every bind, so a recycled card never
         * keeps views from its previous row. The selection key is the image's URI string.
         */
        private void bindImageItem(SimpleVH holder, Row row) {
            final SelectedImage img = row.image;
            boolean isSelected = selectionMode && selectedKeys.contains(img.uri.toString());
            MaterialCardView card = (MaterialCardView) holder.itemView;
            card.setCardBackgroundColor(isSelected ? Theme.tertiaryContainer : Theme.surfaceContainerHigh);
            applyListCardRadius(card, row.position, row.total);
            card.removeAllViews();

            LinearLayout inner = new LinearLayout(ImageCompressActivity.this);
            inner.setOrientation(LinearLayout.HORIZONTAL);
            inner.setGravity(Gravity.CENTER_VERTICAL);
            inner.setPadding(dp(LIST_ITEM_PADDING_H_DP), dp(CARD_PADDING_DP),
                    dp(LIST_ITEM_PADDING_H_DP), dp(CARD_PADDING_DP));
            inner.setMinimumHeight(dp(LIST_ITEM_MIN_HEIGHT_DP));

            // The checkbox is only a marker. It ignores clicks and focus, so taps reach the card's
            // own listener.
            if (selectionMode) {
                MaterialCheckBox cb = new MaterialCheckBox(ImageCompressActivity.this);
                cb.setChecked(isSelected); cb.setClickable(false); cb.setFocusable(false);
                cb.setButtonTintList(new android.content.res.ColorStateList(
                        new int[][]{new int[]{android.R.attr.state_checked}, new int[]{-android.R.attr.state_checked}},
                        new int[]{Theme.primary, Theme.onSurfaceVariant}));
                inner.addView(cb);
            }

            ImageView thumb = new ImageView(ImageCompressActivity.this);
            thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
            thumb.setLayoutParams(new LinearLayout.LayoutParams(dp(THUMB_SIZE_DP), dp(THUMB_SIZE_DP)));
            thumb.setClipToOutline(true);
            GradientDrawable tbg = new GradientDrawable();
            tbg.setCornerRadius(dp(8)); tbg.setColor(Theme.surfaceVariant);
            thumb.setBackground(tbg);
            // loadThumbnail tags the new view with its cache key, so a late decode is applied only
            // while the view still shows this image.
            loadThumbnail(thumb, img.uri);
            inner.addView(thumb);

            LinearLayout text = new LinearLayout(ImageCompressActivity.this);
            text.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams tLp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            tLp.leftMargin = dp(12); tLp.rightMargin = dp(LIST_ITEM_PADDING_H_DP / 2f);
            text.setLayoutParams(tLp);
            TextView nameView = new TextView(ImageCompressActivity.this);
            nameView.setText(TextUtils.isEmpty(img.name) ? "未命名图片" : img.name);
            nameView.setTextSize(FONT_H4);
            nameView.setTextColor(isSelected ? Theme.onTertiaryContainer : Theme.onSurface);
            nameView.setTypeface(Typeface.DEFAULT_BOLD);
            nameView.setMaxLines(1);
            nameView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            text.addView(nameView);
            TextView sizeView = new TextView(ImageCompressActivity.this);
            sizeView.setText(formatSize(img.originalSize));
            sizeView.setTextSize(11);
            sizeView.setTextColor(isSelected ? Theme.onTertiaryContainer : Theme.onSurfaceVariant);
            sizeView.setPadding(0, dp(4), 0, 0);
            text.addView(sizeView);
            inner.addView(text);

            MaterialCardView removeCard = new MaterialCardView(ImageCompressActivity.this);
            removeCard.setCardBackgroundColor(isSelected ? Theme.tertiaryContainer : Theme.surfaceContainerLow);
            removeCard.setRadius(dp(14));
            removeCard.setCardElevation(0); removeCard.setStrokeWidth(0);
            removeCard.setClickable(true); removeCard.setFocusable(true);
            removeCard.setLayoutParams(new LinearLayout.LayoutParams(dp(32), dp(32)));
            ImageView removeIcon = new ImageView(ImageCompressActivity.this);
            removeIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            removeIcon.setImageDrawable(Icons.getDrawable(ImageCompressActivity.this, "close",
                    isSelected ? Theme.onTertiaryContainer : Theme.onSurfaceVariant));
            FrameLayout.LayoutParams removeIconLp = new FrameLayout.LayoutParams(dp(16), dp(16));
            removeIconLp.gravity = Gravity.CENTER;
            removeIcon.setLayoutParams(removeIconLp);
            removeCard.addView(removeIcon);
            // Removes the image and its selection key, rebuilds the rows, and reschedules the
            // preview because the first image may have changed. selectionMode stays on; with no
            // keys left, updateTopBarAndFab shows the normal title again.
            removeCard.setOnClickListener(v -> {
                selectedImages.remove(img); selectedKeys.remove(img.uri.toString());
                refresh(); updateTopBarAndFab(); schedulePreview();
            });
            inner.addView(removeCard);

            card.addView(inner);
            // Outside selection mode, tapping a pending image does nothing.
            card.setOnClickListener(v -> {
                if (selectionMode) toggleImageSelection(img);
            });
            // A long press enters selection with this image, or toggles it when already selecting.
            // Returning true consumes the press, so no click follows it.
            card.setOnLongClickListener(v -> {
                if (!selectionMode) {
                    selectionMode = true; selectedKeys.add(img.uri.toString());
                    notifySelectionChanged(); updateTopBarAndFab();
                } else toggleImageSelection(img);
                return true;
            });
        }
    }

    /**
     * Same structure as PickAdapter, built over convertRecords, with rows keyed by output path.
     */
    private class RecordAdapter extends RecyclerView.Adapter<SimpleVH> {
        private final List<Row> rows = new ArrayList<>();

        void refresh() {
            rows.clear();
            if (convertRecords.isEmpty()) {
                rows.add(Row.empty("还没有压缩记录", "压缩完成的图片会显示在这里"));
            } else {
                for (int i = 0; i < convertRecords.size(); i++) {
                    Row row = new Row();
                    row.type = Row.TYPE_RECORD; row.record = convertRecords.get(i);
                    row.position = i; row.total = convertRecords.size(); rows.add(row);
                }
            }
            notifyDataSetChanged();
        }

        void notifySelectionChanged() {
            if (getItemCount() == 0) return;
            notifyItemRangeChanged(0, getItemCount());
        }

        @Override public int getItemCount() { return rows.size(); }
        @Override public int getItemViewType(int position) { return rows.get(position).type; }

        @NonNull @Override
        public SimpleVH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if (viewType == Row.TYPE_EMPTY) return new SimpleVH(createEmptyState("", ""));
            MaterialCardView card = new MaterialCardView(ImageCompressActivity.this);
            card.setCardElevation(0); card.setStrokeWidth(0);
            card.setClickable(true); card.setFocusable(true);
            card.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new SimpleVH(card);
        }

        @Override public void onBindViewHolder(@NonNull SimpleVH holder, int position) {
            Row row = rows.get(position);
            if (row.type == Row.TYPE_EMPTY) {
                LinearLayout container = (LinearLayout) holder.itemView;
                container.removeAllViews();
                container.addView(createEmptyState(row.emptyTitle, row.emptyDesc));
                return;
            }
            bindRecord(holder, row);
        }

        /**
         * File existence is checked once, at bind time. The tap and share handlers act on that
         * result until the next rebind.
         */
        private void bindRecord(SimpleVH holder, Row row) {
            final CompressRecord r = row.record;
            final File recordFile = new File(r.outputPath);
            boolean recordFileExists = recordFile.exists();
            boolean isSelected = selectionMode && selectedKeys.contains(r.outputPath);
            MaterialCardView card = (MaterialCardView) holder.itemView;
            card.setCardBackgroundColor(isSelected ? Theme.tertiaryContainer : Theme.surfaceContainerHigh);
            applyListCardRadius(card, row.position, row.total);
            card.removeAllViews();

            LinearLayout inner = new LinearLayout(ImageCompressActivity.this);
            inner.setOrientation(LinearLayout.HORIZONTAL);
            inner.setGravity(Gravity.CENTER_VERTICAL);
            inner.setPadding(dp(LIST_ITEM_PADDING_H_DP), dp(CARD_PADDING_DP),
                    dp(LIST_ITEM_PADDING_H_DP), dp(CARD_PADDING_DP));
            inner.setMinimumHeight(dp(LIST_ITEM_MIN_HEIGHT_DP));

            if (selectionMode) {
                MaterialCheckBox cb = new MaterialCheckBox(ImageCompressActivity.this);
                cb.setChecked(isSelected); cb.setClickable(false); cb.setFocusable(false);
                cb.setButtonTintList(new android.content.res.ColorStateList(
                        new int[][]{new int[]{android.R.attr.state_checked}, new int[]{-android.R.attr.state_checked}},
                        new int[]{Theme.primary, Theme.onSurfaceVariant}));
                inner.addView(cb);
            }

            ImageView thumb = new ImageView(ImageCompressActivity.this);
            thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
            thumb.setLayoutParams(new LinearLayout.LayoutParams(dp(THUMB_SIZE_DP), dp(THUMB_SIZE_DP)));
            thumb.setClipToOutline(true);
            GradientDrawable tbg = new GradientDrawable();
            tbg.setCornerRadius(dp(8)); tbg.setColor(Theme.surfaceVariant);
            thumb.setBackground(tbg);
            // A missing output file shows a generic image icon instead of starting a decode.
            if (recordFileExists) loadThumbnailFromFile(thumb, recordFile);
            else thumb.setImageDrawable(Icons.getDrawable(ImageCompressActivity.this, "image", Theme.onSurfaceVariant));
            inner.addView(thumb);

            LinearLayout text = new LinearLayout(ImageCompressActivity.this);
            text.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams tLp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            tLp.leftMargin = dp(12); tLp.rightMargin = dp(LIST_ITEM_PADDING_H_DP / 2f);
            text.setLayoutParams(tLp);
            TextView nameView = new TextView(ImageCompressActivity.this);
            nameView.setText(r.originalName != null ? r.originalName : "未知图片");
            nameView.setTextSize(FONT_H4);
            nameView.setTextColor(isSelected ? Theme.onTertiaryContainer : Theme.onSurface);
            nameView.setTypeface(Typeface.DEFAULT_BOLD);
            nameView.setMaxLines(1);
            nameView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            text.addView(nameView);

            String sizeInfo = formatSize(r.originalSize) + " → " + formatSize(r.compressedSize);
            long saved = r.originalSize - r.compressedSize;
            // The percentage is truncated: 2,000,000 bytes down to 500,000 saves 1,500,000 and
            // shows 75%. An output that is the same size or larger, or an unknown original size of
            // 0, shows no percentage.
            if (saved > 0 && r.originalSize > 0) sizeInfo += "（↓" + (int) (saved * 100.0 / r.originalSize) + "%）";
            TextView infoView = new TextView(ImageCompressActivity.this);
            infoView.setText(sizeInfo + " · " + formatTime(r.timestamp));
            infoView.setTextSize(11);
            infoView.setTextColor(isSelected ? Theme.onTertiaryContainer : Theme.onSurfaceVariant);
            infoView.setPadding(0, dp(4), 0, 0);
            infoView.setMaxLines(1); infoView.setSingleLine(true);
            infoView.setEllipsize(TextUtils.TruncateAt.END);
            text.addView(infoView);
            inner.addView(text);

            MaterialCardView shareCard = new MaterialCardView(ImageCompressActivity.this);
            shareCard.setCardBackgroundColor(isSelected ? Theme.tertiaryContainer : Theme.primaryContainer);
            shareCard.setRadius(dp(14));
            shareCard.setCardElevation(0); shareCard.setStrokeWidth(0);
            shareCard.setClickable(true); shareCard.setFocusable(true);
            shareCard.setLayoutParams(new LinearLayout.LayoutParams(dp(32), dp(32)));
            ImageView shareIcon = new ImageView(ImageCompressActivity.this);
            shareIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            shareIcon.setImageDrawable(Icons.getDrawable(ImageCompressActivity.this, "share",
                    isSelected ? Theme.onTertiaryContainer : Theme.onPrimaryContainer));
            FrameLayout.LayoutParams shareIconLp = new FrameLayout.LayoutParams(dp(16), dp(16));
            shareIconLp.gravity = Gravity.CENTER;
            shareIcon.setLayoutParams(shareIconLp);
            shareCard.addView(shareIcon);
            shareCard.setOnClickListener(v -> {
                if (!recordFileExists) { Toast.makeText(ImageCompressActivity.this, "文件已不存在", Toast.LENGTH_SHORT).show(); return; }
                // Shares the file with a MIME type derived from the stored format key.
                shareFile(recordFile, r.format);
            });
            inner.addView(shareCard);

            card.addView(inner);
            // Outside selection, a tap opens the gallery at this record, or shows a toast if the
            // file was missing at bind time.
            card.setOnClickListener(v -> {
                if (selectionMode) toggleRecordSelection(r);
                else if (recordFileExists) openGalleryFromRecords(r);
                else Toast.makeText(ImageCompressActivity.this, "文件已不存在", Toast.LENGTH_SHORT).show();
            });
            card.setOnLongClickListener(v -> {
                if (!selectionMode) {
                    selectionMode = true; selectedKeys.add(r.outputPath);
                    notifySelectionChanged(); updateTopBarAndFab();
                } else toggleRecordSelection(r);
                return true;
            });
        }
    }

    private static class SimpleVH extends RecyclerView.ViewHolder {
        SimpleVH(View v) { super(v); }
    }

    // Rounds the outer corners of the first and last card so consecutive cards read as one group.
    private void applyListCardRadius(MaterialCardView card, int position, int total) {
        // Only the outer corners of a run of cards get the 20 dp radius. With three cards:
        // position 0 has top 20 and bottom 4, position 1 has 4 and 4, and position 2 has top 4 and
        // bottom 20. A single card is 20 on every corner.
        float top = dp(CORNER_LARGE_DP);
        float bottom = dp(CORNER_SMALL_DP);
        if (total <= 1) {
            bottom = top;
        } else if (position == total - 1) {
            float old = top;
            top = bottom;
            bottom = old;
        } else if (position != 0) {
            top = bottom;
        }
        card.setShapeAppearanceModel(card.getShapeAppearanceModel().toBuilder()
                .setTopLeftCornerSize(top).setTopRightCornerSize(top)
                .setBottomLeftCornerSize(bottom).setBottomRightCornerSize(bottom).build());
    }

    /**
     * One row for either adapter. type selects the view type, image or record holds the data, and
     * position with total feed applyListCardRadius.
     */
    private static class Row {
        static final int TYPE_IMAGE = 1, TYPE_EMPTY = 2, TYPE_RECORD = 3;
        int type, position, total;
        SelectedImage image;
        CompressRecord record;
        String emptyTitle, emptyDesc;
        static Row empty(String title, String desc) {
            Row row = new Row(); row.type = TYPE_EMPTY; row.emptyTitle = title; row.emptyDesc = desc; return row;
        }
    }

    /**
     * Adds the gap above every child except the first. Views no longer in the adapter report -1
     * and get no gap.
     */
    private static class TopSpacingDecoration extends RecyclerView.ItemDecoration {
        private final int spacing;
        TopSpacingDecoration(int s) { spacing = s; }
        @Override public void getItemOffsets(@NonNull Rect outRect, @NonNull View v,
                                             @NonNull RecyclerView parent, @NonNull RecyclerView.State s) {
            int pos = parent.getChildAdapterPosition(v);
            if (pos > 0) outRect.top = spacing;
        }
    }

    /**
     * With an empty title, only the padded container (at least 400 dp tall) is returned. The
     * adapters use that form to create holders and fill in real text when binding.
     */
    private View createEmptyState(String title, String desc) {
        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setGravity(Gravity.CENTER);
        container.setPadding(dp(LIST_ITEM_PADDING_H_DP), dp(LIST_ITEM_PADDING_H_DP * 2.5f),
                dp(LIST_ITEM_PADDING_H_DP), dp(LIST_ITEM_PADDING_H_DP * 2.5f));
        container.setLayoutParams(new RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
        container.setMinimumHeight(dp(400));
        if (!TextUtils.isEmpty(title)) {
            LinearLayout iconContainer = new LinearLayout(this);
            iconContainer.setGravity(Gravity.CENTER);
            iconContainer.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            iconContainer.addView(iconView("image", Theme.onSurfaceVariant, 48));
            container.addView(iconContainer);
            TextView titleView = new TextView(this);
            titleView.setText(title); titleView.setTextSize(FONT_H3);
            titleView.setTextColor(Theme.onSurface); titleView.setTypeface(Typeface.DEFAULT_BOLD);
            titleView.setGravity(Gravity.CENTER); titleView.setPadding(0, dp(12), 0, 0);
            container.addView(titleView);
            TextView descView = new TextView(this);
            descView.setText(desc); descView.setTextSize(FONT_H5);
            descView.setTextColor(Theme.onSurfaceVariant);
            descView.setGravity(Gravity.CENTER); descView.setPadding(0, dp(4), 0, 0);
            container.addView(descView);
        }
        return container;
    }

    /**
     * Square icon of the given dp size, tinted with the given color.
     */
    private ImageView iconView(String name, int color, int sizeDp) {
        ImageView icon = new ImageView(this);
        icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        icon.setImageDrawable(Icons.getDrawable(this, name, color));
        icon.setLayoutParams(new LinearLayout.LayoutParams(dp(sizeDp), dp(sizeDp)));
        return icon;
    }

    /**
     * Toggles one image's key. Removing the last key leaves selection mode entirely through
     * exitSelectionMode.
     */
    private void toggleImageSelection(SelectedImage img) {
        String key = img.uri.toString();
        boolean was = selectedKeys.contains(key);
        if (was) selectedKeys.remove(key); else selectedKeys.add(key);
        if (selectedKeys.isEmpty()) { exitSelectionMode(); return; }
        if (pickAdapter != null) pickAdapter.notifySelectionChanged();
        updateTopBarAndFab();
    }

    /**
     * Same toggle for history rows, keyed by output path.
     */
    private void toggleRecordSelection(CompressRecord r) {
        boolean was = selectedKeys.contains(r.outputPath);
        if (was) selectedKeys.remove(r.outputPath); else selectedKeys.add(r.outputPath);
        if (selectedKeys.isEmpty()) { exitSelectionMode(); return; }
        if (recordAdapter != null) recordAdapter.notifySelectionChanged();
        updateTopBarAndFab();
    }

    /**
     * Both adapters rebuild their rows, not just rebind, because checkboxes exist only while
     * selectionMode is on.
     */
    private void exitSelectionMode() {
        selectionMode = false; selectedKeys.clear();
        if (pickAdapter != null) pickAdapter.refresh();
        if (recordAdapter != null) recordAdapter.refresh();
        updateTopBarAndFab();
    }

    /**
     * Any change to the pending list can change its first image, so the preview is rescheduled as
     * well.
     */
    private void refreshPick() {
        if (pickAdapter != null) pickAdapter.refresh();
        schedulePreview();
    }

    private void refreshRecords() {
        if (recordAdapter != null) recordAdapter.refresh();
    }

    /**
     * Works on the current page. If the selection already covers the list size, it is cleared and
     * selection ends; otherwise every key is added. With 3 images and 2 selected, a press selects
     * all 3, and a second press clears them.
     */
    private void toggleSelectAll() {
        if (currentTab == 0) {
            int total = selectedImages.size();
            if (total == 0) return;
            if (selectedKeys.size() >= total) { selectedKeys.clear(); exitSelectionMode(); return; }
            for (SelectedImage s : selectedImages) selectedKeys.add(s.uri.toString());
            if (pickAdapter != null) pickAdapter.notifySelectionChanged();
            updateTopBarAndFab();
        } else {
            int total = convertRecords.size();
            if (total == 0) return;
            if (selectedKeys.size() >= total) { selectedKeys.clear(); exitSelectionMode(); return; }
            for (CompressRecord r : convertRecords) selectedKeys.add(r.outputPath);
            if (recordAdapter != null) recordAdapter.notifySelectionChanged();
            updateTopBarAndFab();
        }
    }

    /**
     * On the pending page this only removes images from the list. On the history page it also
     * deletes each record's output file. The selected keys are read when the confirm button is
     * pressed.
     */
    private void confirmDeleteSelected() {
        int count = selectedKeys.size();
        if (count == 0) return;
        if (currentTab == 0) {
            new MaterialAlertDialogBuilder(this)
                    .setTitle("删除图片")
                    .setMessage("确定要从列表移除 " + count + " 张图片吗？")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("删除", (d, w) -> {
                        List<SelectedImage> toRemove = new ArrayList<>();
                        for (SelectedImage img : selectedImages) if (selectedKeys.contains(img.uri.toString())) toRemove.add(img);
                        selectedImages.removeAll(toRemove);
                        exitSelectionMode(); schedulePreview();
                    }).show();
        } else {
            new MaterialAlertDialogBuilder(this)
                    .setTitle("删除记录与文件")
                    .setMessage("确定要移除 " + count + " 条记录，并删除对应的本地文件吗？")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("删除", (d, w) -> {
                        List<CompressRecord> toRemove = new ArrayList<>();
                        for (CompressRecord r : convertRecords) if (selectedKeys.contains(r.outputPath)) toRemove.add(r);
                        for (CompressRecord r : toRemove) {
                            try {
                                if (r.outputPath != null && !r.outputPath.isEmpty()) {
                                    File file = new File(r.outputPath);
                                    // A failed delete is ignored; the record is removed from the
                                    // history either way.
                                    if (file.exists() && file.isFile()) file.delete();
                                }
                            } catch (Exception ignored) {}
                        }
                        convertRecords.removeAll(toRemove); saveRecords(); exitSelectionMode();
                    }).show();
        }
    }

    /**
     * Adds picker results with the same duplicate check as the intent path, but with no passed-in
     * names, so every name comes from queryFileName.
     */
    private void addImagesFromUris(List<Uri> uris) {
        int added = 0;
        for (Uri uri : uris) {
            if (uri == null) continue;
            boolean dup = false;
            for (SelectedImage s : selectedImages) if (s.uri.equals(uri)) { dup = true; break; }
            if (dup) continue;
            SelectedImage si = new SelectedImage();
            si.uri = uri;
            si.name = queryFileName(uri);
            si.originalSize = queryFileSize(uri);
            selectedImages.add(si);
            added++;
        }
        if (added > 0) {
            refreshPick();
            updateTopBarAndFab();
            Toast.makeText(this, "已添加 " + added + " 张图片", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Decodes the bounds first, then doubles inSampleSize while the short side stays above 300 px.
     * A 3000 px short side goes 3000, 1500, 750, 375, then 187 at ins = 16. A placeholder icon
     * shows until the decode arrives, and the bitmap is cached even if the view has moved on.
     */
    private void loadThumbnail(ImageView view, Uri uri) {
        String key = "uri:" + uri.toString();
        view.setTag(key);
        Bitmap cached = thumbCache.get(key);
        if (cached != null && !cached.isRecycled()) { view.setImageBitmap(cached); return; }
        view.setImageDrawable(Icons.getDrawable(this, "image", Theme.onSurfaceVariant));
        executor.execute(() -> {
            Bitmap bmp = null;
            try {
                BitmapFactory.Options o = new BitmapFactory.Options();
                o.inJustDecodeBounds = true;
                InputStream is = getContentResolver().openInputStream(uri);
                // These early returns leave bmp null, so nothing is cached or posted.
                if (is == null) return;
                BitmapFactory.decodeStream(is, null, o); is.close();
                int mn = Math.min(o.outWidth, o.outHeight); int ins = 1;
                while (mn / ins > 300) ins *= 2;
                BitmapFactory.Options o2 = new BitmapFactory.Options();
                o2.inSampleSize = ins;
                is = getContentResolver().openInputStream(uri);
                if (is == null) return;
                bmp = BitmapFactory.decodeStream(is, null, o2); is.close();
            } catch (Exception ignored) {}
            if (bmp != null) {
                thumbCache.put(key, bmp);
                final Bitmap fb = bmp;
                // The tag check runs on the UI thread and discards the bitmap if the view now
                // shows another item.
                mainHandler.post(() -> { if (key.equals(view.getTag())) view.setImageBitmap(fb); });
            }
        });
    }

    /**
     * Same two-pass scheme for output files, aiming at a short side of 200 px: 1440 gives 1440,
     * 720, 360, then 180 at ins = 8. No placeholder is set, so the new view shows only its rounded
     * background until the decode arrives.
     */
    private void loadThumbnailFromFile(ImageView view, File file) {
        String key = "file:" + file.getAbsolutePath();
        view.setTag(key);
        Bitmap cached = thumbCache.get(key);
        if (cached != null && !cached.isRecycled()) { view.setImageBitmap(cached); return; }
        executor.execute(() -> {
            Bitmap bmp = null;
            try {
                BitmapFactory.Options o = new BitmapFactory.Options();
                o.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file.getAbsolutePath(), o);
                int mn = Math.min(o.outWidth, o.outHeight); int ins = 1;
                while (mn / ins > 200) ins *= 2;
                BitmapFactory.Options o2 = new BitmapFactory.Options();
                o2.inSampleSize = ins;
                bmp = BitmapFactory.decodeFile(file.getAbsolutePath(), o2);
            } catch (Exception ignored) {}
            if (bmp != null) {
                thumbCache.put(key, bmp);
                final Bitmap fb = bmp;
                mainHandler.post(() -> { if (key.equals(view.getTag())) view.setImageBitmap(fb); });
            }
        });
    }

    /**
     * A single runnable instance, so schedulePreview can remove a pending post before reposting
     * it.
     */
    private final Runnable previewRunnable = new Runnable() {
        @Override public void run() { updatePreviewNow(); }
    };
    // Incremented to invalidate preview decodes that are still in flight.
    private int previewToken = 0;

    /**
     * Debounces preview updates: calls within 100 ms of each other collapse into one
     * updatePreviewNow.
     */
    private void schedulePreview() {
        mainHandler.removeCallbacks(previewRunnable);
        mainHandler.postDelayed(previewRunnable, 100);
    }

    /**
     * Does its image work only while the parameters sheet is open (previewImage non-null). It
     * shows the first pending image, decoded once and cached under a "preview:" key. Each fresh
     * decode takes a new token, so only the latest request may set the image.
     */
    private void updatePreviewNow() {
        updatePreviewInfo();
        if (previewImage == null) return;
        if (selectedImages.isEmpty()) {
            // Bumping the token here stops an older decode from putting a removed image back after
            // the list emptied.
            previewToken++;
            previewImage.setImageDrawable(Icons.getDrawable(this, "image", Theme.onSurfaceVariant));
            return;
        }
        SelectedImage first = selectedImages.get(0);
        String key = "preview:" + first.uri;
        Bitmap cached = thumbCache.get(key);
        if (cached != null && !cached.isRecycled()) { previewImage.setImageBitmap(cached); return; }
        final int token = ++previewToken;
        executor.execute(() -> {
            Bitmap bmp = decodePreviewBitmap(first.uri);
            if (bmp != null) thumbCache.put(key, bmp);
            mainHandler.post(() -> {
                // A changed token means a newer request, an emptied list, a dismissed sheet or
                // onDestroy came after this decode started.
                if (token != previewToken || bmp == null || bmp.isRecycled()) return;
                if (previewImage != null) previewImage.setImageBitmap(bmp);
            });
        });
    }

    /**
     * Label under the preview made of the size limit, the format label, and either the quality
     * number or a lossless marker. It reads the current fields, so sheet controls call it on every
     * change.
     */
    private void updatePreviewInfo() {
        if (previewInfo == null) return;
        FormatDef fd = getCurrentFormatDef();
        String sizeLabel = maxSize == 0 ? "原图尺寸" : maxSize + "px";
        String qualityLabel = fd.lossless ? "无损" : "质量 " + quality;
        previewInfo.setText(sizeLabel + " · " + fd.label + " · " + qualityLabel);
    }

    /**
     * Decodes the first image for the sheet at a power-of-two sample, stopping once another
     * halving would reach 640 px or less on the longest side. A 4000 px side gives 2000 and 1000,
     * then 500 ends it at sample 4, a 1000 px preview. Any failure returns null.
     */
    private Bitmap decodePreviewBitmap(Uri uri) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            InputStream input = getContentResolver().openInputStream(uri);
            if (input == null) return null;
            BitmapFactory.decodeStream(input, null, bounds); input.close();
            int largest = Math.max(bounds.outWidth, bounds.outHeight);
            int sample = 1;
            while (largest / (sample * 2) > 640) sample *= 2;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            input = getContentResolver().openInputStream(uri);
            if (input == null) return null;
            Bitmap bitmap = BitmapFactory.decodeStream(input, null, options);
            input.close();
            return bitmap;
        } catch (Exception e) { return null; }
    }

    /**
     * Builds the parameters sheet. previewImage and previewInfo are assigned here so
     * updatePreviewNow has targets while the sheet is open. The start button dismisses the sheet
     * and starts compression, and dismissal unbinds those fields.
     */
    private void showParamsSheet() {
        final BottomSheetDialog sheet = new BottomSheetDialog(this);
        sheet.setDismissWithAnimation(true);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(SHEET_H_PADDING_DP), dp(DRAG_HANDLE_TOP_MARGIN_DP), dp(SHEET_H_PADDING_DP), dp(SHEET_BOTTOM_PADDING_DP));
        root.setBackgroundColor(Color.TRANSPARENT);

        root.addView(createDragHandle());

        LinearLayout titleRow = new LinearLayout(this);
        titleRow.setOrientation(LinearLayout.HORIZONTAL);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        titleLp.topMargin = dp(12);
        titleRow.setLayoutParams(titleLp);

        MaterialCardView iconBox = new MaterialCardView(this);
        iconBox.setCardBackgroundColor(Theme.secondaryContainer);
        iconBox.setRadius(dp(12)); iconBox.setCardElevation(0); iconBox.setStrokeWidth(0);
        LinearLayout.LayoutParams ibLp = new LinearLayout.LayoutParams(dp(36), dp(36));
        ibLp.rightMargin = dp(12); iconBox.setLayoutParams(ibLp);
        ImageView zipIcon = new ImageView(this);
        zipIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        zipIcon.setImageDrawable(Icons.getDrawable(this, "compress", Theme.onSecondaryContainer));
        FrameLayout.LayoutParams ziLp = new FrameLayout.LayoutParams(dp(20), dp(20));
        ziLp.gravity = Gravity.CENTER; zipIcon.setLayoutParams(ziLp);
        iconBox.addView(zipIcon);
        titleRow.addView(iconBox);

        LinearLayout titleText = new LinearLayout(this);
        titleText.setOrientation(LinearLayout.VERTICAL);
        titleText.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        TextView title = new TextView(this);
        title.setText("压缩参数"); title.setTextSize(17);
        title.setTextColor(Theme.onSurface); title.setTypeface(Typeface.DEFAULT_BOLD);
        titleText.addView(title);
        TextView tip = new TextView(this);
        tip.setText("实时预览 · 参数可滚动调整");
        tip.setTextSize(12); tip.setTextColor(Theme.onSurfaceVariant);
        tip.setPadding(0, dp(2), 0, 0);
        titleText.addView(tip);
        titleRow.addView(titleText);
        root.addView(titleRow);

        MaterialCardView previewCard = new MaterialCardView(this);
        previewCard.setRadius(dp(14)); previewCard.setCardElevation(0);
        previewCard.setStrokeWidth(0);
        previewCard.setCardBackgroundColor(Theme.surfaceContainerLow);
        LinearLayout.LayoutParams pcLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(PREVIEW_HEIGHT_DP));
        pcLp.topMargin = dp(12);
        previewCard.setLayoutParams(pcLp);
        FrameLayout previewFrame = new FrameLayout(this);
        previewFrame.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        previewImage = new ImageView(this);
        previewImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        FrameLayout.LayoutParams piLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        piLp.bottomMargin = dp(30);
        previewImage.setLayoutParams(piLp);
        previewFrame.addView(previewImage);
        previewInfo = new TextView(this);
        previewInfo.setText("");
        previewInfo.setTextSize(11); previewInfo.setTextColor(Theme.onSurfaceVariant);
        previewInfo.setTypeface(Typeface.DEFAULT_BOLD); previewInfo.setGravity(Gravity.CENTER);
        previewInfo.setSingleLine(true); previewInfo.setEllipsize(TextUtils.TruncateAt.END);
        FrameLayout.LayoutParams piLabelLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, dp(30), Gravity.BOTTOM);
        previewInfo.setLayoutParams(piLabelLp);
        previewFrame.addView(previewInfo);
        previewCard.addView(previewFrame);
        root.addView(previewCard);

        ScrollView paramsScroll = new ScrollView(this);
        paramsScroll.setOverScrollMode(ScrollView.OVER_SCROLL_NEVER);
        paramsScroll.setVerticalScrollBarEnabled(false);
        LinearLayout.LayoutParams psLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
        psLp.topMargin = dp(8); paramsScroll.setLayoutParams(psLp);

        LinearLayout paramsContainer = new LinearLayout(this);
        paramsContainer.setOrientation(LinearLayout.VERTICAL);
        paramsContainer.setPadding(0, dp(8), 0, dp(20));
        // The parameter controls scroll inside a weighted ScrollView, so the preview and the start
        // button stay fixed while the controls move.
        buildParamsContent(paramsContainer);
        paramsScroll.addView(paramsContainer);
        root.addView(paramsScroll);

        MaterialButton startBtn = new MaterialButton(this);
        // The button shows the selected count, because startCompression then takes only the
        // selected images.
        if (selectionMode && !selectedKeys.isEmpty()) {
            startBtn.setText("开始压缩（已选 " + selectedKeys.size() + " 张）");
        } else {
            startBtn.setText("开始压缩");
        }
        startBtn.setTextSize(15); startBtn.setAllCaps(false);
        startBtn.setCornerRadius(dp(SHEET_BUTTON_HEIGHT_DP / 2f));
        startBtn.setInsetTop(0); startBtn.setInsetBottom(0);
        startBtn.setMinHeight(dp(SHEET_BUTTON_HEIGHT_DP));
        startBtn.setMinimumHeight(dp(SHEET_BUTTON_HEIGHT_DP));
        startBtn.setBackgroundTintList(android.content.res.ColorStateList.valueOf(Theme.primary));
        startBtn.setTextColor(Theme.onPrimary); startBtn.setStrokeWidth(0);
        LinearLayout.LayoutParams sbLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(SHEET_BUTTON_HEIGHT_DP));
        sbLp.topMargin = dp(8); startBtn.setLayoutParams(sbLp);
        startBtn.setOnClickListener(v -> {
            try { sheet.dismiss(); } catch (Exception ignored) {}
            // Starting 260 ms later lets the sheet's dismiss animation play before the progress
            // sheet opens.
            mainHandler.postDelayed(this::startCompression, 260);
        });
        root.addView(startBtn);

        sheet.setContentView(root);
        sheet.setOnShowListener(dialog -> {
            // design_bottom_sheet is the Material container inside the dialog. It is forced
            // expanded with a 600 dp peek and given a rounded-top background.
            FrameLayout bs = ((BottomSheetDialog) dialog).findViewById(R.id.design_bottom_sheet);
            if (bs != null) {
                BottomSheetBehavior<FrameLayout> bh = BottomSheetBehavior.from(bs);
                bh.setState(BottomSheetBehavior.STATE_EXPANDED);
                bh.setSkipCollapsed(false);
                bh.setPeekHeight(dp(600));
                GradientDrawable bg = new GradientDrawable();
                bg.setColor(Theme.surfaceContainerHigh);
                bg.setCornerRadii(new float[]{dp(SHEET_TOP_RADIUS_DP), dp(SHEET_TOP_RADIUS_DP), dp(SHEET_TOP_RADIUS_DP), dp(SHEET_TOP_RADIUS_DP), 0, 0, 0, 0});
                bs.setBackgroundDrawable(bg);
            }
            if (sheet.getWindow() != null) {
                Window w = sheet.getWindow();
                w.setNavigationBarColor(Theme.surfaceContainerHigh);
                // The light navigation bar flag needs API 26.
                if (Build.VERSION.SDK_INT >= 26) {
                    View decor = w.getDecorView();
                    int flags = decor.getSystemUiVisibility();
                    if (!Theme.isDark) flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
                    else flags &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
                    decor.setSystemUiVisibility(flags);
                }
            }
        });
        sheet.setOnDismissListener(d -> {
            // Clearing the fields stops later preview updates from touching views of a closed
            // sheet, and the token bump discards decodes still running.
            previewImage = null; previewInfo = null; previewToken++;
        });

        sheet.show();
        // The first preview is requested once the sheet and its preview views exist.
        schedulePreview();
    }

    private View createDragHandle() {
        View handle = new View(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(DRAG_HANDLE_WIDTH_DP), dp(DRAG_HANDLE_HEIGHT_DP));
        lp.gravity = Gravity.CENTER_HORIZONTAL; handle.setLayoutParams(lp);
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(DRAG_HANDLE_RADIUS_DP)); bg.setColor(withAlpha(Theme.onSurfaceVariant, 0.4f));
        handle.setBackground(bg);
        return handle;
    }

    /**
     * Builds the three controls. Each one writes the new value to its field and to prefs at once,
     * then refreshes the quality hint and the preview label.
     */
    private void buildParamsContent(LinearLayout container) {
        LinearLayout qHeader = new LinearLayout(this);
        qHeader.setOrientation(LinearLayout.HORIZONTAL);
        qHeader.setGravity(Gravity.CENTER_VERTICAL);
        qHeader.setPadding(0, dp(8), 0, 0);
        qHeader.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        TextView qLabel = new TextView(this);
        qLabel.setText("压缩质量"); qLabel.setTextSize(FONT_H4);
        qLabel.setTextColor(Theme.onSurface); qLabel.setTypeface(Typeface.DEFAULT_BOLD);
        qLabel.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        qHeader.addView(qLabel);
        TextView qValue = new TextView(this);
        qValue.setText(String.valueOf(quality)); qValue.setTextSize(FONT_H4);
        qValue.setTextColor(Theme.primary); qValue.setTypeface(Typeface.DEFAULT_BOLD);
        qHeader.addView(qValue);
        container.addView(qHeader);

        TextView qualityTip = new TextView(this);
        qualityTip.setTextSize(FONT_H5); qualityTip.setTextColor(Theme.onSurfaceVariant);

        Slider qualitySlider = new Slider(this);
        qualitySlider.setValueFrom(10); qualitySlider.setValueTo(100);
        // Material's Slider rejects values off its range or step grid, so the saved quality is
        // snapped first. 83 becomes 85; 80, the default, is kept as is.
        qualitySlider.setStepSize(5); qualitySlider.setValue(clampSliderValue(quality, 10, 100, 5));
        qualitySlider.setThumbTintList(android.content.res.ColorStateList.valueOf(Theme.primary));
        qualitySlider.setTrackActiveTintList(android.content.res.ColorStateList.valueOf(Theme.primary));
        qualitySlider.setTrackInactiveTintList(android.content.res.ColorStateList.valueOf(Theme.surfaceVariant));
        qualitySlider.setHaloTintList(android.content.res.ColorStateList.valueOf(Theme.primaryContainer));
        qualitySlider.setTickVisible(false);
        LinearLayout.LayoutParams qsLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        qsLp.topMargin = dp(4); qualitySlider.setLayoutParams(qsLp);
        qualitySlider.addOnChangeListener(new Slider.OnChangeListener() {
            @Override public void onValueChange(@NonNull Slider slider, float value, boolean fromUser) {
                // Values arrive on the step-5 grid, so the int cast loses nothing.
                quality = (int) value; qValue.setText(String.valueOf(quality));
                prefs.edit().putInt(KEY_QUALITY, quality).apply();
                updateQualityHint(qualityTip); updatePreviewInfo();
            }
        });
        container.addView(qualitySlider);
        container.addView(qualityTip);
        updateQualityHint(qualityTip);

        TextView sizeLabel = new TextView(this);
        sizeLabel.setText("最大尺寸"); sizeLabel.setTextSize(FONT_H4);
        sizeLabel.setTextColor(Theme.onSurface); sizeLabel.setTypeface(Typeface.DEFAULT_BOLD);
        sizeLabel.setPadding(0, dp(16), 0, dp(8));
        container.addView(sizeLabel);

        ChipGroup sizeChips = new ChipGroup(this);
        sizeChips.setSingleSelection(true); sizeChips.setSelectionRequired(true);
        sizeChips.setChipSpacingHorizontal(dp(8)); sizeChips.setChipSpacingVertical(dp(8));
        sizeChips.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        for (int i = 0; i < SIZE_LABELS.length; i++) {
            Chip chip = new Chip(this);
            chip.setText(SIZE_LABELS[i]); chip.setTextSize(FONT_H4);
            chip.setCheckable(true); chip.setId(View.generateViewId());
            chip.setTag(SIZE_VALUES[i]);
            chip.setChipBackgroundColor(buildChipBgList());
            chip.setTextColor(buildChipTextList());
            chip.setChipStrokeColor(buildChipStrokeList());
            chip.setChipStrokeWidth(dp(1)); chip.setChipCornerRadius(dp(10));
            chip.setEnsureMinTouchTargetSize(false);
            // Only a chip whose value equals maxSize starts checked. A saved value not in
            // SIZE_VALUES leaves every chip unchecked until the user picks one.
            if (SIZE_VALUES[i] == maxSize) chip.setChecked(true);
            sizeChips.addView(chip);
        }
        sizeChips.setOnCheckedStateChangeListener(new ChipGroup.OnCheckedStateChangeListener() {
            @Override public void onCheckedChanged(@NonNull ChipGroup group, @NonNull List<Integer> checkedIds) {
                if (checkedIds != null && !checkedIds.isEmpty()) {
                    View selected = group.findViewById(checkedIds.get(0));
                    if (selected != null && selected.getTag() instanceof Integer) {
                        maxSize = (int) selected.getTag();
                        prefs.edit().putInt(KEY_MAX_SIZE, maxSize).apply();
                        updatePreviewInfo();
                    }
                }
            }
        });
        container.addView(sizeChips);

        TextView formatLabel = new TextView(this);
        formatLabel.setText("输出格式"); formatLabel.setTextSize(FONT_H4);
        formatLabel.setTextColor(Theme.onSurface); formatLabel.setTypeface(Typeface.DEFAULT_BOLD);
        formatLabel.setPadding(0, dp(16), 0, dp(8));
        container.addView(formatLabel);

        ChipGroup formatChips = new ChipGroup(this);
        formatChips.setSingleSelection(true); formatChips.setSelectionRequired(true);
        formatChips.setChipSpacingHorizontal(dp(8)); formatChips.setChipSpacingVertical(dp(8));
        formatChips.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        for (FormatDef fd : FORMATS) {
            boolean supported = Build.VERSION.SDK_INT >= fd.minApi;
            Chip chip = new Chip(this);
            chip.setText(fd.label); chip.setTextSize(FONT_H4);
            chip.setCheckable(true); chip.setId(View.generateViewId());
            chip.setTag(fd);
            chip.setChipBackgroundColor(buildChipBgList());
            chip.setTextColor(buildChipTextList());
            chip.setChipStrokeColor(buildChipStrokeList());
            chip.setChipStrokeWidth(dp(1)); chip.setChipCornerRadius(dp(10));
            chip.setEnsureMinTouchTargetSize(false);
            // A format above the device's API level is shown disabled and dimmed and is never
            // checked.
            if (!supported) { chip.setEnabled(false); chip.setAlpha(0.4f); }
            else if (fd.key.equals(format)) chip.setChecked(true);
            formatChips.addView(chip);
        }
        // A saved format this device cannot produce, such as the lossless WEBP entry below API 30,
        // falls back to JPEG in memory. This runs before the listener is attached, so prefs keep
        // the old key until the user picks a chip.
        if (!isFormatSupported(format)) {
            format = "JPEG";
            for (int i = 0; i < formatChips.getChildCount(); i++) {
                Chip chip = (Chip) formatChips.getChildAt(i);
                if (chip.getTag() instanceof FormatDef && "JPEG".equals(((FormatDef) chip.getTag()).key) && chip.isEnabled()) {
                    chip.setChecked(true); break;
                }
            }
        }
        formatChips.setOnCheckedStateChangeListener(new ChipGroup.OnCheckedStateChangeListener() {
            @Override public void onCheckedChanged(@NonNull ChipGroup group, @NonNull List<Integer> checkedIds) {
                if (checkedIds != null && !checkedIds.isEmpty()) {
                    View selected = group.findViewById(checkedIds.get(0));
                    if (selected != null && selected.getTag() instanceof FormatDef) {
                        FormatDef fd = (FormatDef) selected.getTag();
                        format = fd.key;
                        prefs.edit().putString(KEY_FORMAT, format).apply();
                        updateQualityHint(qualityTip); updatePreviewInfo();
                    }
                }
            }
        });
        container.addView(formatChips);

        TextView formatHint = new TextView(this);
        formatHint.setText("JPEG 不支持透明 · WEBP 平衡 · PNG 无损但体积大");
        formatHint.setTextSize(FONT_H5); formatHint.setTextColor(Theme.onSurfaceVariant);
        formatHint.setPadding(0, dp(8), 0, 0);
        container.addView(formatHint);
    }

    /**
     * Lossless formats get a note that the quality slider has no effect; lossy formats get the
     * general hint. A null view is ignored.
     */
    private void updateQualityHint(TextView tip) {
        if (tip == null) return;
        FormatDef fd = getCurrentFormatDef();
        if (fd != null && fd.lossless) tip.setText("当前为无损格式，质量滑块不生效");
        else tip.setText("质量越低，压缩效果越明显");
    }

    /**
     * Unknown keys fall back to the first entry, JPEG.
     */
    private FormatDef getCurrentFormatDef() {
        for (FormatDef fd : FORMATS) if (fd.key.equals(format)) return fd;
        return FORMATS[0];
    }

    /**
     * Unknown keys count as unsupported, which triggers the JPEG fallback in buildParamsContent.
     */
    private boolean isFormatSupported(String k) {
        for (FormatDef fd : FORMATS) {
            if (fd.key.equals(k)) return Build.VERSION.SDK_INT >= fd.minApi;
        }
        return false;
    }

    // Clamps v into [min, max] and snaps it to the slider's step grid.
    private float clampSliderValue(float v, float min, float max, float step) {
        // Clamps v into [min, max] and snaps it to the step grid counted from min. With min 10 and
        // step 5, v = 83 gives round(73 / 5) = 15 and 10 + 75 = 85.
        if (v < min) v = min;
        if (v > max) v = max;
        float steps = Math.round((v - min) / step);
        float snapped = min + steps * step;
        if (snapped < min) snapped = min;
        if (snapped > max) snapped = max;
        return snapped;
    }

    /**
     * Chip colors are listed checked state first, unchecked second, and ColorStateList uses the
     * first state that matches.
     */
    private android.content.res.ColorStateList buildChipBgList() {
        int[][] states = {{android.R.attr.state_checked}, {-android.R.attr.state_checked}};
        int[] colors = {Theme.secondaryContainer, Theme.surfaceContainerLow};
        return new android.content.res.ColorStateList(states, colors);
    }

    private android.content.res.ColorStateList buildChipTextList() {
        int[][] states = {{android.R.attr.state_checked}, {-android.R.attr.state_checked}};
        int[] colors = {Theme.onSecondaryContainer, Theme.onSurface};
        return new android.content.res.ColorStateList(states, colors);
    }

    private android.content.res.ColorStateList buildChipStrokeList() {
        int[][] states = {{android.R.attr.state_checked}, {-android.R.attr.state_checked}};
        // Checked chips show no outline; unchecked chips use the outline color.
        int[] colors = {Color.TRANSPARENT, Theme.outlineVariant};
        return new android.content.res.ColorStateList(states, colors);
    }

    /**
     * Targets are the selected images when a selection exists, otherwise all pending images. Each
     * target becomes one executor task that encodes on a worker and reports on the main thread.
     * done, failed, success and skipped are touched only in those main-thread posts, so they need
     * no locking.
     */
    private void startCompression() {
        if (isCompressing) return;
        final List<SelectedImage> targets = new ArrayList<>();
        if (selectionMode && !selectedKeys.isEmpty()) {
            for (SelectedImage img : selectedImages) {
                if (selectedKeys.contains(img.uri.toString())) targets.add(img);
            }
        } else {
            targets.addAll(selectedImages);
        }
        if (targets.isEmpty()) { Toast.makeText(this, "请先选择图片", Toast.LENGTH_SHORT).show(); return; }

        isCompressing = true; exitSelectionMode();
        // Each task captures this generation. If a newer batch starts, later tasks from this one
        // see a mismatch and skip their image.
        final int gen = ++batchGen;

        final int total = targets.size();
        final BottomSheetDialog progressSheet = createProgressSheet(total);
        progressSheet.show();

        // One-element arrays give the lambdas final references, while the views are looked up only
        // after the sheet is shown.
        final LinearProgressIndicator[] progressRef = new LinearProgressIndicator[1];
        final TextView[] progressCountRef = new TextView[1];

        // These ids are the ones createProgressSheet assigns to the bar and the counter.
        progressRef[0] = progressSheet.findViewById(999001);
        progressCountRef[0] = progressSheet.findViewById(999002);

        final List<CompressRecord> success = new ArrayList<>();
        final int[] done = {0};
        final int[] failed = {0};
        final List<SelectedImage> skipped = new ArrayList<>();

        for (SelectedImage img : targets) {
            executor.execute(() -> {
                // The cancel button and onDestroy clear isCompressing, and a newer batch makes this
                // one stale. A task that starts afterwards skips the image but still reports, so
                // the batch completes and the images finished before the cancel are recorded.
                final boolean run = isCompressing && gen == batchGen;
                CompressRecord r = run ? compressSingle(img) : null;
                mainHandler.post(() -> {
                    // A task still encoding when the activity was destroyed posts after onDestroy
                    // cleared the handler; its result is dropped like the ones already queued.
                    if (isDestroyed()) return;
                    done[0]++;
                    // Three outcomes per task: a record goes to success, a failed encode counts as
                    // failed, and a task that did not run goes to skipped, so its image stays in
                    // the pending list.
                    if (r != null) success.add(r); else if (run) failed[0]++; else skipped.add(img);
                    if (progressRef[0] != null) {
                        // The bar's max is the batch size, so 3 of 4 done fills 75%.
                        progressRef[0].setProgressCompat(done[0], false);
                    }
                    if (progressCountRef[0] != null) {
                        progressCountRef[0].setText("正在压缩 " + done[0] + " / " + total);
                    }
                    if (done[0] >= total) {
                        // Only the current generation clears the flag, so a stale batch that
                        // finishes late does not end a newer batch's run.
                        if (gen == batchGen) isCompressing = false;
                        if (!success.isEmpty()) {
                            // New results go to the front, then the list is trimmed from the end:
                            // with 98 records and 5 new ones, the 3 oldest are dropped before
                            // saving.
                            convertRecords.addAll(0, success);
                            while (convertRecords.size() > MAX_RECORDS) convertRecords.remove(convertRecords.size() - 1);
                            saveRecords();
                        }
                        try { progressSheet.dismiss(); } catch (Exception ignored) {}

                        // Every processed target leaves the pick list, whether it succeeded or
                        // failed; images outside the batch and those skipped by a cancel stay.
                        List<SelectedImage> toRemove = new ArrayList<>();
                        for (SelectedImage si : selectedImages) for (SelectedImage ti : targets) {
                            // Targets match pending images by URI equality; skipped targets are
                            // left out of the removal.
                            if (!skipped.contains(ti) && ti.uri.equals(si.uri)) { toRemove.add(si); break; }
                        }
                        selectedImages.removeAll(toRemove);
                        refreshPick(); refreshRecords(); updateTopBarAndFab();

                        String msg;
                        // The summary depends on the counts: no failures, all failed, or a mix.
                        // Skipped images appear in neither count.
                        if (failed[0] == 0) msg = "压缩完成，共 " + success.size() + " 张";
                        else if (success.isEmpty()) msg = "压缩失败，共 " + failed[0] + " 张";
                        else msg = "压缩完成：成功 " + success.size() + " 张，失败 " + failed[0] + " 张";

                        new MaterialAlertDialogBuilder(this)
                                .setTitle("压缩结果").setMessage(msg)
                                .setPositiveButton("查看记录", (d, w) -> {
                                    // Offers a jump to the history page to see the new results.
                                    if (viewPager != null) viewPager.setCurrentItem(1, true);
                                })
                                .setNegativeButton("继续压缩", null).show();
                    }
                });
            });
        }
    }

    /**
     * Decodes one image, shrinks it to the size limit and writes it in the chosen format and
     * quality. It returns a record on success and null on any failure, including an exception.
     */
    private CompressRecord compressSingle(SelectedImage img) {
        try {
            Uri uri = img.uri;
            BitmapFactory.Options o1 = new BitmapFactory.Options(); o1.inJustDecodeBounds = true;
            InputStream is = getContentResolver().openInputStream(uri);
            if (is == null) return null;
            BitmapFactory.decodeStream(is, null, o1); is.close();

            int inSS = 1;
            if (maxSize > 0) {
                int mx = Math.max(o1.outWidth, o1.outHeight);
                while (mx / (inSS * 2) >= maxSize) inSS *= 2;
            }

            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = inSS;
            is = getContentResolver().openInputStream(uri);
            if (is == null) return null;
            Bitmap bmp = BitmapFactory.decodeStream(is, null, o2); is.close();
            if (bmp == null) return null;

            if (maxSize > 0) {
                int ow = bmp.getWidth(), oh = bmp.getHeight();
                int mx = Math.max(ow, oh);
                // Exact resize after the coarse sampling: 2000x1500 scales by 0.96 to 1920x1440.
                // Math.max(1, ...) keeps a very thin image from scaling to zero pixels.
                if (mx > maxSize) {
                    float sc = (float) maxSize / mx;
                    Bitmap sc2 = Bitmap.createScaledBitmap(bmp, Math.max(1, (int) (ow * sc)), Math.max(1, (int) (oh * sc)), true);
                    // createScaledBitmap can return the source when no scaling happens, so the
                    // source is recycled only when a new bitmap came back.
                    if (sc2 != bmp) { bmp.recycle(); bmp = sc2; }
                }
            }

            File outDir = new File(Environment.getExternalStorageDirectory(), OUTPUT_DIR);
            // A missing output folder that cannot be created fails this image and frees the
            // decoded bitmap first. The other worker may create it in the meantime, which makes
            // mkdirs return false although the folder is there.
            if (!outDir.exists() && !outDir.mkdirs() && !outDir.isDirectory()) { bmp.recycle(); return null; }

            FormatDef fd = getCurrentFormatDef();
            // Builds the output base name by dropping any folder part and the last extension:
            // "dir/IMG_1.png" becomes "IMG_1". A missing or empty result falls back to "image".
            String base = img.name != null ? img.name : "image";
            int slash = Math.max(base.lastIndexOf('/'), base.lastIndexOf('\\'));
            if (slash >= 0) base = base.substring(slash + 1);
            if (base.contains(".")) base = base.substring(0, base.lastIndexOf('.'));
            if (TextUtils.isEmpty(base)) base = "image";
            // The millisecond suffix keeps repeated runs on one image from overwriting earlier
            // outputs: with JPEG, "IMG_1" becomes "IMG_1_<millis>.jpg".
            String outName = base + "_" + System.currentTimeMillis() + "." + fd.ext;
            File outFile = new File(outDir, outName);

            FileOutputStream fos = new FileOutputStream(outFile);
            // The quality value is passed to every format; PNG, being lossless, ignores it.
            boolean ok = bmp.compress(getCompressFormat(format), quality, fos);
            fos.close(); bmp.recycle();

            // Success needs the encoder to report true and a non-empty file. Otherwise the partial
            // file is deleted and null is returned.
            if (ok && outFile.exists() && outFile.length() > 0) {
                CompressRecord record = new CompressRecord();
                record.timestamp = System.currentTimeMillis();
                record.originalName = img.name;
                record.outputPath = outFile.getAbsolutePath();
                record.originalSize = img.originalSize;
                record.compressedSize = outFile.length();
                record.format = format;
                return record;
            }
            outFile.delete();
        } catch (Exception ignored) {}
        return null;
    }

    /**
     * Maps a format key to an encoder. On API 30 and above the two WEBP keys use the explicit
     * lossy and lossless encoders; below it both map to the older WEBP constant. Unknown keys use
     * JPEG.
     */
    private Bitmap.CompressFormat getCompressFormat(String k) {
        switch (k) {
            case "WEBP":
                if (Build.VERSION.SDK_INT >= 30) return Bitmap.CompressFormat.WEBP_LOSSY;
                return Bitmap.CompressFormat.WEBP;
            case "WEBP_LOSSLESS":
                if (Build.VERSION.SDK_INT >= 30) return Bitmap.CompressFormat.WEBP_LOSSLESS;
                return Bitmap.CompressFormat.WEBP;
            case "PNG":
                return Bitmap.CompressFormat.PNG;
            default:
                return Bitmap.CompressFormat.JPEG;
        }
    }

    /**
     * Progress sheet for one batch. Back and outside taps cannot dismiss it, so the cancel button
     * and completion are the only ways to close it. The bar and the counter get fixed ids for
     * startCompression to find.
     */
    private BottomSheetDialog createProgressSheet(int total) {
        BottomSheetDialog sheet = new BottomSheetDialog(this);
        sheet.setCancelable(false); sheet.setCanceledOnTouchOutside(false);

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        content.setPadding(dp(24), dp(24), dp(24), dp(24));

        CircularProgressIndicator ci = new CircularProgressIndicator(this);
        ci.setIndeterminate(true); ci.setIndicatorColor(Theme.primary);
        ci.setTrackColor(Theme.surfaceVariant); ci.setIndicatorSize(dp(48)); ci.setTrackThickness(dp(4));
        LinearLayout.LayoutParams ciLp = new LinearLayout.LayoutParams(dp(48), dp(48));
        ciLp.gravity = Gravity.CENTER_HORIZONTAL; ci.setLayoutParams(ciLp);
        content.addView(ci);

        TextView title = new TextView(this);
        title.setText("压缩中"); title.setTextSize(FONT_H2);
        title.setTextColor(Theme.onSurface); title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setGravity(Gravity.CENTER); title.setPadding(0, dp(16), 0, dp(8));
        content.addView(title);

        TextView countView = new TextView(this);
        countView.setId(999002);
        countView.setText("正在压缩 0 / " + total);
        countView.setTextSize(FONT_H4); countView.setTextColor(Theme.onSurfaceVariant);
        countView.setGravity(Gravity.CENTER);
        content.addView(countView);

        LinearProgressIndicator pb = new LinearProgressIndicator(this);
        pb.setId(999001);
        // The bar's max is the image count, so progress equals the number of completed tasks.
        pb.setIndeterminate(false); pb.setMax(total); pb.setProgress(0);
        pb.setIndicatorColor(Theme.primary); pb.setTrackColor(Theme.surfaceVariant);
        pb.setTrackThickness(dp(4));
        LinearLayout.LayoutParams pbLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        pbLp.topMargin = dp(16); pb.setLayoutParams(pbLp);
        content.addView(pb);

        MaterialButton cancelBtn = new MaterialButton(this);
        cancelBtn.setText("取消");
        cancelBtn.setTextSize(FONT_H4); cancelBtn.setAllCaps(false);
        cancelBtn.setCornerRadius(dp(20)); cancelBtn.setInsetTop(0); cancelBtn.setInsetBottom(0);
        cancelBtn.setMinHeight(dp(40));
        cancelBtn.setMinimumHeight(dp(40));
        cancelBtn.setBackgroundTintList(android.content.res.ColorStateList.valueOf(withAlpha(Theme.error, 0.12f)));
        cancelBtn.setTextColor(Theme.error); cancelBtn.setStrokeWidth(0);
        LinearLayout.LayoutParams cancelLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, dp(40));
        cancelLp.topMargin = dp(16); cancelLp.gravity = Gravity.CENTER_HORIZONTAL;
        cancelBtn.setLayoutParams(cancelLp);
        // Cancelling only clears the flag. Images already being encoded finish, and later tasks
        // skip their image.
        cancelBtn.setOnClickListener(v -> { isCompressing = false; try { sheet.dismiss(); } catch (Exception ignored) {} });
        content.addView(cancelBtn);

        sheet.setContentView(content);
        sheet.setOnShowListener(dialog -> {
            FrameLayout bs = ((BottomSheetDialog) dialog).findViewById(R.id.design_bottom_sheet);
            if (bs != null) {
                BottomSheetBehavior<FrameLayout> bh = BottomSheetBehavior.from(bs);
                bh.setState(BottomSheetBehavior.STATE_EXPANDED);
                bh.setSkipCollapsed(true);
                GradientDrawable bg = new GradientDrawable();
                bg.setColor(Theme.surface);
                bg.setCornerRadii(new float[]{dp(SHEET_TOP_RADIUS_DP), dp(SHEET_TOP_RADIUS_DP), dp(SHEET_TOP_RADIUS_DP), dp(SHEET_TOP_RADIUS_DP), 0, 0, 0, 0});
                bs.setBackgroundDrawable(bg);
            }
        });
        return sheet;
    }

    /**
     * Shares one file through a FileProvider content URI with a temporary read grant. The MIME
     * type follows the stored format key: PNG, either WEBP, or JPEG for anything else including
     * null. Errors show a toast with the message.
     */
    private void shareFile(File file, String format) {
        try {
            Uri uri = FileProvider.getUriForFile(this, "com.ralroza.myFileProvider", file);
            String mime;
            String fmt = format != null ? format : "JPEG";
            switch (fmt) {
                case "PNG": mime = "image/png"; break;
                case "WEBP":
                case "WEBP_LOSSLESS": mime = "image/webp"; break;
                default: mime = "image/jpeg"; break;
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType(mime); intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(intent, "分享图片"));
        } catch (Exception e) {
            Toast.makeText(this, "分享失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * One record goes through shareFile. Several go out as one multi-share; missing files are
     * skipped, and a toast appears if none remain.
     */
    private void shareRecords(List<CompressRecord> records) {
        if (records == null || records.isEmpty()) return;
        try {
            if (records.size() == 1) {
                CompressRecord r = records.get(0);
                File file = new File(r.outputPath);
                if (!file.exists()) { Toast.makeText(this, "文件不存在", Toast.LENGTH_SHORT).show(); return; }
                shareFile(file, r.format); return;
            }
            ArrayList<Uri> uris = new ArrayList<>(); String mime = null;
            for (CompressRecord r : records) {
                File file = new File(r.outputPath);
                if (!file.exists()) continue;
                uris.add(FileProvider.getUriForFile(this, "com.ralroza.myFileProvider", file));
                String fmt = r.format != null ? r.format : "JPEG";
                // One exact MIME type when all files share it, image/* for a mixed batch.
                String m;
                switch (fmt) {
                    case "PNG": m = "image/png"; break;
                    case "WEBP":
                    case "WEBP_LOSSLESS": m = "image/webp"; break;
                    default: m = "image/jpeg"; break;
                }
                mime = mime == null || mime.equals(m) ? m : "image/*";
            }
            if (uris.isEmpty()) { Toast.makeText(this, "没有可分享的文件", Toast.LENGTH_SHORT).show(); return; }
            Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.setType(mime); intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(intent, "分享图片"));
        } catch (Exception e) {
            Toast.makeText(this, "分享失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    // Records are stored one per line, fields separated by RECORD_SEP.
    private void loadRecords() {
        // Each line holds six fields: timestamp, name, output path, original size, compressed size
        // and format key.
        convertRecords.clear();
        String saved = prefs.getString(KEY_RECORDS, "");
        if (TextUtils.isEmpty(saved)) return;
        String[] lines = saved.split("\n");
        for (String line : lines) {
            if (TextUtils.isEmpty(line)) continue;
            // The -1 limit keeps trailing empty fields, so a line with an empty format still
            // splits into six parts.
            String[] parts = line.split(String.valueOf(RECORD_SEP), -1);
            // Lines with fewer than six fields, or with a number that fails to parse, are skipped
            // one by one.
            if (parts.length >= 6) {
                try {
                    CompressRecord r = new CompressRecord();
                    r.timestamp = Long.parseLong(parts[0]);
                    r.originalName = parts[1];
                    r.outputPath = parts[2];
                    r.originalSize = Long.parseLong(parts[3]);
                    r.compressedSize = Long.parseLong(parts[4]);
                    r.format = parts[5];
                    convertRecords.add(r);
                } catch (Exception ignored) {}
            }
        }
    }

    /**
     * Writes the same six-field layout loadRecords reads, with null strings written as empty
     * fields and every line ended by '\n'. Only the first MAX_RECORDS entries are written.
     */
    private void saveRecords() {
        StringBuilder sb = new StringBuilder();
        int max = Math.min(convertRecords.size(), MAX_RECORDS);
        for (int i = 0; i < max; i++) {
            CompressRecord r = convertRecords.get(i);
            sb.append(r.timestamp).append(RECORD_SEP);
            sb.append(r.originalName != null ? r.originalName : "").append(RECORD_SEP);
            sb.append(r.outputPath != null ? r.outputPath : "").append(RECORD_SEP);
            sb.append(r.originalSize).append(RECORD_SEP);
            sb.append(r.compressedSize).append(RECORD_SEP);
            sb.append(r.format != null ? r.format : "").append('\n');
        }
        prefs.edit().putString(KEY_RECORDS, sb.toString()).apply();
    }

    /**
     * Defaults when nothing is saved: quality 80, a 1920 px limit and JPEG.
     */
    private void loadSettings() {
        quality = prefs.getInt(KEY_QUALITY, 80);
        maxSize = prefs.getInt(KEY_MAX_SIZE, 1920);
        format = prefs.getString(KEY_FORMAT, "JPEG");
    }

    /**
     * For content URIs, the name comes from the provider's display-name column. Otherwise, or when
     * that column is missing, the URI's last path segment is used, which can be null. An exception
     * gives "image".
     */
    private String queryFileName(Uri uri) {
        try {
            if ("content".equals(uri.getScheme())) {
                Cursor c = getContentResolver().query(uri, null, null, null, null);
                if (c != null) {
                    int idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (c.moveToFirst() && idx >= 0) {
                        String name = c.getString(idx);
                        c.close();
                        return name;
                    }
                    c.close();
                }
            }
            return uri.getLastPathSegment();
        } catch (Exception e) { return "image"; }
    }

    /**
     * Content URIs read the provider's size column (0 when it is missing), and file URIs read the
     * file length. Other schemes and any exception give 0.
     */
    private long queryFileSize(Uri uri) {
        try {
            if ("content".equals(uri.getScheme())) {
                Cursor c = getContentResolver().query(uri, null, null, null, null);
                if (c != null) {
                    int idx = c.getColumnIndex(OpenableColumns.SIZE);
                    long s = 0;
                    if (c.moveToFirst() && idx >= 0) s = c.getLong(idx);
                    c.close();
                    return s;
                }
            } else if ("file".equals(uri.getScheme())) return new File(uri.getPath()).length();
        } catch (Exception ignored) {}
        return 0;
    }

    /**
     * Whole bytes below 1024, then one decimal in KB or MB: 1536 gives "1.5 KB", 5,242,880 gives
     * "5.0 MB". Zero or negative gives "0 B", and the decimal separator follows the default
     * locale.
     */
    private String formatSize(long bytes) {
        if (bytes <= 0) return "0 B";
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format(Locale.getDefault(), "%.1f KB", bytes / 1024f);
        return String.format(Locale.getDefault(), "%.1f MB", bytes / (1024f * 1024f));
    }

    /**
     * A new formatter per call, in the default locale and time zone, to minute precision.
     */
    private String formatTime(long ts) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(ts));
    }

    /**
     * Rounds to the nearest pixel: 16 dp at density 2.75 gives 44 + 0.5 = 44.5, cast down to 44
     * px.
     */
    private int dp(float value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Scales the color's existing alpha: an opaque color at 0.12 gives round(255 * 0.12) =
     * round(30.6) = 31.
     */
    private int withAlpha(int color, float alpha) {
        return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color),
                Color.green(color), Color.blue(color));
    }

    /**
     * A pending image. The uri is its identity for duplicate checks, and its string form is the
     * selection key. name can be null, and originalSize is 0 when unknown.
     */
    static class SelectedImage {
        Uri uri; String name; long originalSize;
    }

    /**
     * One history entry. outputPath serves as the selection key, the thumbnail cache key and the
     * link to the file on disk. format holds a FormatDef key, and timestamp is in epoch
     * milliseconds.
     */
    static class CompressRecord {
        long timestamp; String originalName; String outputPath;
        long originalSize; long compressedSize; String format;
    }

    @Override
    public void onBackPressed() {
        // In selection mode back clears the selection (the callback's job, which this override
        // would otherwise bypass); otherwise it closes through ContainerTransition.
        if (backCallback != null && backCallback.isEnabled()) { exitSelectionMode(); return; }
        ContainerTransition.close(this);
    }
}
