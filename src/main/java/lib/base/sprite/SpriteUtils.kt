@file:JvmName("SpriteUtilsKt")

package lib.base.sprite

import rs.lib.mp.display.Stage

/**
 * Converts a length in density-independent units to stage pixels with the current stage's UI
 * scale.
 */
fun scale(value: Float): Float = value * Stage.getInstance().uiManager.scale
