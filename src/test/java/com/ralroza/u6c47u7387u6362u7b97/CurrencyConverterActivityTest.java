/*
 * Drives the currency converter under Robolectric against the shared Fixture server, which is
 * started before each test and stopped after it.
 */
package com.ralroza.u6c47u7387u6362u7b97;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.Fixture;

@RunWith(RobolectricTestRunner.class)
public class CurrencyConverterActivityTest {
    @Before public void up() throws Exception { Fixture.start(); }
    @After public void down() { Fixture.stop(); }

    @Test
    public void converts100CnyToOtherCurrenciesAndSwaps() throws Exception {
        Activity a = Robolectric.buildActivity(CurrencyConverterActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        // rates.txt: 1 USD = 7.12 CNY, 1 EUR = 7.78 CNY
        Fixture.await(() -> Fixture.shows(root, "14.04 USD"));
        // At 7.78 CNY per EUR, 100 CNY is 100 / 7.78 ≈ 12.853, shown as 12.85.
        assertTrue(Fixture.shows(root, "12.85"));
        assertTrue(Fixture.shows(root, "汇率更新时间"));
        View swap = null;
        // Finds the swap control by its content description. If none matches, swap stays null and
        // the click below throws.
        for (View v : root.getTouchables()) if ("交换".contentEquals(String.valueOf(v.getContentDescription()))) swap = v;
        swap.performClick();
        // After the swap the amount is 100 USD, and at 7.12 CNY each that reads 712.00 CNY.
        assertTrue(Fixture.shows(root, "712.00 CNY"));
    }

    @Test
    public void aNonNumberAmountAsksForANumber() throws Exception {
        Activity a = Robolectric.buildActivity(CurrencyConverterActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        Fixture.await(() -> Fixture.shows(root, "14.04 USD"));
        EditText et = (EditText) Fixture.find(root, "100");
        // Setting text that is not a number must bring up the prompt without any further action.
        et.setText("abc");
        assertTrue(Fixture.shows(root, "请输入有效的数字"));
    }
}
