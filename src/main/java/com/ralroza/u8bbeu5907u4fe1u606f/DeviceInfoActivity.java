/*
 * 设备信息: shows the phone's brand and model, Android version, CPU, memory, storage and battery in
 * cards of label/value rows built in code, and copies them all as text. ScreenInfoActivity reuses
 * the page with its own title and rows.
 */
package com.ralroza.u8bbeu5907u4fe1u606f;

import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.card.MaterialCardView;
import com.ralroza.ContainerTransition;
import com.ralroza.Icons;
import com.ralroza.Theme;

import java.util.ArrayList;
import java.util.List;

public class DeviceInfoActivity extends AppCompatActivity {
	/** Each section is a title followed by label/value pairs, in display and copy order. */
	protected final List<String[]> rows = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ContainerTransition.beforeCreate(this);
		super.onCreate(savedInstanceState);
		Theme.init(this);
		Icons.init(this);
		getWindow().setStatusBarColor(Theme.background);
		getWindow().setNavigationBarColor(Theme.background);
		collect();
		setContentView(buildRoot());
		ContainerTransition.bindPage(this);
	}

	@Override
	public void onBackPressed() {
		ContainerTransition.close(this);
	}

	protected String pageTitle() {
		return "设备信息";
	}

	/** Reads every value once; a title row has a single element. */
	protected void collect() {
		rows.add(new String[]{"基本信息"});
		rows.add(new String[]{"品牌", Build.BRAND});
		rows.add(new String[]{"型号", Build.MODEL});
		rows.add(new String[]{"制造商", Build.MANUFACTURER});
		rows.add(new String[]{"Android 版本", Build.VERSION.RELEASE});
		rows.add(new String[]{"SDK", String.valueOf(Build.VERSION.SDK_INT)});

		rows.add(new String[]{"处理器"});
		rows.add(new String[]{"CPU 架构", String.join(", ", Build.SUPPORTED_ABIS)});
		rows.add(new String[]{"核心数", String.valueOf(Runtime.getRuntime().availableProcessors())});

		rows.add(new String[]{"内存与存储"});
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		if (am != null) am.getMemoryInfo(mi);
		rows.add(new String[]{"内存总量", size(mi.totalMem)});
		rows.add(new String[]{"可用内存", size(mi.availMem)});
		StatFs fs = new StatFs(Environment.getDataDirectory().getPath());
		rows.add(new String[]{"存储总量", size(fs.getTotalBytes())});
		rows.add(new String[]{"可用存储", size(fs.getAvailableBytes())});

		rows.add(new String[]{"电池"});
		BatteryManager bm = (BatteryManager) getSystemService(Context.BATTERY_SERVICE);
		int level = bm == null ? -1 : bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
		rows.add(new String[]{"电量", level < 0 ? "未知" : level + "%"});
		rows.add(new String[]{"状态", bm != null && bm.isCharging() ? "充电中" : "未充电"});
	}

	private String size(long bytes) {
		return Formatter.formatFileSize(this, bytes);
	}

	/** All rows as "label：value" lines under their section titles. */
	String copyText() {
		StringBuilder sb = new StringBuilder();
		for (String[] r : rows) {
			if (r.length == 1) sb.append(sb.length() == 0 ? "" : "\n").append("【").append(r[0]).append("】\n");
			else sb.append(r[0]).append("：").append(r[1]).append('\n');
		}
		return sb.toString().trim();
	}

	private View buildRoot() {
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Theme.background);

		LinearLayout bar = new LinearLayout(this);
		bar.setGravity(Gravity.CENTER_VERTICAL);
		bar.setPadding(dp(12), dp(12), dp(12), dp(8));
		bar.addView(roundButton("arrow_back", v -> ContainerTransition.close(this)));
		TextView title = new TextView(this);
		title.setText(pageTitle());
		title.setTextSize(Theme.FONT_TITLE_LARGE);
		title.setTextColor(Theme.onBackground);
		LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, -2, 1f);
		tp.leftMargin = dp(12);
		bar.addView(title, tp);
		MaterialCardView copy = roundButton("content_copy", v -> {
			ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			cm.setPrimaryClip(ClipData.newPlainText(pageTitle(), copyText()));
			Toast.makeText(this, "已复制", Toast.LENGTH_SHORT).show();
		});
		copy.setContentDescription("复制");
		bar.addView(copy);
		root.addView(bar);

		ScrollView scroll = new ScrollView(this);
		LinearLayout list = new LinearLayout(this);
		list.setOrientation(LinearLayout.VERTICAL);
		list.setPadding(dp(16), 0, dp(16), dp(24));
		LinearLayout card = null;
		for (String[] r : rows) {
			if (r.length == 1) {
				TextView h = new TextView(this);
				h.setText(r[0]);
				h.setTextSize(Theme.FONT_TITLE_SMALL);
				h.setTextColor(Theme.primary);
				h.setPadding(dp(4), dp(16), 0, dp(8));
				list.addView(h);
				MaterialCardView c = new MaterialCardView(this);
				c.setCardBackgroundColor(Theme.surfaceContainerHigh);
				c.setRadius(dp(Theme.cornerMedium));
				c.setCardElevation(0);
				c.setStrokeWidth(0);
				card = new LinearLayout(this);
				card.setOrientation(LinearLayout.VERTICAL);
				card.setPadding(dp(16), dp(8), dp(16), dp(8));
				c.addView(card);
				list.addView(c);
			} else {
				card.addView(row(r[0], r[1]));
			}
		}
		scroll.addView(list);
		root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));
		return root;
	}

	private View row(String label, String value) {
		LinearLayout row = new LinearLayout(this);
		row.setPadding(0, dp(10), 0, dp(10));
		TextView l = new TextView(this);
		l.setText(label);
		l.setTextSize(Theme.FONT_BODY_MEDIUM);
		l.setTextColor(Theme.onSurfaceVariant);
		row.addView(l, new LinearLayout.LayoutParams(0, -2, 1f));
		TextView v = new TextView(this);
		v.setText(value);
		v.setTextSize(Theme.FONT_BODY_MEDIUM);
		v.setTextColor(Theme.onSurface);
		v.setGravity(Gravity.END);
		v.setTextIsSelectable(true);
		row.addView(v, new LinearLayout.LayoutParams(0, -2, 1.6f));
		return row;
	}

	private MaterialCardView roundButton(String icon, View.OnClickListener click) {
		MaterialCardView b = new MaterialCardView(this);
		b.setCardBackgroundColor(Theme.surfaceContainerHigh);
		b.setRadius(dp(20));
		b.setCardElevation(0);
		b.setStrokeWidth(0);
		b.addView(Icons.createIconViewSized(this, icon, Theme.onSurface, 24));
		b.setLayoutParams(new LinearLayout.LayoutParams(dp(40), dp(40)));
		b.setOnClickListener(click);
		return b;
	}

	protected int dp(float v) {
		return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
	}
}
