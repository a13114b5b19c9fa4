package com.ralroza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;

import androidx.appcompat.app.AlertDialog;

import com.ralroza.excel.ExcelActivity;
import com.ralroza.htmlu9884u89c8.HtmlEditorActivity;
import com.ralroza.pdf.PdfActivity;
import com.ralroza.u56feu5e93.ImageGalleryActivity;
import com.ralroza.u56feu7247u538bu7f29.ImageCompressActivity;
import com.ralroza.u6a21u578bu9884u89c8.ModelViewerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import server.Fixture;

/** Files opened with the app (VIEW / SEND to MainActivity) reach the screen for their type. */
@RunWith(RobolectricTestRunner.class)
public class OpenWithFromStartTest {
    private final Context app = RuntimeEnvironment.getApplication();

    private Uri file(String name, String body) throws Exception {
        File dir = new File(app.getCacheDir(), "in" + System.nanoTime());
        dir.mkdirs();
        File f = new File(dir, name);
        Files.write(f.toPath(), body.getBytes(StandardCharsets.UTF_8));
        return Uri.fromFile(f);
    }

    private static Intent view(Uri uri, String type) {
        return new Intent(Intent.ACTION_VIEW).setDataAndType(uri, type);
    }

    private static Intent send(Uri uri, String type) {
        return new Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, uri);
    }

    private ActivityController<MainActivity> launch(Intent intent) {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                intent.setClass(app, MainActivity.class)).setup();
        ShadowLooper.idleMainLooper();
        return c;
    }

    private Intent next() throws Exception {
        Intent[] got = new Intent[1];
        Fixture.await(() -> (got[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return got[0];
    }

    private static void assertOpens(Class<?> cls, Intent started) {
        assertEquals(cls.getName(), started.getComponent().getClassName());
    }

    @Test
    public void anImageAPdfAndAnXlsxOpenTheirScreensWithTheFile() throws Exception {
        Uri png = file("猫.png", "png"), pdf = file("合同.pdf", "%PDF-1.4"), xlsx = file("报表.xlsx", "PK");
        ActivityController<MainActivity> main = launch(send(png, "image/png"));
        Intent g = next();
        assertOpens(ImageGalleryActivity.class, g);
        assertEquals(Collections.singletonList(png.toString()), g.getStringArrayListExtra("paths"));
        assertEquals(Collections.singletonList("猫.png"), g.getStringArrayListExtra("names"));

        main.newIntent(view(pdf, "application/pdf"));
        Intent p = next();
        assertOpens(PdfActivity.class, p);
        assertEquals(pdf, p.getData());
        assertEquals("合同.pdf", p.getStringExtra("file_name"));

        main.newIntent(view(xlsx, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"));
        Intent x = next();
        assertOpens(ExcelActivity.class, x);
        assertEquals(xlsx, x.getData());
        assertEquals("报表.xlsx", x.getStringExtra("file_name"));
        assertTrue(x.getBooleanExtra("auto_open", false));
    }

    @Test
    public void aModelIsImportedOnceEvenWhenTheStartIsRecreated() throws Exception {
        ActivityController<MainActivity> main = launch(view(file("椅子.obj", "v 0 0 0\n"), "application/octet-stream"));
        Intent m = next();
        assertOpens(ModelViewerActivity.class, m);
        assertEquals("椅子.obj", m.getStringExtra("file_name"));
        File copy = new File(m.getStringExtra("file_path"));
        assertEquals("v 0 0 0\n", new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));
        String list = app.getSharedPreferences("model_list_prefs", Context.MODE_PRIVATE).getString("model_list_data", "");
        assertTrue(list, list.startsWith(copy.getAbsolutePath() + "\u0001椅子.obj\u00018\u0001"));

        main.recreate();
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(1, copy.getParentFile().list().length);
        assertEquals(list, app.getSharedPreferences("model_list_prefs", Context.MODE_PRIVATE).getString("model_list_data", ""));
    }

    @Test
    public void anHtmlFileIsImportedAndOpensTheEditor() throws Exception {
        launch(send(file("index.html", "<h1>你好</h1>"), "text/html"));
        Intent h = next();
        assertOpens(HtmlEditorActivity.class, h);
        assertEquals("index.html", h.getStringExtra("html_name"));
        assertEquals("<h1>你好</h1>", new String(Files.readAllBytes(new File(h.getStringExtra("html_path")).toPath()), StandardCharsets.UTF_8));
    }

    /** An unknown type offers 打开文件; the tool picked there (directly or through a category) gets the file. */
    @Test
    public void anUnknownFileGoesToTheToolChosenInTheOpenDialog() throws Exception {
        Uri zip = file("资料.zip", "PK");
        ActivityController<MainActivity> main = launch(view(zip, "application/zip"));
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(Fixture.shows(d.getWindow().getDecorView(), "打开文件"));
        d.getButton(Dialog.BUTTON_POSITIVE).performClick();
        Intent p = next();
        assertOpens(PdfActivity.class, p);
        assertEquals(zip, p.getData());
        PdfActivity pdf = Robolectric.buildActivity(PdfActivity.class, p).setup().get();
        assertEquals("not a PDF: refused", "导入失败", ShadowToast.getTextOfLatestToast());
        assertFalse(Fixture.shows(pdf.getWindow().getDecorView(), "资料.zip"));

        main.newIntent(send(zip, "application/zip"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        Intent c = next();
        assertOpens(CategoryActivity.class, c);
        assertEquals("image", c.getStringExtra("category"));
        CategoryActivity cat = Robolectric.buildActivity(CategoryActivity.class, c).setup().get();
        Fixture.click(cat.getWindow().getDecorView(), "图片压缩");
        Intent t = next();
        assertOpens(ImageCompressActivity.class, t);
        assertEquals(zip, t.getData());
        assertEquals(zip, t.<Parcelable>getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("资料.zip", t.getStringExtra("file_name"));
        assertArrayEquals(new Object[] {zip.toString()}, t.getStringArrayListExtra("extra_image_uris").toArray());

        main.newIntent(view(zip, "application/zip"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_NEUTRAL).performClick();
        Intent o = next();
        assertEquals("office", o.getStringExtra("category"));
        assertEquals(zip, o.getData());
    }
}
