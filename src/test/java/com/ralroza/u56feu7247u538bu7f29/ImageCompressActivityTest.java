package com.ralroza.u56feu7247u538bu7f29;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager2.widget.ViewPager2;

import com.ralroza.u56feu5e93.ImageGalleryActivity;
import com.ralroza.utils.ToolTestKit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageCompressActivityTest {

    @Test
    public void compressesTwoImagesIntoSmallerRecordedFiles() throws Exception {
        CompressedPair p = new CompressedPair();
        List<String[]> recs = CompressedPair.records();
        assertEquals(2, recs.size());
        for (String[] r : recs) {
            File src = r[1].equals("a.png") ? p.a : p.b;
            File out = new File(r[2]);
            assertTrue(out.getPath(), out.isFile() && out.getName().endsWith(".jpg"));
            assertEquals(src.length(), Long.parseLong(r[3]));
            assertEquals(out.length(), Long.parseLong(r[4]));
            assertTrue(out.length() < src.length());
            assertEquals("JPEG", r[5]);
        }
    }

    @Test
    public void galleryRenameAndDeleteReachTheHistory() throws Exception {
        CompressedPair p = new CompressedPair();
        ImageCompressActivity ica = p.activity;
        ToolTestKit.click(ica, "已压缩");
        ToolTestKit.click(ica, "a.png");
        ShadowActivity.IntentForResult open = shadowOf(ica).getNextStartedActivityForResult();
        assertEquals(ImageGalleryActivity.class.getName(), open.intent.getComponent().getClassName());
        assertEquals("compress", open.intent.getStringExtra(ImageGalleryActivity.EXTRA_SOURCE_TOOL));

        ImageGalleryActivity gallery = Robolectric.buildActivity(ImageGalleryActivity.class, open.intent).setup().get();
        ToolTestKit.idle(500);
        // Opened from 图片压缩, the first bottom action offers 加水印 instead of 图片压缩.
        assertNotNull(ToolTestKit.findText(gallery.getWindow().getDecorView(), "加水印"));
        String renamedFrom = CompressedPair.records().get(open.intent.getIntExtra("start_index", 0))[2];
        moreAction(gallery, "重命名");
        AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
        ToolTestKit.find(dlg.getWindow().getDecorView(), EditText.class).setText("renamed");
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ToolTestKit.idle(300);
        ViewPager2 pager = ToolTestKit.find(gallery.getWindow().getDecorView(), ViewPager2.class);
        pager.setCurrentItem(1 - pager.getCurrentItem(), false);
        ToolTestKit.idle(300);
        moreAction(gallery, "删除");
        gallery.onBackPressed();
        ToolTestKit.idle(300);
        assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());

        shadowOf(ica).receiveResult(open.intent, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
        ToolTestKit.idle(300);
        File renamed = new File(new File(renamedFrom).getParentFile(), "renamed.jpg");
        assertTrue(renamed.isFile());
        // The deleted record is gone from the list and the stored history, the renamed one shows
        // its new name.
        List<String[]> recs = CompressedPair.records();
        assertEquals(1, recs.size());
        assertEquals(renamed.getAbsolutePath(), recs.get(0)[2]);
        assertNotNull(ToolTestKit.findText(ica.getWindow().getDecorView(), "renamed"));
        assertNull(ToolTestKit.findText(ica.getWindow().getDecorView(), "b.png"));
        assertNull(ToolTestKit.findText(ica.getWindow().getDecorView(), "a.png"));
    }

    @Test
    public void backLeavesSelectionModeBeforeClosing() throws Exception {
        File img = ToolTestKit.png(new File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), "sel"),
                "c.png", 20, 20, android.graphics.Color.GREEN);
        android.content.Intent i = new android.content.Intent(org.robolectric.RuntimeEnvironment.getApplication(),
                ImageCompressActivity.class).putStringArrayListExtra(ImageCompressActivity.EXTRA_IMAGE_URIS,
                new java.util.ArrayList<>(java.util.Collections.singletonList(android.net.Uri.fromFile(img).toString())));
        ImageCompressActivity ica = Robolectric.buildActivity(ImageCompressActivity.class, i).setup().get();
        android.view.View row = ToolTestKit.findText(ica.getWindow().getDecorView(), "c.png");
        while (!row.isLongClickable()) row = (android.view.View) row.getParent();
        row.performLongClick();
        ToolTestKit.idle(100);
        assertNotNull(ToolTestKit.findText(ica.getWindow().getDecorView(), "已选 1 个"));

        ica.onBackPressed();
        ToolTestKit.idle(500);
        assertFalse(ica.isFinishing());
        assertNotNull(ToolTestKit.findText(ica.getWindow().getDecorView(), "图片压缩"));
        ica.onBackPressed();
        ToolTestKit.idle(500);
        assertTrue(ica.isFinishing());
    }

    private static void moreAction(Activity gallery, String label) {
        ToolTestKit.click(gallery, "更多");
        ToolTestKit.idle(100);
        ToolTestKit.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), label);
        ToolTestKit.idle(300);
    }
}
