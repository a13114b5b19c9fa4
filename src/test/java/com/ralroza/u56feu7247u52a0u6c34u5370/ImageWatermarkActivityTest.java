/*
 * Tests ImageWatermarkActivity on the two images that CompressedPair hands off through the 图片加水印
 * history action. The first test sets text, slider, colour and position, saves both images and
 * compares each output with the compressed image it came from. Marked pixels must appear near the
 * centre and none in the top-left corner. The other tests check that whitespace-only text in tiled
 * mode still saves both images, and that image mode without a chosen logo stops with a toast and
 * offers 选择水印图片.
 */
package com.ralroza.u56feu7247u52a0u6c34u5370;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.android.material.slider.Slider;
import com.ralroza.u56feu7247u538bu7f29.CompressedPair;
import com.ralroza.utils.ToolTestKit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageWatermarkActivityTest {

    @Test
    public void textWatermarkLandsOnEachCompressedImage() throws Exception {
        CompressedPair pair = new CompressedPair();
        Intent i = pair.handOff("图片加水印");
        // The activity is built from the Intent the history action started, so it receives exactly
        // the two compressed records.
        ImageWatermarkActivity act = Robolectric.buildActivity(ImageWatermarkActivity.class, i).setup().get();
        ToolTestKit.find(act.getWindow().getDecorView(), EditText.class).setText("WMARK");
        ToolTestKit.find(act.getWindow().getDecorView(), Slider.class).setValue(25);
        ToolTestKit.click(act, "黑");
        ToolTestKit.click(act, "居中");
        // The live preview shows the first image with the mark.
        ToolTestKit.waitFor(() -> ToolTestKit.find(act.getWindow().getDecorView(), ImageView.class,
                v -> v.getDrawable() instanceof BitmapDrawable) != null);

        ToolTestKit.click(act, "保存全部");
        // Saving runs asynchronously, so the test waits for a status text starting with 已保存 2 张
        // before listing the output folder.
        ToolTestKit.waitFor(() -> ToolTestKit.findPrefix(act.getWindow().getDecorView(), "已保存 2 张") != null);
        File dir = new File(Environment.getExternalStorageDirectory(), "Download/CH工具箱/图片水印");
        File[] outs = dir.listFiles();
        assertEquals(2, outs.length);
        for (File out : outs) {
            assertTrue(out.getName(), out.getName().contains("_水印"));
            // The part of the output name before _水印 is the compressed file's base name, which
            // source() matches back to its history record.
            String base = out.getName().substring(0, out.getName().indexOf("_水印"));
            Bitmap marked = ToolTestKit.decode(out);
            // The reference is the compressed file named in the history (r[2]), not the original
            // PNG, because that is what the tool received.
            Bitmap src = ToolTestKit.decode(source(base));
            assertEquals(src.getWidth(), marked.getWidth());
            int w = src.getWidth(), h = src.getHeight();
            // Dark text pixels around the centre; the corners stay as they were.
            assertTrue(darkened(src, marked, w / 4, h / 3, 3 * w / 4, 2 * h / 3) > 20);
            assertEquals(0, darkened(src, marked, 0, 0, w / 6, h / 6));
        }
    }

    @Test
    public void tiledMarkOfOnlySpacesStillSavesEachImage() throws Exception {
        CompressedPair pair = new CompressedPair();
        ImageWatermarkActivity act = Robolectric.buildActivity(ImageWatermarkActivity.class,
                pair.handOff("图片加水印")).setup().get();
        ToolTestKit.find(act.getWindow().getDecorView(), EditText.class).setText("   ");
        ToolTestKit.click(act, "平铺");
        ToolTestKit.click(act, "保存全部");
        ToolTestKit.waitFor(() -> ToolTestKit.findPrefix(act.getWindow().getDecorView(), "已保存 2 张") != null);
    }

    @Test
    public void imageModeWithoutALogoAsksForOne() throws Exception {
        CompressedPair pair = new CompressedPair();
        ImageWatermarkActivity act = Robolectric.buildActivity(ImageWatermarkActivity.class,
                pair.handOff("图片加水印")).setup().get();
        ToolTestKit.click(act, "图片水印");
        ToolTestKit.click(act, "保存全部");
        assertEquals("请先选择水印图片", ShadowToast.getTextOfLatestToast());
        assertNotNull(ToolTestKit.findText(act.getWindow().getDecorView(), "选择水印图片"));
    }

    private static File source(String base) {
        // Matching base + "." stops base "a" from matching a file such as "ab.jpg". An unmatched
        // base fails the test with an AssertionError.
        for (String[] r : CompressedPair.records()) if (new File(r[2]).getName().startsWith(base + ".")) return new File(r[2]);
        throw new AssertionError("no record for " + base);
    }

    /** Pixels in the rectangle that got much darker from a to b. */
    private static int darkened(Bitmap a, Bitmap b, int l, int t, int r, int btm) {
        // Compares the sums of the R, G and B channels (0–765) over the half-open rectangle [l, r)
        // × [t, btm). A pixel counts when its sum falls by more than 120. For example, (200, 60,
        // 40) has sum 300 and becomes 0 under black text, a drop of 300 that counts. Small
        // per-channel encoding noise never reaches 120.
        int n = 0;
        for (int y = t; y < btm; y++)
            for (int x = l; x < r; x++) {
                int pa = a.getPixel(x, y), pb = b.getPixel(x, y);
                int sa = Color.red(pa) + Color.green(pa) + Color.blue(pa), sb = Color.red(pb) + Color.green(pb) + Color.blue(pb);
                if (sa - sb > 120) n++;
            }
        return n;
    }
}
