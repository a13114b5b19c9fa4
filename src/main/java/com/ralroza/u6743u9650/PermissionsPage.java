package com.ralroza.u6743u9650;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.snackbar.Snackbar;
import com.ralroza.ContainerTransition;
import com.ralroza.Icons;
import com.ralroza.Theme;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 权限管理：列出清单声明的运行时权限、用途与当前状态；点按通过宿主申请，
 * 已被永久拒绝的交给 PermissionTipHelper 引导去设置页。
 */
public class PermissionsPage {

    public static class PermItem {
        public final String permission;
        public final String title;
        public final String desc;
        public final String icon;

        PermItem(String permission, String title, String desc, String icon) {
            this.permission = permission;
            this.title = title;
            this.desc = desc;
            this.icon = icon;
        }
    }

    private static final PermItem[] KNOWN = {
            new PermItem(Manifest.permission.CAMERA, "相机", "拍照识色、扫描文档时使用相机", "photo_camera"),
            new PermItem(Manifest.permission.RECORD_AUDIO, "麦克风", "分贝仪测量环境噪音", "mic"),
            new PermItem("android.permission.POST_NOTIFICATIONS", "通知", "待办提醒与番茄钟到点通知", "notifications"),
            new PermItem("android.permission.READ_MEDIA_IMAGES", "照片和视频", "图库、图片压缩与格式转换读取图片", "image"),
            new PermItem(Manifest.permission.READ_EXTERNAL_STORAGE, "存储", "大文件扫描与读取本地文件", "folder"),
            new PermItem(Manifest.permission.WRITE_EXTERNAL_STORAGE, "存储写入", "保存生成的文件到下载目录", "save"),
            new PermItem(Manifest.permission.ACCESS_FINE_LOCATION, "位置", "按所在地区显示信息", "location_on"),
    };
    private static final String PREFS = "permissions_page_prefs";

    private final PermissionsActivity activity;
    private final PermissionTipHelper tips;
    private final LinearLayout root;
    private final List<PermItem> items = new ArrayList<>();
    private final List<TextView> states = new ArrayList<>();

    public PermissionsPage(PermissionsActivity activity) {
        this.activity = activity;
        this.tips = new PermissionTipHelper(activity, activity);
        List<String> declared = new ArrayList<>();
        try {
            PackageInfo pi = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (pi.requestedPermissions != null) declared.addAll(Arrays.asList(pi.requestedPermissions));
        } catch (Exception ignored) {}
        for (PermItem item : KNOWN) {
            if (declared.contains(item.permission)) items.add(item);
        }
        root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
        root.setBackgroundColor(Theme.surfaceContainerHigh);
        root.addView(topBar());
        ScrollView scroll = new ScrollView(activity);
        LinearLayout col = new LinearLayout(activity);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(dp(16), dp(8), dp(16), dp(32));
        for (PermItem item : items) col.addView(row(item));
        if (items.isEmpty()) col.addView(text("本应用无需运行时权限", 15, Theme.onSurfaceVariant));
        scroll.addView(col);
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));
        refreshAllStates();
    }

    public View getView() {
        return root;
    }

    private boolean granted(String perm) {
        return ContextCompat.checkSelfPermission(activity, perm) == PackageManager.PERMISSION_GRANTED;
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** After the system dialog: each requested permission counts as asked once. */
    public void onRequestFinished(String[] requested) {
        SharedPreferences.Editor e = prefs().edit();
        for (String p : requested) e.putBoolean("asked_" + p, true);
        e.apply();
        refreshAllStates();
    }

    public void refreshAllStates() {
        for (int i = 0; i < items.size(); i++) {
            PermItem item = items.get(i);
            boolean ok = granted(item.permission);
            boolean blocked = !ok && prefs().getBoolean("asked_" + item.permission, false)
                    && tips.isPermanentlyDenied(item.permission);
            TextView state = states.get(i);
            state.setText(ok ? "已授权" : blocked ? "已拒绝" : "未授权");
            state.setTextColor(ok ? Theme.primary : blocked ? Theme.error : Theme.onSurfaceVariant);
        }
    }

    private void onTap(PermItem item) {
        if (granted(item.permission)) {
            View anchor = activity.getSnackBarAnchor();
            if (anchor != null) Snackbar.make(anchor, "「" + item.title + "」已授权", Snackbar.LENGTH_SHORT).show();
        } else if (prefs().getBoolean("asked_" + item.permission, false) && tips.isPermanentlyDenied(item.permission)) {
            tips.showPermanentlyDenied(item);
        } else {
            activity.requestRuntimePermissions(new String[]{item.permission});
        }
    }

    private View row(PermItem item) {
        MaterialCardView card = new MaterialCardView(activity);
        card.setRadius(dp(Theme.cornerSmall));
        card.setCardElevation(0);
        card.setStrokeWidth(0);
        card.setCardBackgroundColor(Theme.surfaceContainerLow);
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(-1, -2);
        clp.bottomMargin = dp(8);
        card.setLayoutParams(clp);
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(16), dp(14), dp(16), dp(14));
        row.addView(Icons.createIconView(activity, item.icon, Theme.primary, 24));
        LinearLayout texts = new LinearLayout(activity);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding(dp(14), 0, dp(8), 0);
        TextView title = text(item.title, 16, Theme.onSurface);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        texts.addView(title);
        texts.addView(text(item.desc, 13, Theme.onSurfaceVariant));
        row.addView(texts, new LinearLayout.LayoutParams(0, -2, 1f));
        TextView state = text("", 14, Theme.onSurfaceVariant);
        states.add(state);
        row.addView(state);
        card.addView(row);
        card.setOnClickListener(v -> onTap(item));
        return card;
    }

    private View topBar() {
        LinearLayout bar = new LinearLayout(activity);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(dp(8), dp(8), dp(16), dp(8));
        ImageView back = Icons.createIconView(activity, Icons.BACK, Theme.onSurface, 24);
        back.setPadding(dp(12), dp(12), dp(12), dp(12));
        back.setContentDescription("返回");
        back.setOnClickListener(v -> ContainerTransition.close(activity));
        bar.addView(back, new LinearLayout.LayoutParams(dp(48), dp(48)));
        TextView title = text("权限管理", 22, Theme.onSurface);
        title.setPadding(dp(8), 0, 0, 0);
        bar.addView(title);
        return bar;
    }

    private TextView text(String s, int sp, int color) {
        TextView t = new TextView(activity);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(color);
        return t;
    }

    private int dp(int v) {
        return Math.round(v * activity.getResources().getDisplayMetrics().density);
    }
}
