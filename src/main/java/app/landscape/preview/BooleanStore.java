package app.landscape.preview;

/**
 * Host of the photo editor screens that keeps boolean flags for the editor's result (e.g.
 * "param_landscape_updated").
 */
public interface BooleanStore {
    void putBoolean(String key, boolean value);
}
