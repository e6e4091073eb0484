package app.main.landscapes.builtin.airport.extra;

import app.landscape.LandscapePart;

/**
 * Extra scenery of the airport landscape: the season tree's "extra_mc" object, lit like the
 * ground around it.
 */
public final class ExtraPart extends LandscapePart {
    public ExtraPart() {
        super("extra_mc");
    }
}
