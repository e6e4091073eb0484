/*
 * Keeps the named frame rectangles of one atlas texture and hands out TextureRegion and
 * TextureSprite objects cut from it. The constructor parses every FbAtlas frame once into a map
 * keyed by frame name. Each lookup then wraps the stored Rectangle with the shared texture,
 * creating a new object per call. Prefix queries gather names by a case-sensitive prefix test and
 * sort them case-insensitively before resolving their regions.
 */
package rs.lib.mp.display

import rs.lib.mp.Flags
import rs.lib.mp.fb.FbAtlas

/**
 * Asset texture with atlas region frames.
 */
class TextureAtlas(val texture: Texture, atlas: FbAtlas) {

    /**
     * Keeps the atlas frame order; a repeated name replaces the rectangle but keeps its first
     * position.
     */
    private var regions: MutableMap<String, Rectangle> = LinkedHashMap()

    init {

        val n = atlas.frameCount
        for (i in 0..<n) {
            val aframe = atlas.getFrame(i)
            val name = aframe.name()
            // Missing or non-integer fields become 0, e.g. a frame with no sourceWidth gets width
            // 0.
            var x = parseIntOrZero(aframe.sourceX).toFloat()
            var y = parseIntOrZero(aframe.sourceY).toFloat()
            var w = parseIntOrZero(aframe.sourceWidth).toFloat()
            var h = parseIntOrZero(aframe.sourceHeight).toFloat()
            val r = Rectangle(x, y, w, h)
            val r0: String?
            val r1: String?
            if (aframe.index != null) {
                r0 = aframe.index
            }
            else {
                r0 = null
            }
            if (aframe.alias != null) {
                r1 = aframe.alias
            }
            else {
                r1 = null
            }
            // index and alias are applied only as a pair, becoming depth and rotation of the
            // rectangle; with either one missing, both stay untouched.
            if (r0 != null && r1 != null) {
                x = parseIntOrZero(r0).toFloat()
                y = parseIntOrZero(r1).toFloat()
                r.depth = x
                r.rotation = y
            }
            regions.put(name, r)
        }
    }

    fun requireRegion(name: String): TextureSprite {
        // Outside beta, a missing name fails checkNotNull with IllegalStateException.
        return checkNotNull(this.findRegion(name))
    }

    fun findRegion(name: String): TextureSprite? {
        val r = getTextureRegion(name)
        if (r == null) {
            return null
        }
        val sprite = TextureSprite(r)
        sprite.name = name
        return sprite
    }

    fun findTexture(name: String): TextureSprite? = findRegion(name)

    fun getTexture(name: String): TextureSprite = requireRegion(name)

    fun createSprite(name: String): TextureSprite = requireRegion(name)

    fun getTextureRegion(name: String): TextureRegion? {
        val r = regions.get(name)
        if (r == null) {
            // Under the beta flag a missing name throws RuntimeException, so findRegion and
            // findTexture then throw instead of returning null.
            if (Flags.isBeta) {
                throw RuntimeException("BETA, region not found, name=$name")
            }
            return null
        }
        val result = TextureRegion(texture, r)
        return result
    }

    fun getTexturesByPrefix(prefix: String): Array<TextureRegion> {
        return collectTexturesByPrefix(prefix)
    }

    fun collectTexturesByPrefix(prefix: String = "", list: ArrayList<TextureRegion>? = null): Array<TextureRegion> {
        // A caller-supplied list is appended to, and the returned array holds its earlier items
        // followed by the matches.
        var list = list
        if (list == null) {
            list = ArrayList()
        }
        val names: List<String> = getRegionNamesByPrefix(prefix)
        for (name in names) {
            val t = getTextureRegion(name)
            if (t != null) {
                list.add(t)
            }
        }
        val result = list.toTypedArray<TextureRegion>()
        return result
    }

    fun dispose() {
        // Regions handed out earlier all point at this texture.
        texture.dispose()
    }

    fun release() = dispose()

    fun getRegionNamesByPrefix(prefix: String): List<String> {
        val out: MutableList<String> = ArrayList()
        val e = regions.keys
        val i = e.iterator()
        var name: String
        while (i.hasNext()) {
            name = i.next()
            // Case-sensitive prefix test, followed by a case-insensitive, character-wise sort. For
            // example, prefix run over run_2, Run_1 and run_10 keeps run_2 and run_10 and orders
            // run_10 first.
            if (name.indexOf(prefix, 0, false) == 0) out.add(name)
        }
        out.sortWith(RegionNameComparator())
        return out
    }

    fun getRegionFrame(name: String): Rectangle? {
        // Returns the stored Rectangle itself, not a copy.
        return regions.get(name)
    }

    fun parseIntOrZero(st: String?): Int {
        // Also gives 0 for text such as 1.5 or text padded with spaces, which toInt rejects.
        if (st == null || "" == st) {
            return 0
        }
        try {
            val res = st.toInt()
            return res
        }
        catch (e: NumberFormatException) {
            return 0
        }
    }

    // inner ////////

    private class RegionNameComparator : Comparator<String?> {
        override fun compare(s1: String?, s2: String?): Int {
            // Nulls sort first.
            if (s1 == null && s2 == null) {
                return 0
            }
            if (s1 == null) {
                return -1
            }
            if (s2 == null) {
                return 1
            }
            return s1.compareTo(s2, ignoreCase = true)
        }
    }
}
