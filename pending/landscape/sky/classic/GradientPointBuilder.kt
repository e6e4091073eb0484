package landscape.sky.classic

import rs.lib.mp.color.gradient.ColorPoint
import rs.lib.mp.ramp.RampPoint

private object GradientPointBuilder {
  private val gradient = SkyRampDefaults()

  /**
   * Builds one ramp point per xVector entry, using the colour of the last ColorPoint in that
   * entry's gradient. An empty xVector yields an empty array.
   */
  fun buildPoints(): Array<RampPoint> {
    val xv = gradient.xVector
    val yVector = gradient.yVector
    val n = xv.size
    val points = ArrayList<RampPoint>()
    var i = 0
    // The guard is needed because a do-while body would otherwise index an empty vector.
    if (n > 0) {
      do {
        val y = xv[i]
        val gradientArray = yVector[i] as ArrayList<ColorPoint>
        val point = gradientArray[gradientArray.size - 1]
        val radius = point.getColor()
        points.add(RampPoint(y, radius))
      } while (++i < n)
    }

    return points.toTypedArray()
  }
}
