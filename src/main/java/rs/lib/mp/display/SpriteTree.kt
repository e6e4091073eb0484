/*
 * Turns a parsed FbDob description tree into display objects that draw regions of one shared
 * Texture. The constructor indexes, by name, every descendant node whose parentId parses as true.
 * buildDobTree leaves out indexed nodes, and any other child with a non-null parentId, when it
 * expands a parent. Those nodes are built on demand through buildDobForKey, buildDobForName or the
 * buildChild methods. buildDob picks an image, movie clip or plain container from the node's role
 * and copies position, pivot, rotation and alpha from its string fields, while buildDobTree
 * recurses through containers. Children added later are slotted into their container in
 * description order, using the FbChildIndex kept in the parent's data.
 */
package rs.lib.mp.display

import rs.lib.mp.Logger
import rs.lib.mp.fb.FbChildIndex
import rs.lib.mp.fb.FbDob
import rs.lib.mp.fb.FbInfo

/**
 * Manages bitmap/shape objects hierarchy.
 * Allows to construct display object by dob name.
 *  */
class SpriteTree(private var texture: Texture, private val dobTree: FbDob) {
    /**
     * Cache for root, built on first access and cleared by dispose.
     */
    private var rootContainer: DisplayObjectContainer? = null
    private var scale: Float = 1.0f

    private var disposed = false
    /**
     * Name lookup behind every key- and name-based builder; a later node with the same name
     * replaces an earlier one.
     */
    private var dobsByName: HashMap<String, FbDob> = HashMap()

    init {

        // Only descendants of dobTree are indexed, never dobTree itself; a null child fails
        // checkNotNull with IllegalStateException.
        val n = dobTree.childCount
        for (i in 0..<n) {
            val child = dobTree.getChildDob(i)

            indexNode(checkNotNull(child))
        }
    }

    private fun buildImage(fbDob: FbDob): TextureSprite {
        // Throws IllegalArgumentException when baseInfo is null; state and owner below are
        // required too and fail checkNotNull when null.
        val info = fbDob.baseInfo ?: throw IllegalArgumentException("SpriteTreeLoadTask.buildImage(), \"region\" node missing, skipped")

        val region = buildTexture(info)
        val image = TextureSprite(region)
        image.name = null
        if (fbDob.name != null) {
            image.name = fbDob.name
        }
        val x = fbDob.state
        val y = fbDob.owner
        image.x = checkNotNull(x).toFloat()
        image.y = checkNotNull(y).toFloat()
        // label, tag and className carry pivotX, pivotY and alpha as text; toFloat throws
        // NumberFormatException on malformed text, while the text NaN parses and is skipped,
        // leaving the default value.
        var value: String?
        value = fbDob.label
        var valueFloat: Float
        if (value != null) {
            valueFloat = value.toFloat()
            if (!valueFloat.isNaN()) {
                image.pivotX = valueFloat
            }
        }
        value = fbDob.tag
        if (value != null) {
            valueFloat = value.toFloat()
            if (!valueFloat.isNaN()) {
                image.pivotY = valueFloat
            }
        }
        value = fbDob.className
        if (value != null) {
            valueFloat = value.toFloat()
            if (!valueFloat.isNaN()) {
                image.alpha = valueFloat
            }
        }
        return image
    }

    private fun buildMovieClip(fb: FbDob): MovieClip {
        val textures = requireNotNull(buildTexturesForNode(fb))
        val frames = textures.toTypedArray<TextureRegion>()
        val m = MovieClip(frames)
        m.name = fb.name
        val x = checkNotNull(fb.state).toFloat()
        val y = checkNotNull(fb.owner).toFloat()
        m.x = x
        m.y = y
        // Same field mapping as buildImage.
        var value: String?
        value = fb.label
        var valueFloat: Float
        if (value != null) {
            valueFloat = value.toFloat()
            if (!valueFloat.isNaN()) {
                m.pivotX = valueFloat
            }
        }
        value = fb.tag
        if (value != null) {
            valueFloat = value.toFloat()
            if (!valueFloat.isNaN()) {
                m.pivotY = valueFloat
            }
        }
        value = fb.className
        if (value != null) {
            valueFloat = value.toFloat()
            if (!valueFloat.isNaN()) {
                m.alpha = valueFloat
            }
        }
        return m
    }

