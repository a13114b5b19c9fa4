/*
 * Hosts the theme settings page. It keeps the status bar and navigation bar painted in
 * Theme.surfaceContainerHigh, with light or dark icons chosen from Theme.isDark. This sync runs on
 * create, on every resume and whenever refreshSystemBars is called. Leaving with back raises
 * MainActivity.sThemeChangedFlag, returns RESULT_THEME_CHANGED and closes through
 * ContainerTransition.
 */
package com.ralroza;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;

public class ThemeSettingsActivity extends AppCompatActivity {
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ContainerTransition.beforeCreate(this);
        super.onCreate(savedInstanceState);
        
        // 1. 初始化主题和图标
        Theme.init(this);
        Icons.init(this);
        
        // 2. 应用主题
        Theme.applyToActivity(this);
        
        // 3. 确保状态栏颜色正确
        syncSystemBarColor();
        
        // The page is built only after Theme.init and Icons.init have run, so it reads values that
        // are already set up.
        setContentView(new ThemeSettingsPage(this).getView());
        
        ContainerTransition.bindPage(this);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // 确保每次返回页面时系统栏颜色都正确
        Theme.applyToActivity(this);
        syncSystemBarColor();
    }
    
    /**
     * Runs the same two steps as onResume, so the bars can be re-synced while the page stays open.
     */
    public void refreshSystemBars() {
        Theme.applyToActivity(this);
        syncSystemBarColor();
    }
    
    /**
     * 同步系统栏颜色（状态栏+导航栏）
     */
    private void syncSystemBarColor() {
        // Any exception is swallowed, and the bars then keep whatever colours they already had.
        try {
            Window window = getWindow();
            if (window == null) return;
            
            // 获取当前页面卡片背景色
            int cardBgColor = Theme.surfaceContainerHigh;
            
            // 同时设置状态栏和导航栏颜色
            window.setStatusBarColor(cardBgColor);
            window.setNavigationBarColor(cardBgColor);
            
            // Setting a navigation bar divider colour needs API 28 or higher.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                window.setNavigationBarDividerColor(cardBgColor);
            }
            
            // 设置系统栏图标颜色（根据主题深色/浅色）
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The flags are read, changed and written back, so only the light-bar bits change
                // and every other visibility bit is kept.
                int flags = window.getDecorView().getSystemUiVisibility();
                
                if (Theme.isDark) {
                    // 深色模式：使用浅色图标（清除浅色系统栏标志）
                    flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                    // The light navigation bar flag exists only from API 26.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        flags &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
                    }
                } else {
                    // 浅色模式：使用深色图标
                    flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
                    }
                }
                
                window.getDecorView().setSystemUiVisibility(flags);
            }
        } catch (Exception e) {
        }
    }
    
    @Override
    public void onBackPressed() {
        // This sets the flag and result on every back press, whether or not anything changed.
        // super.onBackPressed is not called; ContainerTransition.close ends the activity instead.
        MainActivity.sThemeChangedFlag = true;
        setResult(RESULT_THEME_CHANGED, new Intent());
        ContainerTransition.close(this);
    }
    
    /**
     * The result code sent back to the caller; its value is 100.
     */
    public static final int RESULT_THEME_CHANGED = 100;
}
