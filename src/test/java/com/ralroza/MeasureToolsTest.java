/*
 * Drives each measuring screen under Robolectric. Fake sensors are registered on the application's
 * SensorManager before an activity opens, readings are pushed to the listeners, and the visible
 * text is then checked. Every helper that delivers input idles the main looper afterwards, so
 * updates the activities post land before the assertions read the screen. Screen text is gathered
 * depth-first from the window's view tree and joined with "|". Drawn text is captured by canvases
 * that record calls instead of painting. The decibel test reads from a synthetic audio source,
 * which an @After hook removes after every test.
 */
package com.ralroza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralroza.u5206u8d1du4eea.DecibelActivity;
import com.ralroza.u5761u5ea6u4eea.SlopeActivity;
import com.ralroza.u6307u5357u9488.CompassActivity;
import com.ralroza.u6c34u5e73u4eea.LevelActivity;
import com.ralroza.u6d4bu5149u4eea.LightActivity;
import com.ralroza.u76f4u5c3a.RulerActivity;
import com.ralroza.u76f4u5c3a.RulerView;
import com.ralroza.u91cfu89d2u5668.ProtractorActivity;
import com.ralroza.u91cfu89d2u5668.ProtractorView;
import com.ralroza.u91d1u5c5eu63a2u6d4bu4eea.MetalDetectorActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class MeasureToolsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Sensors are added to the shadow of this application-level manager, and each test adds them
     * before opening its activity so they exist while the screen starts.
     */
    private final SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);

    @After
    public void clearAudio() {
        // The audio source is held statically by ShadowAudioRecord, so clearing it stops one
        // test's fake microphone from feeding the next.
        ShadowAudioRecord.clearSource();
    }

    /**
     * Builds the activity from an explicit intent with any extras (null means none) and brings it
     * to the resumed, visible state with setup(). It then drains the main looper so work posted
     * during startup has already run.
     */
    private <T extends Activity> T open(Class<T> cls, Intent extras) {
        Intent intent = new Intent(app, cls);
        if (extras != null) intent.putExtras(extras);
        T a = Robolectric.buildActivity(cls, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return a;
    }

    private Sensor addSensor(int type) {
        Sensor s = ShadowSensor.newInstance(type);
        shadowOf(sm).addSensor(s);
        return s;
    }

    private void feed(Sensor s, float... values) {
        // Delivers one event with these raw axis values to the listeners of s, then idles the
        // looper so the next screen() call sees the posted UI update.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(s, values).build(), s);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Appends v's text, then that of all descendants depth-first in child order; the same list is
     * filled and returned so every recursive call shares it.
     */
    private static List<String> texts(View v, List<String> out) {
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    private static String screen(Activity a) {
        // The "|" separator marks where one TextView ends and the next begins, so a test can match
        // a text that must end a view.
        return String.join("|", texts(a.getWindow().getDecorView(), new ArrayList<>()));
    }

    /**
     * Returns the first instance of cls, checking v itself before its children depth-first;
     * returns null when nothing matches.
     */
    private static <V extends View> V find(View v, Class<V> cls) {
        if (cls.isInstance(v)) return cls.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                V f = find(((ViewGroup) v).getChildAt(i), cls);
                if (f != null) return f;
            }
        return null;
    }

    /**
     * Matches a TextView only when its whole text equals the argument; a miss fails the test and
     * puts the full screen text in the message.
     */
    private static View byText(Activity a, String text) {
        List<View> all = new ArrayList<>();
        collect(a.getWindow().getDecorView(), all);
        for (View v : all) if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        throw new AssertionError("no view with text " + text + " in " + screen(a));
    }

    /**
     * Pre-order flattening: each parent is added before its children.
     */
    private static void collect(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    /**
     * Builds a single-pointer event whose down time and event time are both now and dispatches it
     * straight to v; it is recycled because it was taken from the pool.
     */
    private static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /**
     * Component of standard gravity for a tilt of deg degrees, using sine when sin is true and
     * cosine otherwise; for 30° these are about 4.90 and 8.49 m/s².
     */
    private static float g(double deg, boolean sin) {
        return (float) (SensorManager.GRAVITY_EARTH * (sin ? Math.sin(Math.toRadians(deg)) : Math.cos(Math.toRadians(deg))));
    }

    @Test
    public void compassStartsFromCardHeadingThenFollowsSensors() {
        Sensor acc = addSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor mag = addSensor(Sensor.TYPE_MAGNETIC_FIELD);
        Intent extras = new Intent().putExtra("extra_initial_azimuth", 123f);
        CompassActivity a = open(CompassActivity.class, extras);
        // No sensor event has arrived yet, so the 123° comes from the intent extra alone.
        assertTrue(screen(a), screen(a).contains("东南 123°"));

        // Gravity straight along z stands for a phone lying flat, so the heading depends only on
        // the magnetic vector fed next.
        feed(acc, 0f, 0f, 9.81f);
        feed(mag, 0f, 22f, -40f);          // field ahead of the top edge: facing north
        assertTrue(screen(a), screen(a).contains("北 0°"));
        feed(mag, 22f, 0f, -40f);          // north lies to the right: facing west
        assertTrue(screen(a), screen(a).contains("西 270°"));
        feed(mag, 0.05f, 22f, -40f);       // 359.9° shows as 0°, never 360°
        assertTrue(screen(a), screen(a).contains("北 0°"));
    }

    @Test
    public void compassWithoutAccelerometerSaysSo() {
        addSensor(Sensor.TYPE_MAGNETIC_FIELD);
        CompassActivity a = open(CompassActivity.class, null);
        // Only the magnetic sensor exists, so the screen reports the missing accelerometer instead
        // of a heading.
        assertTrue(screen(a), screen(a).contains("此设备没有加速度传感器"));
    }

    @Test
    public void compassCardShowsHeadingBelow360AndOpensCompassFromIt() {
        Sensor acc = addSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor mag = addSensor(Sensor.TYPE_MAGNETIC_FIELD);
        // The card must be registered before its factory is looked up under "compass.main";
        // hosting it in a plain Activity lets the test see which activity it starts.
        com.ralroza.u6307u5357u9488.CompassWidgetProvider.registerAsWidgetProvider();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        View card = com.ralroza.u90e8u4ef6.WidgetRegistry.get().get("compass.main").factory.create(host, null);
        host.setContentView(card);
        ShadowLooper.idleMainLooper();
        feed(acc, 0f, 0f, 9.81f);
        feed(mag, 22f, 0f, -40f);
        // The card puts two spaces between direction and degrees, unlike the activity's single
        // space.
        assertTrue(screen(host), screen(host).contains("西  270°"));
        feed(mag, 0.05f, 22f, -40f);       // 359.9°
        assertTrue(screen(host), screen(host).contains("北  0°"));
        // Clicking starts CompassActivity with the last heading as the extra. The label shows 0°,
        // but the extra keeps about 359.9, checked within 0.1.
        card.performClick();
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(CompassActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(359.9f, started.getFloatExtra("extra_initial_azimuth", 0f), 0.1f);
    }

    @Test
    public void decibelAsksForMicrophoneWhenNotGranted() {
        DecibelActivity a = open(DecibelActivity.class, null);
        // Without RECORD_AUDIO granted, the screen first requests exactly that permission and
        // shows a notice in place of readings.
        assertTrue(shadowOf(a).getLastRequestedPermission().requestedPermissions[0].equals(Manifest.permission.RECORD_AUDIO));
        assertTrue(screen(a), screen(a).contains("需要麦克风权限"));
    }

    @Test
    public void decibelShowsCurrentMinAverageMax() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // 3277 / 32767 is about 0.1. The later value, 328, is a tenth of that, and the screen is
        // expected to read 20 dB lower, going from 70.0 to 50.0.
        AtomicInteger amp = new AtomicInteger(3277);   // 0.1 of full scale: 70 dB
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buf, int off, int size, boolean blocking) {
                // Each read sleeps 5 ms so the recording loop does not spin. It fills a square
                // wave of +amp and -amp, so every sample has magnitude amp.
                try { Thread.sleep(5); } catch (InterruptedException ignored) {}
                for (int i = 0; i < size; i++) buf[off + i] = (short) (i % 2 == 0 ? amp.get() : -amp.get());
                return size;
            }
        });
        org.robolectric.android.controller.ActivityController<DecibelActivity> c = Robolectric.buildActivity(
                DecibelActivity.class, new Intent(app, DecibelActivity.class).putExtra("extra_from_widget", true)).setup();
        DecibelActivity a = c.get();
        // Readings come from the recording thread, so the text is polled rather than checked once.
        waitFor(a, "70.0 dB");
        amp.set(328);                                    // 0.01 of full scale: 50 dB
        waitFor(a, "50.0 dB");
        String s = screen(a);
        // Min and max keep both levels seen: 50.0 from the quiet phase and 70.0 from the first
        // one.
        assertTrue(s, s.contains("最小 50.0") && s.contains("最大 70.0"));
        c.pause();                                       // the microphone is let go
        // The activity's audioRecord field is read by reflection and must be null once paused.
        assertEquals(null, readField(a, "audioRecord"));
    }

    private static Object readField(Object o, String name) throws Exception {
        // getDeclaredField finds only fields declared on the runtime class itself, not inherited
        // ones.
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static void waitFor(Activity a, String text) throws InterruptedException {
        // Tries up to 200 rounds of 10 ms, about 2 s, idling the main looper each round so updates
        // posted from other threads are applied. The final assert fails with the whole screen
        // text.
        for (int i = 0; i < 200 && !screen(a).contains(text); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(screen(a), screen(a).contains(text));
    }

    /**
     * Records every string passed to this drawText overload instead of painting it; other drawText
     * overloads are not recorded. The 400×800 bitmap only supplies a surface.
     */
    static class TextCanvas extends Canvas {
        final List<String> drawn = new ArrayList<>();
        TextCanvas() { super(Bitmap.createBitmap(400, 800, Bitmap.Config.ARGB_8888)); }
        @Override public void drawText(String text, float x, float y, Paint paint) { drawn.add(text); }
    }

    @Test
    public void rulerSwitchesUnitKeepsItAndReadsTheIndicator() {
        RulerActivity a = open(RulerActivity.class, null);
        RulerView ruler = find(a.getWindow().getDecorView(), RulerView.class);
        // Touch x is in view coordinates, so a left edge at 0 makes x the distance from the
        // screen's left edge.
        assertEquals(0, ruler.getLeft());
        float density = app.getResources().getDisplayMetrics().density;
        // 62.992126 is 160 / 2.54, the dp count in one centimetre, since a dp is 1/160 inch;
        // multiplied by 2 and by density, it gives the pixels for 2 cm.
        float x = 2 * 62.992126f * density;                       // 2 cm from the left edge
        touch(ruler, MotionEvent.ACTION_DOWN, x, 400 * density);
        touch(ruler, MotionEvent.ACTION_MOVE, x, 400 * density);
        touch(ruler, MotionEvent.ACTION_UP, x, 400 * density);
        TextCanvas c = new TextCanvas();
        ruler.draw(c);
        // Drawing into the recording canvas exposes the indicator's value and unit label as plain
        // strings.
        assertTrue(c.drawn.toString(), c.drawn.contains("2.0") && c.drawn.contains("cm"));

        byText(a, "切换为英寸").performClick();
        assertEquals(RulerView.UNIT_INCH, ruler.getUnit());
        c = new TextCanvas();
        ruler.draw(c);
        // 2 cm is 2 / 2.54 = 0.787 in, shown with two decimals as 0.79.
        assertTrue(c.drawn.toString(), c.drawn.contains("0.79") && c.drawn.contains("in"));

        RulerActivity again = open(RulerActivity.class, null);
        // A fresh activity comes up in inches, so the chosen unit outlives the instance that set
        // it.
        assertEquals(RulerView.UNIT_INCH, find(again.getWindow().getDecorView(), RulerView.class).getUnit());
    }

    @Test
    public void protractorShowsIncludedAngle() {
        ProtractorActivity a = open(ProtractorActivity.class, null);
        assertTrue(screen(a), screen(a).contains("夹角 90.0°"));
        ProtractorView p = find(a.getWindow().getDecorView(), ProtractorView.class);
        float d = app.getResources().getDisplayMetrics().density;
        // The vertex is taken at the horizontal centre, 40 dp above the bottom, and touches land
        // 80 dp from it. Screen y grows downward, so the sine term is subtracted to place the
        // point above the vertex.
        float cx = p.getWidth() / 2f, cy = p.getHeight() - 40 * d, r = 80 * d;
        touch(p, MotionEvent.ACTION_DOWN, cx + r * (float) Math.cos(Math.toRadians(30)), cy - r * (float) Math.sin(Math.toRadians(30)));
        touch(p, MotionEvent.ACTION_UP, 0, 0);
        // The angle starts at 90°. Moving arm A to 30° leaves arm B at 90°, so the included angle
        // becomes 60°.
        assertTrue(screen(a), screen(a).contains("夹角 60.0°") && screen(a).contains("A 臂 30.0°"));
        touch(p, MotionEvent.ACTION_DOWN, cx + r * (float) Math.cos(Math.toRadians(150)), cy - r * (float) Math.sin(Math.toRadians(150)));
        touch(p, MotionEvent.ACTION_UP, 0, 0);
        // The touch at 150° moves arm B, and 150 − 30 = 120.
        assertTrue(screen(a), screen(a).contains("夹角 120.0°") && screen(a).contains("B 臂 150.0°"));
    }

    @Test
    public void levelShowsTiltAndLevelAndCalibrates() {
        Sensor acc = addSensor(Sensor.TYPE_ACCELEROMETER);
        LevelActivity a = open(LevelActivity.class, null);
        feed(acc, 0f, 0f, 9.81f);
        assertTrue(screen(a), screen(a).contains("水平") && screen(a).contains("X 0.0°    Y 0.0°"));
        feed(acc, 2f, -2f, 9.4f);                  // left and top edges low: the bubble floats right and down
        // The bubble is taken as the first sibling of the 倾斜 label; drawCircle keeps the centre of
        // the last circle drawn.
        View bubble = ((ViewGroup) byText(a, "倾斜").getParent()).getChildAt(0);
        float[] dot = new float[2];
        bubble.draw(new Canvas(Bitmap.createBitmap(bubble.getWidth(), bubble.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override public void drawCircle(float x, float y, float r, Paint p) { dot[0] = x; dot[1] = y; }
        });
        // Both coordinates beyond the centre mean the bubble moved right and down.
        assertTrue(dot[0] > bubble.getWidth() / 2f && dot[1] > bubble.getHeight() / 2f);
        // Gravity is split for a 10° tilt, sine on x and cosine on z, so the screen reads X 10.0°
        // and leaves the level state.
        feed(acc, g(10, true), 0f, g(10, false));
        assertTrue(screen(a), screen(a).contains("倾斜") && screen(a).contains("X 10.0°"));
        // Calibrating while tilted makes this attitude the new zero, so the same 10° reading
        // afterwards shows level and X 0.0°.
        byText(a, "校准").performClick();
        feed(acc, g(10, true), 0f, g(10, false));
        assertTrue(screen(a), screen(a).contains("水平") && screen(a).contains("X 0.0°"));
    }

    @Test
    public void lightShowsLuxWithRangeAndLevel() {
        Sensor light = addSensor(Sensor.TYPE_LIGHT);
        LightActivity a = open(LightActivity.class, null);
        feed(light, 300f);
        feed(light, 20000f);
        String s = screen(a);
        // The current value is the latest reading, 20000, while min and max keep 300 and 20000
        // across both.
        assertTrue(s, s.contains("20000 lx") && s.contains("强光") && s.contains("最小 300 lx") && s.contains("最大 20000 lx"));
    }

    @Test
    public void lightWithoutSensorSaysSo() {
        LightActivity a = open(LightActivity.class, null);
        assertTrue(screen(a), screen(a).contains("此设备没有光线传感器"));
    }

    @Test
    public void metalDetectorAlertsAboveBaseline() {
        Sensor mag = addSensor(Sensor.TYPE_MAGNETIC_FIELD);
        MetalDetectorActivity a = open(MetalDetectorActivity.class, null);
        feed(mag, 0f, 30f, -40f);
        // Calibrates at (0, 30, -40), whose magnitude is sqrt(30² + 40²) = 50 μT, the value shown.
        byText(a, "校准").performClick();
        assertTrue(screen(a), screen(a).contains("50.0 μT") && screen(a).contains("未检测到金属"));
        // (0, 80, -60) has magnitude 100 μT, above the 50 μT baseline, so the alert appears and
        // the vibrator runs.
        feed(mag, 0f, 80f, -60f);
        assertTrue(screen(a), screen(a).contains("100.0 μT") && screen(a).contains("检测到金属|"));
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
    }

    @Test
    public void slopeShowsDegreesAndPercentWithHold() {
        Sensor acc = addSensor(Sensor.TYPE_ACCELEROMETER);
        SlopeActivity a = open(SlopeActivity.class, null);
        // This is a 30° tilt about x; tan 30° = 0.577, so the slope reads 57.7%.
        feed(acc, 0f, g(30, true), g(30, false));
        assertTrue(screen(a), screen(a).contains("30.0°") && screen(a).contains("坡度 57.7%"));
        // While held, the 45° reading that follows leaves 30.0° on screen.
        byText(a, "保持").performClick();
        feed(acc, 0f, g(45, true), g(45, false));
        assertTrue(screen(a), screen(a).contains("30.0°"));
        byText(a, "继续测量").performClick();
        // After resuming, the screen follows 45° again, and tan 45° = 1 gives 100.0%.
        feed(acc, 0f, g(45, true), g(45, false));
        assertTrue(screen(a), screen(a).contains("45.0°") && screen(a).contains("坡度 100.0%"));
    }
}
