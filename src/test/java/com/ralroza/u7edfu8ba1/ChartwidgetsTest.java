/*
 * Builds each Chartwidgets card twice, once with A and once with B, and finds the Chart inside. It
 * checks that the first data set holds A's values and the weekday labels, then renders both cards
 * to bitmaps. NATIVE graphics mode makes Robolectric draw real pixels, which both the colour count
 * and the bitmap comparison need.
 */
package com.ralroza.u7edfu8ba1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.PieEntry;
import com.ralroza.Theme;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Each chart card keeps the data it is given and draws it: other values, another picture. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChartwidgetsTest {
    /**
     * The shared shape of the Chartwidgets factories, so that method references and the bubble
     * lambda can all go through check().
     */
    interface Builder { View build(Context ctx, String title, String[] labels, float[] values); }

    private static final String[] LABELS = {"周一", "周二", "周三", "周四"};
    /**
     * A and B differ at every index, so any chart that plots its values must draw differently for
     * each.
     */
    private static final float[] A = {1, 4, 2, 6};
    private static final float[] B = {5, 1, 6, 2};
    private Context ctx;

    @Before
    public void setUp() {
        // The context a page passes: themed as the manifest's application theme.
        ctx = new android.view.ContextThemeWrapper(RuntimeEnvironment.getApplication(),
                com.google.android.material.R.style.Theme_Material3_DayNight_NoActionBar);
        // Runs before each test, so every card is built against the initialised Theme.
        Theme.init(ctx);
    }

    /**
     * Searches depth-first and returns the first Chart found, or null when the tree has none.
     */
    private static Chart<?> chartIn(View v) {
        if (v instanceof Chart) return (Chart<?>) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Chart<?> c = chartIn(((ViewGroup) v).getChildAt(i));
                if (c != null) return c;
            }
        }
        return null;
    }

    private static Bitmap draw(View card) {
        // Measures and lays out at exactly 800×500 before drawing; a view that was never laid out
        // would draw at zero size.
        card.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        card.layout(0, 0, 800, 500);
        Bitmap bmp = Bitmap.createBitmap(800, 500, Bitmap.Config.ARGB_8888);
        card.draw(new Canvas(bmp));
        return bmp;
    }

    /** Builds the card twice; checks the held values and x labels and that the pictures differ. */
    private void check(String name, Builder b, boolean xLabels) {
        View cardA = b.build(ctx, name, LABELS, A);
        View cardB = b.build(ctx, name, LABELS, B);
        Chart<?> chart = chartIn(cardA);
        assertNotNull(name, chart);
        ChartData<?> data = chart.getData();
        // getEntryCount adds up every data set, so it equals 4 only if no other set contributes
        // entries.
        assertEquals(name, A.length, data.getEntryCount());
        for (int i = 0; i < A.length; i++) {
            assertEquals(name, A[i], data.getDataSetByIndex(0).getEntryForIndex(i).getY(), 0f);
            // Axis charts map index i to LABELS[i] through the x formatter; for pie and ring the
            // label sits on each PieEntry instead.
            if (xLabels) assertEquals(name, LABELS[i], chart.getXAxis().getValueFormatter().getFormattedValue(i));
            else assertEquals(name, LABELS[i], ((PieEntry) data.getDataSetByIndex(0).getEntryForIndex(i)).getLabel());
        }
        Bitmap ba = draw(cardA);
        int color = data.getDataSetByIndex(0).getColor(), n = 0;
        // Counts pixels that exactly match the first data set's colour. More than 100 shows that
        // the data itself was painted in that colour.
        for (int y = 0; y < ba.getHeight(); y++) for (int x = 0; x < ba.getWidth(); x++) if (ba.getPixel(x, y) == color) n++;
        assertTrue(name + " draws its data in the data colour", n > 100);
        assertFalse(name + " draws the same for other values", ba.sameAs(draw(cardB)));
    }

    @Test
    public void barAndLineChartsHoldAndDrawTheirData() {
        check("bar", Chartwidgets::bar, true);
        check("horizontalBar", Chartwidgets::horizontalBar, true);
        check("line", Chartwidgets::line, true);
        check("area", Chartwidgets::area, true);
        check("scatter", Chartwidgets::scatter, true);
        // bubble takes an extra size array, and {3, 5} is passed to both builds.
        check("bubble", (c, t, l, v) -> Chartwidgets.bubble(c, t, l, v, new float[]{3, 5}), true);
    }

    @Test
    public void pieAndRingShowSlicesWithLabels() {
        check("pie", Chartwidgets::pie, false);
        check("ring", Chartwidgets::ring, false);
    }

    /** The radar's spokes carry the weekday labels it is given. */
    @Test
    public void radarLabelsItsSpokes() {
        // Radar goes through the axis branch, so its x formatter must return the weekday for each
        // spoke index.
        check("radar", Chartwidgets::radar, true);
    }
}
