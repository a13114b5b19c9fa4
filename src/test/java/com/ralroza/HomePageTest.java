/*
 * Robolectric tests drive MainActivity's home grid and the SearchActivity it starts. Before each
 * launch they seed usage counts through UsageTracker or its "usage_tracker" preferences, then read
 * card text, chart data sets, layout sizes, toasts and started intents. The helpers find a card by
 * its visible text, read a stat card's number by its place beside the label, and fake a long press
 * with raw touch events to reach a card's menu. card() only searches children the RecyclerView has
 * attached, so the very tall screen qualifier keeps every card attached and findable.
 */
package com.ralroza;

import static com.ralroza.utils.ToolTestKit.click;
import static com.ralroza.utils.ToolTestKit.find;
import static com.ralroza.utils.ToolTestKit.findText;
import static com.ralroza.utils.ToolTestKit.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.google.android.material.appbar.MaterialToolbar;
import com.ralroza.u641cu7d22.SearchActivity;
import com.ralroza.u6307u5357u9488.CompassActivity;
import com.ralroza.u6c47u7387u6362u7b97.CurrencyConverterActivity;
import com.ralroza.u7edfu8ba1.UsageTracker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import server.Fixture;

/** 首页 (tab 0 of MainActivity) and the search it opens, after tools were opened and documents viewed. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h3000dp")
public class HomePageTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Full tool keys as UsageTracker records them; the home cards show only their last part, so
     * COMPASS appears as 指南针.
     */
    private static final String COMPASS = "tool.measure.指南针", UNITS = "tool.calc.单位换算";

    /**
     * Every test runs between Fixture.pointAtStoppedServer and Fixture.stop, so each launch starts
     * from the same server setup.
     */
    @Before public void up() throws Exception { Fixture.pointAtStoppedServer(); }
    @After public void down() { Fixture.stop(); }

    private Activity launch() {
        // Builds MainActivity from the package's launcher intent, as a home screen would, then
        // idles 100 ms so posted work settles before the caller asserts.
        Intent i = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity a = Robolectric.buildActivity(MainActivity.class, i).setup().get();
        idle(100);
        return a;
    }

    private static RecyclerView grid(Activity a) {
        return find(a.getWindow().getDecorView(), RecyclerView.class);
    }

    /** The grid cell whose card shows text t, or null. */
    private static ViewGroup card(RecyclerView rv, String t) {
        // Returns the direct child cell of the grid rather than the matching TextView, so callers
        // can read the cell's layout height and search its descendants; a card that is not
        // attached gives null.
        for (int i = 0; i < rv.getChildCount(); i++)
            if (findText(rv.getChildAt(i), t) != null) return (ViewGroup) rv.getChildAt(i);
        return null;
    }

    /** The number a stat card shows above its label. */
    private static String stat(RecyclerView rv, String label) {
        // Relies on the label's parent holding the number as child 0; with two docs recorded
        // today, stat(rv, "今日文档") returns "2".
        return ((TextView) ((ViewGroup) findText(rv, label).getParent()).getChildAt(0)).getText().toString();
    }

    private static IDataSet<?> chart(RecyclerView rv, String title) {
        // Takes the first Chart inside the titled card and reads only data set 0, which every
        // chart test here uses.
        ChartData<?> d = find(card(rv, title), Chart.class).getData();
        return d.getDataSetByIndex(0);
    }

    private static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        for (View c : com.ralroza.utils.Screens.all(v))
            if (c instanceof TextView && !(c instanceof EditText)) out.add(((TextView) c).getText().toString());
        return out;
    }

    private int dp(int v) {
        // Rounds to the nearest pixel: 88 dp at density 1.5 is 132 px, and at density 1 it is 88
        // px.
        return (int) (v * app.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** Long-presses a card (the drag starts, the size/remove menu shows), lets go, returns the menu. */
    private View longPress(RecyclerView rv, View card) {
        // getLeft and getTop are relative to the RecyclerView, which is why the events go to rv
        // and land in the middle of the card.
        float x = card.getLeft() + card.getWidth() / 2f, y = card.getTop() + card.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Waits past the platform long-press timeout, with a margin, so the long press fires and
        // the drag starts before the finger lifts.
        idle(ViewConfiguration.getLongPressTimeout() + 300);
        long u = SystemClock.uptimeMillis();
        // The UP event keeps the DOWN time t so both events belong to one gesture.
        rv.dispatchTouchEvent(MotionEvent.obtain(t, u, MotionEvent.ACTION_UP, x, y, 0));
        idle(300);
        // The menu is whatever popup the application showed last; the assertion fails the test if
        // it is no longer showing.
        PopupWindow p = shadowOf(app).getLatestPopupWindow();
        assertTrue(p.isShowing());
        return p.getContentView();
    }

    private static View toolbarButton(Activity a, int i) {
        MaterialToolbar bar = find(a.getWindow().getDecorView(), MaterialToolbar.class);
        // Buttons are the children of the first LinearLayout in the toolbar; these tests use index
        // 0 to open search and index 1 to open the add sheet.
        return ((LinearLayout) find(bar, LinearLayout.class)).getChildAt(i);
    }

    @Test
    public void defaultCardsShowTodaysAndThisWeeksCountsAndTheRecordedCharts() {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -1);
        // The date key must use the same yyyy-MM-dd format the tracker reads; yesterday gets doc
        // 3, tool 1 and UNITS 1 as pipe-separated name:count pairs.
        String yesterday = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(c.getTime());
        app.getSharedPreferences("usage_tracker", Context.MODE_PRIVATE).edit()
                .putString("day_" + yesterday, "doc:3|tool:1|" + UNITS + ":1").commit();
        // Today ends with doc 2 and tool 3; each record(app, "tool", COMPASS) call also counts
        // towards the plain tool total.
        UsageTracker.record(app, "doc");
        UsageTracker.record(app, "doc");
        for (int i = 0; i < 3; i++) UsageTracker.record(app, "tool", COMPASS);

        RecyclerView rv = grid(launch());
        for (String t : new String[]{"最近 7 天文档", "最近 7 天工具使用", "各类活动占比", "今日各活动占比", "一周活动强度", "常用工具"})
            assertNotNull(t, card(rv, t));
        assertEquals("2", stat(rv, "今日文档"));
        // Five is today's 2 plus yesterday's 3.
        assertEquals("5", stat(rv, "本周文档"));
        assertEquals("3", stat(rv, "今日使用"));
        // A 2×1 card is one 88 dp row tall.
        assertEquals("a 2×1 card is one row tall", dp(88), card(rv, "今日文档").getLayoutParams().height);

        IDataSet<?> docs = chart(rv, "最近 7 天文档"), tools = chart(rv, "最近 7 天工具使用");
        // In the seven-day series, index 6 is today and index 5 is yesterday: docs are 2 and 3,
        // tools are 3 and 1.
        assertEquals(2f, docs.getEntryForIndex(6).getY(), 0f);
        assertEquals(3f, docs.getEntryForIndex(5).getY(), 0f);
        assertEquals(3f, tools.getEntryForIndex(6).getY(), 0f);
        assertEquals(1f, tools.getEntryForIndex(5).getY(), 0f);
        IDataSet<?> pie = chart(rv, "各类活动占比"), ring = chart(rv, "今日各活动占比");
        // The all-time pie holds one slice, 工具, worth 4 (today's 3 plus yesterday's 1); the doc
        // counts do not form a slice.
        assertEquals(1, pie.getEntryCount());
        assertEquals("工具", ((PieEntry) pie.getEntryForIndex(0)).getLabel());
        assertEquals(4f, pie.getEntryForIndex(0).getY(), 0f);
        // The today ring only counts today's tool keys, so it holds only COMPASS with 3.
        assertEquals(1, ring.getEntryCount());
        assertEquals("指南针", ((PieEntry) ring.getEntryForIndex(0)).getLabel());
        assertEquals(3f, ring.getEntryForIndex(0).getY(), 0f);
    }

    @Test
    public void commonToolsListsTheMostUsedFirstAndATapOpensIt() {
        UsageTracker.record(app, "tool", COMPASS);
        // UNITS ends with 2 uses and COMPASS with 1, so UNITS must be listed first.
        for (int i = 0; i < 2; i++) UsageTracker.record(app, "tool", UNITS);
        Activity a = launch();
        ViewGroup tools = card(grid(a), "常用工具");
        // The first three texts are the card title and then the tools, in order of falling count.
        assertEquals(List.of("常用工具", "单位换算", "指南针"), texts(tools).subList(0, 3));
        click(tools, "指南针");
        assertEquals(CompassActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Two is the one seeded use plus the one recorded by the tap.
        assertEquals(2, UsageTracker.getCount(app, UsageTracker.todayStr(), COMPASS));
    }

    @Test
    public void theAddSheetPinsLongPressRemovesAndResizesAndANewHomeKeepsIt() {
        Activity a = launch();
        RecyclerView rv = grid(a);
        // The area chart card is not on the default grid, so it has to be pinned through the add
        // sheet.
        assertNull(card(rv, "最近 7 天文档趋势"));
        toolbarButton(a, 1).performClick();
        idle(300);
        // The add sheet is a dialog, so its views are read from the dialog's own window.
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        click(sheet, "图表");
        idle(400);
        View area = findText(sheet, "最近 7 天文档趋势");
        // Walks up from the title until it reaches a row whose last child is a plain View, with
        // class exactly View and no subclass; that child is the row's add target.
        while (!(area instanceof ViewGroup && ((ViewGroup) area).getChildAt(((ViewGroup) area).getChildCount() - 1).getClass() == View.class))
            area = (View) area.getParent();
        ((ViewGroup) area).getChildAt(((ViewGroup) area).getChildCount() - 1).performClick();
        assertEquals("已添加：面积图", ShadowToast.getTextOfLatestToast());
        ShadowDialog.getLatestDialog().dismiss();
        idle(300);

        // Removes 本周文档 through the long-press menu; removal is applied right away on the live
        // grid.
        click(longPress(rv, card(rv, "本周文档")), "移除");
        idle(300);
        assertNull(card(rv, "本周文档"));
        View menu = longPress(rv, card(rv, "常用工具"));
        ((ViewGroup) ((ViewGroup) menu).getChildAt(0)).getChildAt(2).performClick(); // 4 × 3
        idle(300);

        // A fresh MainActivity rebuilds the grid from saved state, so this proves that the
        // removal, the pin and the resize were all stored.
        RecyclerView again = grid(launch());
        assertNull(card(again, "本周文档"));
        assertNotNull(card(again, "最近 7 天文档趋势"));
        ViewGroup tools = card(again, "常用工具");
        // Three 88 dp rows plus 32 dp: at density 1 that is 264 + 32 = 296 px.
        assertEquals(dp(88) * 3 + dp(32), tools.getHeight());
        // The card's cell grid is the second child of its first LinearLayout, with one child per
        // row.
        ViewGroup cells = (ViewGroup) ((ViewGroup) find(tools, LinearLayout.class)).getChildAt(1);
        assertEquals("a 4×3 tools card holds 4 rows of 4", 4, cells.getChildCount());
        assertEquals(4, ((ViewGroup) cells.getChildAt(0)).getChildCount());
    }

    @Test
    public void aStatsBroadcastRefreshesTheCardsAndAnEmptyRingSaysNoData() {
        UsageTracker.record(app, "doc");
        RecyclerView rv = grid(launch());
        // Only a doc was recorded, so no tool use counts today and the today-distribution card
        // shows its empty text.
        assertEquals("0", stat(rv, "今日使用"));
        assertNotNull(findText(card(rv, "今日分布"), "暂无数据"));
        UsageTracker.record(app, "tool", COMPASS); // sends STATS_CHANGED after 200 ms
        // Idling 400 ms covers the 200 ms delay; the same rv is checked again, so the cards must
        // refresh in place without a relaunch.
        idle(400);
        assertEquals("1", stat(rv, "今日使用"));
        assertEquals("指南针", ((PieEntry) chart(rv, "今日各活动占比").getEntryForIndex(0)).getLabel());
    }

    @Test
    public void searchFindsToolsMarksTheWordsOpensOneAndKeepsTheQuery() {
        Activity home = launch();
        toolbarButton(home, 0).performClick();
        Intent i = shadowOf(app).getNextStartedActivity();
        // The search screen is built from the intent the toolbar button started, as Android would.
        Activity s = Robolectric.buildActivity(SearchActivity.class, i).setup().get();
        EditText q = find(s.getWindow().getDecorView(), EditText.class);
        View root = s.getWindow().getDecorView();

        q.setText("二维码");
        // Results are read right after setText with no idle, so the search must update
        // synchronously while the text changes.
        List<String> shown = texts(root);
        assertTrue(shown.get(0).startsWith("搜索结果"));
        assertEquals("二维码", shown.get(1));
        q.setText("汇率");
        shown = texts(root);
        assertTrue(shown.get(0).startsWith("搜索结果"));
        TextView name = findText(root, "汇率换算");
        assertEquals("汇率换算", shown.get(1));
        // The first two characters of the name, the query 汇率, carry a BackgroundColorSpan that
        // highlights the match.
        assertTrue(((Spanned) name.getText()).getSpans(0, 2, BackgroundColorSpan.class).length > 0);
        click(root, "汇率换算");
        assertEquals(CurrencyConverterActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Opening a result counts one use under the tool's full key.
        assertEquals(1, UsageTracker.getCount(app, UsageTracker.todayStr(), "tool.calc.汇率换算"));

        // A second SearchActivity from the same intent must show the last query 汇率 first under the
        // 搜索历史 header, so the history outlives the screen.
        Activity next = Robolectric.buildActivity(SearchActivity.class, i).setup().get();
        View r2 = next.getWindow().getDecorView();
        List<String> start = texts(r2);
        assertTrue(start.contains("搜索历史"));
        assertEquals("汇率", start.get(start.indexOf("搜索历史") + 1));
        find(r2, EditText.class).setText("没有这种工具");
        // The no-match message quotes the query back inside 「」.
        assertTrue(texts(r2).contains("没有找到与「没有这种工具」相关的工具"));
    }
}
