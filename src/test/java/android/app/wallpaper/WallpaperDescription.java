package android.app.wallpaper;

/**
 * Test-host shim, not app code: Robolectric 4.18.1's WallpaperManager shadow names this API 36
 * class, which the API 35 android-all jar lacks; without it WallpaperManager cannot load.
 */
public final class WallpaperDescription {
}
