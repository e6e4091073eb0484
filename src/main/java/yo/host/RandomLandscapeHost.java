package yo.host;

/**
 * Owner of a RandomLandscapeScheduler's state: invalidate marks the state changed, apply writes
 * the changes out.
 */
public interface RandomLandscapeHost {
    void invalidate();

    void apply();
}
