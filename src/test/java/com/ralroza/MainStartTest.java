/*
 * Launches MainActivity from the launcher intent while Fixture's server runs, then checks the
 * bottom tabs, back-to-exit, every 分类 tile, collapsing and dragging groups, the dark theme, the
 * share card's QR code and the about page. NATIVE graphics mode gives bitmaps real pixels, which
 * the QR test reads and decodes. The controller is kept in a field so the theme test can pause and
 * later resume the same MainActivity instance.
 */
package com.ralroza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.card.MaterialCardView;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import server.Fixture;

/** MainActivity started as the launcher: its tabs, back-to-exit, 分类's tiles and 我的's theme, share and about. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainStartTest {
    /**
     * Set by launch(); it stays tied to the Activity that launch() returned.
     */
    private ActivityController<MainActivity> main;

    @Before public void up() throws Exception { Fixture.start(); }
    @After public void down() { Fixture.stop(); }

    private MainActivity launch() {
        Context ctx = RuntimeEnvironment.getApplication();
        Intent launcher = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        main = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        ShadowLooper.idleMainLooper();
        return main.get();
    }

    private static View root(Activity a) { return a.getWindow().getDecorView(); }

    /**
     * Searches depth-first in pre-order and returns the first view of type cls, or null.
     */
    private static <T> T first(View v, Class<T> cls) {
        if (cls.isInstance(v)) return cls.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = first(((ViewGroup) v).getChildAt(i), cls);
                if (t != null) return t;
            }
        return null;
    }

    private static void tab(Activity a, int index) {
        // The tab index is used as the menu item's view id.
        first(root(a), BottomNavigationView.class).findViewById(index).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Opens the Activity the last click started, as Android would. */
    private static <T extends Activity> T follow(Activity from, Class<T> cls) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", next);
        // Fails early if nothing was started or the wrong class was, before building the Activity
        // with that exact intent.
        assertEquals(cls.getName(), next.getComponent().getClassName());
        T a = Robolectric.buildActivity(cls, next).setup().get();
        ShadowLooper.idleMainLooper();
        return a;
    }

    @Test
    public void theThreeTabsShowTheirPages() {
        MainActivity a = launch();
        View r = root(a);
        assertTrue(Fixture.shows(r, "CH工具箱"));
        assertFalse(Fixture.shows(r, "生活工具"));
        tab(a, 1);
        assertTrue(Fixture.shows(r, "生活工具"));
        // The failure message prints every text on screen.
        assertFalse(String.valueOf(Fixture.texts(r)), Fixture.shows(r, "CH工具箱"));
        tab(a, 2);
        assertTrue(Fixture.shows(r, "未登录"));
        assertTrue(Fixture.shows(r, "关于我们"));
        assertFalse(Fixture.shows(r, "生活工具"));
        tab(a, 0);
        assertTrue(Fixture.shows(r, "CH工具箱"));
        assertFalse(Fixture.shows(r, "关于我们"));
    }

    @Test
    public void backTwiceWithinTwoSecondsExits() throws Exception {
        MainActivity a = launch();
        a.getOnBackPressedDispatcher().onBackPressed();
        // The first press only shows the toast.
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        // The sleep lets real time pass the two-second window instead of idling the looper, so the
        // next press starts over with a new toast.
        Thread.sleep(2100);
        a.getOnBackPressedDispatcher().onBackPressed();
        assertFalse("a press after two seconds starts over", a.isFinishing());
        a.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    @Config(qualifiers = "w411dp-h4000dp")
    public void everyCategoryTileOpensADeclaredActivity() {
        MainActivity a = launch();
        tab(a, 1);
        View r = root(a);
        int n = 0;
        // Every tool in the flat list must be clickable by its name on the 分类 tab; the tall screen
        // keeps all tiles laid out.
        for (CategoryPage.ToolEntry t : CategoryPage.getAllToolsFlat()) {
            Fixture.click(r, t.name);
            assertFalse(t.name, String.valueOf(ShadowToast.getTextOfLatestToast()).contains("功能开发中"));
            Intent next = shadowOf(a).getNextStartedActivity();
            assertNotNull(t.name + " started nothing", next);
            // resolveActivity returns null for a component that the manifest does not declare.
            assertNotNull(t.name + " not in the manifest", a.getPackageManager().resolveActivity(next, 0));
            n++;
        }
        // Exactly 51 tools, so adding or removing a tool must update this count.
        assertEquals(51, n);
    }

    /** The top bar's mode button: the last card in the row of the page title 分类. */
    private static View modeButton(View r) {
        for (View v : com.ralroza.utils.Screens.all(r)) {
            // Only a TextView whose text is exactly 分类 counts; its row's last child is the button
            // if it is a MaterialCardView.
            if (!(v instanceof TextView) || !"分类".contentEquals(((TextView) v).getText())) continue;
            ViewGroup bar = (ViewGroup) v.getParent();
            View last = bar.getChildAt(bar.getChildCount() - 1);
            if (last instanceof MaterialCardView) return last;
        }
        throw new AssertionError("no mode button");
    }

    @Test
    public void aGroupCollapsedInTheGridCollapsesOnItsChipCardToo() {
        MainActivity a = launch();
        tab(a, 1);
        View r = root(a);
        View mode = modeButton(r);
        mode.performClick(); // chips
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        mode.performClick(); // grid
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Clicking the group header in grid mode collapses it, so its member 今日油价 goes out of
        // view.
        Fixture.click(r, "生活工具");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(Fixture.shows(r, "今日油价"));
        mode.performClick(); // chips, whose card for the group was built open
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The group is collapsed again on its chip card, and the tool must disappear there too.
        Fixture.click(r, "生活工具");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(Fixture.shows(r, "今日油价"));
    }

    @Test
    @Config(qualifiers = "w411dp-h4000dp")
    public void aGroupDraggedFastPastTwoOthersLandsBelowThem() {
        MainActivity a = launch();
        tab(a, 1);
        View r = root(a);
        int[] at = new int[2], past = new int[2];
        Fixture.find(r, "生活工具").getLocationInWindow(at);
        Fixture.find(r, "图片工具").getLocationInWindow(past);
        // Pressing one pixel inside the 生活工具 header and moving 1.5 times the distance to 图片工具
        // carries the group past 图片工具.
        float x = at[0] + 1, y = at[1] + 1, dy = (past[1] - at[1]) * 1.5f;
        long down = SystemClock.uptimeMillis();
        r.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // a long press lifts the group
        // A small move first, then one jump of the full distance, so the drop has to handle
        // crossing two groups in a single step.
        r.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y + 5, 0));
        r.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y + dy, 0));
        r.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y + dy, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        List<String> shown = Fixture.texts(r);
        assertTrue(shown.indexOf("计算工具") < shown.indexOf("图片工具"));
        assertTrue(shown.indexOf("图片工具") < shown.indexOf("生活工具"));
        // The new order is also saved as a comma list in category_page_prefs under group_order.
        assertTrue(a.getSharedPreferences("category_page_prefs", 0).getString("group_order", "").startsWith("calc,image,life,"));
    }

    @Test
    public void darkModeFromThemeSettingsComesBackToMain() {
        MainActivity a = launch();
        tab(a, 2);
        Fixture.click(root(a), "主题设置");
        // Pausing and stopping main matches it being covered by the settings screen, so the
        // restart below runs the return path.
        main.pause().stop();
        ThemeSettingsActivity s = follow(a, ThemeSettingsActivity.class);
        Fixture.click(root(s), "深色");
        assertTrue(Theme.isDark);
        s.finish();
        main.restart().start().resume();
        ShadowLooper.idleMainLooper();
        // The flag must be cleared once MainActivity has applied the theme on its return.
        assertFalse(MainActivity.sThemeChangedFlag);
        // The page is the first child of the first child of the content view's shell.
        ViewGroup shell = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        View page = ((ViewGroup) shell.getChildAt(0)).getChildAt(0);
        int bg = ((ColorDrawable) page.getBackground()).getColor();
        assertEquals(Theme.background, bg);
        // A luminance below 0.2 is the test for a dark page; the 我的 tab is still showing after the
        // return.
        assertTrue("page is dark", Color.luminance(bg) < 0.2f);
        assertTrue(Fixture.shows(root(a), "关于我们"));
        tab(a, 0);
        assertEquals(Theme.onSurface, Fixture.find(root(a), "CH工具箱").getCurrentTextColor());
    }

    @Test
    public void shareCardsQrDecodesToTheDownloadAddress() throws Exception {
        MainActivity a = launch();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the start-up update check
        // The QR code encodes the download address, so the start-up check has to deliver it before
        // the share card is built.
        Fixture.await(() -> UpdateVersionChecker.getDownloadUrl() != null);
        tab(a, 2);
        Fixture.click(root(a), "分享");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ImageView qr = null;
        // Of the ImageViews in a FrameLayout holding a bitmap wider than 100 px, the last one
        // found is taken as the QR code.
        for (View v : com.ralroza.utils.Screens.all(root(a)))
            if (v instanceof ImageView && v.getParent() instanceof FrameLayout
                    && ((ImageView) v).getDrawable() instanceof BitmapDrawable && v.getWidth() > 100) qr = (ImageView) v;
        assertNotNull("no QR on the share card", qr);
        Bitmap card = ((BitmapDrawable) qr.getDrawable()).getBitmap(); // seen on a white card
        int mid = card.getWidth() / 2;
        // Division is integer and runs left to right: for a 500 px bitmap this checks x = 250 − 40
        // = 210.
        assertEquals("the app's icon in the middle", 0xFF333333, card.getPixel(mid - card.getWidth() / 5 * 2 / 5, mid));
        // The bitmap is drawn over white, as it looks on the card, before its pixels are fed to
        // the QR decoder.
        Bitmap b = Bitmap.createBitmap(card.getWidth(), card.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(Color.WHITE);
        c.drawBitmap(card, 0, 0, null);
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)))).getText();
        assertEquals("http://127.0.0.1/download/app.apk", text);
    }

    @Test
    public void aboutShowsTheVersionAndTheServersUpdate() throws Exception {
        Path p = Fixture.data.resolve("update.properties");
        // The server's update file is changed to version 1.2.0 before launch, so the check finds a
        // newer version.
        Files.writeString(p, Files.readString(p).replaceAll("(?m)^version=.*$", "version=1.2.0"));
        MainActivity a = launch();
        tab(a, 2);
        Fixture.click(root(a), "关于我们");
        AboutUsActivity about = follow(a, AboutUsActivity.class);
        View r = root(about);
        // await polls until the version line shows up, since the update data arrives
        // asynchronously.
        Fixture.await(() -> Fixture.shows(r, "版本 1.2.0 · 2026-12-01"));
        assertTrue(Fixture.shows(r, "发现新版本"));
        assertTrue(Fixture.shows(r, "新增若干工具"));
        WebView web = first(r, WebView.class);
        // The about page's WebView must have loaded HTML that contains the V1.0 entry.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("V1.0<"));
    }
}
