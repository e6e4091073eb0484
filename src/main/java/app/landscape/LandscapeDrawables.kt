package app.landscape

import yo.app.R

/**
 * Pictures of the built-in landscapes that are offered on trial, shown by the trial guide.
 */
object LandscapeDrawables {
    @JvmField
    val station: Int = R.drawable.landscape_station

    @JvmField
    val ocean: Int = R.drawable.landscape_ocean
}
