/*
 * Builds each network screen while requests point at a stopped server and checks that each one
 * shows its own failure text. No server is started here; Fixture.stop still runs after the test.
 */
package com.ralroza;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.ralroza.u661fu5ea7u8fd0u52bf.HoroscopeActivity;
import com.ralroza.u6c47u7387u6362u7b97.CurrencyConverterActivity;
import com.ralroza.u6cb9u4ef7.OilPriceActivity;
import com.ralroza.u7f51u7edcu6d4bu901f.NetworkTestActivity;
import com.ralroza.u91d1u4ef7.GoldPriceActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.Fixture;

/** With the server stopped each network screen shows its failure text. */
@RunWith(RobolectricTestRunner.class)
public class ServerStoppedTest {
    @After public void down() { Fixture.stop(); }

    /**
     * Built without an Intent, so each screen starts with no extras and its default state.
     */
    private static View open(Class<? extends Activity> cls) {
        return Robolectric.buildActivity(cls).setup().get().getWindow().getDecorView();
    }

    @Test
    public void eachScreenShowsItsFailure() throws Exception {
        // Must come before the first screen is built, because screens may request data as soon as
        // they start.
        Fixture.pointAtStoppedServer();
        View gold = open(GoldPriceActivity.class);
        Fixture.await(() -> Fixture.shows(gold, "网络连接失败"));
        View oil = open(OilPriceActivity.class);
        Fixture.await(() -> Fixture.shows(oil, "获取油价失败"));
        View cur = open(CurrencyConverterActivity.class);
        Fixture.await(() -> Fixture.shows(cur, "获取汇率失败"));
        View horo = open(HoroscopeActivity.class);
        Fixture.await(() -> Fixture.shows(horo, "获取运势失败"));
        View net = open(NetworkTestActivity.class);
        // The speed test makes no request until "开始测速" is clicked, unlike the screens above.
        Fixture.click(net, "开始测速");
        Fixture.await(() -> Fixture.shows(net, "测速失败"));
        // After a failed run the result field also shows "--".
        assertTrue(Fixture.shows(net, "--"));
    }
}
