/*
 * Drives the profile flow from the launcher Activity: each test starts the Fixture server, opens
 * the "我的" tab, signs in through the login dialog and checks what the profile screens show.
 * Robolectric does not run started Activities on its own, so openInfo and the VIP check take the
 * Intent recorded on the shadow and build the next Activity from it. Every test shares the main
 * controller built in up(), and Fixture.stop runs after each one.
 */
package com.ralroza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import androidx.appcompat.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.ralroza.u767bu5f55u6ce8u518c.UserlnfoActivity;
import com.ralroza.utils.Screens;
import com.ralroza.vip.VipCenterActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import server.Fixture;

/** 我的, from the launcher: sign in, 个人信息 against the stand-in server, 会员状态, sign out. */
@RunWith(RobolectricTestRunner.class)
public class ProfileFromStartTest {
    /**
     * Controller for the launcher Activity, rebuilt before each test; root() and the sign-out
     * check both read from it.
     */
    private ActivityController<MainActivity> main;

    @Before public void up() throws Exception {
        // The server is started before the Activity is built, so any request the first screen
        // makes has something to answer it.
        Fixture.start();
        Context app = RuntimeEnvironment.getApplication();
        // Builds from the package's launch Intent, as a home screen would; setup() takes the
        // Activity through create, start and resume.
        main = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        // Runs any work the first screen posted before the tab is clicked.
        ShadowLooper.idleMainLooper();
        Fixture.click(root(), "我的");
    }

    @After public void down() { Fixture.stop(); }

    private View root() { return main.get().getWindow().getDecorView(); }

    private void signIn(String user, String userKey, String apiKey) {
        // While signed out, the profile header reads "未登录", and clicking it opens the sign-in
        // dialog as the latest dialog.
        Fixture.click(root(), "未登录");
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        View form = d.getWindow().getDecorView();
        // Fills fields by hint: "用户名" gets the user, "userKey" gets userKey, and any other
        // EditText gets apiKey.
        for (View v : Screens.all(form)) {
            if (!(v instanceof EditText)) continue;
            String hint = String.valueOf(((EditText) v).getHint());
            ((EditText) v).setText(hint.equals("用户名") ? user : hint.equals("userKey") ? userKey : apiKey);
        }
        // The positive button submits the form; the idle lets the posted result reach the screen.
        d.getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Opens 个人信息 from 我的 and launches the Activity it started. */
    private Activity openInfo() {
        Fixture.click(root(), "个人信息");
        // getNextStartedActivity removes the Intent from the shadow's queue, so each call to
        // openInfo expects a fresh click to have started one.
        Intent started = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(UserlnfoActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(UserlnfoActivity.class, started).setup().get();
    }

    @Test
    public void signInShowsTheRecordTheVipCentreAndSignOutShowsNotSignedIn() throws Exception {
        signIn("小明", "uk_demo", "ak_demo");
        // The reply arrives later than the click, so the name is checked through Fixture.await
        // rather than asserted at once.
        Fixture.await(() -> Fixture.shows(root(), "小明"));

        Activity info = openInfo();
        View iv = info.getWindow().getDecorView();
        // Record fields from the server's reply, checked on the info screen itself.
        Fixture.await(() -> Fixture.shows(iv, "10001") && Fixture.shows(iv, "年卡会员"));
        assertTrue(Fixture.shows(iv, "demo_user"));

        Fixture.click(iv, "会员状态");
        Intent vip = shadowOf(info).getNextStartedActivity();
        assertEquals(VipCenterActivity.class.getName(), vip.getComponent().getClassName());
        // The VIP screen is built from the Intent the info screen started and must show the same
        // membership text.
        View vv = Robolectric.buildActivity(VipCenterActivity.class, vip).setup().get().getWindow().getDecorView();
        Fixture.await(() -> Fixture.shows(vv, "年卡会员"));

        // Sign-out is clicked on the info screen, not the VIP screen, and needs its confirmation
        // dialog accepted.
        Fixture.click(iv, "退出登录");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(info.isFinishing());
        // Pausing and resuming main is what the test relies on to bring "未登录" back into view.
        main.pause().resume();
        ShadowLooper.idleMainLooper();
        assertTrue(Fixture.shows(root(), "未登录"));
    }

    /** Reopened without the server, 个人信息 shows the cached balance as the server's reply showed it. */
    @Test
    public void reopenedOfflineShowsTheSameBalance() throws Exception {
        signIn("小明", "uk_demo", "ak_demo");
        Fixture.await(() -> Fixture.shows(root(), "小明"));
        View iv = openInfo().getWindow().getDecorView();
        Fixture.await(() -> Fixture.shows(iv, "10001"));
        // The balance must read "128" and must not read "128.5"; the offline check below holds the
        // cached copy to the same form.
        assertTrue(Fixture.shows(iv, "128") && !Fixture.shows(iv, "128.5"));

        // From here requests fail, so the reopened screen can only show what was kept from the
        // first reply.
        Fixture.pointAtStoppedServer();
        View again = openInfo().getWindow().getDecorView();
        // The failed request surfaces as a toast starting with "网络异常", and the screen must still
        // show the cached balance.
        Fixture.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("网络异常"));
        assertTrue(Fixture.shows(again, "128") && !Fixture.shows(again, "128.5"));
    }

    @Test
    public void aWrongKeyShowsTheServersMessage() throws Exception {
        // The API key "wrong" makes sign-in fail; the toast must carry the server's own message
        // text.
        signIn("小红", "uk_demo", "wrong");
        Fixture.await(() -> "userKey 或 apiKey 错误".equals(ShadowToast.getTextOfLatestToast()));
        // A failed sign-in leaves the header at "未登录".
        assertTrue(Fixture.shows(root(), "未登录"));
    }
}
