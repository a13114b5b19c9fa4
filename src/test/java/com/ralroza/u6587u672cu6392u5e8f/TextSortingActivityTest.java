/*
 * Checks the text-sorting screen end to end. Lines are pasted from the clipboard, a mode chip is
 * checked, and the sort button is pressed. The result is then read from the RecyclerView. Sorting
 * finishes off the main thread, so `sort` polls the result until it changes from the one before.
 * Each call passes in the previous result, which makes the order of the calls matter.
 */
package com.ralroza.u6587u672cu6392u5e8f;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.chip.Chip;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TextSortingActivityTest {

    /**
     * Collects every view of `type` depth-first, the root included, into `out`.
     */
    private static <T extends View> List<T> all(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), type, out);
        }
        return out;
    }

    /**
     * Returns the first TextView whose text equals `text`, or fails the test.
     */
    private static View byText(View root, String text) {
        for (TextView tv : all(root, TextView.class, new ArrayList<>())) {
            if (text.contentEquals(tv.getText())) return tv;
        }
        throw new AssertionError("no view " + text);
    }

    /** Sorts with the chip {@code mode} and returns the result rows' text once the worker is done. */
    private static String sort(TextSortingActivity a, String mode, String previous) throws InterruptedException {
        // Checks the chip whose label equals `mode`. Other chips are left as they are.
        View root = a.getWindow().getDecorView();
        for (Chip c : all(root, Chip.class, new ArrayList<>())) {
            if (mode.contentEquals(c.getText())) c.setChecked(true);
        }
        // The first FloatingActionButton in the tree is taken to be the sort button.
        all(root, FloatingActionButton.class, new ArrayList<>()).get(0).performClick();
        // Polls up to 200 × 20 ms, about 4 s, until the shown text is non-empty and differs from
        // `previous`. If a sort gives the same text as the one before, this waits out the full
        // time before returning.
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            String shown = result(a);
            if (!shown.isEmpty() && !shown.equals(previous)) return shown;
            Thread.sleep(20);
        }
        return result(a);
    }

    /**
     * Joins the text of every TextView in the first RecyclerView with no separator, so any line
     * breaks in the result come from the shown texts themselves.
     */
    private static String result(TextSortingActivity a) {
        androidx.recyclerview.widget.RecyclerView rv =
                all(a.getWindow().getDecorView(), androidx.recyclerview.widget.RecyclerView.class, new ArrayList<>()).get(0);
        StringBuilder sb = new StringBuilder();
        for (TextView tv : all(rv, TextView.class, new ArrayList<>())) sb.append(tv.getText());
        return sb.toString();
    }

    @Test
    public void pastedLinesSortByEachMode() throws Exception {
        TextSortingActivity a = Robolectric.buildActivity(TextSortingActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TextSortingActivity.class)).setup().get();
        ShadowLooper.idleMainLooper();
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        // The pasted text has a blank line and "  fig" with leading spaces. The expected results
        // drop the blank line and show "fig" trimmed.
        cm.setPrimaryClip(ClipData.newPlainText("t", "pear\n  fig\n\nbanana\napple"));
        ((View) byText(a.getWindow().getDecorView(), "粘贴").getParent()).performClick();
        // The pasted text must be in the field before the first sort reads it.
        ShadowLooper.idleMainLooper();

        // "" as the previous result means any non-empty result is accepted.
        String az = sort(a, "A-Z", "");
        assertEquals("apple\nbanana\nfig\npear", az);
        String za = sort(a, "Z-A", az);
        assertEquals("pear\nfig\nbanana\napple", za);
        // By length: fig has 3 letters, pear 4, apple 5 and banana 6.
        String shortFirst = sort(a, "短-长", za);
        assertEquals("fig\npear\napple\nbanana", shortFirst);
        String longFirst = sort(a, "长-短", shortFirst);
        assertEquals("banana\napple\npear\nfig", longFirst);
        // A random order cannot be asserted, so the lines are sorted back into natural order and
        // compared as a set of the four inputs.
        List<String> shuffled = new ArrayList<>(Arrays.asList(sort(a, "随机", longFirst).split("\n")));
        shuffled.sort(null);
        assertEquals(Arrays.asList("apple", "banana", "fig", "pear"), shuffled);
    }

    @Test
    public void sortingAnEmptyFieldAsksForText() {
        // No text is pasted here, so the button sees an empty field.
        TextSortingActivity a = Robolectric.buildActivity(TextSortingActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TextSortingActivity.class)).setup().get();
        View root = a.getWindow().getDecorView();
        all(root, FloatingActionButton.class, new ArrayList<>()).get(0).performClick();
        ShadowLooper.idleMainLooper();
        TextInputLayout til = all(root, TextInputLayout.class, new ArrayList<>()).get(0);
        // The error is set on the TextInputLayout, and the result list stays empty.
        assertEquals("请输入需要排序的文本", String.valueOf(til.getError()));
        assertTrue(result(a).isEmpty());
    }
}
