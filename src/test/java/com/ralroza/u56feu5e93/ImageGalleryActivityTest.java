package com.ralroza.u56feu5e93;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;

import com.ralroza.utils.ToolTestKit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageGalleryActivityTest {

    @Test
    public void opensTiffRawThroughItsEmbeddedJpeg() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File raw = new File(app.getCacheDir(), "shot.nef");
        Files.write(raw.toPath(), ToolTestKit.tiffRaw(ToolTestKit.halves(64, 48, Color.RED, Color.BLUE),
                ToolTestKit.halves(8, 6, Color.GREEN, Color.GREEN)));
        ImageGalleryActivity.open(app, Collections.singletonList(Uri.fromFile(raw).toString()),
                Collections.singletonList("shot.nef"), 0, "RAW");
        Intent started = shadowOf(app).getNextStartedActivity();
        ImageGalleryActivity act = Robolectric.buildActivity(ImageGalleryActivity.class, started).setup().get();

        ToolTestKit.waitFor(() -> ToolTestKit.find(act.getWindow().getDecorView(), ZoomImageView.class,
                v -> v.getDrawable() instanceof BitmapDrawable) != null);
        Bitmap shown = ((BitmapDrawable) ToolTestKit.find(act.getWindow().getDecorView(), ZoomImageView.class,
                v -> v.getDrawable() instanceof BitmapDrawable).getDrawable()).getBitmap();
        // The full-size preview (not the green thumbnail): red left half, blue right half.
        assertEquals(64, shown.getWidth());
        assertEquals(48, shown.getHeight());
        assertTrue(Color.red(shown.getPixel(10, 24)) > 200 && Color.blue(shown.getPixel(10, 24)) < 60);
        assertTrue(Color.blue(shown.getPixel(54, 24)) > 200 && Color.red(shown.getPixel(54, 24)) < 60);
    }
}
