/*
 * Builds a fixed table of seven colour gradients, each stored under a float key, and returns it as
 * a new array on every call. Each run block fills its own list of GradientPoint values, pairing an
 * integer colour with a position from 0 to 255. It then adds a step to its starting deg value and
 * wraps the list in a GradientTableEntry under the result. The keys come out in ascending order:
 * -15, -8, -6, -1, 3, 6 and 25.
 */
package landscape.sky.classic

import rs.lib.mp.table.GradientTableEntry
import rs.lib.mp.color.gradient.GradientPoint
import java.util.ArrayList

object SkyGradientTable {
    /**
     * Every call creates new point lists and entries, so a caller can change what it gets back
     * without affecting later calls.
     */
    fun getGradients(): Array<GradientTableEntry> {
        val gradients = ArrayList<GradientTableEntry>()
        run {
            // The stored key is this start value plus the step at the end of the block, so -12 +
            // -3 gives -15.
            var deg = -12
            val gradient = ArrayList<GradientPoint>()
            // Within each list the positions never decrease, running from 0 up to 255.
            gradient.add(GradientPoint(2585, 0f))
            gradient.add(GradientPoint(6500, 255f))
            gradient.add(GradientPoint(6500, 255f))
            deg += -3
            gradients.add(GradientTableEntry(deg.toFloat(), gradient))
        }
        run {
            var deg = -5
            val gradient = ArrayList<GradientPoint>()
            gradient.add(GradientPoint(2585, 0f))
            gradient.add(GradientPoint(6495, 125f))
            gradient.add(GradientPoint(19325, 255f))
            gradient.add(GradientPoint(19325, 255f))
            deg += -3
            gradients.add(GradientTableEntry(deg.toFloat(), gradient))
        }
        run {
            var deg = -3
            val gradient = ArrayList<GradientPoint>()
            gradient.add(GradientPoint(332835, 0f))
            gradient.add(GradientPoint(664385, 84f))
            gradient.add(GradientPoint(1648734, 168f))
            gradient.add(GradientPoint(10172215, 255f))
            // Here -3 + -3 gives a key of -6, which lies between the -8 and -1 entries around it.
            deg += -3
            gradients.add(GradientTableEntry(deg.toFloat(), gradient))
        }
        run {
            var deg = 2
            val gradient = ArrayList<GradientPoint>()
            gradient.add(GradientPoint(79716, 0f))
            gradient.add(GradientPoint(2115172, 96f))
            gradient.add(GradientPoint(2115172, 96f))
            gradient.add(GradientPoint(16351839, 255f))
            deg += -3
            gradients.add(GradientTableEntry(deg.toFloat(), gradient))
        }
        run {
            var deg = 3
            val gradient = ArrayList<GradientPoint>()
            gradient.add(GradientPoint(4746901, 0f))
            gradient.add(GradientPoint(16094051, 255f))
            gradient.add(GradientPoint(16094051, 255f))
            // Adding 0 keeps the key at 3; this block and the two after it use their start values
            // as they stand.
            deg += 0
            gradients.add(GradientTableEntry(deg.toFloat(), gradient))
        }
        run {
            var deg = 6
            val gradient = ArrayList<GradientPoint>()
            gradient.add(GradientPoint(350900, 0f))
            gradient.add(GradientPoint(8897475, 255f))
            deg += 0
            gradients.add(GradientTableEntry(deg.toFloat(), gradient))
        }
        run {
            var deg = 25
            val gradient = ArrayList<GradientPoint>()
            gradient.add(GradientPoint(420299, 0f))
            gradient.add(GradientPoint(9492735, 255f))
            deg += 0
            gradients.add(GradientTableEntry(deg.toFloat(), gradient))
        }
        // The entries keep the order in which they were added, so the array is sorted by key.
        return gradients.toTypedArray()
    }
}
