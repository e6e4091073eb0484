package yo.activity;

/**
 * Stand-in for the ads consent SDK's privacy-options entry (ads are not rebuilt): there is no
 * consent form, so the feature is off and opening it does nothing.
 */
public class FeatureController {
    public boolean isEnabled() {
        return false;
    }

    public void open() {
    }
}
