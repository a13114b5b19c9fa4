package com.ralroza.u56feu7247u683cu5f0fu8f6cu6362;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;

import com.ralroza.u56feu7247u538bu7f29.CompressedPair;
import com.ralroza.utils.ToolTestKit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageFormatConvertActivityTest {

    private static File out(String sub) {
        return new File(Environment.getExternalStorageDirectory(), "Download/CH工具箱/" + sub);
    }

    private static void run(ImageFormatConvertActivity act, String target) {
        ToolTestKit.click(act, target);
        ToolTestKit.click(act, "开始转换");
        ToolTestKit.waitFor(() -> ToolTestKit.findPrefix(act.getWindow().getDecorView(), "转换完成") != null);
    }

    @Test
    public void compressedImagesBecomePngsAndATwoPagePdf() throws Exception {
        CompressedPair pair = new CompressedPair();
        Intent i = pair.handOff("格式转换");
        ImageFormatConvertActivity act = Robolectric.buildActivity(ImageFormatConvertActivity.class, i).setup().get();

        run(act, "PNG");
        File[] pngs = out("格式转换").listFiles((d, n) -> n.endsWith(".png"));
        assertEquals(2, pngs.length);
        for (File png : pngs) {
            Bitmap b = ToolTestKit.decode(png);
            Bitmap src = ToolTestKit.decode(png.getName().startsWith("a") ? pair.a : pair.b);
            assertEquals(src.getWidth(), b.getWidth());
            assertEquals(src.getHeight(), b.getHeight());
        }

        run(act, "PDF");
        File[] pdfs = out("格式转换").listFiles((d, n) -> n.endsWith(".pdf"));
        assertEquals(1, pdfs.length);
        byte[] pdf = Files.readAllBytes(pdfs[0].toPath());
        String text = new String(pdf, StandardCharsets.ISO_8859_1);
        assertTrue(text.startsWith("%PDF-"));
        assertTrue(text.contains("/Count 2"));
        assertEquals(2, count(text, "/Type /Page "));
        // Each page's image is a JPEG stream that decodes to the compressed image's size.
        List<String> sizes = new ArrayList<>();
        for (int at = text.indexOf("/DCTDecode"); at >= 0; at = text.indexOf("/DCTDecode", at + 1)) {
            int start = text.indexOf("stream\n", at) + 7;
            int len = Integer.parseInt(text.substring(text.indexOf("/Length ", at) + 8, text.indexOf(" >>", at)));
            Bitmap img = BitmapFactory.decodeByteArray(pdf, start, len);
            sizes.add(img.getWidth() + "x" + img.getHeight());
        }
        sizes.sort(null);
        assertEquals(Arrays.asList("120x160", "160x120"), sizes);
    }

    @Test
    public void rawInputsDecodeThroughRawDecoderOrShowItsError() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File good = new File(dir, "shot.dng");
        Files.write(good.toPath(), ToolTestKit.tiffRaw(ToolTestKit.halves(64, 48, Color.RED, Color.BLUE),
                ToolTestKit.halves(8, 6, Color.GREEN, Color.GREEN)));
        File bad = new File(dir, "broken.nef");
        Files.write(bad.toPath(), "not a raw file".getBytes(StandardCharsets.US_ASCII));
        ArrayList<String> uris = new ArrayList<>(Arrays.asList(Uri.fromFile(good).toString(), Uri.fromFile(bad).toString()));
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ImageFormatConvertActivity.class)
                .putStringArrayListExtra("extra_image_uris", uris);
        ImageFormatConvertActivity act = Robolectric.buildActivity(ImageFormatConvertActivity.class, i).setup().get();

        run(act, "JPG");
        File jpg = new File(Environment.getExternalStorageDirectory(), "Download/CH工具箱/RAW格式转换/shot.jpg");
        Bitmap b = ToolTestKit.decode(jpg);
        // The full-size preview, not the thumbnail, with its left half red and right half blue.
        assertEquals(64, b.getWidth());
        assertEquals(48, b.getHeight());
        assertTrue(Color.red(b.getPixel(10, 24)) > 200 && Color.blue(b.getPixel(10, 24)) < 60);
        assertTrue(Color.blue(b.getPixel(54, 24)) > 200 && Color.red(b.getPixel(54, 24)) < 60);
        assertNotNull(ToolTestKit.findPrefix(act.getWindow().getDecorView(), "RAW 解码失败：openBuffer 失败"));
    }

    private static int count(String s, String sub) {
        int n = 0;
        for (int at = s.indexOf(sub); at >= 0; at = s.indexOf(sub, at + 1)) n++;
        return n;
    }
}
