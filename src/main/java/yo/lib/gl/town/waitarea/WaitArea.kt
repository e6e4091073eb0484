/*
 * Tracks the men standing in a rectangular street area from x1,z1 to x2,z2 and hands out new
 * standing spots that keep clear of them. Men and reserved locations are each kept in a list
 * sorted by x on insertion. findVacantX relies on that order: it walks both lists together to find
 * the widest free gap. A disposal listener is attached to each added man so he leaves the list by
 * himself, and detachMan must run before a man is dropped so that listener goes with him.
 */
package yo.lib.gl.town.waitarea

import actor.ActorNode
import rs.lib.mp.event.LibEventListener
import rs.lib.mp.strings.RandomUtil
import yo.lib.gl.town.man.Man
import yo.lib.gl.town.street.Street
import yo.lib.gl.town.street.StreetLife
import kotlin.math.max

class WaitArea(
    val streetLife: StreetLife,
    val street: Street,
    val x1: Float = 0f,
    val z1: Float = 0f,
    val x2: Float = 0f,
    val z2: Float = 0f
) {
    @JvmField
    var maxSaturation = 4.5f
    private val men = ArrayList<Man>()
    private val reservedLocations = ArrayList<WaitAreaLocation>()

    /**
     * Only when the debug flag is on, a mark spanning x1 to x2 is placed at the projected screen y
     * of the front edge z1, with every coordinate divided by vectorScale.
     */
    init {
        if (showMarks) {
            val projector = streetLife.view.projector ?: throw IllegalStateException("Required value was null.")
            val scaledY = projector.transform(0f, z1)
            val mark = MarkPart("mark" + x1)
            mark.vectorX = x1 / streetLife.vectorScale
            mark.vectorY = scaledY / streetLife.vectorScale
            mark.setVectorWidth((x2 - x1) / streetLife.vectorScale)
            streetLife.add(mark)
        }
    }

    /**
     * Inserts the man just after the last man with a smaller x, so a list sorted by x stays sorted
     * and ties go before equal x values; for xs [1,3,5] and x 4, pos becomes 2.
     */
    private fun addXSorted(man: Man) {
        var pos = 0
        var index = 0
        for (other in men) {
            index++
            if (other.x < man.x) {
                pos = index
            }
        }
        men.add(pos, man)
    }

    private fun detachMan(man: Man) {
        man.onDisposed.remove(onManDisposed)
    }

    /**
     * Picks a random x inside the widest free gap between men and reserved locations.
     */
    private fun findVacantX(): Float {
        // Scans from the left edge; x is the right end of the last item passed.
        var x = x1
        val manIt = men.iterator()
        val locIt = reservedLocations.iterator()
        var curMan: Man? = null
        var curLoc: WaitAreaLocation? = null
        var largestGap = 0f
        var gapX = x
        // Guard that throws once the merge runs 1000 rounds.
        var lim = 1000
        while (curMan != null || curLoc != null || manIt.hasNext() || locIt.hasNext()) {
            if (--lim == 0) throw IllegalStateException("Check failed.")
            if (curMan == null && manIt.hasNext()) {
                curMan = manIt.next()
            }
            if (curLoc == null && locIt.hasNext()) {
                curLoc = locIt.next()
            }
            var x2: Float
            // Takes whichever pending item has the smaller x; on equal x the reserved location is
            // taken first.
            when {
                curMan != null -> {
                    when {
                        curLoc != null -> {
                            val mx = curMan.x
                            val lx = curLoc.x
                            when {
                                mx < lx -> {
                                    x2 = mx
                                    curMan = null
                                }
                                else -> {
                                    x2 = lx
                                    curLoc = null
                                }
                            }
                        }
                        else -> {
                            x2 = curMan.x
                            curMan = null
                        }
                    }
                }
                curLoc != null -> {
                    x2 = curLoc.x
                    curLoc = null
                }
                else -> throw IllegalStateException("Required value was null.")
            }
            // Gap between the previous item and this one; with two lists sorted by x, d is never
            // negative.
            val d = x2 - x
            if (d > largestGap) {
                gapX = x
                largestGap = d
            }
            x = x2
        }
        // Here x2 is the area's right edge, so this measures the gap after the last item; with no
        // men and no locations it is the whole width.
        val d = x2 - x
        if (d > largestGap) {
            largestGap = d
            gapX = x
        }
        val projector = streetLife.view.projector ?: throw IllegalStateException("Required value was null.")
        val depth = projector.getLevel(this.z1)
        // Keeps a margin of depth times 13.65 from each side of the gap. With a gap from 10 to 60
        // and depth 1, the result lies between 23.65 and 46.35. If the gap is narrower than two
        // margins, the result is gapX plus one margin.
        val sideSize = depth * 13.65f
        return (gapX + sideSize + Math.random() * max(0f, largestGap - sideSize * 2)).toFloat()
    }

    /**
     * Fired when a man is disposed; removes him from this area and detaches the listener.
     */
    private val onManDisposed = object : LibEventListener<ActorNode> {
        override fun onEvent(event: ActorNode?) {
            val man = event ?: throw IllegalStateException("Required value was null.")
            this@WaitArea.remove(man.actor as Man)
        }
    }

    fun add(man: Man) {
        this.addXSorted(man)
        man.onDisposed.add(this.onManDisposed)
    }

    fun dispose() {
        for (man in men) {
            detachMan(man)
        }
        men.clear()
        reservedLocations.clear()
    }

    /**
     * Each man is detached before dispose, so any disposal event can't reach remove and change men
     * during the loop. Reserved locations stay.
     */
    fun disposeAllMen() {
        for (man in this.men) {
            detachMan(man)
            man.dispose()
        }
        men.clear()
    }

    /**
     * The returned location is not reserved; only reserveLocation makes later findVacantX calls
     * avoid it.
     */
    fun randomizeEntranceLocation(): WaitAreaLocation {
        val result = WaitAreaLocation(this)
        result.x = this.findVacantX()
        result.z = RandomUtil.nextFloat(z1, z2)
        return result
    }

    fun randomizeSpawnLocation(): WaitAreaLocation {
        val result = WaitAreaLocation(this)
        result.x = findVacantX()
        result.z = RandomUtil.nextFloat(z1, z2)
        return result
    }
    fun releaseLocation(location: WaitAreaLocation) {
        this.reservedLocations.remove(location)
    }

    fun remove(man: Man) {
        detachMan(man)
        this.men.remove(man)
    }

    /**
     * Same sorted insert as addXSorted, here keyed on location x.
     */
    fun reserveLocation(newLocation: WaitAreaLocation) {
        var pos = 0
        var i = 0
        for (loc in reservedLocations) {
            i++
            if (loc.x < newLocation.x) {
                pos = i
            }
        }
        reservedLocations.add(pos, newLocation)
    }

    companion object {
        /**
         * Debug: a mark shows where each wait area lies.
         */
        @JvmField
        var showMarks = false
    }
}
