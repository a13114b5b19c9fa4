/*
 * Opens the oil price page against the Fixture server. It checks that the list loads and that
 * clicking a province stores it under "province" in oil_price_prefs and shows it as the user's
 * own.
 */
package com.ralroza.u6cb9u4ef7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.Fixture;

@RunWith(RobolectricTestRunner.class)
public class OilPriceActivityTest {
    @Before public void up() throws Exception { Fixture.start(); }
    @After public void down() { Fixture.stop(); }

    @Test
    public void listsEveryProvinceAndSavesTheChosenOne() throws Exception {
        Activity a = Robolectric.buildActivity(OilPriceActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        // Uses this row as the sign that the fetched list is on screen.
        Fixture.await(() -> Fixture.shows(root, "新疆维吾尔自治区"));
        assertTrue(Fixture.shows(root, "10.58"));
        Fixture.click(root, "广东省");
        // The choice must already be in preferences right after the click returns.
        assertEquals("广东省", a.getSharedPreferences("oil_price_prefs", Context.MODE_PRIVATE).getString("province", ""));
        assertTrue(Fixture.shows(root, "我的省份 广东省"));
    }
}