    /**
     * Each FbInfo is read as a rectangle: role is x, value is y, label is width and id is height.
     */
    private fun buildTexturesForNode(fb: FbDob?): ArrayList<TextureRegion>? {

        if (fb == null) {
            Logger.logSevere("SpriteTree.buildTexturesForNode(), node missing")
            return null
        }

        val textures = ArrayList<TextureRegion>()
        val n = fb.depth
        // Depth 0 gives a single frame from baseInfo; otherwise depth counts the frames, e.g.
        // depth 3 yields regions for infos 0, 1 and 2 in that order.
        if (n != 0) {
            for (i in 0..<n) {
                val info = fb.getInfo(i)

                val x = info.role.toFloat()
                val y = info.value.toFloat()
                val w = info.label.toFloat()
                val h = info.id.toFloat()
                textures.add(TextureRegion(texture, Rectangle(x, y, w, h)))
            }
        }
        else {
            val info = checkNotNull(fb.baseInfo)
            val x = info.role.toFloat()
            val y = info.value.toFloat()
            val w = info.label.toFloat()
            val h = info.id.toFloat()
            textures.add(TextureRegion(texture, Rectangle(x, y, w, h)))
        }
        return textures
    }

    private fun buildTexture(info: FbInfo): TextureRegion {
        val x = info.role.toFloat()
        val y = info.value.toFloat()
        val w = info.label.toFloat()
        val h = info.id.toFloat()
        return TextureRegion(texture, Rectangle(x, y, w, h))
    }


    /**
     * Post-order walk, so children are indexed before their parent. parseBoolean is true only for
     * the text true in any letter case, so null, false or any other value keeps the node out of
     * the map; an indexed node without a name fails checkNotNull.
     */
    private fun indexNode(fb: FbDob) {
        val n = fb.childCount
        for (i in 0..<n) {
            indexNode(fb.getChildDob(i))
        }

        if (fb.parentId != null && java.lang.Boolean.parseBoolean(fb.parentId)) {
            dobsByName.put(checkNotNull(fb.name), fb)
        }
    }

    fun buildDobTree(fbDob: FbDob): DisplayObject {
        val dob = buildDob(fbDob)
        // Images and movie clips are leaves, so only containers recurse.
        if (dob !is DisplayObjectContainer) return dob

        val n = fbDob.childCount
        for (i in 0..<n) {
            val child = fbDob.getChildDob(i)
            // Any child with a non-null parentId, including every indexed node, is left out here
            // and has to be built separately by key.
            if (child.parentId == null) {
                val childDob = buildDobTree(child)
                dob.addChild(childDob)
            }
        }

        return dob
    }

    /**
     * Unlike createDobForKey, builds the whole subtree and logs when the key is unknown.
     */
    fun buildDobForKey(key: String): DisplayObject? {
        val n = dobsByName[key]
        if (n == null) {
            Logger.logSevere("SpriteTree.buildDobForKey(), node not found, key=$key")
            return null
        }
        return buildDobTree(n)
    }

    fun buildDobForName(name: String?): DisplayObject? {
        val fb = findNode(name) ?: return null
        val dob = buildDob(fb)
        // Attaching an FbChildIndex is what lets buildChildTree, buildChildShallow and
        // addChildInOrder later use this object as a parent.
        dob.data = FbChildIndex(fb)
        return dob
    }

    fun buildDob(fbDob: FbDob): DisplayObject {
        // Any other role, including null, falls through to a plain container.
        if (fbDob.role != null) {
            val role = fbDob.role
            if ("image" == role) {
                return buildImage(fbDob)
            }
            else if ("movieClip" == role) {
                return buildMovieClip(fbDob)
            }
        }

        val dob = DisplayObjectContainer()
        dob.name = null
        if (fbDob.name != null) {
            dob.name = fbDob.name
        }

        var s = fbDob.state
        // Unlike images and movie clips, a container may lack state; when state is present, owner
        // must be present too.
        if (s != null) {
            dob.x = s.toFloat()
            dob.y = checkNotNull(fbDob.owner).toFloat()
        }

        var isNaN: Float
        s = fbDob.label
        if (s != null) {
            isNaN = s.toFloat()
            if (!isNaN.isNaN()) {
                dob.pivotX = isNaN
            }
        }

        s = fbDob.tag
        if (s != null) {
            isNaN = s.toFloat()
            if (!isNaN.isNaN()) {
                dob.pivotY = isNaN
            }
        }

        // prefix is read as rotation for containers only.
        s = fbDob.prefix
        if (s != null) {
            isNaN = s.toFloat()
            if (!isNaN.isNaN()) {
                dob.rotation = isNaN
            }
        }

        s = fbDob.className
        if (s != null) {
            isNaN = s.toFloat()
            if (!isNaN.isNaN()) {
                dob.alpha = isNaN
            }
        }

        return dob
    }

