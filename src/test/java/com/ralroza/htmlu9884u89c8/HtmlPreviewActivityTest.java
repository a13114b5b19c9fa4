/*
 * Opens HtmlPreviewActivity with a file path and a display name in its intent extras. It then
 * checks that the WebView got the file's text through loadDataWithBaseURL, with the file's own
 * folder as the base URL.
 */
package com.ralroza.htmlu9884u89c8;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class HtmlPreviewActivityTest {
    /**
     * Depth-first search of the view tree that returns the first WebView found, or null when there
     * is none.
     */
    private static WebView find(View v) {
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            WebView w = find(((ViewGroup) v).getChildAt(i));
            if (w != null) return w;
        }
        return null;
    }

    @Test
    public void loadsTheFileWithItsFolderAsBase() throws Exception {
        // The file sits in a subfolder, so the expected base URL can only match if it is built
        // from the file's folder and not from filesDir.
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "html/_pv");
        dir.mkdirs();
        File f = new File(dir, "doc.html");
        Files.writeString(f.toPath(), "<img src='pic.png'><p>你好</p>");
        Intent i = new Intent(RuntimeEnvironment.getApplication(), HtmlPreviewActivity.class)
                .putExtra("html_path", f.getAbsolutePath()).putExtra("html_name", "doc.html");
        Activity a = Robolectric.buildActivity(HtmlPreviewActivity.class, i).setup().get();
        ShadowWebView.LoadDataWithBaseURL load = ((ShadowWebView) shadowOf(find(a.getWindow().getDecorView()))).getLastLoadDataWithBaseURL();
        // The trailing slash makes the relative pic.png resolve inside html/_pv rather than in its
        // parent folder.
        assertEquals("file://" + dir.getAbsolutePath() + "/", load.baseUrl);
        // The text must arrive unchanged, including the non-ASCII characters.
        assertEquals("<img src='pic.png'><p>你好</p>", load.data);
    }
}
