/*
 * Stand-in for the platform's WallpaperDescription of Android 16, which android-all 15 lacks but
 * Robolectric 4.18.1's WallpaperManager shadow names in its methods: without a class of this name
 * WallpaperManager cannot be loaded on SDK 35 at all. Nothing calls it.
 */
package android.app.wallpaper;

/** Names a wallpaper on Android 16. */
public final class WallpaperDescription {
}
