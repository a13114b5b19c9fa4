/*
 * Robolectric tests that write image files to the app cache, open them in ImageGalleryActivity and
 * read back the bitmap shown in a ZoomImageView. Each test builds the gallery from the Intent
 * captured after ImageGalleryActivity.open, because the launch is only recorded, not run. The raw
 * test also follows the 更多 → 转 PDF hand-off to ImageFormatConvertActivity. The show helper opens a
 * single file and waits for the decode, and two tests use it for a hand-built 16-bit RLE PSD and a
 * vector-drawable XML.
 */
package com.ralroza.u56feu5e93;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;

import com.ralroza.u56feu7247u683cu5f0fu8f6cu6362.ImageFormatConvertActivity;
import com.ralroza.utils.ToolTestKit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageGalleryActivityTest {

    @Test
    public void opensTiffRawThroughItsEmbeddedJpegAndHandsItOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File raw = new File(app.getCacheDir(), "shot.nef");
        // The raw holds a 64x48 preview with a red left half and a blue right half, plus an 8x6
        // all-green thumbnail. Showing green or 8x6 would mean the gallery picked the thumbnail.
        Files.write(raw.toPath(), ToolTestKit.tiffRaw(ToolTestKit.halves(64, 48, Color.RED, Color.BLUE),
                ToolTestKit.halves(8, 6, Color.GREEN, Color.GREEN)));
        // open only starts an Intent, so the shadow application hands it back and the test builds
        // the activity from it.
        ImageGalleryActivity.open(app, Collections.singletonList(Uri.fromFile(raw).toString()),
                Collections.singletonList("shot.nef"), 0, "RAW");
        Intent started = shadowOf(app).getNextStartedActivity();
        ImageGalleryActivity act = Robolectric.buildActivity(ImageGalleryActivity.class, started).setup().get();

        // The decode finishes later than setup, so the test waits until some page holds a
        // BitmapDrawable before it reads the bitmap.
        ToolTestKit.waitFor(() -> ToolTestKit.find(act.getWindow().getDecorView(), ZoomImageView.class,
                v -> v.getDrawable() instanceof BitmapDrawable) != null);
        Bitmap shown = ((BitmapDrawable) ToolTestKit.find(act.getWindow().getDecorView(), ZoomImageView.class,
                v -> v.getDrawable() instanceof BitmapDrawable).getDrawable()).getBitmap();
        // The full-size preview (not the green thumbnail): red left half, blue right half.
        assertEquals(64, shown.getWidth());
        assertEquals(48, shown.getHeight());
        // (10, 24) and (54, 24) sit well inside the left and right halves of the 64-pixel width.
        // The loose thresholds allow for colour drift from the embedded JPEG.
        assertTrue(Color.red(shown.getPixel(10, 24)) > 200 && Color.blue(shown.getPixel(10, 24)) < 60);
        assertTrue(Color.blue(shown.getPixel(54, 24)) > 200 && Color.red(shown.getPixel(54, 24)) < 60);

        // 更多 → 转 PDF hands the images to 格式转换.
        ToolTestKit.click(act, "更多");
        // The 更多 menu is a dialog, so the looper is run before its decor view is searched for 转
        // PDF.
        ToolTestKit.idle(100);
        ToolTestKit.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "转 PDF");
        ToolTestKit.idle(300);
        // The hand-off starts from the gallery activity, so its own shadow holds the Intent.
        Intent handOff = shadowOf(act).getNextStartedActivity();
        assertEquals(ImageFormatConvertActivity.class.getName(), handOff.getComponent().getClassName());
        assertEquals(Collections.singletonList(Uri.fromFile(raw).toString()),
                handOff.getStringArrayListExtra("extra_image_uris"));
    }

    /**
     * Opens one file with its file name as title and waits for a page whose BitmapDrawable has a
     * non-null bitmap. It returns that bitmap, so callers see only the finished decode.
     */
    private static Bitmap show(Application app, File file) {
        ImageGalleryActivity.open(app, Collections.singletonList(Uri.fromFile(file).toString()),
                Collections.singletonList(file.getName()), 0, "图片");
        ImageGalleryActivity act = Robolectric.buildActivity(ImageGalleryActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        // Until the decode ends, the page shows a BitmapDrawable without a bitmap.
        Predicate<ZoomImageView> decoded = v -> v.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) v.getDrawable()).getBitmap() != null;
        ToolTestKit.waitFor(() -> ToolTestKit.find(act.getWindow().getDecorView(), ZoomImageView.class, decoded) != null);
        return ((BitmapDrawable) ToolTestKit.find(act.getWindow().getDecorView(), ZoomImageView.class,
                decoded).getDrawable()).getBitmap();
    }

    /** An 8x2 16-bit RGB PSD without resources whose RLE composite is red left and blue right. */
    private static byte[] psd16Rle() throws Exception {
        // The standard PSD header comes first: signature, version 1, six reserved bytes, 3
        // channels, height 2, width 8, 16 bits per sample and colour mode 3 (RGB). The three empty
        // sections follow, then compression 1, which is PackBits RLE.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        o.writeBytes("8BPS");
        o.writeShort(1);
        o.write(new byte[6]);
        o.writeShort(3);
        o.writeInt(2);
        o.writeInt(8);
        o.writeShort(16);
        o.writeShort(3);
        o.writeInt(0); // colour mode data
        o.writeInt(0); // image resources
        o.writeInt(0); // layers
        o.writeShort(1);
        // 0xF9 repeats the next byte 8 times: four 16-bit samples.
        byte[][] rows = {{(byte) 0xF9, (byte) 0xFF, (byte) 0xF9, 0}, {(byte) 0xF1, 0},
                {(byte) 0xF9, 0, (byte) 0xF9, (byte) 0xFF}};
        // The RLE byte-count table comes first, one count per row per channel in channel order.
        // Each channel's two rows are identical, so every length is written twice, and the data
        // follows in the same order.
        for (byte[] row : rows) { o.writeShort(row.length); o.writeShort(row.length); }
        for (byte[] row : rows) { o.write(row); o.write(row); }
        return bytes.toByteArray();
    }

    @Test
    public void opensA16BitRlePsd() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File psd = new File(app.getCacheDir(), "deep.psd");
        Files.write(psd.toPath(), psd16Rle());
        Bitmap shown = show(app, psd);
        assertEquals(8, shown.getWidth());
        // 0xFFFF samples scale to 255 and zeros to 0, so the pixels can be compared with exact
        // colours. Red covers x 0–3 and blue covers x 4–7.
        assertEquals(Color.RED, shown.getPixel(1, 1));
        assertEquals(Color.BLUE, shown.getPixel(6, 1));
    }

    @Test
    public void previewsAVectorDrawableWithAPathBesideItsGroup() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File xml = new File(app.getCacheDir(), "icon.xml");
        // Both paths fill x 0–12 of the 24-unit viewport. The group's translateX of 12 moves the
        // red one to the right half, while the blue sibling after the group stays on the left.
        // Blue on the left therefore shows that the group transform did not leak onto the later
        // path.
        Files.writeString(xml.toPath(), "<vector xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " android:width=\"24dp\" android:height=\"24dp\" android:viewportWidth=\"24\" android:viewportHeight=\"24\">"
                + "<group android:translateX=\"12\"><path android:fillColor=\"#FF0000\" android:pathData=\"M0,0h12v24h-12z\"/></group>"
                + "<path android:fillColor=\"#0000FF\" android:pathData=\"M0,0h12v24h-12z\"/></vector>");
        Bitmap shown = show(app, xml);
        int w = shown.getWidth(), h = shown.getHeight();
        // w/4 and 3w/4 are the centres of the two halves at whatever size the preview is rendered.
        assertEquals(Color.BLUE, shown.getPixel(w / 4, h / 2));
        assertEquals(Color.RED, shown.getPixel(w * 3 / 4, h / 2));
    }
}
