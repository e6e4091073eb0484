package rs.lib.pixi.display.util

import rs.lib.mp.display.DisplayObject

/**
 * True when [child] is this object or lies under it in the display tree.
 */
fun DisplayObject.isDescendantOf(child: DisplayObject?): Boolean {
    var node: DisplayObject? = child
    while (node != null) {
        if (node === this) return true
        node = node.parent
    }
    return false
}
