/*
 * Even-odd point-in-polygon test over a flat x,y array.
 */
package app.geometry;

public class PolygonUtil {
    public static boolean containsPoint(double x, double y, double[] points) {
        boolean result = false;
        int n = (int)(points.length/2f);
        int j = n - 1;

        for (int i = 0; i < n; i++) {
          int xiOffset = i*2;
          int yiOffset = xiOffset + 1;
          int xjOffset = j*2;
          int yjOffset = xjOffset + 1;
          // The test counts one endpoint strictly below y and the other at or above it, so a
          // vertex lying on the ray is counted once. Each crossing to the left of x flips the
          // result.
          if ((points[yiOffset] < y && points[yjOffset] >= y || points[yjOffset] < y && points[yiOffset] >= y) && (points[xiOffset] <= x || points[xjOffset] <= x)) {
            if (points[xiOffset] + (y - points[yiOffset]) / (points[yjOffset] - points[yiOffset]) * (points[xjOffset] - points[xiOffset]) < x) {
              result = !result;
            }
          }
          j = i;
        }
        return result;
      };
}
