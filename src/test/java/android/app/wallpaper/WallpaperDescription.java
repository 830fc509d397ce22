package android.app.wallpaper;

/**
 * Robolectric 4.18.1's WallpaperManager shadow names this SDK 36 class, which SDK 35 lacks: without
 * it WallpaperManager can't load under the tests. Nothing uses it.
 */
public final class WallpaperDescription {
}
