/*
 * Robolectric tests for ImageCompressActivity. They cover the recorded sizes of a default
 * compression, the gallery's rename and delete flowing back into the history, the order in which
 * back leaves selection mode, records keeping their own path when a file is missing, and worker
 * races on cancel and destroy. For the races, gated serves content URIs whose reads block on a
 * latch, so a test can cancel or destroy while an image is still being read. results then collects
 * the result dialogs that have been shown.
 */
package com.ralroza.u56feu7247u538bu7f29;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

import com.ralroza.u56feu5e93.ImageGalleryActivity;
import com.ralroza.utils.ToolTestKit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageCompressActivityTest {

    @Test
    public void compressesTwoImagesIntoSmallerRecordedFiles() throws Exception {
        CompressedPair p = new CompressedPair();
        List<String[]> recs = CompressedPair.records();
        assertEquals(2, recs.size());
        for (String[] r : recs) {
            // Field 1 holds the source name, so each record is checked against the PNG it came
            // from.
            File src = r[1].equals("a.png") ? p.a : p.b;
            File out = new File(r[2]);
            assertTrue(out.getPath(), out.isFile() && out.getName().endsWith(".jpg"));
            // Field 3 must equal the source length and field 4 the output length, and the output
            // must be a smaller .jpg.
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
        // The gallery is started for a result and tagged with source tool "compress", which
        // changes its first bottom action.
        ShadowActivity.IntentForResult open = shadowOf(ica).getNextStartedActivityForResult();
        assertEquals(ImageGalleryActivity.class.getName(), open.intent.getComponent().getClassName());
        assertEquals("compress", open.intent.getStringExtra(ImageGalleryActivity.EXTRA_SOURCE_TOOL));

        ImageGalleryActivity gallery = Robolectric.buildActivity(ImageGalleryActivity.class, open.intent).setup().get();
        ToolTestKit.idle(500);
        // Opened from 图片压缩, the first bottom action offers 加水印 instead of 图片压缩.
        assertNotNull(ToolTestKit.findText(gallery.getWindow().getDecorView(), "加水印"));
        // Records the path of the record at the gallery's start index before the rename, which
        // assumes the gallery list follows history order.
        String renamedFrom = CompressedPair.records().get(open.intent.getIntExtra("start_index", 0))[2];
        moreAction(gallery, "重命名");
        AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
        ToolTestKit.find(dlg.getWindow().getDecorView(), EditText.class).setText("renamed");
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ToolTestKit.idle(300);
        ViewPager2 pager = ToolTestKit.find(gallery.getWindow().getDecorView(), ViewPager2.class);
        // With two pages, 1 - current always selects the other page, so the delete hits b while a
        // is renamed.
        pager.setCurrentItem(1 - pager.getCurrentItem(), false);
        ToolTestKit.idle(300);
        moreAction(gallery, "删除");
        // Back leaves the gallery with RESULT_OK. Robolectric does not route results, so the next
        // step passes the result to the compress activity by hand.
        gallery.onBackPressed();
        ToolTestKit.idle(300);
        assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());

        shadowOf(ica).receiveResult(open.intent, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
        ToolTestKit.idle(300);
        // The rename keeps the .jpg extension and the folder of the original output.
        File renamed = new File(new File(renamedFrom).getParentFile(), "renamed.jpg");
        assertTrue(renamed.isFile());
        // The deleted record is gone from the list and the stored history, the renamed one shows
        // its new name.
        List<String[]> recs = CompressedPair.records();
        assertEquals(1, recs.size());
        assertEquals(renamed.getAbsolutePath(), recs.get(0)[2]);
        assertNotNull(ToolTestKit.findText(ica.getWindow().getDecorView(), "renamed"));
        // b.png was deleted and a.png renamed, so neither old name may remain in the list.
        assertNull(ToolTestKit.findText(ica.getWindow().getDecorView(), "b.png"));
        assertNull(ToolTestKit.findText(ica.getWindow().getDecorView(), "a.png"));
    }

    @Test
    public void backLeavesSelectionModeBeforeClosing() throws Exception {
        File img = ToolTestKit.png(new File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), "sel"),
                "c.png", 20, 20, android.graphics.Color.GREEN);
        // Only a URI list is given, with no names, so the row shows the file's own name c.png.
        android.content.Intent i = new android.content.Intent(org.robolectric.RuntimeEnvironment.getApplication(),
                ImageCompressActivity.class).putStringArrayListExtra(ImageCompressActivity.EXTRA_IMAGE_URIS,
                new java.util.ArrayList<>(java.util.Collections.singletonList(android.net.Uri.fromFile(img).toString())));
        ImageCompressActivity ica = Robolectric.buildActivity(ImageCompressActivity.class, i).setup().get();
        android.view.View row = ToolTestKit.findText(ica.getWindow().getDecorView(), "c.png");
        while (!row.isLongClickable()) row = (android.view.View) row.getParent();
        row.performLongClick();
        ToolTestKit.idle(100);
        assertNotNull(ToolTestKit.findText(ica.getWindow().getDecorView(), "已选 1 个"));

        // The first back only clears the selection, so the title returns to 图片压缩 and the activity
        // stays open. The second back finishes it.
        ica.onBackPressed();
        ToolTestKit.idle(500);
        assertFalse(ica.isFinishing());
        assertNotNull(ToolTestKit.findText(ica.getWindow().getDecorView(), "图片压缩"));
        ica.onBackPressed();
        ToolTestKit.idle(500);
        assertTrue(ica.isFinishing());
    }

    @Test
    public void aRecordWhoseFileIsGoneKeepsItsPathInsteadOfTakingAnotherRecordsFile() throws Exception {
        new CompressedPair();
        List<String[]> recs = CompressedPair.records();
        // Deletes the first record's output file, then launches the activity again so it reloads
        // the history without any hand-off extras.
        assertTrue(new File(recs.get(0)[2]).delete());
        Robolectric.buildActivity(ImageCompressActivity.class).setup();
        ToolTestKit.idle(100);
        List<String[]> after = CompressedPair.records();
        // Each record must keep its own path, not be given the path of another record's file that
        // still exists.
        assertEquals(recs.get(0)[2], after.get(0)[2]);
        assertEquals(recs.get(1)[2], after.get(1)[2]);
    }

    @Test
    public void aCancelledBatchSkipsItsQueuedImageAndDoesNotStopTheNextBatch() throws Exception {
        CountDownLatch gate = new CountDownLatch(1);
        boolean[] closed = {false};
        // closed[0] is set only after gated returns, so reads during setup and the settings
        // preview are not blocked.
        ActivityController<ImageCompressActivity> c = gated(gate, closed, "p.png", "x.png", "y.png", "z.png");
        closed[0] = true;
        // Both workers wait on x and y, so z is still queued when the batch is cancelled and the
        // next batch of the same four images starts.
        start(c.get());
        // 取消 is clicked in the latest dialog while the first batch's workers are blocked on the
        // gate.
        ToolTestKit.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "取消");
        start(c.get());
        // Releasing the gate lets both batches run to completion together.
        gate.countDown();
        ToolTestKit.waitFor(() -> results().size() == 2);
        // Either batch may finish first: the cancelled one records only the three images begun
        // before the cancel, the next one all four.
        List<String> shown = results();
        shown.sort(null);
        assertEquals(Arrays.asList("压缩完成，共 3 张", "压缩完成，共 4 张"), shown);
        // Records accumulate across batches, so the total is 3 + 4 = 7.
        assertEquals(7, CompressedPair.records().size());
    }

    @Test
    public void destroyedWhileAnImageIsEncodingShowsNoResult() throws Exception {
        CountDownLatch gate = new CountDownLatch(1);
        boolean[] closed = {false};
        ActivityController<ImageCompressActivity> c = gated(gate, closed, "p.png", "r.png");
        closed[0] = true;
        start(c.get());
        // The activity is paused, stopped and destroyed while a worker is still blocked reading.
        c.pause().stop().destroy();
        gate.countDown();
        File out = new File(android.os.Environment.getExternalStorageDirectory(), "Download/CH工具箱/图片压缩");
        // Both images are still written after destroy, so waiting for two files marks the end of
        // the batch.
        ToolTestKit.waitFor(() -> out.list() != null && out.list().length == 2);
        // The sleep and idle give any result the worker posted a chance to reach the main thread
        // before the test asserts that no dialog appeared.
        Thread.sleep(300);
        ToolTestKit.idle(100);
        assertEquals(new ArrayList<String>(), results());
    }

    /**
     * Opens 图片压缩 on content URIs whose reads, except the first image's, wait for gate while
     * closed[0] is set. The settings sheet previews the first image, so the preview holds no worker.
     */
    private static ActivityController<ImageCompressActivity> gated(CountDownLatch gate, boolean[] closed,
            String... names) throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gated");
        ArrayList<String> uris = new ArrayList<>();
        for (String n : names) {
            File f = ToolTestKit.png(dir, n, 60, 40, android.graphics.Color.RED);
            // Each URI is backed by a supplier registered on the shadow content resolver, so every
            // open of the stream runs the supplier again.
            Uri u = Uri.parse("content://gated/" + n);
            shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(u, () -> {
                // The wait outlasts the interrupt of onDestroy's shutdownNow, as a running encode does.
                while (closed[0] && !n.equals(names[0])) try { gate.await(); break; } catch (InterruptedException ignored) {}
                try { return new FileInputStream(f); } catch (Exception e) { throw new RuntimeException(e); }
            });
            uris.add(u.toString());
        }
        android.content.Intent i = new android.content.Intent(RuntimeEnvironment.getApplication(), ImageCompressActivity.class)
                .putStringArrayListExtra(ImageCompressActivity.EXTRA_IMAGE_URIS, uris)
                .putStringArrayListExtra(ImageCompressActivity.EXTRA_IMAGE_NAMES, new ArrayList<>(Arrays.asList(names)));
        ActivityController<ImageCompressActivity> c = Robolectric.buildActivity(ImageCompressActivity.class, i).setup();
        // Lets the sheet's preview and other setup work finish before the test changes closed[0].
        ToolTestKit.idle(300);
        return c;
    }

    private static void start(ImageCompressActivity ica) {
        // Starts a batch the same way the fixture does: action button, settings sheet, then 开始压缩.
        ToolTestKit.find(ica.getWindow().getDecorView(), ExtendedFloatingActionButton.class).performClick();
        ToolTestKit.idle(100);
        ToolTestKit.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "开始压缩");
        ToolTestKit.idle(300);
    }

    /** The messages of the 压缩结果 dialogs shown so far, in order. */
    private static List<String> results() {
        List<String> out = new ArrayList<>();
        // Collects the message text of every AlertDialog that has an android.R.id.message view, in
        // the order shown. The tests treat these as the 压缩结果 dialogs.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView m = d.findViewById(android.R.id.message);
            if (d instanceof AlertDialog && m != null) out.add(m.getText().toString());
        }
        return out;
    }

    /**
     * Opens the gallery's 更多 menu dialog, clicks label inside it, and idles so the action's dialog
     * or state change is visible to the caller.
     */
    private static void moreAction(Activity gallery, String label) {
        ToolTestKit.click(gallery, "更多");
        ToolTestKit.idle(100);
        ToolTestKit.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), label);
        ToolTestKit.idle(300);
    }
}
