/*
 * Exercises HtmlListActivity end to end under Robolectric. Its import button must launch an
 * ACTION_OPEN_DOCUMENT picker. The picker's result holds three documents in ClipData, and only the
 * .html and .htm ones may be listed and copied into files/html. Deleting the first row through its
 * confirmation dialog must then remove both that stored file and its entry.
 */
package com.ralroza.htmlu9884u89c8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

import server.Fixture;

@RunWith(RobolectricTestRunner.class)
public class HtmlListActivityTest {
    /**
     * Registers the UTF-8 body with the shadow content resolver, so opening the returned content
     * URI reads that body; the URI's last segment carries the file name.
     */
    private static Uri doc(String name, String body) {
        Uri u = Uri.parse("content://picker.docs/document/" + name);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(u, new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
        return u;
    }

    @Test
    public void importsPickedHtmlFilesListsThemAndDeletes() throws Exception {
        Activity a = Robolectric.buildActivity(HtmlListActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        Fixture.click(root, "导入");
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());

        // The .txt document shows that names without an .html or .htm ending are left out of the
        // import.
        ClipData clip = ClipData.newRawUri("", doc("first.html", "<h1>1</h1>"));
        clip.addItem(new ClipData.Item(doc("second.htm", "<h1>2</h1>")));
        clip.addItem(new ClipData.Item(doc("notes.txt", "x")));
        Intent result = new Intent();
        result.setClipData(clip);
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, result);
        // The rows can appear after the result is handled rather than at once, so this waits for
        // both names before asserting.
        Fixture.await(() -> Fixture.shows(root, "first.html") && Fixture.shows(root, "second.htm"));
        assertFalse(Fixture.shows(root, "notes.txt"));
        assertEquals(2, HtmlStore.list(a).size());
        // Keeps the stored file of the first entry so that, after deletion, the test checks the
        // file itself is gone and not only the row.
        File stored = new File(HtmlStore.list(a).get(0).path);
        assertEquals(new File(a.getFilesDir(), "html"), stored.getParentFile());

        // 删除 the first row's file, confirmed in the dialog
        View del = null;
        for (View v : root.getTouchables()) if ("删除".contentEquals(String.valueOf(v.getContentDescription()))) { del = v; break; }
        del.performClick();
        // Idling lets the confirmation dialog show before its positive button is clicked.
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, HtmlStore.list(a).size());
        assertFalse(stored.exists());
        assertTrue(Fixture.shows(root, HtmlStore.list(a).get(0).name));
    }
}
