/*
 * Checks that the device info screen shows one label and value row for each faked device fact, and
 * that its copy button builds a sectioned text summary. Brand, model and manufacturer come from
 * ShadowBuild, memory from the ActivityManager shadow, and battery level and charging state from
 * the BatteryManager shadow. These fakes are installed before buildActivity, so they are in place
 * when the screen is created. The value and find helpers read a row by walking the window's view
 * tree. The copy check reads the clipboard's primary clip and the latest toast.
 */
package com.ralroza.u8bbeu5907u4fe1u606f;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoActivityTest {

    /** The value shown in the row whose label is {@code label}. */
    public static String value(Activity a, String label) {
        // The search starts at the decor view, so a row anywhere in the window is found. A missing
        // row fails with the label in the message instead of returning null.
        String v = find(a.getWindow().getDecorView(), label);
        if (v == null) throw new AssertionError("no row " + label);
        return v;
    }

    private static String find(View v, String label) {
        // A row matches only a LinearLayout with exactly two children whose first child is a
        // TextView with text equal to label. The second child's text is the value.
        if (v instanceof LinearLayout && ((LinearLayout) v).getChildCount() == 2
                && ((LinearLayout) v).getChildAt(0) instanceof TextView
                && label.contentEquals(((TextView) ((LinearLayout) v).getChildAt(0)).getText()))
            return ((TextView) ((LinearLayout) v).getChildAt(1)).getText().toString();
        // Other groups are searched depth first and the first hit is returned, so when two rows
        // share a label, the one earlier in tree order wins.
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                String r = find(((ViewGroup) v).getChildAt(i), label);
                if (r != null) return r;
            }
        return null;
    }

    @Test
    public void showsTheDeviceValuesAndCopiesThem() {
        Context app = RuntimeEnvironment.getApplication();
        ShadowBuild.setBrand("Xiaomi");
        ShadowBuild.setModel("23127PN0CC");
        ShadowBuild.setManufacturer("Xiaomi Inc");
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        // The long shift gives 8 × 2^30 = 8,589,934,592 bytes. An int shift of 8 << 30 would
        // overflow. availMem is 3 × 2^30 in the same way.
        mi.totalMem = 8L << 30;
        mi.availMem = 3L << 30;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(mi);
        BatteryManager bm = (BatteryManager) app.getSystemService(Context.BATTERY_SERVICE);
        // Capacity 76 is expected back as "76%", and charging true as the charging status text.
        shadowOf(bm).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 76);
        shadowOf(bm).setIsCharging(true);

        DeviceInfoActivity a = Robolectric.buildActivity(DeviceInfoActivity.class,
                new Intent(app, DeviceInfoActivity.class)).setup().get();
        // Runs any work the activity posted to the main looper, so the rows hold their final text
        // before they are read.
        ShadowLooper.idleMainLooper();
        assertEquals("Xiaomi", value(a, "品牌"));
        assertEquals("23127PN0CC", value(a, "型号"));
        assertEquals("Xiaomi Inc", value(a, "制造商"));
        // The OS version, SDK, ABI and core-count rows are not faked. They are compared with the
        // values the test runtime itself reports.
        assertEquals(Build.VERSION.RELEASE, value(a, "Android 版本"));
        assertEquals(String.valueOf(Build.VERSION.SDK_INT), value(a, "SDK"));
        assertEquals(String.join(", ", Build.SUPPORTED_ABIS), value(a, "CPU 架构"));
        assertEquals(String.valueOf(Runtime.getRuntime().availableProcessors()), value(a, "核心数"));
        // Expected memory strings go through Formatter.formatFileSize with the same context, so
        // the unit text the screen uses does not need to be hard-coded.
        assertEquals(android.text.format.Formatter.formatFileSize(a, 8L << 30), value(a, "内存总量"));
        assertEquals(android.text.format.Formatter.formatFileSize(a, 3L << 30), value(a, "可用内存"));
        // No storage fake is set, so only a non-empty value is required.
        assertFalse(value(a, "存储总量").isEmpty());
        assertEquals("76%", value(a, "电量"));
        assertEquals("充电中", value(a, "状态"));

        View copy = null;
        // The copy control is picked among touchables by content description. The loop does not
        // stop early, so the last match is kept.
        for (View v : a.getWindow().getDecorView().getTouchables())
            if ("复制".contentEquals(String.valueOf(v.getContentDescription()))) copy = v;
        copy.performClick();
        String clip = ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString();
        // Passing clip as the message prints the whole clipboard text when the check fails.
        assertTrue(clip, clip.startsWith("【基本信息】\n品牌：Xiaomi\n型号：23127PN0CC"));
        assertTrue(clip, clip.contains("【电池】\n电量：76%\n状态：充电中"));
        assertEquals("已复制", ShadowToast.getTextOfLatestToast());
    }
}
