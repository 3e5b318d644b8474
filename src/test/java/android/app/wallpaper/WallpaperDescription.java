// Test-only placeholder: Robolectric 4.18.1's ShadowWallpaperManager names this API 36 class, which the sdk 35 android-all lacks.
package android.app.wallpaper;

public final class WallpaperDescription {
}
