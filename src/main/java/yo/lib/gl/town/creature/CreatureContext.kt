package yo.lib.gl.town.creature

import app.weather.Weather
import yo.lib.gl.town.street.StreetLife

/**
 * What a creature of the street life is made with: the street life it lives in, and optionally a
 * fixed weather that replaces the landscape's (for shots and tests).
 */
class CreatureContext(@JvmField val streetLife: StreetLife) {
    @JvmField
    var weather: Weather? = null
}
