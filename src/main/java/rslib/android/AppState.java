package rslib.android;

/**
 * Process-wide state of the app: whether landscapes are kept in the storage-access document
 * tree (LandscapeStorage) rather than in the app's own folders, and how many jobs keep the app
 * busy.
 */
public final class AppState {
    /** False: landscapes are written to the app's folders. */
    public static boolean useDocumentStorage;
    public static int busyCount;

    private AppState() {
    }
}
