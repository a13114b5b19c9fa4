/*
 * Checks the screen-info rows against the display that Robolectric builds from the `@Config`
 * qualifiers. Each test launches the activity, then reads each row through the shared `value`
 * helper by its label. So the expected strings follow from dp size × density, for example 360 dp ×
 * 2.0 = 720 px.
 */
package com.ralroza.u5c4fu5e55u4fe1u606f;

import static com.ralroza.u8bbeu5907u4fe1u606f.DeviceInfoActivityTest.value;
import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ScreenInfoActivityTest {

    /**
     * Building with an explicit Intent and calling `setup()` takes the activity through create,
     * start and resume, so its rows are filled before any assertion runs.
     */
    private static ScreenInfoActivity launch() {
        Context app = RuntimeEnvironment.getApplication();
        return Robolectric.buildActivity(ScreenInfoActivity.class,
                new Intent(app, ScreenInfoActivity.class)).setup().get();
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-port-xhdpi")
    public void portraitXhdpi() {
        ScreenInfoActivity a = launch();
        assertEquals("720 × 1280 px", value(a, "像素"));
        assertEquals("360 × 640 dp", value(a, "dp"));
        assertEquals("2.00", value(a, "density"));
        assertEquals("320 dpi", value(a, "densityDpi"));
        assertEquals("320.0 / 320.0", value(a, "xdpi / ydpi"));
        // The 720 × 1280 px diagonal is √(518400 + 1638400) ≈ 1468.6 px, and 1468.6 / 320 dpi ≈
        // 4.59.
        assertEquals("4.59 英寸", value(a, "屏幕尺寸"));
        assertEquals("竖屏", value(a, "方向"));
        assertEquals("60 Hz", value(a, "刷新率"));
        // 48 px at density 2.0 is 24 dp, and the 96 px of the next row is 48 dp.
        assertEquals("48 px", value(a, "状态栏高度"));
        assertEquals("96 px", value(a, "导航栏高度"));
    }

    @Test
    @Config(qualifiers = "w800dp-h400dp-land-hdpi")
    public void landscapeHdpi() {
        ScreenInfoActivity a = launch();
        // hdpi gives density 1.5, so 800 × 400 dp becomes 1200 × 600 px.
        assertEquals("1200 × 600 px", value(a, "像素"));
        assertEquals("800 × 400 dp", value(a, "dp"));
        assertEquals("1.50", value(a, "density"));
        assertEquals("240 dpi", value(a, "densityDpi"));
        // √(1200² + 600²) ≈ 1341.6 px, and 1341.6 / 240 dpi ≈ 5.59.
        assertEquals("5.59 英寸", value(a, "屏幕尺寸"));
        assertEquals("横屏", value(a, "方向"));
    }
}
