/*
 * Drives SvgConvertActivity end to end. Each test writes SVG files into the cache, answers the
 * document picker with their file URIs as ClipData, then taps a format and 开始转换 and waits for a
 * "完成 " status. After that it reads the output, named after the source with a new extension, from
 * the tool's download folder. The tests cover XML, PNG and JPG output of a half-red image, the
 * message for a file with no svg element, and the fill colour rules in XML.
 */
package com.ralroza.svgu8f6cu6362;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;

import com.ralroza.utils.ToolTestKit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SvgConvertActivityTest {

    /**
     * One path fills x 0 to 12 of a 24-wide viewBox, so the left half is red and the right half is
     * empty.
     */
    private static final String HALF_RED = "<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 24 24\">"
            + "<path d=\"M0 0H12V24H0Z\" fill=\"rgba(255,0,0,1)\"/></svg>";

    private static File out(String name) {
        return new File(Environment.getExternalStorageDirectory(), "Download/CH工具箱/SVG转换/" + name);
    }

    private static void convert(SvgConvertActivity act, String format) {
        ToolTestKit.click(act, format);
        ToolTestKit.click(act, "开始转换");
        // Both the format and start taps must come before this wait, which polls for any text that
        // starts with "完成 ".
        ToolTestKit.waitFor(() -> ToolTestKit.findPrefix(act.getWindow().getDecorView(), "完成 ") != null);
    }

    @Test
    public void convertsPickedSvgToXmlPngAndJpg() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File good = new File(dir, "half.svg");
        Files.write(good.toPath(), HALF_RED.getBytes(StandardCharsets.UTF_8));
        File bad = new File(dir, "plain.svg");
        Files.write(bad.toPath(), "<note><to>nobody</to></note>".getBytes(StandardCharsets.UTF_8));
        SvgConvertActivity act = Robolectric.buildActivity(SvgConvertActivity.class).setup().get();

        // Answer the document picker with both files.
        ToolTestKit.click(act, "选择 SVG 文件");
        // The picker request has to be taken first, so that receiveResult can answer that exact
        // request.
        ShadowActivity.IntentForResult pick = shadowOf(act).getNextStartedActivityForResult();
        // Both files go into one ClipData: the first as the clip's item and the second as an added
        // item.
        ClipData clip = ClipData.newRawUri(null, Uri.fromFile(good));
        clip.addItem(new ClipData.Item(Uri.fromFile(bad)));
        Intent result = new Intent();
        result.setClipData(clip);
        shadowOf(act).receiveResult(pick.intent, Activity.RESULT_OK, result);
        // Idling lets the activity take in the picked files before a format is chosen.
        ToolTestKit.idle(100);

        convert(act, "XML");
        String xml = new String(Files.readAllBytes(out("half.xml").toPath()), StandardCharsets.UTF_8);
        assertTrue(xml, xml.contains("<vector"));
        // rgba()'s alpha of 1 is fully opaque.
        assertTrue(xml, xml.contains("android:fillColor=\"#FFFF0000\""));
        assertTrue(xml, xml.contains("android:pathData=\"M0 0H12V24H0Z\""));
        // A file without <svg> gets the converter's message instead of a result.
        assertNotNull(ToolTestKit.findText(act.getWindow().getDecorView(), "失败：未找到 <svg>"));
        // The bad file writes no XML at all, not even an empty one.
        assertTrue(!out("plain.xml").exists());

        // "96" sets the output width. At 96 px over a 24-unit viewBox the scale is 4, so the red
        // half covers x 0 to 47: x=20 is red and x=76 is transparent.
        ToolTestKit.click(act, "96");
        convert(act, "PNG");
        Bitmap png = ToolTestKit.decode(out("half.png"));
        assertEquals(96, png.getWidth());
        assertEquals(Color.RED, png.getPixel(20, 48));
        assertEquals(0, Color.alpha(png.getPixel(76, 48)));

        // JPEG has no alpha, so the empty half comes out near white; the thresholds allow for
        // compression error.
        convert(act, "JPG");
        Bitmap jpg = ToolTestKit.decode(out("half.jpg"));
        assertTrue(Color.red(jpg.getPixel(20, 48)) > 230 && Color.green(jpg.getPixel(20, 48)) < 30);
        assertTrue(Color.green(jpg.getPixel(76, 48)) > 240 && Color.blue(jpg.getPixel(76, 48)) > 240);
        // The file without svg fails for the bitmap formats too.
        assertTrue(!out("plain.png").exists() && !out("plain.jpg").exists());
    }

    @Test
    public void xmlFillIsBlackByDefaultAndStyleBeatsAttribute() throws Exception {
        File svg = new File(RuntimeEnvironment.getApplication().getCacheDir(), "fills.svg");
        // The first path sets no fill; the second sets both a red fill attribute and a blue inline
        // style.
        Files.write(svg.toPath(), ("<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 24 24\">"
                + "<path d=\"M0 0H12V24H0Z\"/><path d=\"M12 0H24V24H12Z\" fill=\"red\" style=\"fill:blue\"/></svg>")
                .getBytes(StandardCharsets.UTF_8));
        SvgConvertActivity act = Robolectric.buildActivity(SvgConvertActivity.class).setup().get();
        ToolTestKit.click(act, "选择 SVG 文件");
        ShadowActivity.IntentForResult pick = shadowOf(act).getNextStartedActivityForResult();
        Intent result = new Intent();
        result.setClipData(ClipData.newRawUri(null, Uri.fromFile(svg)));
        shadowOf(act).receiveResult(pick.intent, Activity.RESULT_OK, result);
        ToolTestKit.idle(100);

        convert(act, "XML");
        String xml = new String(Files.readAllBytes(out("fills.xml").toPath()), StandardCharsets.UTF_8);
        // No fill anywhere is black; an inline style fill wins over the fill attribute.
        assertTrue(xml, xml.contains("android:fillColor=\"#FF000000\"\n        android:pathData=\"M0 0H12V24H0Z\""));
        assertTrue(xml, xml.contains("android:fillColor=\"#FF0000FF\"\n        android:pathData=\"M12 0H24V24H12Z\""));
    }
}
