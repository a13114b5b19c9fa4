/*
 * Runs the horoscope screen against the `server.Fixture` helper, which is started before and
 * stopped after each test. The test writes a one-line fortunes file into the fixture's data
 * folder, so the fortune text is known in advance. It then waits for it on screen, switches sign
 * and period by tapping, and checks that the header and the "综合 " score change.
 */
package com.ralroza.u661fu5ea7u8fd0u52bf;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.util.List;

import server.Fixture;

@RunWith(RobolectricTestRunner.class)
public class HoroscopeActivityTest {
    @Before public void up() throws Exception { Fixture.start(); }
    @After public void down() { Fixture.stop(); }

    @Test
    public void showsTheFortuneOfTheChosenSignAndPeriod() throws Exception {
        // one fortune line only, so the text is known; the scores still differ by sign
        Files.write(Fixture.data.resolve("fortunes.txt"), List.of("# test", "今天宜读书。"));
        // Built without an Intent, so the activity starts with its default sign and period: "白羊座"
        // and "今日".
        Activity a = Robolectric.buildActivity(HoroscopeActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        // The fortune loads asynchronously, so the test waits until the written line is shown
        // before reading anything.
        Fixture.await(() -> Fixture.shows(root, "今天宜读书。"));
        assertTrue(Fixture.shows(root, "白羊座 · 今日运势"));
        // The score text for the first sign is kept, to compare after switching.
        String aries = Fixture.find(root, "综合 ").getText().toString();

        Fixture.click(root, "狮子座");
        Fixture.click(root, "本月");
        // Waits for both the score and the fortune to be shown again after the two taps.
        Fixture.await(() -> Fixture.shows(root, "综合 ") && Fixture.shows(root, "今天宜读书。"));
        assertTrue(Fixture.shows(root, "狮子座 · 本月运势"));
        // The fortune line is fixed, so the changed score is what shows that the new sign took
        // effect.
        assertNotEquals(aries, Fixture.find(root, "综合 ").getText().toString());
    }
}
