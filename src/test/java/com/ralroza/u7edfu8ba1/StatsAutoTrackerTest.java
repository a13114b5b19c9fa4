package com.ralroza.u7edfu8ba1;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import com.ralroza.AboutUsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StatsAutoTrackerTest {
    /** After Stats.install, every resume of a page counts once under the alias MainActivity gives it. */
    @Test
    public void resumedPageIsCountedUnderItsAlias() {
        Application app = RuntimeEnvironment.getApplication();
        // A MainActivity started by an earlier test of this sandbox installed it on that test's Application.
        ReflectionHelpers.setStaticField(Stats.class, "sInstalled", false);
        Stats.install(app);
        Stats.alias(AboutUsActivity.class, "about", "关于我们");
        ActivityController<AboutUsActivity> c = Robolectric.buildActivity(AboutUsActivity.class).setup();
        Context ctx = app;
        assertEquals(1, UsageTracker.getCount(ctx, UsageTracker.todayStr(), "page.about"));
        c.pause().resume();
        assertEquals(2, UsageTracker.getCount(ctx, UsageTracker.todayStr(), "page.about"));
        assertEquals(2, UsageTracker.getCount(ctx, UsageTracker.todayStr(), "page"));
    }

    /** A name with a colon is counted under its whole name, and the day's other counts stay. */
    @Test
    public void nameWithColonKeepsTheDaysCounts() {
        Context ctx = RuntimeEnvironment.getApplication();
        Stats.page(ctx, "about");
        Stats.action(ctx, "share:pdf");
        Stats.page(ctx, "about");
        assertEquals(2, UsageTracker.getCount(ctx, UsageTracker.todayStr(), "page.about"));
        assertEquals(1, UsageTracker.getCount(ctx, UsageTracker.todayStr(), "action.share:pdf"));
    }
}
