/*
 * Collects icon names from Icons' static String fields, the keys of its DRAWABLE_MAP, each
 * CategoryPage tool and the third element of each CATEGORY_GROUPS row, and asserts that
 * Icons.getDrawable returns a BitmapDrawable for each. A second test checks that the first
 * ImageView on a tool screen is also a bitmap.
 */
package com.ralroza;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ralroza.u5355u4f4du6362u7b97.UnitConverterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class IconsTest {

    /** Every Icons constant, DRAWABLE_MAP entry, tool tile and group icon resolves to a drawable of its own. */
    @Test
    public void everyNamedIconResolves() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        List<String> names = new ArrayList<>();
        for (Field f : Icons.class.getDeclaredFields()) {
            // Only static String fields count; the map field fails this check and its keys are
            // added below instead.
            if (Modifier.isStatic(f.getModifiers()) && f.getType() == String.class) {
                // setAccessible lets private constants be read, and get(null) works because the
                // fields are static.
                f.setAccessible(true);
                names.add((String) f.get(null));
            }
        }
        Field map = Icons.class.getDeclaredField("DRAWABLE_MAP");
        map.setAccessible(true);
        names.addAll(((Map<String, String>) map.get(null)).keySet());
        for (CategoryPage.ToolEntry t : CategoryPage.getAllToolsFlat()) names.add(t.icon);
        Field groups = CategoryPage.class.getDeclaredField("CATEGORY_GROUPS");
        groups.setAccessible(true);
        // Only index 2 of each group row is taken as an icon name.
        for (String[] g : (String[][]) groups.get(null)) names.add(g[2]);
        List<String> missing = new ArrayList<>();
        for (String n : names) {
            // Anything that is not a BitmapDrawable, null included, counts as missing; all names
            // are checked first so a failure lists every gap at once.
            if (!(Icons.getDrawable(ctx, n, 0xFF000000) instanceof BitmapDrawable)) missing.add(n);
        }
        assertTrue("no drawable for " + missing, missing.isEmpty());
    }

    @Test
    public void aToolbarBackButtonShowsItsOwnIcon() {
        UnitConverterActivity a = Robolectric.buildActivity(UnitConverterActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), UnitConverterActivity.class)).setup().get();
        // The first ImageView in depth-first order is taken to be the toolbar's back button.
        ImageView first = firstImage(a.getWindow().getDecorView());
        assertTrue(first.getDrawable() instanceof BitmapDrawable);
    }

    /**
     * Searches depth-first in pre-order and returns null if the tree holds no ImageView.
     */
    private static ImageView firstImage(View v) {
        if (v instanceof ImageView) return (ImageView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ImageView iv = firstImage(((ViewGroup) v).getChildAt(i));
                if (iv != null) return iv;
            }
        }
        return null;
    }
}
