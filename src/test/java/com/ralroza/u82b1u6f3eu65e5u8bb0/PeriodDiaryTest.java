/*
 * Drives the period diary under Robolectric through its views, bottom sheets and dialogs, and
 * checks what reaches PeriodCalculator's preferences and the screen. Here Activity is the
 * package's own class, not android.app.Activity, which is never imported. Helpers find views by
 * class, text, content description or a day tag, and idle the main looper after clicks that open
 * or close sheets. The month calendar is paged by tracking the shown month in a one-element array.
 * Days are counted from today, so the expected countdowns hold on any date.
 */
package com.ralroza.u82b1u6f3eu65e5u8bb0;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieEntry;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.tabs.TabLayout;
import com.ralroza.u90e8u4ef6.WidgetRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PeriodDiaryTest {
    /**
     * Adds v and every descendant that is an instance of cls to out, parents before children, and
     * returns out.
     */
    static <T extends View> List<T> find(View v, Class<T> cls, List<T> out) {
        if (cls.isInstance(v)) out.add(cls.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), cls, out);
        return out;
    }

    static String allText(View root) {
        StringBuilder sb = new StringBuilder();
        for (TextView t : find(root, TextView.class, new ArrayList<>()))
            if (t.isShown() || !root.isAttachedToWindow()) sb.append(t.getText()).append('\n');
        return sb.toString();
    }

    static View byDesc(View root, String desc) {
        for (View v : find(root, View.class, new ArrayList<>()))
            if (desc.contentEquals(String.valueOf(v.getContentDescription()))) return v;
        throw new AssertionError("no view " + desc);
    }

    /** The clickable card of the latest sheet that holds the text {@code label}. */
    static void pick(String label) {
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        for (TextView t : find(sheet, TextView.class, new ArrayList<>()))
            if (label.contentEquals(t.getText())) {
                View v = t;
                while (!v.isClickable()) v = (View) v.getParent();
                v.performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        throw new AssertionError("no option " + label);
    }

    static Activity launch() {
        // Runs the full create-start-resume cycle, then idles so that work posted during setup has
        // run.
        Activity a = Robolectric.buildActivity(Activity.class, new Intent(RuntimeEnvironment.getApplication(), Activity.class)).setup().get();
        ShadowLooper.idleMainLooper();
        return a;
    }

    /**
     * Start of the day that lies offset days from today, normalised by
     * PeriodCalculator.startOfDay.
     */
    static long day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, offset);
        return PeriodCalculator.startOfDay(c.getTimeInMillis());
    }

    static int monthIndex(long t) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(t);
        // Year Y and 0-based month M map to Y * 12 + M, so December of one year and January of the
        // next differ by exactly one.
        return c.get(Calendar.YEAR) * 12 + c.get(Calendar.MONTH);
    }

    /** Pages the month calendar from the month shown to {@code day}'s and returns its cell. */
    static View cell(Activity a, long day, int[] shownMonth) {
        View root = a.getWindow().getDecorView();
        // Clicks back or forward one month at a time until the target month shows, updating
        // shownMonth so the next call starts from there.
        for (; shownMonth[0] > monthIndex(day); shownMonth[0]--) byDesc(root, "上个月").performClick();
        for (; shownMonth[0] < monthIndex(day); shownMonth[0]++) byDesc(root, "下个月").performClick();
        // Day cells carry their start-of-day millis as a Long tag.
        for (View v : find(root, View.class, new ArrayList<>())) if (Long.valueOf(day).equals(v.getTag())) return v;
        throw new AssertionError("no cell");
    }

    static void toggle(Activity a, String label) {
        byDesc(a.getWindow().getDecorView(), label).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void twoPeriodsAMonthApartPredictTheNextOnCalendarAndStatus() {
        Activity a = launch();
        // The calendar opens on today's month.
        int[] shown = {monthIndex(day(0))};
        long s2 = day(-20);
        // Marks two periods that start 48 and 20 days ago, each ending on its start day + 4.
        for (int start : new int[]{-48, -20}) {
            cell(a, day(start), shown).performClick();
            toggle(a, "月经来了");
            cell(a, day(start + 4), shown).performClick();
            toggle(a, "月经走了");
        }
        PeriodCalculator saved = PeriodCalculator.fromPrefs(a);
        assertEquals(2, saved.getRecordCount());
        assertEquals(5, saved.getRecords().get(0).getLength());
        // The starts are 28 days apart, which gives an average cycle of 28. Each record runs from
        // day 0 to day 4 inclusive, a length of 5.
        assertEquals(28, saved.getAvgCycleLength());

        String status = allText(a.getWindow().getDecorView());
        assertTrue(status, status.contains("今天 · 黄体期"));
        // The next start is 20 days ago + 28 days, which is 8 days ahead. Today is cycle day 21
        // because the start 20 days ago counts as day 1.
        assertTrue(status, status.contains("距下次经期 8 天"));
        assertTrue(status, status.contains("周期第 21 天"));
        assertTrue(status, status.contains("排卵日已过 6 天"));
        assertTrue(String.valueOf(cell(a, s2, shown).getContentDescription()).endsWith("经期"));
        // The predicted period covers days 8 to 12 from today, five days like the records, and day
        // 13 falls outside it.
        for (int d = 8; d <= 12; d++)
            assertTrue(String.valueOf(cell(a, day(d), shown).getContentDescription()).endsWith("预测经期"));
        assertFalse(String.valueOf(cell(a, day(13), shown).getContentDescription()).endsWith("经期"));

        // Unmarking the second start drops that record again.
        cell(a, s2, shown).performClick();
        // Toggling the start mark again on the same day removes that record.
        toggle(a, "月经来了");
        assertEquals(1, PeriodCalculator.fromPrefs(a).getRecordCount());
    }

    @Test
    public void dailyRecordsAreSavedAndReachTheStatusStatistics() {
        Activity a = launch();
        View root = a.getWindow().getDecorView();
        byDesc(root, "流量").performClick();
        pick("较多");
        byDesc(root, "痛经").performClick();
        pick("轻微");
        byDesc(root, "体重").performClick();
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        List<RecordBottomSheetHelper.WheelPickerView> wheels = find(sheet, RecordBottomSheetHelper.WheelPickerView.class, new ArrayList<>());
        // The first wheel takes 62 and the second takes 5, which the saved log stores as 62.5.
        wheels.get(0).setValue(62);
        wheels.get(1).setValue(5);
        pick("保存");

        String log = a.getSharedPreferences(PeriodCalculator.PREFS_NAME, Context.MODE_PRIVATE)
                .getString(Activity.logKey(day(0)), null);
        // A day's log has seven "|"-separated fields. Here flow is the first, pain the third and
        // weight the sixth, and the rest are empty.
        assertEquals("较多||轻微|||62.5|", log);
        assertTrue(allText(root).contains("62.5"));

        byDesc(root, "状态统计").performClick();
        ShadowLooper.idleMainLooper();
        sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        List<PieChart> pies = find(sheet, PieChart.class, new ArrayList<>());
        // The first pie counts flow values; one logged day gives a single 较多 slice of value 1.
        PieEntry flow = pies.get(0).getData().getDataSetByIndex(0).getEntryForIndex(0);
        assertEquals("较多", flow.getLabel());
        assertEquals(1f, flow.getValue(), 0f);
        assertEquals("轻微", pies.get(1).getData().getDataSetByIndex(0).getEntryForIndex(0).getLabel());
        LineChart weight = find(sheet, LineChart.class, new ArrayList<>()).get(0);
        assertEquals(62.5f, weight.getData().getDataSetByIndex(0).getEntryForIndex(0).getY(), 0.001f);
    }

    @Test
    public void customSymptomMustNotBeEmpty() {
        Activity a = launch();
        View root = a.getWindow().getDecorView();
        byDesc(root, "症状").performClick();
        pick("自定义");
        Dialog input = ShadowDialog.getLatestDialog();
        // Saving with the field empty must show the toast and leave the input dialog open.
        pick("保存");
        assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
        assertTrue(input.isShowing());
        // The input dialog is still the latest dialog, so the next pick saves it.
        find(input.getWindow().getDecorView(), EditText.class, new ArrayList<>()).get(0).setText("失眠");
        pick("保存");
        // The custom symptom lands in the fourth field, with the other six empty.
        assertEquals("|||失眠|||", a.getSharedPreferences(PeriodCalculator.PREFS_NAME, Context.MODE_PRIVATE)
                .getString(Activity.logKey(day(0)), null));
    }

    /**
     * Midnight of the given date. clear() zeroes the time fields and milliseconds, which set(y, m,
     * d) leaves untouched.
     */
    static long date(int year, int month, int dayOfMonth) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month, dayOfMonth);
        return c.getTimeInMillis();
    }

    @Test
    public void cycleSheetByYearEndsAPastYearAtTheNextRecordAndClears() {
        int y = Calendar.getInstance().get(Calendar.YEAR);
        PeriodCalculator calc = new PeriodCalculator();
        // Three five-day records 28 days apart that cross a year boundary: two from two years back
        // and one from last year.
        for (long s : new long[]{date(y - 2, Calendar.NOVEMBER, 20), date(y - 2, Calendar.DECEMBER, 18), date(y - 1, Calendar.JANUARY, 15)})
            calc.addRecord(new PeriodRecord(s, s + 4 * Activity.DAY));
        calc.saveToPrefs(RuntimeEnvironment.getApplication());
        Activity a = launch();
        byDesc(a.getWindow().getDecorView(), "周期统计").performClick();
        ShadowLooper.idleMainLooper();
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The second tab is the by-year view.
        find(sheet, TabLayout.class, new ArrayList<>()).get(0).getTabAt(1).select();
        ShadowLooper.idleMainLooper();
        for (TextView t : find(sheet, TextView.class, new ArrayList<>()))
            if (((y - 1) + " 年").contentEquals(t.getText())) ((ViewGroup) t.getParent()).getChildAt(0).performClick();
        String text = allText(sheet);
        assertTrue(text, text.contains((y - 2) + " 年"));
        assertFalse(text, text.contains("记录断档"));
        // Counts occurrences of 准时. With limit -1, n matches give n + 1 pieces, so 2 means the two
        // 28-day cycles, the second of which ends at last year's record.
        assertEquals(text, 2, text.split("准时", -1).length - 1);

        pick("清除记录");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Confirming the dialog removes every record from preferences.
        assertEquals(0, PeriodCalculator.fromPrefs(a).getRecordCount());
        assertTrue(allText(a.getWindow().getDecorView()).contains("还没有经期记录"));
    }

    @Test
    public void homeCardsShowTheScreensCountdownAndOpenIt() {
        PeriodCalculator calc = new PeriodCalculator();
        // Uses the same two records as the first test, so both the screen and the cards show the
        // 8-day countdown and cycle day 21.
        for (long s : new long[]{day(-48), day(-20)}) calc.addRecord(new PeriodRecord(s, s + 4 * Activity.DAY));
        calc.saveToPrefs(RuntimeEnvironment.getApplication());
        // The cards are built in an Activity's context, as HomePage builds them in MainActivity.
        Activity app = launch();
        String screen = allText(app.getWindow().getDecorView());
        assertTrue(screen, screen.contains("距下次经期 8 天") && screen.contains("周期第 21 天") && screen.contains("黄体期"));

        PeriodWidgetProvider.registerAsWidgetProvider();
        // The factory is given a null WidgetHost.
        View card = WidgetRegistry.get().get("period.card").factory.create(app, null);
        String cardText = allText(card).replace("\n", " ");
        assertTrue(cardText, cardText.contains("黄体期 8 天") && cardText.contains("周期第 21 天"));
        View ring = WidgetRegistry.get().get("period.ring").factory.create(app, null);
        String ringText = allText(ring).replace("\n", " ");
        assertTrue(ringText, ringText.contains("黄体期 第 21 天"));

        for (View v : new View[]{card, ring}) {
            v.performClick();
            // Each card's click must start the diary Activity.
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(Activity.class.getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void yearPickerChoosesTheDayAndBackClosesItFirst() {
        Activity a = launch();
        View root = a.getWindow().getDecorView();
        byDesc(root, "年历").performClick();
        // Advances the looper clock by one second, so delayed work posted by the click runs.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(1, find(root, YearCalendarOverlay.class, new ArrayList<>()).size());
        a.onBackPressed();
        // Back with the overlay open removes the overlay and leaves the Activity running.
        assertFalse(a.isFinishing());
        assertTrue(find(root, YearCalendarOverlay.class, new ArrayList<>()).isEmpty());

        byDesc(root, "年历").performClick();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        for (YearCalendarOverlay.SquareTextView c : find(root, YearCalendarOverlay.SquareTextView.class, new ArrayList<>()))
            if ("1".contentEquals(c.getText()) && c.hasOnClickListeners() && c.isShown()) { c.performClick(); break; }
        ShadowLooper.idleMainLooper();
        assertTrue(find(root, YearCalendarOverlay.class, new ArrayList<>()).isEmpty());
        String text = allText(root);
        // Expects a "<year>年1月" heading line somewhere before a line that starts with "1月1日 ".
        assertTrue(text, text.matches("(?s).*\\d{4}年1月\n.*1月1日 .*"));
    }
}
