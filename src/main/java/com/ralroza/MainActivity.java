package com.ralroza;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.transition.ChangeBounds;
import android.transition.ChangeClipBounds;
import android.transition.ChangeTransform;
import android.transition.TransitionSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.ralroza.excel.ExcelActivity;
import com.ralroza.excel.ExcelViewerActivity;
import com.ralroza.htmlu9884u89c8.HtmlEditorActivity;
import com.ralroza.htmlu9884u89c8.HtmlStore;
import com.ralroza.pdf.PdfActivity;
import com.ralroza.pdf.PdfViewerActivity;
import com.ralroza.u5206u8d1du4eea.DecibelActivity;
import com.ralroza.u56feu5e93.ImageGalleryActivity;
import com.ralroza.u6a21u578bu9884u89c8.ModelViewerActivity;
import com.ralroza.u6c34u5e73u4eea.LevelActivity;
import com.ralroza.u76f4u5c3a.RulerActivity;
import com.ralroza.u7edfu8ba1.Stats;
import com.ralroza.u989cu8272u8bc6u522b.ColorRecognitionActivity;
import com.ralroza.word.WordActivity;
import com.ralroza.word.WordViewerActivity;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends AppCompatActivity {

    private FrameLayout container;
    private BottomNav bottomNav;
    private FrameLayout root;

    // 页面缓存：保存真正的页面实例，切换时复用
    private Map<Integer, Object> pageCache = new HashMap<>();
    private int currentTab = 0; // 默认切换到首页

    // —— 底栏过渡状态 ——
    private boolean navHiddenForTransition = false;
    private int appliedPageBottom = -1;
    private int navShowToken = 0;

    // 待处理的外部文件
    private Uri pendingFileUri = null;
    private String pendingFileType = null;
    // 当前显示的页面实例（HomePage / CategoryPage / ProfilePage）
    private Object currentPageInstance = null;
    private static final String[] MODEL_EXTENSIONS = {".skp", ".3dm", ".gltf", ".glb", ".obj", ".fbx", ".stl", ".ply", ".dae", ".3ds", ".3mf", ".usdz", ".dwg", ".dxf" };

    // —— 允许在“返回但已 stop”时记录一次需要恢复的分类滚动位置 ——
private int pendingCategoryScroll = -1;
    //完成 App 启动后检查更新
private boolean hasCheckedUpdateOnStart = false;



    // —— 两次返回退出（取代 onBackPressed）——
    private static final long BACK_EXIT_INTERVAL = 2000L;
    private long lastBackPressedAt = 0L;
    private OnBackPressedCallback backExitCallback;

    // —— 常量：Bundle Key ——
    private static final String KEY_MAIN_TAB = "main_tab";
    private static final String KEY_CATEGORY_SCROLL = "category_scroll";

    public static boolean sThemeChangedFlag = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

// === 友盟：必须在 setContentView / getWindow / handleOpenWithIntent 之前 ===
// 只从清单读取，不写死任何字符串；勿手动 MobclickAgent.onPageStart()
try {
    // 读取 Appkey/Channel（仅记录一下，UMConfigure.init 内部也会用到）
    ApplicationInfo ai = getPackageManager().getApplicationInfo(
            getPackageName(), PackageManager.GET_META_DATA);
    Bundle md = ai.metaData;
    String appKey  = md.getString("UMENG_APPKEY");   // 从清单拿
    String channel = md.getString("UMENG_CHANNEL");  // 从清单拿
} catch (Exception ignored) {}
// 预初始化
UMConfigure.preInit(this, /*appKey*/null, /*channel*/null);

    // 初始化通用参数
    UMConfigure.init(this, UMConfigure.DEVICE_TYPE_PHONE, null);

    // 可通过动态开关控制日志
    UMConfigure.setLogEnabled(true);

    // 场景类型（普通）
    MobclickAgent.setScenarioType(this, MobclickAgent.EScenarioType.E_UM_NORMAL);

        // === 唯一安装 Stats（独立模块）===
try {
    Stats.install(getApplication());
} catch (Exception ignored) {}

// Register key aliases for friendly names in reports
registerStatsAliases();

        // 开启 Activity 过渡窗口特性（允许共享元素）
        try {
            getWindow().requestFeature(Window.FEATURE_ACTIVITY_TRANSITIONS);
        } catch (Exception ignored) {}

        // 1) 主题/导航栏/状态栏初始化
        initTheme();
        // 2) 全局共享元素过渡
        setupSharedElementTransitions();
        // 3) UI 初始化（包含注册启动监听、统一处理底栏淡隐）
        setupUI();
        // 4) init back pressed callback (替代 onBackPressed)
        setupBackExit();
        // 4.1) 恢复保存的底部Tab与分类页滚动位置（不落盘）
        int restoredTab = 0;
        if (savedInstanceState != null) {
            restoredTab = savedInstanceState.getInt(KEY_MAIN_TAB, 0);
            pendingCategoryScroll = savedInstanceState.getInt(KEY_CATEGORY_SCROLL, -1);
        }
// 5) 处理打开方式（重建时已处理过，不再重复导入）
        if (savedInstanceState == null) handleOpenWithIntent(getIntent());

        // 6) 首页默认或恢复上次
        if (restoredTab < 0 || restoredTab > 2) restoredTab = 0;
        final int startTab = restoredTab;
        root.post(() -> switchTab(startTab));
        // 7) 启动后检查更新（⚠️ 不要在 onResume 调用）
        checkUpdateOnStart();
    }
