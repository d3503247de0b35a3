package android.app.wallpaper;

/**
 * Test-classpath stand-in for an Android 16 class that Robolectric 4.18.1's ShadowWallpaperManager
 * names in its method signatures; android-all 15 (sdk 35) lacks it, so WallpaperManager could not
 * load in tests without it. Nothing creates or reads one.
 */
public final class WallpaperDescription {
}
