package rs.lib.mp.display;

/**
 * What a renderer hands out from {@link Renderer#createFrameClock()}: the object whose frames it
 * draws (the stage).
 */
public interface FrameClock {
}
