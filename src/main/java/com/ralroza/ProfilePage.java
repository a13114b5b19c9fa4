/*
 * Builds the profile tab entirely in code: a bold title, then a scrolling column with a header
 * card showing the account name and a list of rows that open other screens or dialogs. Signed-in
 * state is never cached; it is read from the user_prefs SharedPreferences each time and counts
 * only when both userKey and apiKey are non-empty. Sign-in verifies the keys with
 * ApiClient.getUserInfo and stores them only when that call succeeds. Other code can set the
 * static needRefresh flag so the next onShow re-reads the stored account.
 */
package com.ralroza;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.ralroza.share.ShareDialog;
import com.ralroza.u6743u9650.PermissionsActivity;
import com.ralroza.u767bu5f55u6ce8u518c.ApiClient;
import com.ralroza.u767bu5f55u6ce8u518c.UserlnfoActivity;

import org.json.JSONObject;

/**
 * 我的：登录（保存 UserlnfoActivity 读取的 userKey/apiKey）、个人信息、主题设置、权限管理、分享、
 * 检查更新、关于我们。markNeedRefresh 之后，下一次 onShow 重新读取登录状态。
 */
public class ProfilePage {

    /**
     * Renaming this file leaves keys already saved under the old name unread, so the page would
     * show as signed out.
     */
    private static final String PREFS_USER = "user_prefs";
    /**
     * Static, so markNeedRefresh works without an instance; it is shared by every ProfilePage, and
     * the first one to run onShow clears it.
     */
    private static boolean needRefresh = false;

    private final MainActivity activity;
    private final LinearLayout root;
    private TextView nameView;
    private TextView hintView;

    /**
     * build must run before bindUser, since bindUser writes to nameView and hintView, which build
     * creates.
     */
    public ProfilePage(MainActivity activity) {
        this.activity = activity;
        root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
        root.setBackgroundColor(Theme.background);
        build();
        bindUser();
    }

    public View getView() {
        return root;
    }

    public static void markNeedRefresh() {
        needRefresh = true;
    }

    /**
     * The flag is cleared before rebinding, so one mark causes exactly one re-read.
     */
    public void onShow() {
        if (needRefresh) {
            needRefresh = false;
            bindUser();
        }
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences(PREFS_USER, Context.MODE_PRIVATE);
    }

    /**
     * Username is not required: keys with an empty username still count as signed in.
     */
    private boolean signedIn() {
        return !TextUtils.isEmpty(prefs().getString("userKey", "")) && !TextUtils.isEmpty(prefs().getString("apiKey", ""));
    }

    private void bindUser() {
        if (signedIn()) {
            String name = prefs().getString("username", "");
            nameView.setText(TextUtils.isEmpty(name) ? "已登录" : name);
            hintView.setText("查看个人信息");
        } else {
            nameView.setText("未登录");
            hintView.setText("点击登录");
        }
    }

    private void build() {
        TextView title = text("我的", 24, Theme.onSurface);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setPadding(dp(20), dp(40), dp(20), dp(12));
        root.addView(title);

        ScrollView scroll = new ScrollView(activity);
        LinearLayout col = new LinearLayout(activity);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(dp(16), 0, dp(16), dp(24));
        scroll.addView(col);
        // Height 0 with weight 1 gives the scroll all the height left under the title.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));

        MaterialCardView header = card();
        LinearLayout hr = new LinearLayout(activity);
        hr.setGravity(Gravity.CENTER_VERTICAL);
        hr.setPadding(dp(16), dp(20), dp(16), dp(20));
        FrameLayout avatar = new FrameLayout(activity);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(Theme.primaryContainer);
        avatar.setBackground(circle);
        avatar.addView(Icons.createIconView(activity, "person", Theme.onPrimaryContainer, 32),
                new FrameLayout.LayoutParams(dp(32), dp(32), Gravity.CENTER));
        hr.addView(avatar, new LinearLayout.LayoutParams(dp(56), dp(56)));
        LinearLayout names = new LinearLayout(activity);
        names.setOrientation(LinearLayout.VERTICAL);
        names.setPadding(dp(16), 0, 0, 0);
        nameView = text("", 20, Theme.onSurface);
        nameView.setTypeface(Typeface.DEFAULT_BOLD);
        hintView = text("", 13, Theme.onSurfaceVariant);
        names.addView(nameView);
        names.addView(hintView);
        hr.addView(names, new LinearLayout.LayoutParams(0, -2, 1f));
        hr.addView(Icons.createIconView(activity, Icons.NEXT, Theme.onSurfaceVariant, 24));
        header.addView(hr);
        // The header and the personal-info row share the same choice: the info screen when signed
        // in, otherwise the sign-in dialog.
        header.setOnClickListener(v -> {
            if (signedIn()) UserlnfoActivity.open(activity);
            else showSignIn();
        });
        col.addView(header);

        col.addView(row("person", "个人信息", v -> {
            if (signedIn()) UserlnfoActivity.open(activity);
            else showSignIn();
        }));
        col.addView(row("palette", "主题设置", v -> ContainerTransition.openCtx(activity, new Intent(activity, ThemeSettingsActivity.class), v)));
        col.addView(row("security", "权限管理", v -> ContainerTransition.openCtx(activity, new Intent(activity, PermissionsActivity.class), v)));
        col.addView(row("share", "分享", v -> new ShareDialog(activity).show()));
        col.addView(row("system_update", "检查更新", v -> UpdateVersionChecker.checkUpdate(activity, true)));
        col.addView(row("info", "关于我们", v -> ContainerTransition.openCtx(activity, new Intent(activity, AboutUsActivity.class), v)));
    }

