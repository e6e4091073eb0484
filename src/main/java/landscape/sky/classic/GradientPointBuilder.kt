package landscape.sky.classic

import rs.lib.mp.color.gradient.GradientPoint
import rs.lib.mp.interpolation.InterpolationPoint

private object GradientPointBuilder {
  private val gradient = SkyRampDefaults()

  /**
   * Builds one ramp point per xVector entry, using the colour of the last GradientPoint in that
   * entry's gradient. An empty xVector yields an empty array.
   */
  fun buildPoints(): Array<InterpolationPoint> {
    val xv = gradient.xVector
    val yVector = gradient.yVector
    val n = xv.size
    val points = ArrayList<InterpolationPoint>()
    var i = 0
    // The guard is needed because a do-while body would otherwise index an empty vector.
    if (n > 0) {
      do {
        val y = xv[i]
        val gradientArray = yVector[i] as ArrayList<GradientPoint>
        val point = gradientArray[gradientArray.size - 1]
        val radius = point.getColor()
        points.add(InterpolationPoint(y, radius))
      } while (++i < n)
    }

    return points.toTypedArray()
  }
}
