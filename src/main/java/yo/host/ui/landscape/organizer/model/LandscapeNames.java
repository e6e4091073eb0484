package yo.host.ui.landscape.organizer.model;

/**
 * Pair of title and subtitle
 */
public final class LandscapeNames {
    public String title;
    public String subtitle;
}
