/*
 * Opens a full-screen, black-backed image viewer hosted by ContainerTransition, and reports edits
 * back to the caller when it closes. The static open methods turn URIs or files into string lists.
 * They pack these, with names, a start index, a title and an optional source tool, into the
 * launching intent. onCreate rebuilds GalleryItem objects from those extras and hands them to an
 * ImageGalleryPage. Back presses go first to the topmost ImageEditPage, otherwise to the page,
 * whose back listener closes the activity through finishWithResult so deleted and renamed URIs are
 * set as the result.
 */
package com.ralroza.u56feu5e93;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.ralroza.ContainerTransition;
import com.ralroza.Icons;
import com.ralroza.Theme;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 图片浏览 Activity —— 作为 ContainerTransition 的容器。
 */
public class ImageGalleryActivity extends AppCompatActivity {

    /**
     * Launch extras; the last three keys are only written, into the result intent, by
     * finishWithResult.
     */
    public static final String EXTRA_PATHS = "paths";
    public static final String EXTRA_NAMES = "names";
    public static final String EXTRA_START = "start_index";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_SOURCE_TOOL = "source_tool";
    public static final String EXTRA_DELETED_URIS = "deleted_uris";
    public static final String EXTRA_RENAMED_OLD_URIS = "renamed_old_uris";
    public static final String EXTRA_RENAMED_NEW_URIS = "renamed_new_uris";

    private ImageGalleryPage galleryPage;

    /** 静态工厂：构造 intent 并交给 ContainerTransition 打开。 */
    public static void open(Context ctx, List<String> paths, List<String> names, int startIdx, String title) {
        open(ctx, paths, names, startIdx, title, null);
    }

    public static void open(Context ctx, List<String> paths, List<String> names, int startIdx,
                            String title, String sourceTool) {
        // A null context or an empty path list opens nothing. Names may be null, in which case
        // onCreate falls back to numbered default labels.
        if (ctx == null || paths == null || paths.isEmpty()) return;
        Intent i = new Intent(ctx, ImageGalleryActivity.class);
        // Copied into ArrayList because putStringArrayListExtra takes that type.
        i.putStringArrayListExtra(EXTRA_PATHS, new ArrayList<>(paths));
        if (names != null) i.putStringArrayListExtra(EXTRA_NAMES, new ArrayList<>(names));
        i.putExtra(EXTRA_START, startIdx);
        i.putExtra(EXTRA_TITLE, title);
        if (!TextUtils.isEmpty(sourceTool)) i.putExtra(EXTRA_SOURCE_TOOL, sourceTool);
        // Starting an activity from a non-Activity context such as an application context needs
        // FLAG_ACTIVITY_NEW_TASK, otherwise the start throws.
        if (!(ctx instanceof Activity)) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ContainerTransition.openCtx(ctx, i);
    }

    /** 语义化重载：直接传入图片 Uri 列表（内部走 toString 传递）。 */
    public static void openUris(Context ctx, List<Uri> uris, List<String> names,
                                int startIdx, String title) {
        if (uris == null || uris.isEmpty()) return;
        List<String> paths = new ArrayList<>();
        // Null URIs are dropped without adjusting names or startIdx; onCreate pairs names with
        // paths purely by position.
        for (Uri u : uris) if (u != null) paths.add(u.toString());
        open(ctx, paths, names, startIdx, title);
    }

    /** 语义化重载：直接传入本地 File 列表（URI 会被编码为 file:// 形式）。 */
    public static void openFiles(Context ctx, List<File> files, int startIdx, String title) {
        if (files == null || files.isEmpty()) return;
        List<String> paths = new ArrayList<>();
        List<String> names = new ArrayList<>();
        // A missing file drops both its path and its name, so the two lists stay the same length.
        // If no file exists, paths is empty and open returns without opening anything.
        // Each dropped entry before the start position moves the start index back by one.
        int start = startIdx;
        int k = 0;
        for (File f : files) {
            if (f == null || !f.exists()) {
                // Example: files [a, missing, c] with startIdx 2 give k = 1 for the missing entry,
                // which is below 2, so start becomes 1 and still points at c in the filtered list.
                if (k++ < startIdx) start--;
                continue;
            }
            k++;
            paths.add(Uri.fromFile(f).toString());
            names.add(f.getName());
        }
        open(ctx, paths, names, start, title);
    }

