/*
 * Runs GoldPriceActivity against the Fixture server. The first test waits until entries from three
 * price lists are shown, then checks the summary line and one decimal price. The second test
 * checks that the update time on screen equals the cached GoldData's lastUpdateTime.
 */
package com.ralroza.u91d1u4ef7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.Fixture;

@RunWith(RobolectricTestRunner.class)
public class GoldPriceActivityTest {
    @Before public void up() throws Exception { Fixture.start(); }
    @After public void down() { Fixture.stop(); }

    @Test
    public void listsTheThreeKindsOfPricesFromTheServer() throws Exception {
        Activity a = Robolectric.buildActivity(GoldPriceActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        Fixture.await(() -> Fixture.shows(root, "周大福") && Fixture.shows(root, "中国银行") && Fixture.shows(root, "铂金回收"));
        // The summary must match exactly, including the two spaces on each side of the dot.
        assertTrue(Fixture.shows(root, "黄金 1388  ·  铂金 668"));
        assertTrue(Fixture.shows(root, "985.20"));
    }

    @Test
    public void cachedDataKeepsTheTimeItWasFetched() throws Exception {
        Activity a = Robolectric.buildActivity(GoldPriceActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        Fixture.await(() -> Fixture.shows(root, "周大福"));
        String shown = Fixture.find(root, "更新时间 ").getText().toString();
        // Waits over a second before reading the cache, so a time taken at read time instead of
        // fetch time would no longer match the one on screen.
        Thread.sleep(1100);
        GoldDataManager.GoldData cached = GoldDataManager.getInstance().getCache(RuntimeEnvironment.getApplication());
        assertEquals(shown, "更新时间 " + cached.lastUpdateTime);
    }
}
