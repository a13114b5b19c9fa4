/*
 * Hosts the exam paper list page in a full-screen FrameLayout filled with the theme background,
 * and keeps the status and navigation bars in that same color. onCreate calls
 * ContainerTransition.beforeCreate before the superclass runs. It initializes Theme and Icons
 * before anything reads them, and binds the transition only after the content view is set. Back
 * presses go to the page first. The bar colors are reapplied on every resume so they match the
 * current Theme values.
 */
package com.ralroza.exam;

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
 * 试卷入口 Activity，使用容器过渡动画。
 */
public class ExamPaperActivity extends AppCompatActivity {

    /** 容器内试卷列表页实例。 */
    private ExamPaperListPage mPage;

    /**
     * 进入悬浮动画预启动并初始化试卷列表页面。
     *
     * @param savedInstanceState 系统保存状态
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ContainerTransition.beforeCreate(this);
        super.onCreate(savedInstanceState);
        // Theme is initialized before applySystemBarColors and the container background read
        // Theme.background and Theme.isDark.
        Theme.init(this);
        Icons.init(this);
        applySystemBarColors();
        FrameLayout container = new FrameLayout(this);
        container.setBackgroundColor(Theme.background);
        mPage = new ExamPaperListPage(this);
        container.addView(mPage, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(container);
        ContainerTransition.bindPage(this);
    }

    /**
     * 回到该界面后刷新系统栏颜色。
     */
    @Override
    protected void onResume() {
        super.onResume();
        applySystemBarColors();
    }

    /**
     * 优先交给页面处理内部返回层级。
     */
    @Override
    public void onBackPressed() {
        // If the page reports that it consumed the press, the activity stays open; otherwise the
        // default back behavior finishes it.
        if (mPage != null && mPage.handleBackPressed()) {
            return;
        }
        super.onBackPressed();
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
        // Clearing these three layout flags keeps content laid out between the status and
        // navigation bars rather than drawn behind them.
        flags &= ~View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        flags &= ~View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        flags &= ~View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        // Light theme sets the light-bar flags so bar icons draw dark, the navigation one only
        // from API 26 (O); dark theme clears whichever of those flags the platform level supports.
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
}
