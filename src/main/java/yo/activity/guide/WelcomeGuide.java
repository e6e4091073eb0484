package yo.activity.guide;

/**
 * The first-run guide: it points at the landscape collection, as LandscapeDiscoveryGuide does
 * with its default title.
 */
public class WelcomeGuide extends LandscapeDiscoveryGuide {
    public WelcomeGuide(GuideHost host) {
        super(host);
    }
}
