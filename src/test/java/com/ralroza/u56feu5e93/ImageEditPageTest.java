/*
 * Exercises ImageEditPage inside ImageGalleryActivity. openEditor writes a 120×90 red/blue PNG to
 * the cache and opens it in the gallery, then waits for a bitmap in the ZoomImageView. It taps 编辑
 * and waits for an editor holding an ImageView with a 120-wide bitmap. The tests then use tools
 * and the back key, and check the editor image's matrix or that the page is still attached. Each
 * waitFor and idle gives decoding and animations time to finish before the next step.
 */
package com.ralroza.u56feu5e93;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.card.MaterialCardView;

import com.ralroza.utils.ToolTestKit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageEditPageTest {

    /**
     * Set before openGallery, which builds the gallery intent from this file.
     */
    private File source;
    private ImageGalleryActivity gallery;

    /** Opens a red|blue image in the gallery and its editor; returns the editor. */
    private ImageEditPage openEditor() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        source = ToolTestKit.save(ToolTestKit.halves(120, 90, Color.RED, Color.BLUE),
                new File(app.getCacheDir(), "edit"), "photo.png", Bitmap.CompressFormat.PNG);
        openGallery(app);
        // Editing is only tapped once the gallery has a decoded bitmap to hand over.
        ToolTestKit.waitFor(() -> ToolTestKit.find(gallery.getWindow().getDecorView(), ZoomImageView.class,
                v -> v.getDrawable() instanceof BitmapDrawable) != null);
        ToolTestKit.click(gallery, "编辑");
        ToolTestKit.waitFor(() -> editor() != null && editorImage() != null);
        ToolTestKit.idle(1000);
        return editor();
    }

    private void openGallery(Application app) {
        // open starts an activity through the application, so its intent is taken from the
        // application shadow and built by hand; the order of these two steps matters.
        ImageGalleryActivity.open(app, Collections.singletonList(Uri.fromFile(source).toString()),
                Collections.singletonList(source.getName()), 0, "图片");
        gallery = Robolectric.buildActivity(ImageGalleryActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
    }

    /** The i-th button of the top bar's tool row: ratio, rotate, mirror, filter, crop. */
    private static View toolButton(ImageEditPage page, int i) {
        // Matches the only row shape with five children, a card at both ends.
        return ToolTestKit.find(page, LinearLayout.class, r -> r.getChildCount() == 5
                && r.getChildAt(0) instanceof MaterialCardView && r.getChildAt(4) instanceof MaterialCardView)
                .getChildAt(i);
    }

    private ImageEditPage editor() {
        return ToolTestKit.find(gallery.getWindow().getDecorView(), ImageEditPage.class);
    }

    private ImageView editorImage() {
        // Width 120 picks the edited image and not some icon.
        return ToolTestKit.find(editor(), ImageView.class, v -> v.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) v.getDrawable()).getBitmap().getWidth() == 120);
    }

    /**
     * A non-zero x-skew in the image matrix shows that straightening was applied to the view.
     */
    private static float skew(ImageView iv) {
        float[] m = new float[9];
        iv.getImageMatrix().getValues(m);
        return m[Matrix.MSKEW_X];
    }

    @Test
    public void cancellingAStraightenLeavesTheImageUnrotated() throws Exception {
        ImageEditPage page = openEditor();
        ToolTestKit.click(page, "拉直");
        ToolTestKit.idle(500);
        // Matched by simple class name.
        View ruler = ToolTestKit.find(page, View.class, v -> v.getClass().getSimpleName().equals("RulerView"));
        long t = SystemClock.uptimeMillis();
        // Presses at the ruler's centre and drags 40 px to the right over 100 ms.
        float y = ruler.getHeight() / 2f, x = ruler.getWidth() / 2f;
        ruler.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        ruler.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + 40, y, 0));
        ruler.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + 40, y, 0));
        ToolTestKit.idle(500);
        assertNotEquals(0f, skew(editorImage()), 1e-3f);

        // Back cancels the straighten, so the skew must return to 0.
        gallery.onBackPressed();
        ToolTestKit.idle(1000);
        assertEquals(0f, skew(editorImage()), 1e-3f);
    }

    @Test
    public void cropButtonWhileAdjustingKeepsTheImageWhereItWas() throws Exception {
        ImageEditPage page = openEditor();
        ImageView iv = editorImage();
        // Copied so that later changes to the view's matrix cannot alter the baseline.
        Matrix before = new Matrix(iv.getImageMatrix());
        ((View) ToolTestKit.find(page, TextView.class, t -> "调整".contentEquals(t.getText())
                && ((View) t.getParent()).hasOnClickListeners()).getParent()).performClick();
        ToolTestKit.click(page, "亮度");
        ToolTestKit.idle(500);
        // Index 4 is crop, tapped while the brightness slider is open.
        toolButton(page, 4).performClick();
        ToolTestKit.idle(500);

        // Back cancels the crop (or the adjust panel); the image returns to its fitted place.
        gallery.onBackPressed();
        ToolTestKit.idle(1000);
        // Matrix.equals compares all nine values.
        assertEquals(before, iv.getImageMatrix());
    }

    @Test
    public void freeRatioOnAnImageThatFailedToLoadDoesNotCrash() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        source = new File(app.getCacheDir(), "broken.png");
        // Four bytes that no decoder accepts, so the editor opens without a bitmap; for that
        // reason the test idles instead of waiting for an image.
        Files.write(source.toPath(), new byte[] {1, 2, 3, 4});
        openGallery(app);
        ToolTestKit.idle(1000);
        ToolTestKit.click(gallery, "编辑");
        ToolTestKit.waitFor(() -> editor() != null);
        ToolTestKit.idle(1000);

        // Opens the ratio dialog and picks its first entry.
        toolButton(editor(), 0).performClick();
        ToolTestKit.idle(100);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        ToolTestKit.idle(500);
        // Still attached means the page was not torn down by a failure.
        assertTrue(editor().isAttachedToWindow());
    }
}
