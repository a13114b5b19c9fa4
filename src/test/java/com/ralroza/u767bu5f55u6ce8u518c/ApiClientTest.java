/*
 * Exercises ApiClient.getUserInfo and the VIP center page against the Fixture server. call()
 * blocks on Fixture.await until one of the two callbacks has stored its result. It returns a
 * JSONObject on success and the error String otherwise.
 */
package com.ralroza.u767bu5f55u6ce8u518c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;

import com.ralroza.vip.VipCenterActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import server.Fixture;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    @Before public void up() throws Exception { Fixture.start(); }
    @After public void down() { Fixture.stop(); }

    private static Object call(String userKey, String apiKey) throws Exception {
        AtomicReference<Object> got = new AtomicReference<>();
        ApiClient.getUserInfo(userKey, apiKey, new ApiClient.ApiCallback() {
            @Override public void onSuccess(JSONObject result) {
                // Both callbacks must run on the main looper. If this assertion throws inside a
                // callback, got is never set.
                assertTrue(Looper.myLooper() == Looper.getMainLooper());
                got.set(result);
            }
            @Override public void onError(String err) {
                assertTrue(Looper.myLooper() == Looper.getMainLooper());
                got.set(err);
            }
        });
        Fixture.await(() -> got.get() != null);
        return got.get();
    }

    @Test
    public void knownKeysGiveTheRecordAndWrongOnesTheServersMessage() throws Exception {
        JSONObject ok = (JSONObject) call("uk_demo", "ak_demo");
        assertEquals(200, ok.getInt("code"));
        assertEquals("demo_user", ok.getJSONObject("data").getString("username"));
        // A wrong apiKey must reach onError with the server's message unchanged.
        assertEquals("userKey 或 apiKey 错误", call("uk_demo", "wrong"));
    }

    @Test
    public void vipCenterShowsTheMembersLevelFromTheRecord() throws Exception {
        // commit() writes synchronously, so the keys are stored before the Activity reads them
        // during setup.
        RuntimeEnvironment.getApplication().getSharedPreferences("user_prefs", Context.MODE_PRIVATE).edit()
                .putString("userKey", "uk_demo").putString("apiKey", "ak_demo").commit();
        Activity a = Robolectric.buildActivity(VipCenterActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        // Waits until both the level and the expiry text are shown before checking the second
        // level.
        Fixture.await(() -> Fixture.shows(root, "年卡会员") && Fixture.shows(root, "2027-12-31"));
        assertTrue(Fixture.shows(root, "永久会员"));
    }
}
