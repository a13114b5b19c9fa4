/*
 * Shows two kinds of Material dialogs about a permission row and helps decide whether a runtime
 * permission can still be requested. Both dialogs build their text from the item's title and offer
 * one positive button that calls openAppSettings, which opens this app's system details screen.
 * TipHost is the contract a hosting screen implements so callers can get an anchor view and start
 * a permission request.
 */
package com.ralroza.u6743u9650;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ralroza.ContainerTransition;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class PermissionTipHelper {


    /**
     * Implemented by the screen that owns the helper; getSnackBarAnchor may return null.
     */
    public interface TipHost {
        @Nullable
        public View getSnackBarAnchor();
        public void requestRuntimePermissions(@NonNull  String[] permissions);
    }

    private final Context ctx;

    private final TipHost host;

    public PermissionTipHelper(Context context,TipHost h){
        this.ctx=context;
        this.host =h;
    }

    /**
     * Has no side effects until the user taps the positive button; cancel and outside taps just
     * dismiss.
     */
    public void showPermanentlyDenied(@NonNull PermissionsPage.PermItem item){
        String title = "「" + item.title + "」权限未开启";
        String msg = "系统已不再弹出授权框。请前往应用设置中手动开启「" + item.title + "」权限。";

        new MaterialAlertDialogBuilder(ctx)
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(true)
                .setNegativeButton("取消", null)
                .setPositiveButton("前往设置", (d, w) -> openAppSettings())
                .show();
    }

    public void showSpecialFallback(@NonNull PermissionsPage.PermItem item, @Nullable String reason) {
        // A null or empty reason falls back to a generic "cannot jump automatically, enable it
        // manually" text built from the title.
        String msg = (reason == null || reason.isEmpty())
                ? ("「" + item.title + "」无法自动跳转，请手动在系统设置中开启。")
                : reason;

        new MaterialAlertDialogBuilder(ctx)
                .setTitle("需要手动开启")
                .setMessage(msg)
                .setCancelable(true)
                .setNegativeButton("取消", null)
                .setPositiveButton("打开设置", (d, w) -> openAppSettings())
                .show();
    }

    /**
     * Any failure is swallowed, so the user just sees nothing open.
     */
    public void openAppSettings() {
        try {
            Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + ctx.getPackageName()));
            // NEW_TASK is required when ctx is not an Activity context.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The resolve check skips devices with no handler for this intent instead of throwing.
            if (i.resolveActivity(ctx.getPackageManager()) != null) {
                ContainerTransition.openCtx(ctx, i);
            }
        } catch (Exception ignored) {}
    }

    public boolean isPermanentlyDenied(@NonNull String perm) {
        // The rationale check needs an Activity, so any other context reports not permanently
        // denied.
        if (!(ctx instanceof AppCompatActivity)) return false;
        boolean granted = ContextCompat.checkSelfPermission(ctx, perm)
                == PackageManager.PERMISSION_GRANTED;
        // Rationale is also false before the permission was ever requested, so an unrequested,
        // ungranted permission returns true here too.
        boolean rationale = ActivityCompat.shouldShowRequestPermissionRationale((AppCompatActivity) ctx, perm);
        return !granted && !rationale;
    }
}