    /** 登录表单：服务器认可两把密钥后，账号名与密钥写入 user_prefs，个人信息页据此请求资料。 */
    private void showSignIn() {
        LinearLayout form = new LinearLayout(activity);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(dp(24), dp(8), dp(24), 0);
        EditText user = field(form, "用户名", InputType.TYPE_CLASS_TEXT);
        EditText userKey = field(form, "userKey", InputType.TYPE_CLASS_TEXT);
        // Only apiKey is masked; username and userKey are shown in plain text.
        EditText apiKey = field(form, "apiKey", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        new MaterialAlertDialogBuilder(activity)
                .setTitle("登录")
                .setView(form)
                .setNegativeButton("取消", null)
                .setPositiveButton("登录", (d, w) -> {
                    String k = userKey.getText().toString().trim();
                    String a = apiKey.getText().toString().trim();
                    // The positive button closes the dialog regardless, so empty keys mean a toast
                    // and reopening the dialog to try again.
                    if (k.isEmpty() || a.isEmpty()) {
                        Toast.makeText(activity, "请填写 userKey 和 apiKey", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The returned JSON is not read; the shown name comes from the form, not from
                    // the server.
                    ApiClient.getUserInfo(k, a, new ApiClient.ApiCallback() {
                        @Override public void onSuccess(JSONObject result) {
                            // apply writes to disk in the background but updates the in-memory
                            // values at once, so the bindUser call right after already sees the
                            // new keys.
                            prefs().edit().putString("username", user.getText().toString().trim())
                                    .putString("userKey", k).putString("apiKey", a).apply();
                            bindUser();
                            Toast.makeText(activity, "登录成功", Toast.LENGTH_SHORT).show();
                        }
                        // On error nothing is stored, so any earlier sign-in stays in place.
                        @Override public void onError(String err) { Toast.makeText(activity, err, Toast.LENGTH_SHORT).show(); }
                    });
                })
                .show();
    }

    private EditText field(LinearLayout form, String hint, int type) {
        EditText e = new EditText(activity);
        e.setHint(hint);
        e.setInputType(type);
        e.setSingleLine(true);
        form.addView(e, new LinearLayout.LayoutParams(-1, -2));
        return e;
    }

    /**
     * The label has weight 1, which pushes the chevron to the right edge of the row.
     */
    private View row(String icon, String label, View.OnClickListener click) {
        MaterialCardView card = card();
        LinearLayout r = new LinearLayout(activity);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(dp(16), dp(16), dp(16), dp(16));
        r.addView(Icons.createIconView(activity, icon, Theme.primary, 24));
        TextView t = text(label, 16, Theme.onSurface);
        t.setPadding(dp(16), 0, 0, 0);
        r.addView(t, new LinearLayout.LayoutParams(0, -2, 1f));
        r.addView(Icons.createIconView(activity, Icons.NEXT, Theme.onSurfaceVariant, 20));
        card.addView(r);
        card.setOnClickListener(click);
        return card;
    }

    /**
     * Layout params are set on the card itself, so the plain addView calls that add it keep its
     * full width and 8dp bottom gap.
     */
    private MaterialCardView card() {
        MaterialCardView card = new MaterialCardView(activity);
        card.setRadius(dp(Theme.cornerSmall));
        card.setCardElevation(0);
        card.setStrokeWidth(0);
        card.setCardBackgroundColor(Theme.surfaceContainerLow);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.bottomMargin = dp(8);
        card.setLayoutParams(lp);
        return card;
    }

    private TextView text(String s, int sp, int color) {
        TextView t = new TextView(activity);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(color);
        return t;
    }

    /**
     * Rounds to the nearest pixel: 16dp at density 2.75 gives 44.
     */
    private int dp(int v) {
        return Math.round(v * activity.getResources().getDisplayMetrics().density);
    }
}
