/*
 * Hosts one ModelListPage that fills a FrameLayout, colors the status and navigation bars from
 * Theme, and sends back presses to the page first. ContainerTransition.beforeCreate runs before
 * super.onCreate. Theme and Icons are initialized before any view is built, because the root
 * background and the bar colors read Theme.background. Each onResume applies the bar colors again
 * and refreshes the list.
 */
package com.ralroza.u6a21u578bu9884u89c8;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.ralroza.ContainerTransition;
import com.ralroza.Icons;
import com.ralroza.Theme;

public class ModelListActivity extends AppCompatActivity {

    private ModelListPage listPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ContainerTransition.beforeCreate(this);
        super.onCreate(savedInstanceState);
        Theme.init(this);
        Icons.init(this);
        applySystemBarColors();

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Theme.background);
        listPage = new ModelListPage(this);
        root.addView(listPage, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);

        // 注册 OnBackPressedDispatcher 回调，按下"返回"按钮时优先由 ModelListPage 处理
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // A false return means the page did not consume the press. In that case, or when
                // there is no page, the activity closes through ContainerTransition.
                if (listPage == null || !listPage.handleBackPressed()) {
                    // 没处理就通过容器转场关闭
                    ContainerTransition.close(ModelListActivity.this);
                }
            }
        });

        // Bound after setContentView, once the view hierarchy is in place.
        ContainerTransition.bindPage(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        applySystemBarColors();
        // The list reloads on every return to this screen, not only on first creation.
        if (listPage != null) listPage.refreshList();
    }

    private void applySystemBarColors() {
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        window.setStatusBarColor(Theme.background);
        window.setNavigationBarColor(Theme.background);
        View decorView = window.getDecorView();
        int flags = decorView.getSystemUiVisibility();
        // Clearing these layout flags keeps content below the system bars instead of drawn under
        // them.
        flags &= ~(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        // A light theme asks for dark bar icons. The light navigation bar flag is only touched
        // from API 26.
        if (!Theme.isDark) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }
        decorView.setSystemUiVisibility(flags);
    }

    @Override
    public void onBackPressed() {
        // 交给 OnBackPressedDispatcher：先让列表页退出选择模式，否则由回调通过容器转场关闭
        getOnBackPressedDispatcher().onBackPressed();
    }
}
