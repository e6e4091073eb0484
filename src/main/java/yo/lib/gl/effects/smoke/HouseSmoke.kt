package yo.lib.gl.effects.smoke

import rs.lib.mp.display.TextureRegion
import rs.lib.mp.strings.MathUtil

/**
 * Chimney smoke of a house: the colder the air, the denser and longer-lived the plume; in warm
 * weather it is a thin haze.
 */
class HouseSmoke(puffSubTextures: Array<TextureRegion>) : Smoke(puffSubTextures) {

    override fun doUpdate() {
        // Alpha falls from 0.9 at -20 degrees to 0.35 at 15 degrees and above.
        topAlpha = MathUtil.mapRange(temperature, -20f, 15f, 0.9f, 0.35f)
        // Puffs hold longer in the frost, 1.5 s at -20 degrees against 0.5 s when warm.
        topAlphaPhaseMs = MathUtil.mapRange(temperature, -20f, 15f, 1500f, 500f).toLong()
    }
}
