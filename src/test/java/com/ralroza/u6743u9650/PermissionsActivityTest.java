/*
 * Checks the permission list. Each row's state text must match what the app holds, and tapping a
 * row must start the request for that one permission. Granting the permission and delivering the
 * result must then flip the row's state. `state` finds a row by its title and reads the row's last
 * child.
 */
package com.ralroza.u6743u9650;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PermissionsActivityTest {

    /** The state text in the row titled {@code title}. */
    private static TextView state(View v, String title) {
        // A title match is assumed to sit two levels below its row, so the row is its grandparent
        // and the state is the row's last child.
        if (v instanceof TextView && title.contentEquals(((TextView) v).getText())) {
            ViewGroup row = (ViewGroup) v.getParent().getParent();
            return (TextView) row.getChildAt(row.getChildCount() - 1);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = state(((ViewGroup) v).getChildAt(i), title);
                if (t != null) return t;
            }
        }
        // Null means no row in this subtree has the title, and the caller then searches the next
        // child.
        return null;
    }

    @Test
    public void listsCameraAndMicrophoneWithTheirStatesAndRequestsOnTap() {
        // The microphone is granted before launch, so the first look shows one granted row and one
        // not granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        PermissionsActivity a = Robolectric.buildActivity(PermissionsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PermissionsActivity.class)).setup().get();
        ShadowLooper.idleMainLooper();
        View root = a.getWindow().getDecorView();
        assertEquals("未授权", state(root, "相机").getText().toString());
        assertEquals("已授权", state(root, "麦克风").getText().toString());

        ((View) state(root, "相机").getParent().getParent()).performClick();
        ShadowLooper.idleMainLooper();
        // The permission request leaves as an activity-for-result, and its extra lists only the
        // camera permission.
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        assertArrayEquals(new String[]{Manifest.permission.CAMERA},
                request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"));

        // The grant is made first, so a recheck after the result finds the camera granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // A grant result of 0 is `PackageManager.PERMISSION_GRANTED`, delivered in the form the
        // androidx permission contract reads.
        shadowOf(a).receiveResult(request, android.app.Activity.RESULT_OK,
                new Intent().putExtra("androidx.activity.result.contract.extra.PERMISSIONS", new String[]{Manifest.permission.CAMERA})
                        .putExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS", new int[]{0}));
        ShadowLooper.idleMainLooper();
        // After the result comes back, the camera row must show "已授权".
        assertEquals("已授权", state(root, "相机").getText().toString());
    }
}
