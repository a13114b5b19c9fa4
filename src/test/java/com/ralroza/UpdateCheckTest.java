/*
 * Points AboutUsActivity's manual update check at Fixture's update document and checks both
 * outcomes: an equal version gives a toast only, a newer one gives the update dialog. Each test
 * rewrites the served version before building the Activity, and the server is started before and
 * stopped after every test.
 */
package com.ralroza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;

import server.Fixture;

/** AboutUsActivity's 手动检测更新 against the update document the stand-in serves (app version 1.0). */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    @Before public void up() throws Exception { Fixture.start(); }
    @After public void down() { Fixture.stop(); }

    private static void setVersion(String v) throws Exception {
        Path p = Fixture.data.resolve("update.properties");
        // (?m) makes ^ and $ match at each line, so every "version=" line gets the new value and
        // other lines are left as they are.
        Files.writeString(p, Files.readString(p).replaceAll("(?m)^version=.*$", "version=" + v));
    }

    @Test
    public void anEqualVersionSaysUpToDate() throws Exception {
        setVersion("1.0");
        Activity a = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        Fixture.click(root, "手动检测更新");
        Fixture.await(() -> "当前已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
        // Up to date must not open any dialog; this relies on Robolectric clearing the latest
        // dialog between tests.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aNewerVersionShowsTheUpdateDialog() throws Exception {
        setVersion("1.2.0");
        Activity a = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        Fixture.click(root, "手动检测更新");
        // Waits for the dialog to appear, since the check completes after the click.
        Fixture.await(() -> ShadowDialog.getLatestDialog() != null);
        Dialog d = ShadowDialog.getLatestDialog();
        View dv = d.getWindow().getDecorView();
        assertTrue(Fixture.shows(dv, "发现新版本"));
        assertTrue(Fixture.shows(dv, "版本 v1.2.0"));
        assertNotNull(Fixture.find(dv, "立即更新"));
    }
}
