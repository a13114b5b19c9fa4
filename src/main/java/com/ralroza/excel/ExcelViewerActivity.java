/*
 * Hosts a single workbook viewer page full screen and opens the launching intent's data URI in it,
 * passing the optional file_name extra along. The URI is read only in onCreate, and without one
 * the page is shown with nothing opened. The system bars follow Theme on create and on every
 * resume. The page's resources are released when the activity is destroyed, and back closes
 * through ContainerTransition.
 */
package com.ralroza.excel;

import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.ralroza.ContainerTransition;
import com.ralroza.Icons;
import com.ralroza.Theme;

/**
 * 工作簿查看 Activity 壳，使用容器过渡动画。
 *
 * <p>承接 Intent 中的 URI 与文件名并交给查看页打开。</p>
 */
public class ExcelViewerActivity extends AppCompatActivity {

    /** 容器内工作簿查看页实例。 */
    private ExcelViewerPage viewerPage;

    /**
     * 进入悬浮动画预启动并初始化工作簿查看页。
     *
     * @param savedInstanceState 系统保存状态
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ContainerTransition.beforeCreate(this);
        super.onCreate(savedInstanceState);
        Theme.init(this);
        Icons.init(this);
        applySystemBarColors();
        FrameLayout container = new FrameLayout(this);
        container.setBackgroundColor(Theme.background);
        viewerPage = new ExcelViewerPage(this);
        container.addView(viewerPage, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(container);
        // Both lookups tolerate a null intent; name stays null if the extra is missing.
        Uri uri = getIntent() != null ? getIntent().getData() : null;
        String name = getIntent() != null ? getIntent().getStringExtra("file_name") : null;
        // open is called only with a non-null URI, and before ContainerTransition.bindPage runs.
        if (uri != null) {
            viewerPage.open(uri, name);
        }
        ContainerTransition.bindPage(this);
    }

    /**
     * 回到查看页后刷新系统栏颜色。
     */
    @Override
    protected void onResume() {
        super.onResume();
        applySystemBarColors();
    }

    /**
     * 释放查看页资源。
     */
    @Override
    protected void onDestroy() {
        // release runs after the superclass teardown and is skipped when viewerPage was never
        // assigned.
        super.onDestroy();
        if (viewerPage != null) {
            viewerPage.release();
        }
    }

    /**
     * 让系统栏跟随主题实时切换，避免出现残留。
     */
    private void applySystemBarColors() {
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        window.setStatusBarColor(Theme.background);
        window.setNavigationBarColor(Theme.background);
        View decor = window.getDecorView();
        int flags = decor.getSystemUiVisibility();
        // Clearing these layout flags keeps the viewer content between the status and navigation
        // bars.
        flags &= ~View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        flags &= ~View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        flags &= ~View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        // Light theme requests dark bar icons (navigation only from API 26, O); dark theme clears
        // those flags where supported.
        if (!Theme.isDark) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            flags &= ~(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decor.setSystemUiVisibility(flags);
    }

    /**
     * Unlike the list screen, back is not offered to the page first; every press closes through
     * the container transition.
     */
    @Override
    public void onBackPressed() {
        ContainerTransition.close(this);
    }
}
