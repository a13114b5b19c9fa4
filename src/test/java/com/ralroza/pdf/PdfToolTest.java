package com.ralroza.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralroza.MainActivity;
import com.ralroza.ShadowPdfDocument;
import com.ralroza.u7edfu8ba1.Stats;
import com.ralroza.u90e8u4ef6.WidgetRegistry;
import java.util.Arrays;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import server.Fixture;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPdfRenderer.class, ShadowPdfRenderer.Page.class})
public class PdfToolTest {

    private final android.app.Application app = RuntimeEnvironment.getApplication();

    /** An uncompressed PDF with {@code pages} empty pages. */
    static File pdf(String name, int pages) throws Exception {
        StringBuilder kids = new StringBuilder(), objs = new StringBuilder();
        for (int i = 0; i < pages; i++) {
            kids.append(3 + i).append(" 0 R ");
            objs.append(3 + i).append(" 0 obj << /Type /Page /Parent 2 0 R >> endobj\n");
        }
        String s = "%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n"
                + "2 0 obj << /Type /Pages /Kids [" + kids + "] /Count " + pages
                + " /MediaBox [0 0 200 300] >> endobj\n" + objs + "trailer << /Root 1 0 R >>\n%%EOF\n";
        return write(name, s.getBytes(StandardCharsets.ISO_8859_1));
    }

