/*
 * Darkens a shadow sprite to match the sky: it recolours the sprite for its distance and fades it
 * out as the sky gets darker.
 */
package yo.lib.gl.stage.landscape.parts;

import app.landscape.region.context.LandscapeContext;
import app.landscape.region.context.LandscapeDelta;
import app.landscape.LandscapePart;

import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.color.ColorUtils;
import rs.lib.mp.color.HslColor;
import rs.lib.mp.strings.MathUtil;

public class ShadowPart extends LandscapePart {
    private HslColor myTempHsl = new HslColor();

    public ShadowPart(String content, float distance) {
        super(content);
        setDistance(distance);
    }

    private void update() {
        LandscapeContext context = this.context;
        context.drawSky(dob.requestColorTransform(), getDistance());
        dob.applyColorTransform();
        HslColor hsl = this.myTempHsl;
        ColorUtils.convert(context.sky.getColor(), hsl);
        // Sky lightness is mapped to a 0–1 factor between 0.7 and 0.4; for example, a lightness of
        // 0.55 gives 0.5 and so an alpha of 0.36, while 0.7 or above gives the full 0.72.
        float lightness = MathUtil.clampedMap(hsl.getLightness(), 0.7f, 0.4f, 1.0f, 0.0f);
        float alpha = 0.72f * lightness;
        dob.setAlpha(alpha);
    }

    @Override
    protected void doAttach() {
        update();
        ((DisplayObjectContainer) dob).setInteractive(false);
    }

    @Override
    protected void doDetach() {

    }

    @Override
    protected void doLandscapeContextChange(LandscapeDelta delta) {
        // Shadows react only to light changes, plus full context changes.
        if (delta.allChanged || delta.lightChanged) {
            update();
        }
    }
}
