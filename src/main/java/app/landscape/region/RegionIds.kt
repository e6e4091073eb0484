/*
 * Holds the ordered list of built-in landscape ids, with village2 added when its flag is on, and
 * tests whether an id is built-in.
 */
package app.landscape.region

import rs.lib.mp.Flags

object RegionIds {
    private val BASE_IDS = arrayOf(
        "com.yowindow.village",
        "com.yowindow.ocean",
        "com.yowindow.town",
        "com.yowindow.valley",
        "com.yowindow.airport",
        "com.yowindow.station",
        "com.yowindow.sky",
        "com.yowindow.seaside",
        "com.yowindow.americana",
        "com.yowindow.oriental",
    )

    @JvmField
    val ids: Array<String> = if (Flags.isVillage2Enabled) {
        val expanded = ArrayList<String>().apply {
            addAll(BASE_IDS)
            // Index 1 puts village2 directly after village, ahead of ocean.
            add(1, "com.yowindow.village2")
        }
        expanded.toTypedArray()
    } else {
        BASE_IDS.copyOf()
    }

    @JvmStatic
    fun isBuiltInId(id: String?): Boolean {
        // True only for ids that begin with the prefix; null gives false.
        return id != null && id.indexOf("com.yowindow.") == 0
    }
}
