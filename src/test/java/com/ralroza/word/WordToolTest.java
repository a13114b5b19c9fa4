package com.ralroza.word;

import static com.ralroza.pdf.PdfToolTest.all;
import static com.ralroza.pdf.PdfToolTest.clickableFor;
import static com.ralroza.pdf.PdfToolTest.idle;
import static com.ralroza.pdf.PdfToolTest.text;
import static com.ralroza.pdf.PdfToolTest.texts;
import static com.ralroza.pdf.PdfToolTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralroza.MainActivity;
import com.ralroza.u7edfu8ba1.Stats;
import com.ralroza.u90e8u4ef6.WidgetRegistry;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import server.Fixture;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class WordToolTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private static final String W = "xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\"";

    static byte[] docx() throws Exception {
        String doc = "<w:document " + W + "><w:body>"
                + "<w:p><w:pPr><w:pStyle w:val=\"Heading1\"/></w:pPr><w:r><w:t>季度报告</w:t></w:r></w:p>"
                + "<w:p><w:r><w:rPr><w:b/></w:rPr><w:t>粗体</w:t></w:r><w:r><w:t xml:space=\"preserve\"> 与 </w:t></w:r>"
                + "<w:r><w:rPr><w:i/><w:color w:val=\"FF0000\"/><w:sz w:val=\"32\"/></w:rPr><w:t>斜体</w:t></w:r></w:p>"
                + "<w:p><w:pPr><w:numPr><w:ilvl w:val=\"0\"/><w:numId w:val=\"5\"/></w:numPr></w:pPr><w:r><w:t>第一项</w:t></w:r></w:p>"
                + "<w:p><w:pPr><w:numPr><w:ilvl w:val=\"0\"/><w:numId w:val=\"5\"/></w:numPr></w:pPr><w:r><w:t>第二项</w:t></w:r></w:p>"
                + "<w:tbl><w:tr><w:tc><w:p><w:r><w:t>A1</w:t></w:r></w:p></w:tc><w:tc><w:p><w:r><w:t>B1</w:t></w:r></w:p></w:tc></w:tr>"
                + "<w:tr><w:tc><w:p><w:r><w:t>A2</w:t></w:r></w:p></w:tc><w:tc><w:p><w:r><w:t>B2</w:t></w:r></w:p></w:tc></w:tr></w:tbl>"
                + "</w:body></w:document>";
        String styles = "<w:styles " + W + "><w:style w:type=\"paragraph\" w:styleId=\"Heading1\"><w:name w:val=\"heading 1\"/></w:style></w:styles>";
        String numbering = "<w:numbering " + W + "><w:abstractNum w:abstractNumId=\"3\"><w:lvl w:ilvl=\"0\"><w:numFmt w:val=\"decimal\"/></w:lvl></w:abstractNum>"
                + "<w:num w:numId=\"5\"><w:abstractNumId w:val=\"3\"/></w:num></w:numbering>";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            String[][] parts = {{"[Content_Types].xml", "<Types/>"}, {"word/document.xml", doc},
                    {"word/styles.xml", styles}, {"word/numbering.xml", numbering}};
            for (String[] p : parts) {
                zip.putNextEntry(new ZipEntry(p[0]));
                zip.write(p[1].getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    /**
     * A Word 97 file: a compound file whose WordDocument stream (4096 bytes, in the FAT) holds an
     * 8-bit piece with a field and a UTF-16 piece, and whose 1Table stream (in the mini stream)
     * holds the piece table after one Prc.
     */
    static byte[] doc() {
        byte[] piece1 = "See \u0013 HYPERLINK \"x\" \u0014site\u0015 now\r".getBytes(StandardCharsets.ISO_8859_1);
        byte[] piece2 = "旧版文档\r".getBytes(StandardCharsets.UTF_16LE);
        int cp1 = piece1.length, cp2 = cp1 + piece2.length / 2;
        ByteBuffer wd = le(4096);
        wd.putShort(0, (short) 0xA5EC).putShort(0x0A, (short) 0x0204);
        wd.putShort(32, (short) 14).putShort(62, (short) 22).putInt(76, cp2).putShort(152, (short) 93);
        wd.putInt(418, 0).putInt(422, 5 + 5 + 28);
        wd.position(1024); wd.put(piece1);
        wd.position(1200); wd.put(piece2);
        ByteBuffer table = le(64);
        table.put((byte) 1).putShort((short) 2).putShort((short) 0);               // Prc
        table.put((byte) 2).putInt(28).putInt(0).putInt(cp1).putInt(cp2);          // Pcdt, CPs
        table.putShort((short) 0).putInt(0x40000000 | 1024 * 2).putShort((short) 0);
        table.putShort((short) 0).putInt(1200).putShort((short) 0);
        ByteBuffer f = le(512 * 13);
        f.put(new byte[]{(byte) 0xD0, (byte) 0xCF, 0x11, (byte) 0xE0, (byte) 0xA1, (byte) 0xB1, 0x1A, (byte) 0xE1});
        f.putShort(0x1A, (short) 3).putShort(0x1C, (short) 0xFFFE).putShort(0x1E, (short) 9).putShort(0x20, (short) 6);
        f.putInt(0x2C, 1).putInt(0x30, 1).putInt(0x38, 4096).putInt(0x3C, 2).putInt(0x40, 1).putInt(0x44, -2);
        for (int i = 0; i < 109; i++) f.putInt(0x4C + i * 4, i == 0 ? 0 : -1);
        int fat = 512, dir = 1024, miniFat = 1536, mini = 2048, wdStart = 2560;
        for (int i = 0; i < 128; i++) f.putInt(fat + i * 4, -1);
        f.putInt(fat, -3).putInt(fat + 4, -2).putInt(fat + 8, -2).putInt(fat + 12, -2);
        for (int s = 4; s < 12; s++) f.putInt(fat + s * 4, s == 11 ? -2 : s + 1);
        dirEntry(f, dir, "Root Entry", 5, 3, 64);
        dirEntry(f, dir + 128, "WordDocument", 2, 4, 4096);
        dirEntry(f, dir + 256, "1Table", 2, 0, 38);
        for (int i = 0; i < 128; i++) f.putInt(miniFat + i * 4, i == 0 ? -2 : -1);
        f.position(mini); f.put(table.array());
        f.position(wdStart); f.put(wd.array());
        return f.array();
    }

    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static void dirEntry(ByteBuffer f, int at, String name, int type, int start, int size) {
        byte[] n = name.getBytes(StandardCharsets.UTF_16LE);
        f.position(at); f.put(n);
        f.putShort(at + 0x40, (short) (n.length + 2)).put(at + 0x42, (byte) type);
        f.putInt(at + 0x44, -1).putInt(at + 0x48, -1).putInt(at + 0x4C, -1);
        f.putInt(at + 0x74, start).putInt(at + 0x78, size);
    }

    /** Launcher → 分类 → Word 工具, imports the file from the picker and taps it in the list. */
    private WordActivity importedFromLauncher(String name, byte[] content) throws Exception {
        Fixture.pointAtStoppedServer(); // MainActivity's update check stays on loopback
        Activity main = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        clickableFor(main.getWindow().getDecorView(), "分类").performClick();
        idle();
        clickableFor(main.getWindow().getDecorView(), "Word 工具").performClick();
        WordActivity a = Robolectric.buildActivity(WordActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        clickableFor(a.getWindow().getDecorView(), "导入 Word").performClick();
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(write(name, content))));
        idle();
        clickableFor(a.getWindow().getDecorView(), name).performClick();
        idle();
        return a;
    }

    @After public void down() { Fixture.stop(); }

    private WordViewerActivity openFromSheet(Activity host) throws Exception {
        text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "打开预览").performClick();
        idle();
        Intent open = shadowOf(host).getNextStartedActivity();
        assertEquals(WordViewerActivity.class.getName(), open.getComponent().getClassName());
        return viewer(open);
    }

    private WordViewerActivity viewer(Intent open) throws Exception {
        WordViewerActivity v = Robolectric.buildActivity(WordViewerActivity.class, open).setup().get();
        for (int i = 0; i < 150 && all(v.getWindow().getDecorView(), android.widget.ScrollView.class,
                new java.util.ArrayList<>()).isEmpty() && !texts(v.getWindow().getDecorView()).contains("打开文件失败"); i++) {
            Thread.sleep(20);
            idle();
        }
        return v;
    }

    @Test
    public void importsDocxAndDocAndReadsTheirText() throws Exception {
        File report = write("报告.docx", docx());
        WordActivity a = Robolectric.buildActivity(WordActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(report), app, WordActivity.class)).setup().get();
        idle();
        WordViewerActivity v = openFromSheet(a);
        View page = v.getWindow().getDecorView();
        List<String> shown = texts(page);
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("报告.docx", "季度报告", "粗体 与 斜体",
                "1. 第一项", "2. 第二项", "A1", "B1", "A2", "B2")));
        Spanned runs = (Spanned) text(page, "粗体 与 斜体").getText();
        StyleSpan bold = runs.getSpans(0, 2, StyleSpan.class)[0];
        assertEquals(Typeface.BOLD, bold.getStyle());
        assertEquals(0, runs.getSpans(3, 4, StyleSpan.class).length);
        assertEquals(0xFFFF0000, runs.getSpans(5, 7, ForegroundColorSpan.class)[0].getForegroundColor());
        assertEquals(Typeface.ITALIC, runs.getSpans(5, 7, StyleSpan.class)[0].getStyle());
        assertEquals(16, runs.getSpans(5, 7, AbsoluteSizeSpan.class)[0].getSize());
        TextView heading = text(page, "季度报告");
        assertTrue(((Spanned) heading.getText()).getSpans(0, 4, AbsoluteSizeSpan.class)[0].getSize() > 16);

        // the .doc comes through the picker and opens from its row in the list
        clickableFor(a.getWindow().getDecorView(), "导入 Word").performClick();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(write("旧文档.doc", doc()))));
        idle();
        List<String> list = texts(a.getWindow().getDecorView());
        assertTrue(list.indexOf("旧文档.doc") >= 0 && list.indexOf("旧文档.doc") < list.indexOf("报告.docx"));
        String raw = app.getSharedPreferences("word_list_page_prefs", 0).getString("word_list", "");
        assertEquals(4, raw.split("\n")[0].split("\u0001", -1).length);

        clickableFor(a.getWindow().getDecorView(), "旧文档.doc").performClick();
        idle();
        List<String> docText = texts(openFromSheet(a).getWindow().getDecorView());
        assertTrue(docText.toString(), docText.containsAll(Arrays.asList("See site now", "旧版文档")));
    }

    @Test
    @Config(qualifiers = "w411dp-h4000dp")
    public void anImportAndAViewFromTheListCountOnTheHomePage() throws Exception {
        openFromSheet(importedFromLauncher("周报.docx", docx()));
        View home = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get().getWindow().getDecorView();
        idle();
        assertEquals("2", ((TextView) ((ViewGroup) text(home, "今日文档").getParent()).getChildAt(0)).getText().toString());
        assertEquals(1, Stats.today(app, "doc.word.open"));
    }

    @Test
    public void unreadableFilesShowAnErrorText() throws Exception {
        for (byte[] bad : new byte[][]{"plain text".getBytes(StandardCharsets.UTF_8), Arrays.copyOf(doc(), 700)}) {
            Intent open = new Intent(app, WordViewerActivity.class)
                    .setData(Uri.fromFile(write("坏.docx", bad))).putExtra("file_name", "坏.docx");
            List<String> shown = texts(viewer(open).getWindow().getDecorView());
            assertTrue(shown.toString(), shown.contains("文件格式不正确或已损坏"));
        }
    }

    @Test
    @Config(qualifiers = "w411dp-h4000dp")
    public void aCutOffDocxImportedFromTheToolSaysItIsBroken() throws Exception {
        int inAHeader = new String(docx(), StandardCharsets.ISO_8859_1).indexOf("word/document.xml") + 5;
        for (int cut : new int[]{300, inAHeader}) { // inside compressed data; inside a local header's name
            List<String> shown = texts(openFromSheet(importedFromLauncher(cut + ".docx", Arrays.copyOf(docx(), cut))).getWindow().getDecorView());
            assertTrue(cut + " " + shown, shown.contains("文件格式不正确或已损坏"));
        }
    }

    @Test
    public void backLeavesSelectionFirst() throws Exception {
        File f = write("a.docx", docx());
        WordActivity a = Robolectric.buildActivity(WordActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(f), app, WordActivity.class)).setup().get();
        idle();
        ShadowDialog.getLatestDialog().dismiss();
        clickableFor(a.getWindow().getDecorView(), "a.docx").performLongClick();
        a.onBackPressed();
        idle();
        assertTrue(!a.isFinishing() && texts(a.getWindow().getDecorView()).contains("Word 工具"));
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void aViewedFileIsListedOnceWhenTheScreenIsRecreated() throws Exception {
        ActivityController<WordActivity> c = Robolectric.buildActivity(WordActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(write("turned.docx", docx())), app, WordActivity.class)).setup();
        idle();
        ShadowDialog.getLatestDialog().dismiss();
        c.recreate();
        idle();
        assertEquals(1, app.getSharedPreferences("word_list_page_prefs", 0).getString("word_list", "").split("\n").length);
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void wordListCardListsTheImportsAndATapOpensTheFile() throws Exception {
        WordActivity host = Robolectric.buildActivity(WordActivity.class, new Intent(Intent.ACTION_SEND, null,
                app, WordActivity.class).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(write("c.docx", docx())))).setup().get();
        idle();
        ShadowDialog.getLatestDialog().dismiss();
        WordWidgetProvider.registerAsWidgetProvider();
        View card = WidgetRegistry.get().get("word.list").factory.create(host, null);
        host.setContentView(card);
        idle();
        clickableFor(card, "c.docx").performClick();
        idle();
        WordViewerActivity v = openFromSheet(host);
        assertTrue(texts(v.getWindow().getDecorView()).contains("季度报告"));
    }
}
