/*
 * Draws a row of scattered horizon sprites along the bottom of a sky layer, shown only for some
 * cloud states and tinted by sky light and distance mist. Sky changes, and content becoming
 * visible, run updateCloudVisibility. It toggles the container and keeps a phase: NaN while
 * hidden, and taken from the current time when the decor shows again. Invalidation then leads to
 * doValidate, which lays the sprites out from that phase, recolours them and sets the alpha. The
 * sprites are built from the atlas once and reused on every layout.
 */
package app.sky.cloud

import sky.layer.SkyChildLayer
import sky.layer.SkyLayer
import landscape.sky.classic.SkyDebugState
import rs.lib.mp.color.ColorTransformUtil
import rs.lib.mp.display.DisplayObjectContainer
import rs.lib.mp.display.TextureAtlas
import rs.lib.mp.display.TextureSprite
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.strings.IndexSequence
import rs.lib.mp.strings.RandomUtil
import rs.lib.mp.strings.SeededRandom
import rs.lib.mp.time.Clock

class HorizonDecor(sky: SkyLayer, private val atlas: TextureAtlas) : SkyChildLayer(sky) {
    private var phase = 0f
    private val container = DisplayObjectContainer()
    /**
     * Built on first access from getItems, so the atlas is read only when layout first runs.
     */
    private val lazyItems: Array<TextureSprite> by lazy {
        createItems()
    }

    private var lightColor = 0xFFFFFF
    private var mistColor = 0xFFFFFF

    init
    {
        addChild(container)
    }

    private fun createItems(): Array<TextureSprite> {
        val length = spriteNames.size
        val list = ArrayList<TextureSprite>()
        for (i in 0..<length) {
            val name = spriteNames[i]
            val region = atlas.getTextureRegion(name)
            val sprite = TextureSprite(region)
            sprite.pivotX = sprite.width / 2
            sprite.pivotY = sprite.height / 2
            list.add(sprite)
        }
        return list.toTypedArray<TextureSprite>()
    }

    private fun getItems(): Array<TextureSprite> {
        return this.lazyItems
    }

    private fun applyLight(sprite: TextureSprite) {
        // For a vertically flipped sprite the vertex pairs swap, so the factor-1 transform follows
        // the flip instead of staying on the same vertex indices.
        val isFlipped = sprite.scaleY < 0
        val color1Index = (if (isFlipped) 2 else 0)
        val color2Index = (if (isFlipped) 3 else 1)
        val transparentColorIndex = (if (isFlipped) 0 else 2)
        val transparentColorIndex2 = (if (isFlipped) 1 else 3)

        // The stage's vector serves as scratch space. It is built with factor 1 and applied to one
        // pair, then rebuilt with factor 0 for the other pair. checkNotNull throws if the layer
        // has no stage.
        val stage1 = checkNotNull(stage)
        val vector = stage1.vector0
        ColorTransformUtil.build(vector, lightColor, mistColor, 1f)
        sprite.setVertexColorTransform(color1Index, vector)
        sprite.setVertexColorTransform(color2Index, vector)
        ColorTransformUtil.build(vector, lightColor, mistColor, 0f)
        sprite.setVertexColorTransform(transparentColorIndex, vector)
        sprite.setVertexColorTransform(transparentColorIndex2, vector)
    }

    private fun updateCloudVisibility() {
        val weather = this.landscapeContext.momentModel.weather
        val clouds = weather.sky.clouds.value
        val cloudSecondary = weather.sky.cloudsSecondary.value

        val primaryClouds = ("fair" == clouds) || ("partlyCloudy" == clouds) || ("mostlyCloudy" == clouds)
        // Secondary clouds of these kinds show the decor unless the sky is fully overcast; otherwise the primary clouds decide
        var showClouds = true
        if ((weather.sky.overcastFactor == 1f) ||
            (("fair" != cloudSecondary) && ("partlyCloudy" != cloudSecondary) && ("mostlyCloudy" != cloudSecondary))
        ) {
            showClouds = primaryClouds
        }

        this.container.visible = showClouds

        // Resetting phase to NaN makes the next visible pass choose a fresh phase from the time.
        if (!showClouds) {
            this.phase = Float.Companion.NaN
            return
        }

        if (this.phase.isNaN()) {
            val momentModel = this.landscapeContext.momentModel

            val moment = momentModel.moment
            val time = moment.millis
            val scale = RandomUtil.fromTime(time, 15f)
            // This is the fraction of the current second: local millis ending in 250 give 0.25. It
            // is averaged with the time-based random value.
            val delta = (Clock.localTime(time) % 1000).toFloat() / 1000f

            this.phase = (scale + delta) / 2

            invalidate()

            return
        }

        invalidate()
    }

