package android.app.wallpaper;

/**
 * Robolectric 4.18.1's ShadowWallpaperManager names this API 36 class in its method signatures, so
 * WallpaperManager cannot load on android-all 15 without it. Test-only placeholder; never used.
 */
public final class WallpaperDescription {
}
