/*
 * Builds the gold price home card from its registered factory inside a running
 * UnitConverterActivity, backed by the Fixture server. The card goes into an 800 by 400
 * FrameLayout set as the content view. The test waits for the card to show the fetched price and a
 * brand name, then taps the price and expects GoldPriceActivity to be the next started activity.
 */
package com.ralroza.u91d1u4ef7;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import com.ralroza.u5355u4f4du6362u7b97.UnitConverterActivity;
import com.ralroza.u90e8u4ef6.Widget;
import com.ralroza.u90e8u4ef6.WidgetHost;
import com.ralroza.u90e8u4ef6.WidgetRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.Fixture;

/** The 今日金价 home card, built by its registered factory inside a running Activity. */
@RunWith(RobolectricTestRunner.class)
public class GoldCardTest {
    /**
     * The server is started before each test and stopped after it, so each test gets its own
     * instance.
     */
    @Before public void up() throws Exception { Fixture.start(); }
    @After public void down() { Fixture.stop(); }

    @Test
    public void fetchesShowsPricesAndOpensTheGoldPage() throws Exception {
        Activity a = Robolectric.buildActivity(UnitConverterActivity.class).setup().get();
        GoldWidgetProvider.registerAsWidgetProvider();
        Widget w = WidgetRegistry.get().get("gold.main");
        // This host reports every card as pinned, uses four columns, and ignores pin, unpin and
        // refresh calls.
        View v = w.factory.create(a, new WidgetHost() {
            public boolean isPinned(String widgetId) { return true; }
            public void pinWidget(Widget widget) {}
            public void unpinWidget(String widgetId) {}
            public void refreshWidgets() {}
            public int getColumns() { return 4; }
        });
        FrameLayout root = new FrameLayout(a);
        root.addView(v, new FrameLayout.LayoutParams(800, 400));
        a.setContentView(root);
        // The prices arrive asynchronously, so the test polls until both texts are shown.
        Fixture.await(() -> Fixture.shows(root, "1388") && Fixture.shows(root, "老凤祥"));
        Fixture.click(root, "1388");
        // The launch is read from the shadow of the host Activity that was passed to the factory.
        assertEquals(GoldPriceActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
