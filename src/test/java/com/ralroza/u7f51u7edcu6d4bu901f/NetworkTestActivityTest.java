/*
 * Runs the speed test page end to end against the Fixture server. It starts the test, waits for
 * the finished message, then reads the latency and the two throughput lines.
 */
package com.ralroza.u7f51u7edcu6d4bu901f;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import server.Fixture;

@RunWith(RobolectricTestRunner.class)
public class NetworkTestActivityTest {
    @Before public void up() throws Exception { Fixture.start(); }
    @After public void down() { Fixture.stop(); }

    @Test
    public void speedTestReportsLatencyAndTheBytesMovedAsMbps() throws Exception {
        Activity a = Robolectric.buildActivity(NetworkTestActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        Fixture.click(root, "开始测速");
        Fixture.await(() -> Fixture.shows(root, "测速完成"));
        assertTrue(Fixture.shows(root, " ms"));
        // The download and upload lines are found by their byte totals, 4.00 MB and 2.00 MB, and
        // each must carry a positive Mbps figure.
        String down = Fixture.find(root, "4.00 MB").getText().toString();
        String up = Fixture.find(root, "2.00 MB").getText().toString();
        for (String s : new String[]{down, up}) {
            // Takes the first number followed by " Mbps", so text ending in "32.0 Mbps" yields
            // 32.0.
            Matcher m = Pattern.compile("([0-9.]+) Mbps").matcher(s);
            assertTrue(s, m.find() && Double.parseDouble(m.group(1)) > 0);
        }
    }
}
