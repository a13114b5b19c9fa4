package com.ralroza.u7edfu8ba1;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;

import com.ralroza.pdf.PdfActivity;
import com.ralroza.u5355u4f4du6362u7b97.UnitConverterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StatsTest {

    @Test
    public void resumingAnActivityCountsItsPageUnderItsAlias() {
        Application app = RuntimeEnvironment.getApplication();
        Stats.install(app);
        Stats.alias(PdfActivity.class, "pdf", "PDF 工具");

        ActivityController<PdfActivity> pdf = Robolectric.buildActivity(PdfActivity.class, new Intent(app, PdfActivity.class)).setup();
        assertEquals(1, Stats.today(app, "page.pdf"));
        pdf.pause().resume();
        assertEquals(2, Stats.today(app, "page.pdf"));

        Robolectric.buildActivity(UnitConverterActivity.class, new Intent(app, UnitConverterActivity.class)).setup();
        assertEquals(1, Stats.today(app, "page.unitconverter"));
        assertEquals(3, UsageTracker.getCount(app, UsageTracker.todayStr(), "page"));
    }
}