    private fun updateLight() {
        this.lightColor = this.landscapeContext.sky.color
        this.mistColor = this.landscapeContext.airModel.distanceMistCover(3500f + 1000)

        val n = this.container.getChildren().size
        for (i in 0..<n) {
            val sprite = this.container.getChildAt(i) as TextureSprite
            applyLight(sprite)
        }
    }

    fun layoutItems(phase: Float) {
        container.removeChildren()

        val rnd = SeededRandom(phase)

        val items = getItems()
        val nItems = items.size

        val repeatCount = nItems
        val length = repeatCount
        val maxRepeats = repeatCount
        val seed = phase

        val indexer = IndexSequence(length, maxRepeats, nItems, seed)

        if (nItems <= 0) return

        var x = 0f
        var i = 0
        while (true) {
            i++
            val sprite = items[indexer.nextIndex()]

            // Scale runs from 1.0 upward, and a draw of 0.5 gives 1.2. Each axis may then be
            // mirrored.
            val scale =
                (1.0 + rnd.nextFloat().toDouble() * 0.4)
            sprite.scaleX = scale.toFloat()
            sprite.scaleY = scale.toFloat()

            val randomFlipX = rnd.nextFloat() > 0.5
            val randomFlipY = rnd.nextFloat() > 0.5
            if (randomFlipX) sprite.scaleX = -sprite.scaleX
            if (randomFlipY) sprite.scaleY = -sprite.scaleY

            val rndRotation = rnd.nextFloat()
            // Maps the draw to degrees from -10 to 10, then to radians. A draw of 0.75 gives 5
            // degrees, about 0.087.
            val rotation = (10 * 2 * rndRotation - 10)

            sprite.rotation = (Math.PI * rotation / 180).toFloat()

            val offset = rnd.nextFloat()

            // x moves by (offset - 0.2) sprite widths before each placement, so neighbours can
            // overlap. Placement stops once x passes the layer width.
            x = x + ((offset - 0.2) * sprite.getWidth()).toFloat()

            if (x > width) break

            sprite.x = x + sprite.getWidth() / 2f

            val low = 20f
            val high = 40f
            // With the centre pivot and no rotation, this puts the sprite's bottom edge 20 to 60
            // units above the layer bottom.
            val offsetY = -low - rnd.nextFloat() * high

            sprite.y = ((height - sprite.getHeight() / 2f) + offsetY)

            container.addChild(sprite)

            x += sprite.getWidth()

            if (x > width) break
            // At most nItems sprites are placed per layout, which is five with the current names.
            if (i >= nItems) break
        }
    }

    override fun doContentVisible(value: Boolean) {
        if (!value) return
        updateCloudVisibility()
    }

    /**
     * A full refresh or a weather change reruns the visibility check. A light-only change just
     * invalidates, which relays out with the same phase and recolours.
     */
    override fun doSkyChange(e: DeltaEvent) {
        val delta = e.delta as SkyDebugState
        val d = delta.contextDelta
        if (delta.all) {
            updateCloudVisibility()
        } else {
            if (d == null) return
            if (d.allChanged || d.weatherChanged) updateCloudVisibility()
            else if (d.lightChanged) invalidate()
        }
    }

    override fun doValidate() {
        layoutItems(this.phase)
        updateLight()
        // Alpha rises linearly with the sky's white alpha: 0 gives 0.2, 0.5 gives 0.6 and 1 gives
        // 1.0.
        container.alpha = (0.2f + (skyModel.getWhiteAlpha() * 0.8f))
    }

    companion object {
        /**
         * Atlas region names, whose order fixes the indices the index sequence picks from.
         */
        private val spriteNames = arrayOf("a1", "b", "c", "c2", "j")
    }
}