// Map important pages to stable aliases for reports
private void registerStatsAliases() {
    try {
        // Entry pages
        Stats.alias(PdfActivity.class, "pdf", "PDF 工具");
        Stats.alias(PdfViewerActivity.class, "pdf_view", "PDF 查看");
        Stats.alias(WordActivity.class, "word", "Word 工具");
        Stats.alias(WordViewerActivity.class, "word_view", "Word 查看");
        Stats.alias(ExcelActivity.class, "excel", "表格工具");
        Stats.alias(ExcelViewerActivity.class, "excel_view", "表格查看");
        Stats.alias(DecibelActivity.class, "decibel", "分贝仪");
        Stats.alias(RulerActivity.class, "ruler", "直尺");
        Stats.alias(LevelActivity.class, "level", "水平仪");
        Stats.alias(CategoryActivity.class, "category", "分类");
        Stats.alias(ColorRecognitionActivity.class, "color_recognition", "颜色识别");
        Stats.alias(ThemeSettingsActivity.class, "theme", "主题设置");
        Stats.alias(AboutUsActivity.class, "about", "关于我们");
    } catch (Throwable ignored) {}
}

    // ========== 主题/边到边 ==========
    private void initTheme() {
        try { Theme.init(this); } catch (Exception ignored) {}
        try { Icons.init(this); } catch (Exception ignored) {}
        updateSystemBars();
        com.ralroza.Dimen.init(this);
    }

    private void updateSystemBars() {
        try {
            Window window = getWindow();

            // 全面开启 Edge-to-Edge
            WindowCompat.setDecorFitsSystemWindows(window, false);

            // 透明系统栏
            window.setStatusBarColor(Color.TRANSPARENT);
            window.setNavigationBarColor(Color.TRANSPARENT);

            // 防止系统自动添加导航栏遮罩
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                window.setNavigationBarContrastEnforced(false);
                window.setStatusBarContrastEnforced(false);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                window.setNavigationBarDividerColor(Color.TRANSPARENT);
            }

            // 设置状态栏/导航栏图标颜色
            WindowInsetsControllerCompat controller =
                    WindowCompat.getInsetsController(window, window.getDecorView());

            if (controller != null) {
                // 亮色主题：深色图标；暗色主题：浅色图标
                controller.setAppearanceLightStatusBars(!Theme.isDark);
                controller.setAppearanceLightNavigationBars(!Theme.isDark);

                // 确保系统栏显示
                controller.show(WindowInsetsCompat.Type.statusBars());
                controller.show(WindowInsetsCompat.Type.navigationBars());

                // 设置行为：隐藏时滑动可临时显示系统栏
                controller.setSystemBarsBehavior(
                        WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                );
            }
        } catch (Exception ignored) {}
    }

    // ========== 统一入场转场：只注册一次 ==========
    private void setupSharedElementTransitions() {
        try {
            TransitionSet t = createGoldSharedTransition();
            getWindow().setSharedElementExitTransition(t);
            getWindow().setSharedElementEnterTransition(t);
            getWindow().setSharedElementReturnTransition(t);
            getWindow().setSharedElementReenterTransition(createInstantReenter());

            getWindow().setExitTransition(null);
            getWindow().setReenterTransition(null);
            getWindow().setEnterTransition(null);
            getWindow().setReturnTransition(null);
        } catch (Exception ignored) {}
    }

    // “再进入”几乎不做过渡（时长 1ms）
    private TransitionSet createInstantReenter() {
        TransitionSet t = new TransitionSet();
        t.addTransition(new ChangeBounds());
        t.setDuration(1L);
        t.setInterpolator(new LinearInterpolator());
        return t;
    }

    private TransitionSet createGoldSharedTransition() {
        TransitionSet transition = new TransitionSet();
        transition.addTransition(new ChangeBounds());
        transition.addTransition(new ChangeTransform());
        transition.addTransition(new ChangeClipBounds());
        transition.setDuration(420L);
        transition.setInterpolator(new DecelerateInterpolator(1.4f));
        return transition;
    }

    // ========== 处理外部打开方式的Intent ==========
    private void handleOpenWithIntent(Intent intent) {
        if (intent == null) return;

        String action = intent.getAction();

        if (Intent.ACTION_SEND.equals(action)) {
            Uri fileUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (fileUri != null) {
                pendingFileUri = fileUri;
                String mimeType = intent.getType();
                if (mimeType == null && getContentResolver() != null) {
                    mimeType = getContentResolver().getType(fileUri);
                }
                pendingFileType = mimeType;
                showOpenWithDialog(fileUri, mimeType);
                return;
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            ArrayList<Uri> fileUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (fileUris != null && !fileUris.isEmpty()) {
                String mimeType = intent.getType();
                if (isImageFile(null, mimeType) || allUrisAreImages(fileUris)) {
                    openImageGallery(fileUris);
                    return;
                }
                pendingFileUri = fileUris.get(0);
                pendingFileType = mimeType;
                showOpenWithDialog(fileUris.get(0), mimeType);
                return;
            }
        } else if (Intent.ACTION_VIEW.equals(action)) {
            Uri dataUri = intent.getData();
            if (dataUri != null) {
                pendingFileUri = dataUri;
                String mimeType = intent.getType();
                if (mimeType == null && getContentResolver() != null) {
                    mimeType = getContentResolver().getType(dataUri);
                }
                pendingFileType = mimeType;
                showOpenWithDialog(dataUri, mimeType);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleOpenWithIntent(intent);
    }

    // ========== 显示打开方式对话框 ==========
    private void showOpenWithDialog(Uri fileUri, String mimeType) {
        String fileName = getFileName(fileUri);
        String fileNameLower = fileName != null ? fileName.toLowerCase() : "";

        if (isImageFile(fileName, mimeType)) {
            List<Uri> imageUris = new ArrayList<>();
            imageUris.add(fileUri);
            openImageGallery(imageUris);
            return;
        }

        if (is3DModelFile(fileNameLower)) {
            openModelViewer(fileUri, fileName);
            return;
        }

        if (fileNameLower.endsWith(".html") || fileNameLower.endsWith(".htm")
                || (mimeType != null && mimeType.contains("html"))) {
            openHtml(fileUri, fileName);
            return;
        }

        if (fileNameLower.endsWith(".pdf") || (mimeType != null && mimeType.contains("pdf"))) {
            Intent pdfIntent = new Intent(MainActivity.this, PdfActivity.class);
            pdfIntent.setData(fileUri);
            pdfIntent.putExtra("file_name", fileName);
            ContainerTransition.openCtx(MainActivity.this, pdfIntent);
            return;
        }

        if (isExcelFile(fileName) || isExcelMime(mimeType)) {
            openExcel(fileUri, fileName);
            return;
        }

        String fileType = getFileTypeLabel(mimeType, fileName);
        new MaterialAlertDialogBuilder(this)
                .setTitle("打开文件")
                .setMessage("文件：" + fileName + "\n类型：" + fileType + "\n\n选择要使用的工具：")
                .setPositiveButton("PDF工具", (dialog, which) -> ContainerTransition.openCtx(MainActivity.this, withPendingFile(new Intent(MainActivity.this, PdfActivity.class), fileName)))
                .setNegativeButton("图片工具", (dialog, which) -> ContainerTransition.openCtx(MainActivity.this, withPendingFile(new Intent(MainActivity.this, CategoryActivity.class)
                        .putExtra("category", "image")
                        .putExtra("title", "图片工具"), fileName)))
                .setNeutralButton("文档工具", (dialog, which) -> ContainerTransition.openCtx(MainActivity.this, withPendingFile(new Intent(MainActivity.this, CategoryActivity.class)
                        .putExtra("category", "office")
                        .putExtra("title", "文档工具"), fileName)))
                .show();
    }

    // 把待处理的外部文件交给所选工具
    private Intent withPendingFile(Intent intent, String fileName) {
        return intent.setAction(Intent.ACTION_VIEW).setDataAndType(pendingFileUri, pendingFileType)
                .putExtra("file_name", fileName).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    // ========== 判断是否为3D模型文件 ==========
    private boolean is3DModelFile(String fileNameLower) {
        if (fileNameLower == null) return false;
        for (String ext : MODEL_EXTENSIONS) {
            if (fileNameLower.endsWith(ext)) {
                return true;
            }
        }
        return false;
    }

    // ========== 打开3D模型查看器 ==========
    private void openModelViewer(Uri fileUri, String fileName) {
        Toast.makeText(this, "正在导入文件，请稍候...", Toast.LENGTH_SHORT).show();

        new Thread(() -> {
            try {
                File modelsDir = new File(getFilesDir(), "models");
                if (!modelsDir.exists()) {
                    modelsDir.mkdirs();
                }

                String safeFileName = fileName.replaceAll("[\\\\/:*?\"<>|]", "_");
                String timestamp = String.valueOf(System.currentTimeMillis());
                String uniqueFileName = timestamp + "_" + safeFileName;
                File destinationFile = new File(modelsDir, uniqueFileName);

                InputStream inputStream = getContentResolver().openInputStream(fileUri);
                if (inputStream == null) {
                    throw new Exception("无法读取文件");
                }

                try (InputStream in = inputStream;
                     FileOutputStream outputStream = new FileOutputStream(destinationFile)) {
                    byte[] buffer = new byte[8192];
                    int bytesRead;
                    while ((bytesRead = in.read(buffer)) > 0) {
                        outputStream.write(buffer, 0, bytesRead);
                    }
                } catch (Exception copyError) {
                    destinationFile.delete();
                    throw copyError;
                }

                long fileSize = destinationFile.length();
                long currentDate = System.currentTimeMillis();

                // 保存导入文件信息（新记录放在最前）
                synchronized (MainActivity.class) {
                    SharedPreferences prefs = getSharedPreferences("model_list_prefs", MODE_PRIVATE);
                    String existingData = prefs.getString("model_list_data", "");
                    String record = destinationFile.getAbsolutePath() + '\u0001' + fileName + '\u0001' + fileSize + '\u0001' + currentDate + '\n';
                    String newData = record + existingData;
                    prefs.edit().putString("model_list_data", newData).apply();
                }

                runOnUiThread(() -> {
                    Intent intent = new Intent(MainActivity.this, ModelViewerActivity.class);
                    intent.putExtra("file_path", destinationFile.getAbsolutePath());
                    intent.putExtra("file_name", fileName);
                    ContainerTransition.openCtx(MainActivity.this, intent);
                });

            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(() -> {
                    Toast.makeText(this, "导入失败: " + e.getMessage(), Toast.LENGTH_LONG).show();
                });
            }
        }).start();
    }

    private void openHtml(Uri fileUri, String fileName) {
    Toast.makeText(this, "正在导入 HTML…", Toast.LENGTH_SHORT).show();
    new Thread(() -> {
        try {
            String internalPath = HtmlStore.importUri(this, fileUri, fileName);
            HtmlStore.touch(this, internalPath, fileName);
            runOnUiThread(() -> {
                Intent intent = new Intent(this, HtmlEditorActivity.class);
                intent.putExtra("html_path", internalPath);
                intent.putExtra("html_name", fileName);
                ContainerTransition.openCtx(this, intent);
            });
        } catch (Exception e) {
            e.printStackTrace();
            runOnUiThread(() -> Toast.makeText(this, "导入失败: " + e.getMessage(), Toast.LENGTH_LONG).show());
        }
    }).start();
}

    // ========== 打开图片画廊 ==========
    private void openImageGallery(List<Uri> uris) {
        ArrayList<String> paths = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();

        for (Uri uri : uris) {
            paths.add(uri.toString());
            names.add(getFileName(uri));
        }

        Intent intent = new Intent(this, ImageGalleryActivity.class);
        intent.putStringArrayListExtra("paths", new ArrayList<>(paths));
        intent.putStringArrayListExtra("names", new ArrayList<>(names));
        intent.putExtra("start_index", 0);
        intent.putExtra("title", "图片查看");
        ContainerTransition.openCtx(this, intent);
    }

    // ========== 判断是否都是图片 ==========
    private boolean allUrisAreImages(List<Uri> uris) {
        for (Uri uri : uris) {
            String mimeType = getContentResolver().getType(uri);
            String fileName = getFileName(uri);
            if (!isImageFile(fileName, mimeType)) {
                return false;
            }
        }
        return true;
    }

    // ========== 判断是否为图片文件 ==========
    private boolean isImageFile(String fileName, String mimeType) {
        if (mimeType != null && mimeType.startsWith("image/")) {
            return true;
        }
        if (fileName != null) {
            String lower = fileName.toLowerCase();
            return lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png")
                    || lower.endsWith(".webp") || lower.endsWith(".bmp") || lower.endsWith(".gif")
                    || lower.endsWith(".cr2") || lower.endsWith(".cr3") || lower.endsWith(".crw")
                    || lower.endsWith(".nef") || lower.endsWith(".nrw") || lower.endsWith(".arw")
                    || lower.endsWith(".srf") || lower.endsWith(".sr2") || lower.endsWith(".dng")
                    || lower.endsWith(".raf") || lower.endsWith(".orf") || lower.endsWith(".rw2")
                    || lower.endsWith(".pef") || lower.endsWith(".srw") || lower.endsWith(".3fr")
                    || lower.endsWith(".jxl") || lower.endsWith(".tiff") || lower.endsWith(".tif")
                    || lower.endsWith(".heic") || lower.endsWith(".avif");
        }
        return false;
    }

    // ========== 表格文件类型判断 ==========
    private boolean isExcelFile(String fileName) {
        if (fileName == null) return false;
        String lower = fileName.toLowerCase();
        return lower.endsWith(".xlsx") || lower.endsWith(".xls") || lower.endsWith(".csv");
    }

    private boolean isExcelMime(String mimeType) {
        if (mimeType == null) return false;
        String lower = mimeType.toLowerCase();
        return lower.contains("spreadsheet")
                || lower.contains("excel")
                || lower.equals("text/csv")
                || lower.equals("text/comma-separated-values");
    }

    // ========== 打开表格 ==========
    private void openExcel(Uri fileUri, String fileName) {
        try {
            Intent intent = new Intent(this, ExcelActivity.class);
            intent.setData(fileUri);
            intent.putExtra("file_name", fileName);
            intent.putExtra("auto_open", true);
            ContainerTransition.openCtx(this, intent);
        } catch (Exception e) {
            Toast.makeText(this, "打开表格失败", Toast.LENGTH_SHORT).show();
        }
    }

    // ========== 获取文件名 ==========
    private String getFileName(Uri uri) {
        String fileName = null;
        try {
            if ("content".equals(uri.getScheme())) {
                Cursor cursor = getContentResolver().query(uri, null, null, null, null);
                if (cursor != null) {
                    try {
                        int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        cursor.moveToFirst();
                        if (nameIndex >= 0) {
                            fileName = cursor.getString(nameIndex);
                        }
                    } finally {
                        cursor.close();
                    }
                }
            } else if ("file".equals(uri.getScheme())) {
                fileName = new File(uri.getPath()).getName();
            }
        } catch (Exception e) {
            fileName = uri.getLastPathSegment();
        }
        return fileName != null ? fileName : "未知文件";
    }

    // ========== 获取文件类型描述 ==========
    private String getFileTypeLabel(String mimeType, String fileName) {
        if (mimeType != null) {
            if (mimeType.contains("pdf")) return "PDF文档";
            if (mimeType.contains("image")) return "图片";
            if (mimeType.contains("text")) return "文本";
            if (mimeType.contains("word") || mimeType.contains("document")) return "Word文档";
            if (mimeType.contains("excel") || mimeType.contains("spreadsheet")) return "Excel表格";
            if (mimeType.contains("powerpoint") || mimeType.contains("presentation")) return "PPT演示";
            if (mimeType.contains("zip") || mimeType.contains("rar") || mimeType.contains("compress")) return "压缩文件";
        }
        if (fileName != null) {
            String fileNameLower = fileName.toLowerCase();
            if (fileNameLower.endsWith(".pdf")) return "PDF文档";
            if (fileNameLower.endsWith(".jpg") || fileNameLower.endsWith(".jpeg")
                    || fileNameLower.endsWith(".png") || fileNameLower.endsWith(".gif")
                    || fileNameLower.endsWith(".webp") || fileNameLower.endsWith(".cr2")) return "图片";
            if (fileNameLower.endsWith(".doc") || fileNameLower.endsWith(".docx")) return "Word文档";
            if (fileNameLower.endsWith(".xls") || fileNameLower.endsWith(".xlsx") || fileNameLower.endsWith(".csv")) return "Excel表格";
            if (fileNameLower.endsWith(".ppt") || fileNameLower.endsWith(".pptx")) return "PPT演示";
            if (fileNameLower.endsWith(".txt") || fileNameLower.endsWith(".md")) return "文本文件";
            if (fileNameLower.endsWith(".zip") || fileNameLower.endsWith(".rar") || fileNameLower.endsWith(".7z")) return "压缩文件";
            if (is3DModelFile(fileNameLower)) {
                if (fileNameLower.endsWith(".dwg") || fileNameLower.endsWith(".dxf")) {
                    return "CAD 图纸";
                }
                 return "3D 模型";
            }
        }
        return "通用文件";
    }

    // ========== 固定容器 UI：只放一次 + 只处理一次底栏动画 ==========
    private void setupUI() {
        // 1）根容器
        root = new FrameLayout(this);
        root.setBackgroundColor(Theme.background);
        setContentView(root);

        // 根容器不留内边距，并把导航栏 Insets 置空后再下发给子View
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            v.setPadding(0, 0, 0, 0);
            return new WindowInsetsCompat.Builder(insets)
                    .setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.NONE)
                    .build();
        });

        // 立即请求一次 Insets
        ViewCompat.requestApplyInsets(root);

        // 2）内容容器：只添加一次到 root
        container = new FrameLayout(this);
        container.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(container);

        // 3）底部导航：只添加一次到 root 顶部层
        bottomNav = new BottomNav(this);
        FrameLayout.LayoutParams navParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                Dimen.dp(80)
        );
        navParams.gravity = Gravity.BOTTOM;
        bottomNav.getView().setLayoutParams(navParams);
        bottomNav.getView().setPadding(
                bottomNav.getView().getPaddingLeft(),
                bottomNav.getView().getPaddingTop(),
                bottomNav.getView().getPaddingRight(),
                Dimen.dp(16));


        root.addView(bottomNav.getView());

        // 4）底部导航
        bottomNav.setOnTabChangeListener(index -> switchTab(index));

        // 5）启动监听：用于统一“进入子页面”前的底栏过渡
        ContainerTransition.setLaunchListener(new ContainerTransition.OnLaunchListener() {
            @Override
            public void onLaunch(Activity from) {
                // 只处理 MainActivity 主导的跳转
                if (from == MainActivity.this) {
                    hideBottomNavForTransition();
                }
            }
        });
    }

    // 启动后延迟检查一次更新
    private void checkUpdateOnStart() {
        // 防止重复（Activity 重建/多次触发）
        if (hasCheckedUpdateOnStart) return;
        hasCheckedUpdateOnStart = true;

        // 错峰：等转场/首帧稳定再检查更新
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (isFinishing() || isDestroyed()) return;
            try {
                UpdateVersionChecker.checkUpdate(MainActivity.this, false);
            } catch (Exception ignored) {}
        }, 800L);
    }

    private void switchTab(int tabIndex) {
        // 已在同一个 Tab 时不重复切换
        if (tabIndex == currentTab && currentPageInstance != null) {
            if (currentPageInstance instanceof ProfilePage) {
                ((ProfilePage) currentPageInstance).onShow();
            }
            return;
        }

        currentTab = tabIndex;

        Object pageInstance = pageCache.get(tabIndex);
        if (pageInstance == null) {
            pageInstance = createPageInstance(tabIndex);
            if (pageInstance != null) {
                pageCache.put(tabIndex, pageInstance);
            }
        }

        if (pageInstance != null) {
            currentPageInstance = pageInstance; // 记录当前实例
            // 进入分类页时，按之前记录的滚动位置恢复（只执行一次）
if (pageInstance instanceof CategoryPage && pendingCategoryScroll > 0) {
    ((CategoryPage) pageInstance).restoreListScroll(pendingCategoryScroll);
    pendingCategoryScroll = -1;
}
            if (pageInstance instanceof ProfilePage) {
                ((ProfilePage) pageInstance).onShow();
            }

            View pageView = getPageView(pageInstance);
            if (pageView != null) {
                container.removeAllViews();
                container.addView(pageView);

                appliedPageBottom = -1;
                applyPageBottomPadding(navHiddenForTransition ? 0 : Dimen.dp(80));
            }
        }
        bottomNav.setSelectedIndex(tabIndex);
    }

    private Object createPageInstance(int tabIndex) {
        switch (tabIndex) {
            case 0: return new HomePage(this);
            case 1: return new CategoryPage(this, null);
            case 2: return new ProfilePage(this);
            default: return null;
        }
    }

    private View getPageView(Object pageInstance) {
        if (pageInstance instanceof HomePage) {
            return ((HomePage) pageInstance).getView();
        } else if (pageInstance instanceof CategoryPage) {
            return ((CategoryPage) pageInstance).getView();
        } else if (pageInstance instanceof ProfilePage) {
            return ((ProfilePage) pageInstance).getView();
        }
        return null;
    }

    private void releasePageCache() {
        try {
            for (Object p : pageCache.values()) {
                if (p instanceof HomePage) {
                    ((HomePage) p).destroy();
                } else if (p instanceof CategoryPage) {
                    ((CategoryPage) p).destroy();
                }
            }
        } catch (Throwable ignored) {}
    }


    public void refreshTheme() {
        try {
            Theme.applyTheme(this, Theme.currentMode);
            updateSystemBars();
            if (root != null) root.setBackgroundColor(Theme.background);
            if (bottomNav != null) bottomNav.refreshTheme();
            releasePageCache();
            pageCache.clear();
            currentPageInstance = null; // ⬅️ 清空记录
            runOnUiThread(() -> switchTab(currentTab));
        } catch (Exception ignored) {}
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1001 && resultCode == 100) refreshTheme();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // 如果本页仍处于“隐藏底栏”阶段，先恢复底栏高度的底边距
        if (navHiddenForTransition) applyPageBottomPadding(Dimen.dp(80));
    }

    @Override
    protected void onStop() {
        // 不提前恢复底栏，仅保证底边距为 0
        if (navHiddenForTransition) applyPageBottomPadding(0);
        super.onStop();
    }

    @Override
