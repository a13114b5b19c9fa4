/*
 * Launches one Activity the way the system would, either the package's launcher or a class named
 * by a system property, advances the main looper two seconds, then draws the window's decor view
 * into a bitmap and writes it as a PNG. At xxhdpi's three pixels per dp, the configured screen is
 * 1179 by 2556 pixels.
 */
package com.ralroza;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The host's part of a start: launches an Activity as Android does (the manifest's launcher, or the
 * class named by -Dstart.activity), lets it settle, and saves a screenshot of its window to target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w393dp-h852dp-xxhdpi") // a phone-sized screen
public class Start {
    @Test
    public void start() throws Exception {
        android.content.Context ctx = RuntimeEnvironment.getApplication();
        // An empty default means "use the launcher"; any other value must be a full class name
        // inside this package's context.
        String name = System.getProperty("start.activity", "");
        Intent intent = name.isEmpty()
                ? ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName())
                : new Intent().setComponent(new ComponentName(ctx, name));
        // Only the launcher path can yield null, when the manifest has no launcher entry.
        if (intent == null) throw new IllegalStateException("no launcher activity in the manifest");
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        Activity activity = controller.setup().get();
        // Advances the looper clock by two seconds, so posts delayed up to that time also run
        // before the screenshot.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        View root = activity.getWindow().getDecorView();
        // Sized from the decor view after layout, so it captures the whole window at device
        // pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Relative to the working directory; the absolute form is used so the printed path is
        // complete.
        File out = new File("target/start-" + activity.getClass().getName() + ".png").getAbsoluteFile();
        try (FileOutputStream os = new FileOutputStream(out)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("Screenshot of " + activity.getClass().getName() + ": " + out);
    }
}
