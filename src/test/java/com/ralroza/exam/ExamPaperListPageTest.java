/*
 * Covers the exam paper screens: creating papers from the 新建 dialog, checking each question and
 * answer against the grade's rules, exporting and sharing the PDF, and how back presses close the
 * paper before the Activity. Buttons are found by content description, and only views currently
 * shown are searched. PDF pages are counted in the written file, so PdfDocument runs through
 * ShadowPdfDocument.
 */
package com.ralroza.exam;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.chip.Chip;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import com.ralroza.ShadowPdfDocument;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowPdfDocument.class)
public class ExamPaperListPageTest {

    static <T extends View> List<T> find(View v, Class<T> cls, List<T> out) {
        // isShown needs the view and all its ancestors visible, so hidden answers and closed
        // screens are left out.
        if (cls.isInstance(v) && v.isShown()) out.add(cls.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), cls, out);
        return out;
    }

    static void click(View root, String desc) {
        for (View v : find(root, View.class, new ArrayList<>()))
            if (desc.contentEquals(String.valueOf(v.getContentDescription()))) { v.performClick(); ShadowLooper.idleMainLooper(); return; }
        throw new AssertionError("no button " + desc);
    }

    static ExamPaperActivity launch() {
        Context app = RuntimeEnvironment.getApplication();
        ExamPaperActivity a = Robolectric.buildActivity(ExamPaperActivity.class, new Intent(app, ExamPaperActivity.class)).setup().get();
        ShadowLooper.idleMainLooper();
        return a;
    }

    /** 新建 → grade and count chips → 生成; returns the opened paper's {question, answer} rows with answers shown. */
    static List<String[]> create(ExamPaperActivity a, String grade, String count) {
        View root = a.getWindow().getDecorView();
        click(root, "新建");
        Dialog d = ShadowDialog.getLatestDialog();
        // A chip is clicked when its text equals either the grade or the count label.
        for (Chip c : find(d.getWindow().getDecorView(), Chip.class, new ArrayList<>()))
            if (grade.contentEquals(c.getText()) || count.contentEquals(c.getText())) c.performClick();
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Answers are hidden at first; the rows below only count answer views that are shown.
        click(root, "显示答案");
        List<String[]> rows = new ArrayList<>();
        // A question row is any LinearLayout with exactly two TextView children whose second
        // child, the answer, is shown.
        for (LinearLayout l : find(root, LinearLayout.class, new ArrayList<>()))
            if (l.getChildCount() == 2 && l.getChildAt(0) instanceof TextView && l.getChildAt(1) instanceof TextView
                    && l.getChildAt(1).isShown())
                rows.add(new String[]{((TextView) l.getChildAt(0)).getText().toString(), ((TextView) l.getChildAt(1)).getText().toString()});
        return rows;
    }

    /**
     * The question number is followed by a period and two spaces, and minus is the Unicode "−",
     * not "-". For example, "3.  12 − 5 =" gives 12, "−" and 5.
     */
    static final Pattern Q = Pattern.compile("\\d+\\.  ([\\d.]+) ([+−×÷]) ([\\d.]+) =");

    static BigDecimal eval(BigDecimal x, String op, BigDecimal y) {
        switch (op) {
            case "+": return x.add(y);
            case "−": return x.subtract(y);
            case "×": return x.multiply(y);
            // BigDecimal.divide without a scale throws ArithmeticException on a non-terminating
            // quotient, so any ÷ question must divide exactly.
            default: return x.divide(y);
        }
    }

    @Test
    public void gradeOneAndGradeFivePapersKeepTheirRangesAndAnswers() {
        ExamPaperActivity a = launch();
        List<String[]> one = create(a, "一年级", "50 题");
        assertEquals(50, one.size());
        for (String[] r : one) {
            Matcher m = Q.matcher(r[0]);
            assertTrue(r[0], m.matches() && ("+".equals(m.group(2)) || "−".equals(m.group(2))));
            // parseInt rejects decimals, so grade one must use whole numbers only.
            int x = Integer.parseInt(m.group(1)), y = Integer.parseInt(m.group(3)), ans = Integer.parseInt(r[1]);
            // intValueExact throws if the exact result has a fraction.
            assertEquals(r[0], eval(new BigDecimal(x), m.group(2), new BigDecimal(y)).intValueExact(), ans);
            assertTrue(r[0], x <= 20 && y <= 20 && ans >= 0 && ans <= 20);
        }
        // The first back press closes the open paper and returns to the list; it must not finish
        // the Activity.
        a.onBackPressed();
        assertFalse(a.isFinishing());

        List<String[]> five = create(a, "五年级", "30 题");
        assertEquals(30, five.size());
        boolean decimal = false;
        for (String[] r : five) {
            Matcher m = Q.matcher(r[0]);
            assertTrue(r[0], m.matches());
            BigDecimal x = new BigDecimal(m.group(1)), y = new BigDecimal(m.group(3));
            // compareTo ignores scale, so an answer of "2.5" matches a computed 2.50.
            assertEquals(r[0], 0, eval(x, m.group(2), y).compareTo(new BigDecimal(r[1])));
            assertTrue(r[0], new BigDecimal(r[1]).signum() >= 0 && y.compareTo(new BigDecimal(100)) < 0);
            decimal |= x.scale() > 0;
        }
        // At least one grade five question must have a first operand with decimals.
        assertTrue(decimal);
        // Both papers created above are saved and listed.
        assertEquals(2, ExamPaperListPage.load(a).size());
    }

    @Test
    public void exportWritesThePagesAndBackClosesThePaperFirst() throws Exception {
        ExamPaperActivity a = launch();
        View root = a.getWindow().getDecorView();
        create(a, "三年级", "50 题");
        click(root, "导出PDF");   // answers shown: 2 question pages + 1 answer page
        File dir = new File(Environment.getExternalStorageDirectory(), ExamPaperListPage.OUTPUT_DIR);
        File[] files = dir.listFiles();
        // Exactly one file is in the output folder, so the export creates a single file.
        assertEquals(1, files.length);
        assertTrue(files[0].getName().startsWith("三年级数学练习卷_"));
        assertEquals(3, pages(files[0]));
        click(root, "隐藏答案");
        click(root, "导出PDF");
        // Exporting again rewrites the same file, now without the answer page.
        assertEquals(2, pages(files[0]));
        click(root, "分享");
        // Sharing starts a chooser; the actual send Intent is carried in its EXTRA_INTENT.
        Intent send = org.robolectric.Shadows.shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", send.getType());
        android.net.Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.ralroza.myFileProvider", uri.getAuthority());
        assertTrue(uri.getPath(), uri.getPath().endsWith(files[0].getName()));

        // Back closes the paper, which returns to the list where "删除" can be found.
        a.onBackPressed();
        assertFalse(a.isFinishing());
        click(root, "删除");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(ExamPaperListPage.load(a).isEmpty());
        a.onBackPressed();
        // With the list shown and empty, back finishes the Activity.
        assertTrue(a.isFinishing());
    }

    static int pages(File pdf) throws Exception {
        // ISO-8859-1 maps each byte to one char, so the JPEG bytes cannot break decoding. "[^s]"
        // skips "/Type /Pages", so only page objects are counted.
        Matcher m = Pattern.compile("/Type\\s*/Page[^s]").matcher(new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1"));
        int n = 0;
        while (m.find()) n++;
        return n;
    }
}
