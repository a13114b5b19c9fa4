package com.ralroza.u90e8u4ef6;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.ralroza.Theme;
import com.ralroza.excel.ExcelWidgetProvider;
import com.ralroza.pdf.PdfWidgetProvider;
import com.ralroza.u5206u8d1du4eea.DecibelWidgetProvider;
import com.ralroza.u6307u5357u9488.CompassWidgetProvider;
import com.ralroza.u6cb9u4ef7.OilWidgetProvider;
import com.ralroza.u82b1u6f3eu65e5u8bb0.PeriodWidgetProvider;
import com.ralroza.word.WordWidgetProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class WidgetRegistryTest {

    private static final WidgetHost HOST = new WidgetHost() {
        @Override public boolean isPinned(String widgetId) { return false; }
        @Override public void pinWidget(Widget widget) {}
        @Override public void unpinWidget(String widgetId) {}
        @Override public void refreshWidgets() {}
        @Override public int getColumns() { return 4; }
    };

    @Test
    public void providersRegisterCardsThatBuildTheirViews() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Theme.init(activity);
        PdfWidgetProvider.registerAsWidgetProvider();
        WordWidgetProvider.registerAsWidgetProvider();
        ExcelWidgetProvider.registerAsWidgetProvider();
        CompassWidgetProvider.registerAsWidgetProvider();
        DecibelWidgetProvider.registerAsWidgetProvider();
        OilWidgetProvider.registerAsWidgetProvider();
        PeriodWidgetProvider.registerAsWidgetProvider();

        Set<String> seen = new HashSet<>();
        for (WidgetRegistry.Category c : WidgetRegistry.get().categories()) {
            assertFalse(c.id, c.name.isEmpty());
            for (Widget w : c.widgets) {
                assertEquals(c.id, w.category);
                assertSame(w, WidgetRegistry.get().get(w.id));
                assertTrue(WidgetRegistry.get().contains(w.id));
                View v = w.factory.create(activity, HOST);
                assertNotNull(w.id, v);
                seen.add(c.id);
            }
        }
        assertTrue(seen.toString(), seen.containsAll(Arrays.asList("pdf", "word", "excel", "compass", "decibel", "oil", "period")));
        assertNull(WidgetRegistry.get().get("no.such.card"));
    }

    @Test
    public void registeringAnIdAgainReplacesTheCardAndCategoriesGetNames() {
        WidgetRegistry reg = WidgetRegistry.get();
        reg.register(Widget.of("stat.test").name("一").category("stat").factory((c, h) -> null).build());
        Widget second = Widget.of("stat.test").name("二").category("stat").factory((c, h) -> null).build();
        reg.register(second);
        assertSame(second, reg.get("stat.test"));
        for (WidgetRegistry.Category c : reg.categories()) {
            if (!c.id.equals("stat")) continue;
            assertEquals("统计", c.name);
            List<Widget> ws = c.widgets;
            assertEquals(1, ws.stream().filter(w -> w.id.equals("stat.test")).count());
            return;
        }
        throw new AssertionError("no stat category");
    }
}
