package com.ralroza.u6a21u578bu9884u89c8;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ModelListTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /** A document provider as the system picker hands out: a display name and the bytes. */
    public static class Docs extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            c.addRow(new Object[]{uri.getLastPathSegment()});
            return c;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), uri.getLastPathSegment()),
                    ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private static void collect(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    private static View withText(Activity a, String text) {
        List<View> all = new ArrayList<>();
        collect(a.getWindow().getDecorView(), all);
        for (View v : all) if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        return null;
    }

    private static View clickable(View v) {
        while (v != null && !v.isClickable()) v = (View) v.getParent();
        return v;
    }

    private static void settle() {
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }

    private Uri doc(String name, byte[] data) throws Exception {
        try (FileOutputStream os = new FileOutputStream(new File(app.getCacheDir(), name))) {
            os.write(data);
        }
        return Uri.parse("content://test.docs/" + name);
    }

    private static WebResourceRequest get(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
        };
    }

    @Test
    public void importTwoOpenOneServeAndSaveThumbnailAndCamera() throws Exception {
        Robolectric.setupContentProvider(Docs.class, "test.docs");
        byte[] obj = "v 0 0 0\nv 1 0 0\nv 0 1 0\nf 1 2 3\n".getBytes(StandardCharsets.UTF_8);
        ClipData clip = ClipData.newRawUri("models", doc("cube.obj", obj));
        clip.addItem(new ClipData.Item(doc("part.stl", new byte[84])));
        clip.addItem(new ClipData.Item(doc("notes.txt", new byte[3])));

        ActivityController<ModelListActivity> ctl = Robolectric.buildActivity(ModelListActivity.class).setup();
        ModelListActivity list = ctl.get();
        clickable(withText(list, "导入文件")).performClick();
        Intent pick = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        Intent picked = new Intent();
        picked.setClipData(clip);
        shadowOf(list).receiveResult(pick, Activity.RESULT_OK, picked);
        settle();
        assertTrue(withText(list, "cube.obj") != null && withText(list, "part.stl") != null);
        assertEquals(null, withText(list, "notes.txt"));

        // A record MainActivity prepends while the list is hidden shows after resume.
        File opened = new File(app.getFilesDir(), "models/1_gear.stl");
        Files.write(opened.toPath(), new byte[84]);
        android.content.SharedPreferences prefs = app.getSharedPreferences("model_list_prefs", 0);
        prefs.edit().putString("model_list_data", opened.getAbsolutePath() + "\u00011gear.stl\u000184\u00011\n"
                + prefs.getString("model_list_data", "")).commit();
        ctl.pause().resume();
        settle();
        assertTrue(withText(list, "1gear.stl") != null);
        assertEquals(3, prefs.getString("model_list_data", "").split("\n").length);

        // Back leaves selection mode first.
        clickable(withText(list, "part.stl")).performLongClick();
        settle();
        assertTrue(withText(list, "已选 1 个") != null);
        list.onBackPressed();
        settle();
        assertFalse(list.isFinishing());
        assertTrue(withText(list, "模型预览") != null);

        // Deleting two selected models takes their rows out of the list.
        clickable(withText(list, "part.stl")).performLongClick();
        clickable(withText(list, "1gear.stl")).performClick();
        ViewGroup bar = (ViewGroup) withText(list, "已选 2 个").getParent();
        bar.getChildAt(bar.getChildCount() - 1).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(-1).performClick();
        settle();
        assertTrue(withText(list, "cube.obj") != null && withText(list, "part.stl") == null);

        clickable(withText(list, "cube.obj")).performClick();
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(ModelViewerActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("cube.obj", open.getStringExtra("file_name"));
        File stored = new File(open.getStringExtra("file_path"));

        ModelViewerActivity viewer = Robolectric.buildActivity(ModelViewerActivity.class, open).setup().get();
        WebView web = findWeb(viewer.getWindow().getDecorView());
        ShadowWebView sw = shadowOf(web);
        String page = "https://appassets.androidplatform.net/assets/model_viewer.html";
        assertEquals(page, sw.getLastLoadedUrl());
        WebViewClient client = sw.getWebViewClient();
        WebResourceResponse html = client.shouldInterceptRequest(web, get(page));
        assertTrue(new String(html.getData().readAllBytes(), StandardCharsets.UTF_8).contains("loadModelFromUrl"));
        WebResourceResponse model = client.shouldInterceptRequest(web,
                get("https://appassets.androidplatform.net/models/model.skp"));
        assertArrayEquals(obj, model.getData().readAllBytes());

        client.onPageFinished(web, page);
        assertTrue(sw.getLastEvaluatedJavascript(), sw.getLastEvaluatedJavascript().contains(
                "loadModelFromUrl('https://appassets.androidplatform.net/models/model.skp', 'cube.obj', '')"));

        // The page's bridge: a snapshot is stored as the list's thumbnail.
        Object bridge = sw.getJavascriptInterface("AndroidInterface");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        bridge.getClass().getMethod("onThumbnailReady", String.class).invoke(bridge,
                "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));
        assertTrue(new File(app.getFilesDir(), "thumbnails/" + stored.getName() + ".jpg").isFile());

        // The back key asks the page for its camera state, stores it, then closes.
        viewer.onBackPressed();
        assertTrue(sw.getLastEvaluatedJavascript().contains("getCameraState"));
        sw.getLastEvaluatedJavascriptCallback().onReceiveValue("\"{\\\"zoom\\\":2}\"");
        settle();
        assertEquals("{\"zoom\":2}", app.getSharedPreferences("model_camera_prefs", 0)
                .getString("camera_" + stored.getName(), null));
        // A close asked for while the page may still be entering waits for the enter transition,
        // at most POSTPONE_TIMEOUT + DURATION + 100 = 820 ms from the page's bind.
        settle();
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void dragHandleStartsADrag() throws Exception {
        File dir = new File(app.getFilesDir(), "models");
        dir.mkdirs();
        StringBuilder data = new StringBuilder();
        for (String n : new String[]{"a.obj", "b.obj", "c.obj"}) {
            File f = new File(dir, n);
            Files.write(f.toPath(), new byte[1]);
            data.append(f.getAbsolutePath()).append('\u0001').append(n).append("\u00011\u00011\n");
        }
        app.getSharedPreferences("model_list_prefs", 0).edit().putString("model_list_data", data.toString()).commit();
        ModelListActivity list = Robolectric.buildActivity(ModelListActivity.class).setup().get();
        settle();
        // The handle is the last view of the "c.obj" row.
        ViewGroup row = (ViewGroup) withText(list, "c.obj").getParent().getParent();
        View handle = row.getChildAt(row.getChildCount() - 1);
        int[] at = new int[2];
        handle.getLocationInWindow(at);
        float x = at[0] + handle.getWidth() / 2f, y = at[1] + handle.getHeight() / 2f;
        View card = clickable(row);
        list.getWindow().getDecorView().dispatchTouchEvent(android.view.MotionEvent.obtain(
                0, 0, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        // A drag in progress lifts its row: ItemTouchHelper keeps the row's old elevation in a tag.
        View recycler = (View) card.getParent();
        recycler.draw(new android.graphics.Canvas(Bitmap.createBitmap(recycler.getWidth(), recycler.getHeight(),
                Bitmap.Config.ARGB_8888)));
        assertTrue(card.getTag(androidx.recyclerview.R.id.item_touch_helper_previous_elevation) != null);
    }

    private static WebView findWeb(View root) {
        List<View> all = new ArrayList<>();
        collect(root, all);
        for (View v : all) if (v instanceof WebView) return (WebView) v;
        return null;
    }
}
