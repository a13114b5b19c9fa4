/*
 * Opens each text and code tool Activity, types into its fields, clicks its buttons by label and
 * checks the visible texts. The helpers flatten the view tree depth-first, so every index and
 * every neighbour lookup follows layout order. The barcode and QR checks compare the drawn output
 * against ZXing's own encoder and decoder.
 */
package com.ralroza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.oned.EAN13Writer;
import com.google.zxing.qrcode.QRCodeReader;
import com.ralroza.u4e8cu7ef4u7801.QrCodeActivity;
import com.ralroza.u6469u65afu5bc6u7801.MorseActivity;
import com.ralroza.u6587u672cu52a0u5bc6.TextEncryptionActivity;
import com.ralroza.u6587u672cu53bbu91cd.TextDeduplicationActivity;
import com.ralroza.u6587u672cu5bf9u6bd4.TextCompareActivity;
import com.ralroza.u6587u672cu7edfu8ba1.TextStatisticsActivity;
import com.ralroza.u6761u5f62u7801.BarcodeActivity;
import com.ralroza.u6761u5f62u7801.BarcodeView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextToolsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private <T extends Activity> T open(Class<T> cls) {
        // setup() runs the lifecycle to resumed, and the idle runs anything the Activity posted
        // while starting.
        T a = Robolectric.buildActivity(cls, new Intent(app, cls)).setup().get();
        ShadowLooper.idleMainLooper();
        return a;
    }

    private static void collect(View v, List<View> out) {
        // Preorder: each parent comes before its children, which is the order every lookup below
        // relies on.
        out.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    private static List<View> views(Activity a) {
        List<View> all = new ArrayList<>();
        collect(a.getWindow().getDecorView(), all);
        return all;
    }

    private static List<String> texts(Activity a) {
        List<String> t = new ArrayList<>();
        // EditText is a TextView subclass, so it is excluded to keep typed input out of labels and
        // results.
        for (View v : views(a)) if (v instanceof TextView && !(v instanceof EditText)) t.add(((TextView) v).getText().toString());
        return t;
    }

    private static String screen(Activity a) {
        // The "|" join lets a test check that texts are adjacent, as in "|SOS|".
        return String.join("|", texts(a));
    }

    private static void click(Activity a, String text) {
        for (View v : views(a))
            if (v instanceof TextView && !(v instanceof EditText) && text.contentEquals(((TextView) v).getText())) {
                v.performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        // The failure message lists the whole screen, which shows what was there instead.
        throw new AssertionError("no " + text + " in " + screen(a));
    }

    private static EditText field(Activity a, int index) {
        int i = 0;
        // i++ compares before incrementing, so index 0 is the first EditText in tree order.
        for (View v : views(a)) if (v instanceof EditText && i++ == index) return (EditText) v;
        throw new AssertionError("no field " + index);
    }

    private static void type(Activity a, int index, String text) {
        field(a, index).setText(text);
        // Idles because the screens may react to text changes, and the statistics check reads
        // results with no click.
        ShadowLooper.idleMainLooper();
    }

    /** The value shown right after a row's name. */
    private static String row(Activity a, String name) {
        List<String> t = texts(a);
        // Relies on each value sitting directly after its label in tree order.
        return t.get(t.indexOf(name) + 1);
    }

    @Test
    public void statisticsCountsMixedTextLive() {
        TextStatisticsActivity a = open(TextStatisticsActivity.class);
        // 19 characters in total: "你好", ", ", "World", a space, "123", "!", two newlines and
        // "第二段". Removing two spaces and two newlines leaves 15.
        type(a, 0, "你好, World 123!\n\n第二段");
        String[][] expected = {{"总字符", "19"}, {"不含空白字符", "15"}, {"汉字", "5"}, {"字母", "5"}, {"数字", "3"},
                {"标点", "2"}, {"空格", "2"}, {"行数", "3"}, {"段落", "2"}, {"字词", "7"}};
        for (String[] e : expected) assertEquals(e[0], e[1], row(a, e[0]));
        // The full-width "。" counts as the only punctuation mark, and without a newline there is
        // one line.
        type(a, 0, "one two。");
        assertEquals("2", row(a, "字词"));
        assertEquals("1", row(a, "标点"));
        assertEquals("1", row(a, "行数"));
    }

    @Test
    public void deduplicationKeepsFirstOfEachWithOptions() {
        TextDeduplicationActivity a = open(TextDeduplicationActivity.class);
        // Five lines, of which only the last "apple" is an exact repeat; "Apple", " apple " and
        // the empty line all differ.
        type(a, 0, "apple\nApple\n apple \n\napple");
        click(a, "去重");
        // With no options, 4 of the 5 lines remain; the kept empty line leaves a trailing newline.
        assertTrue(screen(a), screen(a).contains("保留 4 行，删除 1 行|apple\nApple\n apple \n"));
        // Each click toggles an option. With case ignored, spaces trimmed and blank lines dropped,
        // all lines collapse into the first "apple".
        click(a, "忽略大小写");
        click(a, "去除首尾空格");
        click(a, "删除空行");
        click(a, "去重");
        assertTrue(screen(a), screen(a).contains("保留 1 行，删除 4 行|apple|"));
    }

    @Test
    public void encryptionRoundTripsAndRefusesWrongPassword() {
        TextEncryptionActivity a = open(TextEncryptionActivity.class);
        type(a, 0, "秘密 message");
        type(a, 1, "pw1");
        click(a, "加密");
        // The result is read as the text just before the "复制结果" button.
        String cipher = texts(a).get(texts(a).indexOf("复制结果") - 1);
        assertNotEquals("秘密 message", cipher);
        type(a, 0, cipher);
        click(a, "解密");
        assertTrue(screen(a), screen(a).contains("|秘密 message|"));
        // Changing the password must make decryption fail with a message rather than produce
        // garbage text.
        type(a, 1, "pw2");
        click(a, "解密");
        assertTrue(screen(a), screen(a).contains("解密失败：密码错误或密文已损坏"));
    }

    @Test
    public void compareMarksTheChangedLine() {
        TextCompareActivity a = open(TextCompareActivity.class);
        type(a, 0, "a\nb\nc");
        type(a, 1, "a\nB\nc");
        click(a, "对比");
        // A changed line shows as "- " for the old line and "+ " for the new one; unchanged lines
        // are indented by two spaces.
        assertTrue(screen(a), screen(a).contains("新增 1 行，删除 1 行，相同 2 行|  a\n- b\n+ B\n  c"));
        type(a, 1, "a\nb\nc");
        click(a, "对比");
        assertTrue(screen(a), screen(a).contains("两段文本完全相同"));
    }

    @Test
    public void morseConvertsBothWaysAndVibratesThePattern() {
        MorseActivity a = open(MorseActivity.class);
        type(a, 0, "SOS");
        click(a, "文本→摩斯");
        assertTrue(screen(a), screen(a).contains("|... --- ...|"));
        // Letters are split by spaces and words by "/", giving "SOS AB".
        type(a, 0, "... --- ... / .- -...");
        click(a, "摩斯→文本");
        assertTrue(screen(a), screen(a).contains("|SOS AB|"));
        type(a, 0, "SOS");
        click(a, "文本→摩斯");
        click(a, "振动");
        click(a, "播放");
        // 1200 ms / 15 wpm = 80 ms per dot unit.
        long u = 80; // 15 words per minute
        // Off and on times alternate, starting with a 0 ms delay. S is dot, gap, dot, gap, dot (u
        // each), the 3u gaps separate letters, and O uses three 3u dashes. There is no gap after
        // the last dot.
        assertArrayEquals(new long[]{0, u, u, u, u, u, 3 * u, 3 * u, u, 3 * u, u, 3 * u, 3 * u, u, u, u, u, u},
                shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());
    }

    @Test
    public void morseDecodedFromMiddleDotsAndLongDashesPlaysTheSamePattern() {
        MorseActivity a = open(MorseActivity.class);
        // Middle dots and long dashes must be read as dots and dashes.
        type(a, 0, "··· ——— ···");
        click(a, "摩斯→文本");
        assertTrue(screen(a), screen(a).contains("|SOS|"));
        click(a, "振动");
        click(a, "播放");
        long u = 80; // 15 words per minute
        assertArrayEquals(new long[]{0, u, u, u, u, u, 3 * u, 3 * u, u, 3 * u, u, 3 * u, 3 * u, u, u, u, u, u},
                shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());
    }

    private static String drawn(Activity a, String field) throws Exception {
        for (View v : views(a))
            if (v instanceof BarcodeView) {
                // Reads the view's private String field of that name by reflection, since the view
                // exposes no getter for it.
                Field f = BarcodeView.class.getDeclaredField(field);
                f.setAccessible(true);
                return (String) f.get(v);
            }
        throw new AssertionError("no BarcodeView");
    }

    private static String bits(boolean[] code) {
        StringBuilder sb = new StringBuilder();
        // Turns ZXing's module array into the same '1'/'0' string the view holds in "modules".
        for (boolean b : code) sb.append(b ? '1' : '0');
        return sb.toString();
    }

    @Test
    public void barcodeEncodesEan13AndCode128AndChecksRules() throws Exception {
        // Mode 2 with dark theme; the pixel check below needs the bars on white even so.
        Theme.setThemeMode(app, 2); // 深色
        BarcodeActivity a = open(BarcodeActivity.class);
        click(a, "EAN-13");
        type(a, 0, "590123412345");
        assertEquals(bits(new EAN13Writer().encode("590123412345")), drawn(a, "modules"));
        // The check digit is appended. Weights 1,3,1,3… over 590123412345 sum to 83, and (10 − 83
        // mod 10) mod 10 = 7.
        assertEquals("5901234123457", drawn(a, "displayText"));
        View root = a.getWindow().getDecorView(), bars = null;
        for (View v : views(a)) if (v instanceof BarcodeView) bars = v;
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        int[] at = new int[2];
        bars.getLocationInWindow(at);
        // Samples 2 pixels inside the view's top-left corner, in window coordinates, on a capture
        // of the whole window.
        assertEquals("the bars stand on white", Color.WHITE, shot.getPixel(at[0] + 2, at[1] + 2));
        // A thirteenth digit of 8 disagrees with the computed check digit 7.
        type(a, 0, "5901234123458");
        assertTrue(screen(a), screen(a).contains("校验位不正确"));
        // An invalid input clears the modules string to empty.
        assertEquals("", drawn(a, "modules"));
        type(a, 0, "59012abc");
        assertTrue(screen(a), screen(a).contains("EAN-13 需要 12 或 13 位数字"));
        click(a, "Code128");
        type(a, 0, "Hello-128");
        assertEquals(bits(new Code128Writer().encode("Hello-128")), drawn(a, "modules"));
        click(a, "UPC-A");
        type(a, 0, "03600029145");
        // Odd positions of 03600029145 sum to 14, times 3 is 42; even positions add 16, making 58,
        // so the check digit is 2.
        assertEquals("036000291452", drawn(a, "displayText"));
    }

    @Test
    public void qrCodeDecodesBackToTheText() throws Exception {
        QrCodeActivity a = open(QrCodeActivity.class);
        click(a, "生成");
        // Generating with empty input shows a prompt instead of a code.
        assertTrue(screen(a), screen(a).contains("请输入要生成二维码的内容"));
        type(a, 0, "二维码 https://example.com/?q=1");
        click(a, "深蓝");
        click(a, "生成");
        ImageView iv = null;
        // Keeps the last ImageView in tree order that holds a bitmap, which is the generated code.
        for (View v : views(a)) if (v instanceof ImageView && ((ImageView) v).getDrawable() instanceof BitmapDrawable) iv = (ImageView) v;
        Bitmap bmp = ((BitmapDrawable) iv.getDrawable()).getBitmap();
        assertEquals(512, bmp.getWidth());
        int[] px = new int[bmp.getWidth() * bmp.getHeight()];
        bmp.getPixels(px, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        // ZXing reads luminance from the ARGB pixels, so the dark blue foreground must still
        // binarise to a readable code.
        BinaryBitmap bb = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(bmp.getWidth(), bmp.getHeight(), px)));
        assertEquals("二维码 https://example.com/?q=1", new QRCodeReader().decode(bb).getText());
    }
}
