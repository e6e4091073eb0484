/*
 * Landscape part that, on attach, creates a SunGlowSprite for the view, adds it to the part's
 * container, and disposes it on detach. doDetach relies on doAttach having already set glow.
 */
package landscape.sky.sunglow;

import app.landscape.LandscapePart;

public final class SunGlowComponent extends LandscapePart {
    private SunGlowSprite glow;

    public SunGlowComponent() {
        super(null, null, 3, null);
    }

    @Override
    protected void doAttach() {
        SunGlowSprite sunGlowSprite = new SunGlowSprite(getView());

        getContainer().addChild(sunGlowSprite);

        this.glow = sunGlowSprite;
    }

    @Override
    protected void doDetach() {
        SunGlowSprite sunGlowSprite = this.glow;
        sunGlowSprite.dispose();
    }
}
