/*
 * Checks that WidgetRegistry, reached through WidgetRegistry.get(), indexes home cards by id and
 * lists each under its category once with a name and icon. It also checks that each card's factory
 * builds a View. Cards come from the period provider, Chartwidgets.register, an inline
 * WidgetProvider, and six more tool providers. setUp makes a themed context and hands it to
 * Theme.init before any factory runs. assertRegistered does the shared checks, using the stub host
 * and that context. The category helper looks a category up by id.
 */
package com.ralroza.u90e8u4ef6;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;

import com.ralroza.Theme;
import com.ralroza.excel.ExcelWidgetProvider;
import com.ralroza.pdf.PdfWidgetProvider;
import com.ralroza.u5206u8d1du4eea.DecibelWidgetProvider;
import com.ralroza.u6307u5357u9488.CompassWidgetProvider;
import com.ralroza.u6cb9u4ef7.OilWidgetProvider;
import com.ralroza.word.WordWidgetProvider;
import com.ralroza.u82b1u6f3eu65e5u8bb0.PeriodWidgetProvider;
import com.ralroza.u7edfu8ba1.Chartwidgets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WidgetRegistryTest {
    /**
     * Reassigned to a running Activity in the provider test, so those factories build inside an
     * Activity.
     */
    private Context ctx;

    /** A host as HomePage passes it: nothing pinned, four columns, default spans. */
    private final WidgetHost host = new WidgetHost() {
        // The stub reports no card as pinned and a four-column grid. Pin, unpin and refresh calls
        // do nothing.
        @Override public boolean isPinned(String id) { return false; }
        @Override public void pinWidget(Widget w) { }
        @Override public void unpinWidget(String id) { }
        @Override public void refreshWidgets() { }
        @Override public int getColumns() { return 4; }
    };

    @Before
    public void setUp() {
        // The context a page passes: themed as the manifest's application theme.
        ctx = new android.view.ContextThemeWrapper(RuntimeEnvironment.getApplication(),
                com.google.android.material.R.style.Theme_Material3_DayNight_NoActionBar);
        Theme.init(ctx);
    }

    private static WidgetRegistry.Category category(String id) {
        // A linear scan that returns the first category with that id, or null so callers can
        // assert on it.
        for (WidgetRegistry.Category c : WidgetRegistry.get().categories()) if (c.id.equals(id)) return c;
        return null;
    }

    /** Each registered id is found, listed once under its category, and builds a View for a host. */
    private void assertRegistered(String categoryId, String categoryName, String... ids) {
        WidgetRegistry.Category c = category(categoryId);
        assertNotNull(categoryId, c);
        assertEquals(categoryName, c.name);
        assertNotNull(c.icon);
        // Each id must resolve through both get and contains, and must appear exactly once in the
        // category's list. Collections.frequency compares with equals, so a second registration of
        // the same card would count as 2. The factory must also return a non-null View.
        for (String id : ids) {
            Widget w = WidgetRegistry.get().get(id);
            assertNotNull(id, w);
            assertTrue(WidgetRegistry.get().contains(id));
            assertEquals(id, 1, Collections.frequency(c.widgets, w));
            View v = w.factory.create(ctx, host);
            assertNotNull(id, v);
        }
    }

    @Test
    public void periodCardsRegisterUnderTheirCategoryOnce() {
        // Every new HomePage registers again; the cards must not be listed twice.
        PeriodWidgetProvider.registerAsWidgetProvider();
        // The second call is deliberate. The size check below then requires exactly the two period
        // cards, not four.
        PeriodWidgetProvider.registerAsWidgetProvider();
        assertRegistered("period", "花漾日记", "period.card", "period.ring");
        assertEquals(2, category("period").widgets.size());
    }

    @Test
    public void chartCardRegistersUnderChart() {
        // The factory draws a bar chart with one label, "a", and value 1. The test then expects
        // the card under the "chart" category.
        Chartwidgets.register("chart.t", "柱状图", "", "space_dashboard", 4, 2,
                c -> Chartwidgets.bar(c, "t", new String[]{"a"}, new float[]{1}));
        assertRegistered("chart", "图表", "chart.t");
        // An id that was never registered gives null from get and false from contains.
        assertNull(WidgetRegistry.get().get("chart.none"));
        assertFalse(WidgetRegistry.get().contains("chart.none"));
    }

    /** registerProvider indexes the provider's cards at once (HomePage.loadPinned runs next). */
    @Test
    public void providerCardsAreIndexedAtOnceWithTheProvidersName() {
        // An inline provider with category "p" and one card built with the Widget builder, whose
        // factory returns a plain View.
        WidgetRegistry.get().registerProvider(new WidgetProvider() {
            @Override public String categoryId() { return "p"; }
            @Override public String categoryName() { return "提供者"; }
            @Override public String categoryIcon() { return "explore"; }
            @Override public List<Widget> provideWidgets() {
                return Collections.singletonList(Widget.of("p.main").category("p")
                        .factory((c, h) -> new View(c)).build());
            }
        });
        // The card is checked right after registerProvider returns, with no other call in between.
        assertRegistered("p", "提供者", "p.main");
        assertEquals("explore", category("p").icon);
    }

    /** The other providers HomePage registers: each card is found, listed and builds in a running Activity. */
    @Test
    public void providersRegisterCardsThatBuildTheirViews() {
        // A set-up AppCompatActivity replaces the themed context, so these factories receive an
        // Activity.
        android.app.Activity activity = org.robolectric.Robolectric
                .buildActivity(androidx.appcompat.app.AppCompatActivity.class).setup().get();
        ctx = activity;
        PdfWidgetProvider.registerAsWidgetProvider();
        WordWidgetProvider.registerAsWidgetProvider();
        ExcelWidgetProvider.registerAsWidgetProvider();
        CompassWidgetProvider.registerAsWidgetProvider();
        DecibelWidgetProvider.registerAsWidgetProvider();
        OilWidgetProvider.registerAsWidgetProvider();
        // Ids are read back from each category's own list, then run through the same checks, so
        // the test does not fix which cards a provider offers.
        for (String cat : new String[]{"pdf", "word", "excel", "compass", "decibel", "oil"}) {
            WidgetRegistry.Category c = category(cat);
            assertNotNull(cat, c);
            String[] ids = new String[c.widgets.size()];
            for (int i = 0; i < ids.length; i++) ids[i] = c.widgets.get(i).id;
            assertRegistered(cat, c.name, ids);
        }
    }
}
