package landscape.sky.classic

import app.landscape.region.context.LandscapeDelta
import rs.lib.mp.Logger
import rs.lib.mp.color.AlphaColor
import rs.lib.mp.color.gradient.GradientUtils
import rs.lib.mp.color.gradient.GradientPoint
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.LibEventListener
import yo.lib.gl.stage.landscape.context.AirModel

class SkyMistCover(private val skyModel: SkyModel) {
  private var gradientReady = false
  private val tempColor: AlphaColor = AlphaColor()
  private val skyListener = LibEventListener<DeltaEvent> {
    val delta = ((it as DeltaEvent).delta as LandscapeDelta)
    // Only full or air changes can alter the mist colours.
    if (delta.allChanged || delta.airChanged) {
      invalidate()
    }
  }
  /**
   * Holds exactly two points, at positions 0 and 255. Their colours are filled lazily by
   * getGradientColors.
   */
  private val gradientColors: ArrayList<GradientPoint>

  init {
    val l = skyModel.landscapeContext
    l.changeEvents.add(skyListener)
    val gradient = ArrayList<GradientPoint>()
    gradient.add(GradientPoint(0xffffff, 0f, 0f))
    gradient.add(GradientPoint(0xffffff, 255f, 0f))
    this.gradientColors = gradient
  }

  fun dispose() {
    skyModel.landscapeContext.changeEvents.remove(skyListener)
  }

  /**
   * Returns mist with alpha. No mist far away from the camera, maximal mist near to the camera.
   */
  fun getAlphaColorOrThrow(y: Float, outColor: AlphaColor?): AlphaColor {
    return getAlphaColorForValue(y, outColor) ?: throw IllegalStateException("Required value was null.")
  }

  fun getColorAt(y: Float, outColor: AlphaColor?): AlphaColor = getAlphaColorOrThrow(y, outColor)

  /**
   * Returns mist with alpha. No mist far away from the camera, maximal mist near to the camera.
   */
  fun getAlphaColorForValue(y: Float, outColor: AlphaColor?): AlphaColor? {
    var y = y
    val h = skyModel.height

    // Clamps y to [0, h] before scaling. For example, h = 400 and y = 100 give a ratio of 63.75; y
    // = 500 gives 255.
    if (y < 0) {
      y = 0f
    }
    else if (y > h) {
      y = h.toFloat()
    }

    return getAlphaColorForRatio(y / h * 255, outColor)

  }

  /**
   * Returns mist with alpha. No mist far away from the camera, maximal mist near to the camera.
   */
  private fun getAlphaColorForRatio(ratio: Float, outColor: AlphaColor?): AlphaColor? {
    val gradientColors = getGradientColors() ?: return null

    var color = GradientUtils.findColor(gradientColors, ratio, outColor)
    if (color == null) {
      Logger.logSevere("SkyMistCover.getAlphaColorForRatio(), alpha-gradient point not found, ratio=" + ratio + ", gradient array...\n" + gradientColors)
      // Falls back to fully transparent white so callers still get a colour.
      color = AlphaColor(0xffffff, 0f)
    }
    return color
  }

  /**
   * Returns fog gradient. Gradient depends on the distance of the camera on y-axis
   */
  fun getGradientColors(): ArrayList<GradientPoint>? {
    if (!isAvailable()) {
      return null
    }
    // Recomputed only after invalidate. The same GradientPoint objects are mutated, so a list
    // returned earlier also sees the new values.
    if (!gradientReady) {
      gradientReady = true
      val gradient = gradientColors
      val airModel: AirModel = skyModel.landscapeContext.airModel
      // Mist at distance 2000 becomes the point at ratio 0, and mist at 7000 becomes the point at
      // ratio 255.
      airModel.distanceMistAlphaColor(2000f, tempColor)
      var segmentPoint = gradient[0]
      segmentPoint.setColor(tempColor.color)
      segmentPoint.setRatio(0f)
      segmentPoint.setAlpha(tempColor.alpha)
      airModel.distanceMistAlphaColor(7000f, tempColor)
      segmentPoint = gradient[1]
      segmentPoint.setColor(tempColor.color)
      segmentPoint.setRatio(255f)
      segmentPoint.setAlpha(tempColor.alpha)
    }
    return gradientColors
  }

  /**
   * Rebuilds the gradient if it was invalidated.
   */
  fun validate() {
    getGradientColors()
  }

  fun invalidate() {
    gradientReady = false
    // Marks the sky dirty so it redraws with the rebuilt gradient.
    skyModel.markDirty()
  }

  private fun isAvailable(): Boolean {
    return true
  }
}
