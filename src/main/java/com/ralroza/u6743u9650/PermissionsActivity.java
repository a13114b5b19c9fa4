/*
 * Hosts the PermissionsPage view and serves as its TipHost, running runtime permission requests
 * through an AndroidX multiple-permission launcher. onCreate registers the launcher first, then
 * sets up Theme and Icons, colours the system bars, and creates the page. The page's states are
 * refreshed on every resume and after legacy requestPermissions callbacks, while launcher results
 * go to page.onRequestFinished. The system bars are repainted from Theme values on create, resume,
 * and refreshSystemBars.
 */
package com.ralroza.u6743u9650;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.ralroza.ContainerTransition;
import com.ralroza.Icons;
import com.ralroza.Theme;

public class PermissionsActivity extends AppCompatActivity implements PermissionTipHelper.TipHost {

    private PermissionsPage page;
    private ActivityResultLauncher<String[]> permLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ContainerTransition.beforeCreate(this);
        super.onCreate(savedInstanceState);

        // ✅ 先注册权限回调
        permLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(),
                result -> {
                    // Only the requested permission names are passed on; for example, a launch
                    // with two permissions yields two keys, and their granted flags are dropped.
                    String[] requested = result.keySet().toArray(new String[0]);
                    // ✅ 通知 page：权限请求完成
                    if (page != null) {
                        page.onRequestFinished(requested);
                    }
                }
        );

        Theme.init(this);
        Icons.init(this);

        Theme.applyToActivity(this);
        syncSystemBarColor();

        page = new PermissionsPage(this);
        setContentView(page.getView());

        ContainerTransition.bindPage(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Theme.applyToActivity(this);
        syncSystemBarColor();
        // ✅ 每次回到前台，刷新一次权限状态
        if (page != null) page.refreshAllStates();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // ✅ 旧版 requestPermissions 回调时也刷新 UI
        if (page != null) {
            page.refreshAllStates();
        }
    }


    @Override
    public View getSnackBarAnchor() {
        // Before the page exists, it falls back to the content root so a Snackbar still has a
        // parent.
        return (page != null) ? page.getView() : findViewById(android.R.id.content);
    }

    @Override
    public void requestRuntimePermissions(String[] permissions) {
        // The launcher is null only before onCreate registers it, and then the request is silently
        // skipped.
        if (permLauncher != null) permLauncher.launch(permissions);
    }

    /**
     * Lets the page reapply the theme and bar colours on demand without waiting for onResume.
     */
    public void refreshSystemBars() {
        Theme.applyToActivity(this);
        syncSystemBarColor();
    }


    private void syncSystemBarColor() {
        try {
            Window w = getWindow();
            if (w == null) return;

            // Both bars use the same surface colour so they match the page.
            int bar = Theme.surfaceContainerHigh;
            w.setStatusBarColor(bar);
            w.setNavigationBarColor(bar);

            // Light status-bar icons need API 23 and light navigation-bar icons API 26, hence the
            // nested checks.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                View decor = w.getDecorView();
                int flags = decor.getSystemUiVisibility();

                // A dark theme clears the light flags so icons are drawn light; a light theme sets
                // them so icons are drawn dark. Other visibility flags are kept.
                if (Theme.isDark) {
                    flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        flags &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
                    }
                } else {
                    flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
                    }
                }
                decor.setSystemUiVisibility(flags);
            }
        } catch (Exception ignored) {}
    }

    @Override
    public void onBackPressed() {
        // super is not called here, so closing depends entirely on ContainerTransition.close.
        ContainerTransition.close(this);
    }
}
