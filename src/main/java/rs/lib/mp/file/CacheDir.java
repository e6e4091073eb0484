/*
 * Gives the absolute path of the application's cache directory, taken from the Android context
 * held in AppContext.
 */
package rs.lib.mp.file;

import rs.lib.mp.AppContext;

public final class CacheDir {
	public static final CacheDir instance = new CacheDir();

    public final String getCacheDirPath() {
            return AppContext.Companion.getContext().getCacheDir().getAbsolutePath();
    }

    private CacheDir() {
    }
}
