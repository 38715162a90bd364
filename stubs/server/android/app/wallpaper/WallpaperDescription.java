/*
 * Part of the phone stand-in (see README): Robolectric 4.18.1's WallpaperManager shadow names this
 * Android 16 class in a method signature, and the Android 15 runtime used here lacks it, so
 * WallpaperManager could not load at all. This empty class only lets that signature resolve.
 */
package android.app.wallpaper;

public final class WallpaperDescription {
}