    @Override
    protected void onCreate(Bundle s) {
        // beforeCreate must run before super.onCreate, and bindPage runs last, after the page has
        // its items and start index.
        ContainerTransition.beforeCreate(this);
        super.onCreate(s);
        // Theme and Icons setup failures are swallowed so the viewer still opens.
        try { Theme.init(this); } catch (Exception e) {}
        try { Icons.init(this); } catch (Exception e) {}
        // setContentView 之前先设置透明状态栏
        applySystemBarColors();

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        galleryPage = new ImageGalleryPage(this);
        // The page's own back action ends the activity through finishWithResult, so deletions and
        // renames made in the page become the result.
        galleryPage.setOnBackListener(this::finishWithResult);
        root.addView(galleryPage, new FrameLayout.LayoutParams(-1, -1));

        setContentView(root);

        // setContentView 之后再次应用
        applySystemBarColors();

        Intent i = getIntent();
        if (i != null) {
            String title = i.getStringExtra(EXTRA_TITLE);
            String sourceTool = i.getStringExtra(EXTRA_SOURCE_TOOL);
            ArrayList<String> paths = i.getStringArrayListExtra(EXTRA_PATHS);
            ArrayList<String> names = i.getStringArrayListExtra(EXTRA_NAMES);
            int si = i.getIntExtra(EXTRA_START, 0);

            List<GalleryItem> items = new ArrayList<>();
            if (paths != null) {
                for (int k = 0; k < paths.size(); k++) {
                    String p = paths.get(k);
                    // Null entries are skipped, but k still advances, so names stay matched by
                    // original index and the default label uses the original position k + 1.
                    if (p == null) continue;
                    GalleryItem it = new GalleryItem();
                    it.uri = Uri.parse(p);
                    it.name = (names != null && k < names.size()) ? names.get(k) : ("图片 " + (k + 1));
                    try {
                        if ("file".equals(it.uri.getScheme())) {
                            File f = new File(it.uri.getPath());
                            if (f.exists()) it.size = f.length();
                        }
                    } catch (Exception e) {}
                    items.add(it);
                }
            }

            // si is passed through as received, with no range check here.
            galleryPage.setTitle(title == null ? "图片" : title)
                    .setSourceTool(sourceTool)
                    .setItems(items)
                    .setStartIndex(si);
        }

        ContainerTransition.bindPage(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplied on every resume so the transparent bars and light bar icons are restored after
        // returning to this screen.
        applySystemBarColors();
    }

    /** 应用透明状态栏 + 透明导航栏，系统栏图标固定为浅色。 */
    private void applySystemBarColors() {
        Window w = getWindow();
        // Drawing system bar backgrounds is needed for the transparent colors to apply, and the
        // translucent flags are cleared because they would override those colors.
        w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        w.setStatusBarColor(Color.TRANSPARENT);
        w.setNavigationBarColor(Color.TRANSPARENT);
        @SuppressWarnings("deprecation")
        View decor = w.getDecorView();
        int vis = decor.getSystemUiVisibility();
        // These layout flags let the content extend under the status and navigation bars.
        vis |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        vis |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        vis |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        // Clearing the light-bar flags keeps bar icons light over the black background; the
        // navigation-bar flag exists only from API 26, so older versions clear just the status-bar
        // flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vis &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            vis &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        } else {
            vis &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decor.setSystemUiVisibility(vis);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ImageGalleryPage pg = galleryPage;
        // release is called only if onCreate got far enough to create the page.
        if (pg != null) pg.release();
    }

    /** 统一的"关闭前写回结果"逻辑。finish 前检查 page 的删除/重命名操作。 */
    private void finishWithResult() {
        try {
            if (galleryPage != null) {
                // The page's lists are copied into new ArrayLists for the result intent.
                ArrayList<String> deleted = new ArrayList<>(galleryPage.getDeletedUris());
                ArrayList<String> renOld = new ArrayList<>(galleryPage.getRenamedOldUris());
                ArrayList<String> renNew = new ArrayList<>(galleryPage.getRenamedNewUris());
                // A result is set only when something was deleted or renamed; otherwise the
                // default result stands. Old and new rename lists are always written together.
                if (!deleted.isEmpty() || !renOld.isEmpty()) {
                    Intent r = new Intent();
                    if (!deleted.isEmpty()) r.putStringArrayListExtra(EXTRA_DELETED_URIS, deleted);
                    if (!renOld.isEmpty()) {
                        r.putStringArrayListExtra(EXTRA_RENAMED_OLD_URIS, renOld);
                        r.putStringArrayListExtra(EXTRA_RENAMED_NEW_URIS, renNew);
                    }
                    setResult(RESULT_OK, r);
                }
            }
        } catch (Exception ignore) {}
        // Reached even when collecting results throws, because that failure is swallowed.
        finish();
    }

    /**
     * 返回键：先检测栈顶的 ImageEditPage 并交给它处理，否则
     * 交给 ImageGalleryPage；都不存在时兜底 finish。
     */
    @Override
    public void onBackPressed() {
        // 从最上层开始查找编辑页
        ViewGroup root = (ViewGroup) getWindow().getDecorView();
        // Scanning decor children from last to first checks the most recently added view first, so
        // a stacked ImageEditPage takes the back press before the gallery does.
        for (int i = root.getChildCount() - 1; i >= 0; i--) {
            View v = root.getChildAt(i);
            if (v instanceof ImageEditPage) {
                ((ImageEditPage) v).onBackPressed();
                return;
            }
        }
        if (galleryPage != null) {
            galleryPage.handleBack();
            return;
        }
        // Reached only when no edit page is found and the page was never created.
        super.onBackPressed();
    }
}
