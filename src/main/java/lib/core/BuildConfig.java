package lib.core;

/**
 * Build constants of the helper library, as the Android build would generate them for a release build.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
}
