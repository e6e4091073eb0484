package yo.host;

/**
 * Whether any activity of the app is started (FOREGROUND) or none is (BACKGROUND).
 */
public enum AppState {
    FOREGROUND,
    BACKGROUND
}
