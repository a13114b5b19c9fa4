package com.ixleza.java.miba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;

/** The glass demo page, launched from its launcher entry on a phone-sized screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MibaMainActivityTest {
    private MainActivity activity;
    private View decor;

    @Before
    public void launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        Intent intent = null;
        for (ResolveInfo ri : app.getPackageManager().queryIntentActivities(main, 0)) {
            if (ri.activityInfo.name.equals(MainActivity.class.getName())) {
                intent = new Intent(main).setClassName(app, ri.activityInfo.name);
            }
        }
        assertNotNull("a launcher entry for the page", intent);
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        decor = activity.getWindow().getDecorView();
    }

    private static <T extends View> List<T> find(View v, Class<T> cls, List<T> out) {
        if (cls.isInstance(v)) out.add(cls.cast(v));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), cls, out);
        }
        return out;
    }

    private <T extends View> List<T> all(Class<T> cls) {
        return find(decor, cls, new ArrayList<>());
    }

    private void touch(int action, float x, float y, long down) {
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        decor.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Presses at (fx, fy) of v's size, moves by dx, lets go: through the window, as a finger would. */
    private void gesture(View v, float fx, float fy, float dx) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() * fx, y = at[1] + v.getHeight() * fy;
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, x, y, down);
        for (int i = 1; i <= 4 && dx != 0; i++) touch(MotionEvent.ACTION_MOVE, x + dx * i / 4f, y, down);
        touch(MotionEvent.ACTION_UP, x + dx, y, down);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }

    /** Scrolls the list so that v sits mid-screen, clear of the floating controls. */
    private void bringToMiddle(View v) {
        ScrollView sv = all(ScrollView.class).get(0);
        int[] at = new int[2];
        v.getLocationInWindow(at);
        sv.scrollBy(0, at[1] - decor.getHeight() / 2);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void thirtyCardsAppearAndATapShowsItsToast() {
        List<TextView> texts = all(TextView.class);
        View card7 = null;
        for (int i = 1; i <= 30; i++) {
            TextView title = null;
            for (TextView t : texts) if (t.getText().toString().equals("MD3 Card Item " + i)) title = t;
            assertNotNull("card " + i, title);
            if (i == 7) card7 = (View) title.getParent().getParent().getParent().getParent();
        }
        bringToMiddle(card7);
        gesture(card7, 0.5f, 0.1f, 0);
        assertEquals("点击了卡片: 7", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backSettingAndBottomButtonsTakeClicks() {
        List<LiquidButton> buttons = all(LiquidButton.class);
        assertEquals(3, buttons.size());
        int[] clicks = new int[1];
        for (LiquidButton b : buttons) {
            b.setOnClickListener(v -> clicks[0]++);
            gesture(b, 0.5f, 0.5f, 0);
        }
        assertEquals(3, clicks[0]);
        // The text capsule measures its text: wider than tall.
        assertTrue(buttons.get(1).getWidth() > buttons.get(1).getHeight());
    }

    @Test
    public void tappingTheSecondTabMovesTheIndicatorThere() {
        LiquidBottomTabs tabs = all(LiquidBottomTabs.class).get(0);
        gesture(tabs, 0.5f, 0.5f, 0);
        assertEquals(1, tabs.getSelectedIndex());
        assertEquals(1f, tabs.getIndicatorPosition(), 0.01f);
        // Dragged far past the last tab, the indicator gives way less than half a tab and settles back.
        int[] at = new int[2];
        tabs.getLocationInWindow(at);
        float x = at[0] + tabs.getWidth() * 0.5f, y = at[1] + tabs.getHeight() * 0.5f;
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, x, y, down);
        touch(MotionEvent.ACTION_MOVE, x + tabs.getWidth() * 2, y, down);
        float pulled = tabs.getIndicatorPosition();
        assertTrue(pulled > 2f && pulled < 2.5f);
        touch(MotionEvent.ACTION_UP, x + tabs.getWidth() * 2, y, down);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(2, tabs.getSelectedIndex());
        assertEquals(2f, tabs.getIndicatorPosition(), 0.01f);
    }

    @Test
    public void aToggleFlipsOnTap() {
        LiquidToggle toggle = all(LiquidToggle.class).get(0);
        bringToMiddle(toggle);
        boolean was = toggle.isSelected();
        gesture(toggle, 0.5f, 0.5f, 0);
        assertNotEquals(was, toggle.isSelected());
        gesture(toggle, 0.5f, 0.5f, 0);
        assertEquals(was, toggle.isSelected());
    }

    @Test
    public void draggingASliderChangesItsValue() {
        LiquidSlider slider = all(LiquidSlider.class).get(0);
        bringToMiddle(slider);
        float start = slider.getValue();
        // From the thumb to the far end, further than the track reaches.
        gesture(slider, 0.1f + 0.8f * start, 0.5f, slider.getWidth());
        assertEquals(1f, slider.getValue(), 0.001f);
        gesture(slider, 0.5f, 0.5f, -slider.getWidth() * 0.25f);
        assertTrue(slider.getValue() > 0.1f && slider.getValue() < 0.4f);
    }
}