    /**
     * Shallow build with no logging; this method attaches no FbChildIndex to the result.
     */
    fun createDobForKey(key: String): DisplayObject? {
        val fb = dobsByName[key]
        if (fb == null) {
            return null
        }
        return buildDob(fb)
    }

    fun getTexturesForKey(key: String): Array<TextureRegion> {
        // Throws IllegalStateException when the key is not indexed.
        return checkNotNull(findTexturesForKey(key))
    }

    fun findTexturesForKey(key: String): Array<TextureRegion>? {
        val node = dobsByName[key]
        if (node == null) {
            Logger.logSevere("SpriteTree.buildTexturesForKey(), node not found, key=$key")
            return null
        }
        val list = buildTexturesForNode(node)
        val result = list?.toTypedArray<TextureRegion>()
        return result
    }

    fun dispose() {
        disposed = true
        dobsByName.clear()
        rootContainer = null
        // Every region built by this tree points at this texture.
        texture.dispose()
    }

    fun findNode(name: String?): FbDob? {
        // Null or unindexed names give null, since every key stored in the map is non-null.
        return dobsByName.get(name)
    }

    /**
     * Builds only new child full dob since,
     * parent dob already should have this child.
     */
    fun buildChildTree(parent: DisplayObjectContainer, key: String): DisplayObject? {

        // The parent must carry an FbChildIndex, as set by buildDobForName or buildChildShallow; a
        // key missing from that index returns null without touching the parent.
        val index = parent.data
        if (index !is FbChildIndex) {
            throw IllegalArgumentException("parent doesn't have fbDob")
        }

        val fb = index.getChild(key) ?: return null
        // The new subtree gets no FbChildIndex of its own, unlike the result of buildChildShallow.
        val dob = buildDobTree(fb)
        addChildInOrder(parent, dob)
        return dob
    }

    /**
     * Builds only new child plain dob without subtree since,
     * parent dob already should have this child.
     */
    fun buildChildShallow(parent: DisplayObjectContainer, key: String): DisplayObject? {

        val index = parent.data
        if (index !is FbChildIndex) {
            throw IllegalArgumentException("parent doesn't have fbDob")
        }

        val fb = index.getChild(key) ?: return null
        val dob = buildDob(fb)
        // Attached so this child can in turn receive children through the buildChild methods.
        dob.data = FbChildIndex(fb)
        addChildInOrder(parent, dob)
        return dob
    }

    val root: DisplayObjectContainer
        get() {
            if (this.rootContainer == null) {
                // The cast throws ClassCastException if the root node's role makes it an image or
                // movie clip.
                this.rootContainer = buildDobTree(dobTree) as DisplayObjectContainer
            }
            return this.rootContainer!!
        }

    companion object {
        // Walks the existing children and the node's children in parallel to find where the new child belongs
        private fun insertChildInOrder(container: DisplayObjectContainer, node: FbDob, newChild: DisplayObject) {
            // Stays -1 when no existing child follows the new one in node order, and is then
            // passed to addChildAt as is.
            var index = -1
            val n = node.childCount
            val m = container.children.size
            // j is shared across the outer loop, so node children are scanned once in total. With
            // node order a,b,c,d, existing a,c and new b: a matches a, then for c the scan passes
            // a and stops at b, giving index 1 and a,b,c.
            var j = 0
            loop@ for (i in 0..<m) {
                // Existing children are read as plain display objects, so images and movie clips
                // are matched by name as well.
                val child = container.getChildAt(i) as DisplayObject
                while (j < n) {
                    val child2 = node.getChildDob(j)
                    if (child2.name == child.name) {
                        // A match keeps j in place, so the next existing child is compared from
                        // the same node child onward.
                        continue@loop
                    }
                    if (child2.name == newChild.name) {
                        index = i
                        break
                    }
                    j++
                }
                if (index != -1) {
                    break
                }
            }
            container.addChildAt(newChild, index)
        }

        fun addChildInOrder(parent: DisplayObjectContainer, newChild: DisplayObject) {
            // Node order comes from the FbChildIndex's dob; a parent without one throws
            // IllegalArgumentException.
            val index = parent.data

            if (index !is FbChildIndex) {
                throw IllegalArgumentException("parent doesn't have fbDob")
            }
            insertChildInOrder(parent, index.dob, newChild)
        }
    }
}
