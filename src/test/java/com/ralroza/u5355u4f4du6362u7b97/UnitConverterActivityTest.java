/*
 * Checks UnitConverterActivity by typing into the first visible EditText and reading the value
 * shown next to a unit name. Every text change and every click is followed by idling the main
 * looper, so the recalculated rows are in place before the asserts. The tests cover the starting
 * unit, switching the input unit by tapping a row, switching tabs, and input that does not form a
 * number.
 */
package com.ralroza.u5355u4f4du6362u7b97;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UnitConverterActivityTest {

    private UnitConverterActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UnitConverterActivity.class);
        UnitConverterActivity a = Robolectric.buildActivity(UnitConverterActivity.class, intent).setup().get();
        // Lets any work posted during setup finish before the first lookup.
        ShadowLooper.idleMainLooper();
        return a;
    }

    /**
     * Collects depth-first and only shown views, so views in hidden tabs are skipped and input()
     * gets the first EditText in layout order.
     */
    private static <T extends View> List<T> all(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v) && v.isShown()) out.add(type.cast(v));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), type, out);
        }
        return out;
    }

    private static View root(UnitConverterActivity a) {
        return a.getWindow().getDecorView();
    }

    private static EditText input(UnitConverterActivity a) {
        return all(root(a), EditText.class, new ArrayList<>()).get(0);
    }

    /** The value shown in the result row whose unit name is {@code unit}. */
    private static TextView row(UnitConverterActivity a, String unit) {
        for (TextView tv : all(root(a), TextView.class, new ArrayList<>())) {
            // The unit label's grandparent is taken as the row; it must be a ViewGroup.
            if (unit.contentEquals(tv.getText()) && tv.getParent().getParent() instanceof ViewGroup) {
                ViewGroup row = (ViewGroup) tv.getParent().getParent();
                // A row is only accepted when it has exactly two children and the second is the
                // value TextView.
                if (row.getChildCount() == 2 && row.getChildAt(1) instanceof TextView) return (TextView) row.getChildAt(1);
            }
        }
        throw new AssertionError("no row " + unit);
    }

    private static void type(UnitConverterActivity a, String text) {
        input(a).setText(text);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void convertsTheTypedValueIntoEveryUnitOfTheTab() {
        UnitConverterActivity a = open();
        type(a, "5");
        // 5 becomes 0.5 cm and 0.005 m, so the tab starts with millimetres as the input unit.
        assertEquals("0.5", row(a, "厘米").getText().toString());
        assertEquals("0.005", row(a, "米").getText().toString());

        // picking 米 as the input unit keeps the quantity and reads new input in metres
        ((View) row(a, "米").getParent().getParent()).performClick();
        ShadowLooper.idleMainLooper();
        // Tapping the 米 row turns the current value into metres (0.005). Typing 2 then means 2 m,
        // which is 200 cm and 2000 mm.
        assertEquals("0.005", input(a).getText().toString());
        type(a, "2");
        assertEquals("200", row(a, "厘米").getText().toString());
        assertEquals("2000", row(a, "毫米").getText().toString());

        // Index 3 is the fourth tab.
        all(root(a), TabLayout.class, new ArrayList<>()).get(0).getTabAt(3).select();
        ShadowLooper.idleMainLooper();
        type(a, "1");
        assertEquals("0.001", row(a, "克").getText().toString()); // the tab reads milligrams
    }

    @Test
    public void aLoneMinusOrAnEmptyFieldReadsAsZero() {
        UnitConverterActivity a = open();
        type(a, "-");
        // Neither a lone minus sign nor an empty field gives an error; both show 0.
        assertEquals("0", row(a, "厘米").getText().toString());
        type(a, "");
        assertEquals("0", row(a, "米").getText().toString());
    }
}
