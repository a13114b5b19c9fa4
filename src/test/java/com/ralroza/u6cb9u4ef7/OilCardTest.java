/*
 * Checks the oil price home card, built through WidgetRegistry inside a running Activity and fed
 * by the Fixture server. card() builds the view with a WidgetHost that reports every widget as
 * pinned, with the given span on a 4-column grid. It then makes the view the Activity's content
 * inside a frame. The province chosen on OilPriceActivity carries over to the card.
 */
package com.ralroza.u6cb9u4ef7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import com.ralroza.u90e8u4ef6.Widget;
import com.ralroza.u90e8u4ef6.WidgetHost;
import com.ralroza.u90e8u4ef6.WidgetRegistry;
import com.ralroza.u5355u4f4du6362u7b97.UnitConverterActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.util.List;

import server.Fixture;

/** The 今日油价 home card, built by its registered factory inside a running Activity. */
@RunWith(RobolectricTestRunner.class)
public class OilCardTest {
    @Before public void up() throws Exception { Fixture.start(); }
    @After public void down() { Fixture.stop(); }

    static View card(Activity host, String id, int spanX, int spanY) {
        // Registers the provider here so that the id lookup below finds its factory.
        OilWidgetProvider.registerAsWidgetProvider();
        Widget w = WidgetRegistry.get().get(id);
        View v = w.factory.create(host, new WidgetHost() {
            public boolean isPinned(String widgetId) { return true; }
            public void pinWidget(Widget widget) {}
            public void unpinWidget(String widgetId) {}
            public void refreshWidgets() {}
            public int getSpanX(String widgetId) { return spanX; }
            public int getSpanY(String widgetId) { return spanY; }
            public int getColumns() { return 4; }
        });
        FrameLayout frame = new FrameLayout(host);
        // Gives the card a fixed 800×400 size whatever span it reports.
        frame.addView(v, new FrameLayout.LayoutParams(800, 400));
        host.setContentView(frame);
        return frame;
    }

    @Test
    public void showsTheChosenProvinceAndOpensTheOilPage() throws Exception {
        Activity page = Robolectric.buildActivity(OilPriceActivity.class).setup().get();
        View list = page.getWindow().getDecorView();
        // Waits for the province list to arrive from the server before clicking one.
        Fixture.await(() -> Fixture.shows(list, "海南省"));
        Fixture.click(list, "海南省");
        // Any Activity can host the card; it only has to supply a context and record the activity
        // that the click starts.
        Activity a = Robolectric.buildActivity(UnitConverterActivity.class).setup().get();
        View root = card(a, "oil.main", 4, 2);
        // 海南省's 92 price from the data the page fetched
        Fixture.await(() -> Fixture.shows(root, "9.00"));
        Fixture.click(root, "9.00");
        // Clicking the price must start OilPriceActivity.
        assertEquals(OilPriceActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void noChangeShowsNoDownArrow() throws Exception {
        // Writes two provinces with identical figures before the card is built, so the card reads
        // this data. A zero change must not be drawn as a down arrow.
        Files.write(Fixture.data.resolve("oil.txt"), List.of("北京市 8.00 8.50 9.50 7.50", "天津市 8.00 8.50 9.50 7.50"));
        Activity a = Robolectric.buildActivity(UnitConverterActivity.class).setup().get();
        // Repeats the check at spans 2×2, 4×2 and 4×3, because the card is told its span through
        // the host.
        for (int[] size : new int[][]{{2, 2}, {4, 2}, {4, 3}}) {
            View root = card(a, "oil.main", size[0], size[1]);
            Fixture.await(() -> Fixture.shows(root, "8.00"));
            assertFalse(Fixture.shows(root, "↓ 0.00"));
        }
    }
}
