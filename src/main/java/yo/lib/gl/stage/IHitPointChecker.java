package yo.lib.gl.stage;

/**
 * Something that can tell whether a point (global coordinates) hits its visible content.
 */
public interface IHitPointChecker {
    boolean hitTestPoint(float x, float y);
}
