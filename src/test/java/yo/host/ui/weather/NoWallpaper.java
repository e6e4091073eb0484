package yo.host.ui.weather;

import android.app.WallpaperManager;
import android.graphics.drawable.Drawable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for Robolectric's own WallpaperManager shadow, which can't load on this SDK (it names
 * an SDK 36 class, android.app.wallpaper.WallpaperDescription): the device has no wallpaper
 * picture; the rest of WallpaperManager runs as the framework has it.
 */
@Implements(WallpaperManager.class)
public class NoWallpaper {
    @Implementation
    protected Drawable getDrawable() {
        return null;
    }
}