    public static File write(String name, byte[] data) throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "src" + System.nanoTime());
        dir.mkdirs();
        File f = new File(dir, name);
        try (FileOutputStream o = new FileOutputStream(f)) { o.write(data); }
        return f;
    }

    public static <T extends View> List<T> all(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v) && v.isShown()) out.add(type.cast(v));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), type, out);
        }
        return out;
    }

    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        for (TextView tv : all(root, TextView.class, new ArrayList<>())) out.add(tv.getText().toString());
        return out;
    }

    public static TextView text(View root, String s) {
        for (TextView tv : all(root, TextView.class, new ArrayList<>())) {
            if (tv.getText().toString().equals(s)) return tv;
        }
        throw new AssertionError("no text " + s + " in " + texts(root));
    }

    /** The card (clickable ancestor) that holds the text. */
    public static View clickableFor(View root, String s) {
        View v = text(root, s);
        while (!v.isClickable()) v = (View) v.getParent();
        return v;
    }

    public static void idle() {
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }

    private PdfActivity launch(Intent intent) {
        PdfActivity a = Robolectric.buildActivity(PdfActivity.class, intent).setup().get();
        idle();
        return a;
    }

    private static void clickInLatestSheet(String label) {
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertNotNull("no sheet shown", sheet);
        text(sheet.getWindow().getDecorView(), label).performClick();
        idle();
    }

    @Test
    public void importsFromPickerAndViewIntentNewestFirstAndOpensInTheViewer() throws Exception {
        PdfActivity a = launch(new Intent(app, PdfActivity.class));
        clickableFor(a.getWindow().getDecorView(), "导入 PDF").performClick();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        assertEquals("application/pdf", pick.getType());
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(pdf("first.pdf", 2))));
        idle();

        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(pdf("second.pdf", 3)), app, PdfActivity.class);
        PdfActivity b = launch(view);
        List<String> shown = texts(b.getWindow().getDecorView());
        assertTrue(shown.indexOf("second.pdf") >= 0 && shown.indexOf("second.pdf") < shown.indexOf("first.pdf"));
        assertTrue(shown.stream().anyMatch(t -> t.startsWith("3 页")));
        assertTrue(shown.stream().anyMatch(t -> t.startsWith("2 页")));

        // the stored list is the one the pdf.list card reads: uri, name, size, modified, pages
        String raw = app.getSharedPreferences("pdf_list_page_prefs", 0).getString("pdf_list", "");
        String[] first = raw.split("\n")[0].split("\u0001", -1);
        assertEquals(5, first.length);
        assertEquals("second.pdf", first[1]);
        assertEquals("3", first[4]);
        assertTrue(new File(Uri.parse(first[0]).getPath()).getPath().startsWith(app.getFilesDir().getPath()));

        // the VIEW import shows the open sheet for the new file; 打开预览 starts the viewer
        shadowOf(app).clearNextStartedActivities();
        clickInLatestSheet("打开预览");
        Intent open = shadowOf(b).getNextStartedActivity();
        assertEquals(PdfViewerActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(first[0], open.getData().toString());
        assertEquals("second.pdf", open.getStringExtra("file_name"));

        PdfViewerActivity v = Robolectric.buildActivity(PdfViewerActivity.class, open).setup().get();
        PdfViewerPage page = all(v.getWindow().getDecorView(), PdfViewerPage.class, new ArrayList<>()).get(0);
        for (int i = 0; i < 100 && page.getPageCount() == 0; i++) { Thread.sleep(20); idle(); }
        assertEquals(3, page.getPageCount());
        assertFalse(texts(v.getWindow().getDecorView()).contains("打开文件失败"));
        assertEquals(3, Stats.today(app, "doc")); // two imports and a view
    }

    @Test
    public void openWithFromMainActivityWithoutAnActionStillImports() throws Exception {
        Intent intent = new Intent(app, PdfActivity.class)
                .setData(Uri.fromFile(pdf("shared.pdf", 1))).putExtra("file_name", "shared.pdf");
        PdfActivity a = launch(intent);
        assertTrue(texts(a.getWindow().getDecorView()).contains("shared.pdf"));
    }

    @Test
    public void aViewedFileIsListedOnceWhenTheScreenIsRecreated() throws Exception {
        ActivityController<PdfActivity> c = Robolectric.buildActivity(PdfActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(pdf("turned.pdf", 1)), app, PdfActivity.class)).setup();
        idle();
        ShadowDialog.getLatestDialog().dismiss();
        c.recreate();
        idle();
        assertEquals(1, app.getSharedPreferences("pdf_list_page_prefs", 0).getString("pdf_list", "").split("\n").length);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void backLeavesSelectionBeforeClosingAndRemovingUpdatesListAndCard() throws Exception {
        PdfActivity a = launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(pdf("keep.pdf", 1)), app, PdfActivity.class));
        View root = a.getWindow().getDecorView();
        ShadowDialog.getLatestDialog().dismiss();
        clickableFor(root, "keep.pdf").performLongClick();
        idle();
        assertTrue(texts(root).contains("已选 1 个"));

        a.onBackPressed();
        idle();
        assertFalse(a.isFinishing());
        assertTrue(texts(root).contains("PDF 工具"));

        // remove from the list through the sheet: list, prefs and a broadcast for the card
        clickableFor(root, "keep.pdf").performClick();
        idle();
        clickInLatestSheet("从列表移除");
        assertEquals("", app.getSharedPreferences("pdf_list_page_prefs", 0).getString("pdf_list", ""));
        assertFalse(texts(root).contains("keep.pdf"));
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "com.ralroza.PDF_LIST_CHANGED".equals(i.getAction())
                        && app.getPackageName().equals(i.getPackage())));

        a.onBackPressed();
        idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void aFileThatIsNotAPdfShowsTheFormatError() throws Exception {
        File notPdf = write("notes.pdf", "just some text".getBytes(StandardCharsets.UTF_8));
        Intent intent = new Intent(app, PdfViewerActivity.class).setData(Uri.fromFile(notPdf))
                .putExtra("file_name", "notes.pdf");
        PdfViewerActivity v = Robolectric.buildActivity(PdfViewerActivity.class, intent).setup().get();
        for (int i = 0; i < 100 && !texts(v.getWindow().getDecorView()).contains("打开文件失败"); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(texts(v.getWindow().getDecorView()).contains("文件格式不正确或已损坏"));
    }

    @Test
    public void pdfListCardListsTheImportsAndATapOpensTheFile() throws Exception {
        ArrayList<Uri> two = new ArrayList<>(Arrays.asList(Uri.fromFile(pdf("a.pdf", 1)), Uri.fromFile(pdf("b.pdf", 2))));
        PdfActivity host = launch(new Intent(Intent.ACTION_SEND_MULTIPLE, null, app, PdfActivity.class)
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, two));
        ShadowDialog.getLatestDialog().dismiss();
        PdfWidgetProvider.registerAsWidgetProvider();
        View card = WidgetRegistry.get().get("pdf.list").factory.create(host, null);
        host.setContentView(card);
        idle();
        assertTrue(texts(card).containsAll(Arrays.asList("a.pdf", "b.pdf")));

        clickableFor(card, "a.pdf").performClick();
        idle();
        clickInLatestSheet("打开预览");
        Intent open = shadowOf(host).getNextStartedActivity();
        assertEquals(PdfViewerActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("a.pdf", open.getStringExtra("file_name"));
        assertEquals("a.pdf", new PdfListPage(host).getItems().get(0).name);
    }

    @Test
    @Config(qualifiers = "w411dp-h4000dp", shadows = ShadowPdfDocument.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void twoPdfsSelectedInTheListMergeIntoAListedPdfOfAllTheirPages() throws Exception {
        Fixture.pointAtStoppedServer(); // MainActivity's update check stays on loopback
        Activity main = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        clickableFor(main.getWindow().getDecorView(), "分类").performClick();
        idle();
        clickableFor(main.getWindow().getDecorView(), "PDF 工具").performClick();
        PdfActivity a = launch(shadowOf(main).getNextStartedActivity());
        View root = a.getWindow().getDecorView();
        clickableFor(root, "导入 PDF").performClick();
        Intent picked = new Intent();
        picked.setClipData(ClipData.newRawUri("", Uri.fromFile(pdf("three.pdf", 3))));
        picked.getClipData().addItem(new ClipData.Item(Uri.fromFile(pdf("two.pdf", 2))));
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, picked);
        idle();

        clickableFor(root, "three.pdf").performLongClick();
        ArrayList<View> merge = new ArrayList<>();
        root.findViewsWithText(merge, "合并", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        merge.get(0).performClick();
        assertEquals("请至少选择 2 个 PDF 再合并", ShadowToast.getTextOfLatestToast());
        clickableFor(root, "two.pdf").performClick();
        merge.get(0).performClick();
        idle();
        List<String> shown = texts(root);
        assertTrue(shown.toString(), shown.get(1).startsWith("合并_") && shown.get(2).startsWith("5 页"));
        assertEquals(3, a.getSharedPreferences("pdf_list_page_prefs", 0).getString("pdf_list", "").split("\n").length);
    }

    @After public void down() { Fixture.stop(); }
}
