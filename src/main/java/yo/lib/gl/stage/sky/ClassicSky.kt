/*
 * Builds the classic sky as a stack of child layers and keeps its position, size, scale and
 * visibility in step with the sky model. The constructor creates every layer once: the sky sheet,
 * stars, moon, sun, a container holding the plane box, clouds, overcast, lightning and rainbow.
 * Model changes reach doSkyModelChange as a delta whose flags choose which properties to reapply.
 * While the sky is on stage, motion events on the sheet are routed to onSkySheetMotion.
 */
package yo.lib.gl.stage.sky

import app.texture.BaseTexture
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.display.BitmapDisplayObject
import rs.lib.mp.display.DisplayObjectContainer
import rs.lib.mp.display.AbstractEvent as RsMotionEvent
import rs.lib.mp.display.TextureAtlas
import rs.lib.mp.display.TextureAtlasLoadTask
import app.landscape.LandscapeView
import sky.layer.SkyLayer
import app.sky.cloud.OvercastLayer
import app.sky.cloud.SkyContainer
import landscape.sky.classic.SkyDebugState
import landscape.sky.stars.StarLayer

import yo.lib.gl.stage.sky.lightening.LighteningBox
import yo.lib.gl.stage.sky.planes.PlaneBox
import yo.lib.gl.stage.sky.planes.PlaneBoxContainer
import yo.lib.gl.stage.sky.rainbow.RainbowBox
import yo.lib.gl.stage.sky.space.MoonBox
import yo.lib.gl.stage.sky.space.SunBox

class ClassicSky(landscapeView: LandscapeView, atlasLoadTask: TextureAtlasLoadTask, overcastTextureLoadTask: BitmapDisplayObject) : SkyLayer(landscapeView.context) {
    private val landscapeView: LandscapeView
    private val atlasLoadTask: TextureAtlasLoadTask
    private val overcastTextureLoadTask: BitmapDisplayObject
    var sheet: SkySheetBox
    var starBox: StarLayer
    var moonBox: MoonBox
    var sunBox: SunBox
    @JvmField
    var planeBox: PlaneBox
    @JvmField
    var cloudsBox: SkyContainer
    var overcastBox: OvercastLayer
    @JvmField
    var lightening: LighteningBox
    var rainbowBox: RainbowBox

    init {
        // These two loaders must be stored before the clouds and overcast layers are built below,
        // because the atlas and overcastTexture getters read them.
        this.landscapeView = landscapeView
        this.atlasLoadTask = atlasLoadTask
        this.overcastTextureLoadTask = overcastTextureLoadTask
        name = "ClassicSky"
        sheet = SkySheetBox(model)
        addChild(sheet)
        starBox = StarLayer(this)
        addChild(starBox)
        moonBox = MoonBox(this)
        addChild(moonBox)
        moonBox.setVisible(true)
        sunBox = SunBox(this)
        addChild(sunBox)
        sunBox.setVisible(true)
        // The plane box sits inside its own container rather than directly under the sky.
        val planesContainer: DisplayObjectContainer = PlaneBoxContainer(this)
        addChild(planesContainer)
        planeBox = PlaneBox(this)
        planesContainer.addChild(planeBox)
        cloudsBox = SkyContainer(this, atlas)
        addChild(cloudsBox)
        cloudsBox.setVisible(model.isCloudsVisible)
        overcastBox = OvercastLayer(this, overcastTexture)
        addChild(overcastBox)
        lightening = LighteningBox(this)
        addChild(lightening)
        rainbowBox = RainbowBox(this)
        addChild(rainbowBox)
        scale = model.scale
        setVisible(landscapeView.wantSky)
    }

    /**
     * Marks every sheet motion event as handled; only a release with isActive false refreshes the
     * star field's alpha.
     */
    private fun onSkySheetMotion(e: RsMotionEvent) {
        e.handled = true
        if (e.isUp && !e.isActive) {
            starBox.getStarField().updateAlpha()
        }
    }

    /**
     * Nothing is done when the content is hidden, and sizing is skipped while model.width is -1.
     */
    override fun doContentVisible(visible: Boolean) {
        if (!visible) return
        if (model.width != -1f) {
            setSize(model.width, model.height)
            scale = model.scale
        }
    }

    override fun doLayout() {
        layoutExpandChildren()
    }

    override fun doSkyModelChange(event: DeltaEvent) {
        val delta = event.delta as SkyDebugState
        // The position is reapplied when the delta is flagged ready or all.
        if (delta.getReady() || delta.all) {
            setX(model.x)
            setY(model.y)
        }
        if (delta.size || delta.all) {
            if (model.width != -1f) {
                // Each dimension is set one unit larger than the model, for example an 800 by 600
                // model gives 801 by 601.
                setSize(model.width + 1, model.height + 1)
            }
            scale = model.scale
        }
        if (delta.all) {
            cloudsBox.setVisible(model.isCloudsVisible)
        }
        // Visibility follows landscapeView.wantSky on every model change, whatever the delta's
        // flags.
        setVisible(landscapeView.wantSky)
    }

    override fun doStageAdded() {
        super.doStageAdded()
        // The listener is attached only while on stage and detached in doStageRemoved.
        sheet.onMotion.add(::onSkySheetMotion)
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        sheet.onMotion.remove(::onSkySheetMotion)
    }

    /**
     * Read from the load task on each access, with no copy kept here.
     */
    val atlas: TextureAtlas
        get() = atlasLoadTask.getAtlas()

    val overcastTexture: BaseTexture
        get() = overcastTextureLoadTask.texture as BaseTexture

}