protected void onSaveInstanceState(Bundle outState) {
    try {
        // 记录底部当前Tab
        outState.putInt(KEY_MAIN_TAB, currentTab);
        // 记录分类列表滚动位置（像素）
        if (currentPageInstance instanceof CategoryPage) {
            int offset = ((CategoryPage) currentPageInstance).getListScrollOffset();
            outState.putInt(KEY_CATEGORY_SCROLL, Math.max(0, offset));
        }
    } catch (Exception ignored) {}
    super.onSaveInstanceState(outState);
}

    @Override
    protected void onResume() {
        super.onResume();
        // === 友盟会话统计 ===
try {
    MobclickAgent.onResume(this);
} catch (Exception e) {
    e.printStackTrace();
}

    if (sThemeChangedFlag) {
        sThemeChangedFlag = false;
        refreshTheme();
    }
    // 确保状态栏始终可见
    updateSystemBars();
    // 每次回到前台，刷新“我的”页概览
    if (currentPageInstance instanceof ProfilePage) {
        ((ProfilePage) currentPageInstance).onShow();
    }


        // 兜底恢复底栏
        showBottomNavAfterTransition();
    }

    // ========== 底栏过渡（统一处理） ==========
    private void hideBottomNavForTransition() {
        if (bottomNav == null) return;
        View nav = bottomNav.getView();
        if (nav == null) return;

        if (!navHiddenForTransition) {
            navHiddenForTransition = true;
            final int myToken = ++navShowToken;

            // 先取消之前的所有动画
            nav.animate().cancel();

            // 确保初始状态
            nav.setAlpha(1f);
            nav.setTranslationY(0);

            // 平滑隐藏（转场专用）
            nav.animate()
                    .alpha(0f)
                    .translationY(Dimen.dp(80))
                    .setDuration(180)
                    .setInterpolator(new LinearInterpolator())
                    .withLayer()
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            if (myToken == navShowToken && navHiddenForTransition) {
                                final View v = (bottomNav == null ? null : bottomNav.getView());
                                if (v != null) {
                                    v.setAlpha(0f);
                                    v.setTranslationY(Dimen.dp(80));
                                    v.setVisibility(View.GONE);
                                }
                            }
                        }
                    })
                    .start();

            // 立即应用底边距为0
            applyPageBottomPadding(0);
        } }


    // 供容器栈页面取色，确保状态栏与其 toolbar 完全一致
    int statusBarAreaColor() {
        try {
            View v = getPageView(currentPageInstance);
            if (v != null) {
                Drawable bg = v.getBackground();
                if (bg instanceof ColorDrawable) {
                    int c = ((ColorDrawable) bg).getColor();
                    if (Color.alpha(c) == 255) return c;
                }
            }
        } catch (Throwable ignored) {}
        return Theme.background; // 兜底用全局背景色
    }

    // 统一地给首页/分类页设置底边距，让滚动内容避开底栏
    private void applyPageBottomPadding(int px) {
        if (appliedPageBottom == px) return;
        appliedPageBottom = px;

        if (currentPageInstance instanceof HomePage) {
            try { ((HomePage) currentPageInstance).setBottomInset(px); return; } catch (Throwable ignored) {}
        } else if (currentPageInstance instanceof CategoryPage) {
            try { ((CategoryPage) currentPageInstance).setBottomInset(px); return; } catch (Throwable ignored) {}
        } else {
            // 其它页面：清除其根View 的底部padding
            View root = null;
            try { root = getPageView(currentPageInstance); } catch (Throwable ignored) {}
            if (root instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) root;
                if (vg.getPaddingBottom() != 0) {
                    vg.setPadding(vg.getPaddingLeft(), vg.getPaddingTop(), vg.getPaddingRight(), 0);
                }
            }
        }
    }

    // ⚠️ 仅保留这一处“恢复底栏”的实现，消灭重复/竞态
    private void showBottomNavAfterTransition() {
        if (!navHiddenForTransition || bottomNav == null) return;
        navHiddenForTransition = false;

        final View nav = bottomNav.getView();
        if (nav == null) return;

        nav.animate().cancel();
        nav.setVisibility(View.VISIBLE);
        nav.setAlpha(0f);
        nav.setTranslationY(Dimen.dp(80));
        applyPageBottomPadding(Dimen.dp(80)); // 立即给底边距

        final int myToken = ++navShowToken;
        nav.postDelayed(new Runnable() {
            @Override public void run() {
                if (myToken != navShowToken || navHiddenForTransition) return;
                nav.animate()
                        .alpha(1f)
                        .translationY(0)
                        .setDuration(240)
                        .setInterpolator(new DecelerateInterpolator())
                        .withLayer()
                        .start();
            }
        }, 60);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // 进入子页面前（跳转中）开始隐藏底栏，让动画与跳转并行
        hideBottomNavForTransition();
        try {
            // 友盟会话统计
            MobclickAgent.onPause(this);
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // 状态栏在窗口焦点变化时也保持可见
        updateSystemBars();
    }

    @Override
    protected void onDestroy() {
        try { ContainerTransition.setLaunchListener(null); } catch (Throwable ignored) {}
        super.onDestroy();
    }


    // ========================== 两次返回退出（替代 onBackPressed） ==========================
    private void setupBackExit() {
        backExitCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // 若处于容器栈，优先关闭容器回到当前 Tab 页
                if (container != null && container.getChildCount() > 1) {
                    container.removeAllViews();
                    switchTab(currentTab);
                    // 重置“两次返回”计数，避免残留导致第一次就退出
                    lastBackPressedAt = 0L;
                    return;
                }

                long now = System.currentTimeMillis();
                if (now - lastBackPressedAt < BACK_EXIT_INTERVAL) {
                    // 在间隔内：执行默认返回（退出应用）
// 退出前清零
lastBackPressedAt = 0L;
                    setEnabled(false);               // 暂停本回调
                    getOnBackPressedDispatcher().onBackPressed(); // 交给系统退出
                    setEnabled(true);
                } else {
                    lastBackPressedAt = now;
                    Toast.makeText(MainActivity.this, "再按一次退出", Toast.LENGTH_SHORT).show();
                }
            }
        };
        getOnBackPressedDispatcher().addCallback(this, backExitCallback);
    }

}
