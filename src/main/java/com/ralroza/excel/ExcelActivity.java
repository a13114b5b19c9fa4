/*
 * Hosts the workbook list page in a full-screen container and forwards the launching intent to it.
 * With a data URI the page opens that document, along with an optional file_name extra. Without a
 * URI, it starts file picking when pick_immediately is true. Intents delivered to an already open
 * instance go through onNewIntent and get the same handling. Back lets the page handle the press
 * first, then closes through ContainerTransition.
 */
package com.ralroza.excel;

import android.content.Intent;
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
 * 工作簿入口 Activity，使用容器过渡动画。
 * 支持外部传入 URI（可附带 file_name 原始文件名）与 pick_immediately 直接选择文件。
 */
public class ExcelActivity extends AppCompatActivity {

    /** 容器内工作簿列表页实例。 */
    private ExcelListPage listPage;

    /**
     * 进入悬浮动画预启动，添加工作簿列表页并处理传入的 intent。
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
        listPage = new ExcelListPage(this);
        container.addView(listPage, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(container);

        // Runs only after listPage exists, so handleIntent's null guard passes; the page work
        // itself is deferred by the posted delay.
        handleIntent(getIntent());
        ContainerTransition.bindPage(this);
    }

    /**
     * 已打开状态下收到新 intent 时进入此方法。
     *
     * @param intent 新 intent
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, later getIntent calls would still return the intent that created the
        // activity.
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * 处理 intent 中的 URI 和文件名，或按 pick_immediately 直接选择文件。
     *
     * @param intent 当前 intent
     */
    private void handleIntent(Intent intent) {
        if (intent == null || listPage == null) {
            return;
        }
        Uri uri = intent.getData();
        // A data URI takes precedence: an intent carrying both a URI and pick_immediately only
        // opens the URI. fileName is null when the extra is absent.
        if (uri != null) {
            final String fileName = intent.getStringExtra("file_name");
            // The page call is posted to run 150 ms later instead of inline, so it happens after
            // onCreate or onNewIntent has returned; the lambda rechecks listPage because it runs
            // at that later time.
            listPage.postDelayed(() -> {
                if (listPage != null) {
                    listPage.handleExternalOpen(uri, fileName);
                }
            }, 150);
        } else if (intent.getBooleanExtra("pick_immediately", false)) {
            listPage.postDelayed(() -> {
                if (listPage != null) {
                    listPage.pickFiles();
                }
            }, 150);
        }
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
        // Same bar handling as the other entry screens: layout flags are cleared so content is not
        // drawn under the bars.
        flags &= ~View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        flags &= ~View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        flags &= ~View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        // Light-navigation-bar flags are touched only from API 26 (O); below that only the light
        // status bar flag is set or cleared.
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
     * 通过容器过渡动画关闭。
     */
    @Override
    public void onBackPressed() {
        // The page leaves its selection mode first; otherwise the screen closes through the
        // transition.
        if (listPage != null && listPage.handleBackPressed()) return;
        ContainerTransition.close(this);
    }
}
