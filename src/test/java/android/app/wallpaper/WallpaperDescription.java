// Host shim: Robolectric 4.18.1's ShadowWallpaperManager names this SDK 36 type in a method
// signature; the SDK 35 android-all lacks it, so WallpaperManager (read by Theme) can't load without it.
package android.app.wallpaper;

public final class WallpaperDescription {
}
