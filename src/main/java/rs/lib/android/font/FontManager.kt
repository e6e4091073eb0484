package rs.lib.android.font

import rs.lib.mp.device.GlStageRenderer
import rs.lib.mp.display.TextureAtlas
import rs.lib.mp.font.Observable

/**
 * Fonts of a GL stage: the texture atlas the text of the UI is drawn from.
 */
class FontManager(val renderer: GlStageRenderer) : Observable() {
    var atlas: TextureAtlas? = null

    fun setTextureAtlas(atlas: TextureAtlas) {
        this.atlas = atlas
    }

    override fun release() {
        atlas = null
    }
}
