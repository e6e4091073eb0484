package app.sound;

/**
 * Provides a float value.
 */
public interface FloatProvider {
    /**
     * Returns the current value each time it is called.
     */
    float run();
}
