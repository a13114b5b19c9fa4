package com.ralroza.htmlu9884u89c8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class HtmlEditorActivityTest {
    private File file;

    private Activity open() throws Exception {
        file = new File(HtmlStore.root(RuntimeEnvironment.getApplication()), "page.html");
        Files.writeString(file.toPath(), "<p>old</p>");
        Intent i = new Intent(RuntimeEnvironment.getApplication(), HtmlEditorActivity.class)
                .putExtra("html_path", file.getAbsolutePath()).putExtra("html_name", "page.html");
        return Robolectric.buildActivity(HtmlEditorActivity.class, i).setup().get();
    }

    /** What the editor page does on each keystroke: report the text through the "Android" bridge. */
    private static void type(View root, String text) throws Exception {
        WebView web = find(root);
        Object bridge = ((ShadowWebView) shadowOf(web)).getJavascriptInterface("Android");
        Method m = bridge.getClass().getMethod("onValue", String.class);
        m.setAccessible(true);
        m.invoke(bridge, text);
        ShadowLooper.idleMainLooper();
    }

    private static WebView find(View v) {
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            WebView w = find(((ViewGroup) v).getChildAt(i));
            if (w != null) return w;
        }
        return null;
    }

    private static View button(View root, String label) {
        for (View v : root.getTouchables()) if (label.contentEquals(String.valueOf(v.getContentDescription()))) return v;
        throw new AssertionError("no button " + label);
    }

    @Test
    public void savesTheEditedTextAndPreviewsTheSavedFile() throws Exception {
        Activity a = open();
        View root = a.getWindow().getDecorView();
        type(root, "<p>new</p>");
        assertTrue(server.Fixture.shows(root, "● page.html"));
        button(root, "保存").performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("<p>new</p>", Files.readString(file.toPath()));
        assertFalse(server.Fixture.shows(root, "● page.html"));

        button(root, "预览").performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(HtmlPreviewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(file.getAbsolutePath(), next.getStringExtra("html_path"));
    }

    @Test
    public void leavingWithUnsavedChangesAsksFirst() throws Exception {
        Activity a = open();
        View root = a.getWindow().getDecorView();
        type(root, "<p>draft</p>");
        button(root, "返回").performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertFalse(a.isFinishing());
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(a.isFinishing());
        assertEquals("<p>old</p>", Files.readString(file.toPath()));
    }
}
