/*
 * Draws an animated water or ice surface as a display object over the landscape. Each frame it
 * advances wrapped time and wind offsets and uploads packed uniform vectors to the chosen shader.
 * It then binds the screen render texture, the mask, ripple and per-state textures, and draws one
 * quad clipped to the water mask rectangle. reflectSky turns season, weather, sky, sun and fog
 * data into those uniform arrays; it runs after init and preload, on stage add, on sky changes and
 * on landscape play changes. setWindSpeed derives wave, reflection and foam values into params to
 * params5, and the show* toggles rebuild the shader macros once isInitialized is set, so doInit
 * must run before any render or wind call.
 */
package yo.lib.gl.effects.water.real

import android.opengl.GLES20
import app.landscape.region.context.LandscapeContext
import landscape.sky.classic.SkyModel
import app.landscape.LandscapeView
import app.framebuffer.GlFramebuffer
import app.texture.BaseTexture
import app.texture.BitmapTextureLoadTask
import rs.lib.mp.AppContext
import rs.lib.mp.Logger
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.gl.GlApi
import rs.lib.mp.gl.core.ArgbColor
import rs.lib.mp.gl.core.Vector4 as CategoryItemsViewModel
import rs.lib.mp.shader.ShaderProgram
import rs.lib.mp.gl.core.Vector2 as Vec2
import rs.lib.mp.strings.MathUtil
import rs.lib.mp.display.AbstractEvent
import rs.lib.mp.display.GlDisplayObject
import rs.lib.mp.display.PointF
import rs.lib.mp.display.Rectangle
import rs.lib.mp.display.ScreenTextureObject
import rs.lib.mp.device.GlStageRenderer
import rs.lib.mp.device.TextureManager
import rs.lib.mp.render.ScreenQuad as Quad
import yo.lib.gl.stage.landscape.context.AirModel
import yo.lib.mp.gl.landscape.model.WaterManifest
import java.io.File
import java.nio.ByteBuffer
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sign
import kotlin.math.sqrt

/**
 * The hit rect follows setSize, and the layer is interactive so that doMotion receives touches
 * that drive the touch ripples.
 */
class WaterLayer(val landscapeView: LandscapeView) : GlDisplayObject() {
    /**
     * Becomes true only at the end of doInit, so the toggle setters do not recompile before the
     * params arrays, framebuffer and shader exist.
     */
    var isInitialized = false
        private set

    /**
     * Sum of frame deltas, which stay zero while the landscape is paused; passed to the ripple
     * updates.
     */
    private var globalTime = 0f
    private var height = 0f
    /**
     * Seconds since timeStart at the previous render; the frame delta is measured from it.
     */
    private var lastTimeSec = 0f
    private val quad = Quad()

    private enum class State {
        UNKNOWN,
        LIQUID,
        ICE
    }

    /**
     * x is the slot index into textures, and NUM is the slot count used to size that array.
     */
    enum class TextureType(val x: Int) {
        RIPPLE(0),
        FOAM(1),
        ICE(2),
        NOISE(3),
        NUM(4)
    }

    /**
     * Cached getNonMetal result; it scales the sun intensity and, for liquid water, the Fresnel
     * and opacity values.
     */
    private var nonMetal = 0f
    private lateinit var fbo: GlFramebuffer
    private val textures: Array<BitmapTextureLoadTask?> = arrayOfNulls(TextureType.NUM.x)
    /**
     * getShader reads slot 0 for water and slot 1 for ice, and returns a slot only when it is
     * non-null.
     */
    private val shaders = arrayOfNulls<ShaderProgram>(2)
    /**
     * Packed vec4 uniforms that doInit fills from currentManifest and setWindSpeed later rescales;
     * params[2] carries windSpeedNorm. Any access before doInit throws, because these are
     * lateinit.
     */
    internal lateinit var params: FloatArray
    internal lateinit var params2: FloatArray
    internal lateinit var params3: FloatArray
    internal lateinit var params4: FloatArray
    internal lateinit var params5: FloatArray
    /**
     * Built from the manifest angle and uploaded as the 2x2 rotation matrix.
     */
    internal lateinit var rot: CategoryItemsViewModel
    /**
     * [0] units-to-meters, [1] sun disk radius, [2] horizon y flipped to bottom-up pixels, [3]
     * capped visibility ratio raised to 0.1.
     */
    private lateinit var fogParams2: FloatArray
    private var width = 0f

    private var state = State.UNKNOWN
    /**
     * x and y hold the renderer size in pixels; z and w hold the landscape view aspect ratio and
     * its inverse.
     */
    var resolution = CategoryItemsViewModel(0f, 0f, 1f, 1f)
    /**
     * rgb holds the fog color from setFogColor, and w holds the mist coefficient times the
     * water-type power from setFog.
     */
    private var fogParams = CategoryItemsViewModel(1f, 1f, 1f, 0f)
    /**
     * Sun x, bottom-up y, radius and intensity (occlusion times sky clearness times nonMetal).
     */
    private var sunParams = floatArrayOf(0f, 0f, 0f, 0f)
    private var sunColor = CategoryItemsViewModel(1f)
    private var ambientColor = CategoryItemsViewModel(1f)
    private var skyClearness = 1f
    private val uvRatio = Vec2()
    /**
     * -1 while no touch wakepoint has been registered yet.
     */
    private var touchID = -1
    private val tempPoint = PointF()
    /**
     * Set per state in setWindSpeed and mirrored into params4[2] and params4[3].
     */
    private val waveFrequency = Vec2()
    private var waterColor = CategoryItemsViewModel(1f)
    lateinit var screenTextureObject: ScreenTextureObject
    var windOffset = CategoryItemsViewModel()
    var windDir = Vec2(1f, 0f)
    var waterMaskTexture: BaseTexture? = null
    /**
     * Per-state clone of manifest. setWindSpeed writes speeds into it while reading base values
     * from manifest, so repeated calls scale from fixed bases and do not compound.
     */
    private lateinit var currentManifest: WaterManifest

    val manifest: WaterManifest
        get() {
            // Throws when the landscape info has no water section.
            return landscapeView.getInfo().getManifest().getWater() ?: throw IllegalStateException("Required value was null.")
        }

    val skyModel: SkyModel
        get() {
            return landscapeView.getSkyModel()
        }

    val landscapeContext: LandscapeContext
        get() {
            return skyModel.landscapeContext
        }

    /**
     * A newly attached controller gets its play flag at once; it plays only while on stage, the
     * landscape plays and the state is LIQUID.
     */
    var soundController: OceanSoundController? = null
        set(value) {
            field = value
            value?.isPlay = isSoundPlaying() && getStage() != null
        }

    /**
     * Texture requests run on every call, and loadTexture skips those that already succeeded. An
     * unchanged state returns early, so the clone and its wind-derived values survive. Winter
     * selects ice and noise textures; any other season selects foam.
     */
    private fun chooseState() {
        val rootDir = File(AppContext.context.filesDir, "appdata/water")
        if (landscapeContext.locationInfo.getSeasonId() == "winter") {
            loadTexture(TextureType.ICE, rootDir.absolutePath + "/ice_0.jpg", 44)
            loadTexture(TextureType.NOISE, rootDir.absolutePath + "/noise_0.jpg", 60)
            if (state == State.ICE) return
            state = State.ICE
            currentManifest = manifest.clone().apply{setIceParameters()}
        } else {
            loadTexture(TextureType.FOAM, rootDir.absolutePath + "/foam_0.jpg", 44)
            if (state == State.LIQUID) return
            state = State.LIQUID
            currentManifest = manifest.clone()
        }
        soundController?.isPlay = isSoundPlaying()
    }

    /**
     * Lower for calm liquid water under a clear sky, 1 when frozen.
     */
    private fun getNonMetal(): Float {
        return if (state == State.LIQUID) {
            // When skyClearness is 0 the result is 1 whatever the wind; only a clear sky lets calm
            // water lower it.
            1f - (1f - MathUtil.smooth(MathUtil.linearStep(windSpeedNorm, 0f, 0.17f))) * skyClearness
        } else {
            1f
        }
    }

    /**
     * On a cache miss it requests the shader file named after the state, compiled with
     * currentManifest.macros, so the macros must be set before the call.
     */
    private fun getShader(state: State): ShaderProgram {
        val id: String
        if (state == State.ICE) {
            id = "ice"
            val shader = shaders[1]
            if (shader != null) {
                return shader
            }
        } else {
            id = "water"
            val shader = shaders[0]
            if (shader != null) {
                return shader
            }
        }

        return getRenderer().getDrawState().requestShader(getRenderer(), "water/shaders/$id.glsl", currentManifest.macros)
    }

    private fun isFoamVisible(): Boolean {
        // Foam counts as visible only when the manifest allows it and at least one foam toggle is
        // on.
        return currentManifest.getAllowFoam() && (showGlobalFoam || showLocalFoam)
    }

    /**
     * Reset in doInit; doRender measures wall-clock seconds from it.
     */
    var timeStart = 0L

    /**
     * The default 200 by 200 size creates the initial hit rect through setSize.
     */
    init {
        name = "waterLayer"
        setSize(200f, 200f)
        setInteractive(true)
    }

    private fun isSoundPlaying(): Boolean {
        return landscapeView.getLandscape().isPlay && state == State.LIQUID
    }

    /**
     * A task that has not succeeded yet, whether pending or failed, is replaced by a new request.
     * The renderer's ticker must be a TextureManager, or the cast throws.
     */
    fun loadTexture(type: TextureType, path: String, flags: Int = 42) {
        val existing = textures[type.x]
        if (existing?.isSuccess() == true) return
        val renderer = landscapeView.getRenderer()
        Logger.logInfo("WaterLayer.loadTexture($type, $path)")
        textures[type.x] = (renderer.ticker as TextureManager).createTexture(landscapeView.getRenderer(), path, flags)
    }

    private fun onLandscapePlayChange(value: Any?) {
        // A play change updates the sound and also reruns reflectSky.
        soundController?.isPlay = isSoundPlaying()
        reflectSky()
    }

    private fun onSkyChange(e: DeltaEvent) {
        reflectSky()
    }

    var showDeepWater = false
        set(value) {
            field = value
            if (isInitialized) recompileShaders()
        }

    /**
     * The rain and touch ripples are made in doInit, so switched on after it, the ripples show from
     * the next GL init.
     */
    var showInteractiveWater = false
        set(value) {
            field = value
            if (isInitialized) recompileShaders()
        }

    /**
     * Copies manifest's macro set before adding to it, so that the set shared with manifest is not
     * mutated. Flags that were switched off are dropped because the set is rebuilt from manifest's.
     */
    private fun recompileShaders() {
        currentManifest.setMacros(manifest.macros.toMutableSet())
        if (waterMaskTexture == null) currentManifest.macros.add("NO_MASK")
        if (showSSS) currentManifest.macros.add("SSS")
        if (showBeach) currentManifest.macros.add("BEACH")
        if (showDeepWater) currentManifest.macros.add("DEEP_WATER")
        if (currentManifest.getAllowFoam()) {
            if (showLocalFoam) currentManifest.macros.add("FOAM_LOCAL")
            if (showGlobalFoam) currentManifest.macros.add("FOAM_GLOBAL")
            if (showFoamShadow) currentManifest.macros.add("FOAM_SHADOW")
        }
        // INTERACTIVE needs both the toggle and ripples created at init, because only then are the
        // ripple normal textures bound in doRender.
        if (showInteractiveWater && isInteractiveInitialized) currentManifest.macros.add("INTERACTIVE")
        val oldShader = shader
        shader = getShader(state)
        // When getShader returns the same cached instance, it is recompiled in place with the new
        // macros; a newly requested shader was already built with them.
        if (oldShader == shader) {
            shader?.compile(currentManifest.macros)
        }
        // The wave simulation is compiled with the same macro set as the water shader.
        geoWaves.recompileShaders(currentManifest.macros)
    }

    private fun reflectSky() {
        // Skipped until GL is initialized, since it writes fogParams2 and the shader inputs.
        if (!isGlInitialized()) return
        val oldState = state
        // The state is chosen first, because setWindSpeed and the color blend below branch on it.
        chooseState()
        if (oldState != state) recompileShaders()
        // Cloudiness 0.5 gives (1 - 0.5)^2 = 0.25.
        skyClearness = (1f - landscapeContext.weather.sky.getCloudiness()).pow(2f)
        val h = landscapeView.getGlobalHorizonLevel()
        skyModel.getScaledSunPoint(tempPoint)
        var radius = skyModel.getSunGlowSize() * skyModel.getScaleFactor() / 2f
        val horizonY = localToGlobal(PointF(0f, landscapeView.getInfo().getManifest().getHorizonLevel().toFloat())).y
        // When the sun's glow reaches below the horizon line, the glow point and glow radius are
        // used. Otherwise the moon point and its size are used.
        val isInfinite = tempPoint.y - radius < horizonY
        var color = 0xffffff
        var occ = 1f
        if (isInfinite) {
            skyModel.getScaledSunPoint(tempPoint)
            color = skyModel.getElevationColor()
            occ = landscapeView.findShinerOcclusion(tempPoint.x, tempPoint.y, radius)
        } else {
            skyModel.getScaledPoint(tempPoint)
            radius = skyModel.getSunSizeScale() * skyModel.getScaleFactor() / 2f
            occ = landscapeView.findShinerOcclusion(tempPoint.x, tempPoint.y, radius)
        }

        val wind = landscapeContext.weather.wind
        var value = wind.speed.getValue()
        // A NaN or infinite speed keeps the previous wind values; a bad direction falls back to
        // -90.
        if (!value.isInfinite() && !value.isNaN()) {
            setWindSpeed(wind.speed.getValue())
        }
        value = wind.direction.getValue()
        if (!value.isInfinite() && !value.isNaN()) {
            setWindDirection(wind.direction.getValue())
        } else {
            setWindDirection(-90f)
        }

        // Shrinks the radius as the point moves from the horizon. With radius 40 and a distance of
        // 20: 1 - 20 / 40 * 0.75 = 0.625, sqrt is about 0.79, so 31.6. At a distance of 4/3 of the
        // radius or more it is 0.
        val sunDiskRadius = sqrt(max(1f - abs(tempPoint.y - h) / radius * 0.75f, 0f)) * radius
        setFog(landscapeContext.air.visibilityM)
        setFogColor(landscapeContext.air.color)
        fogParams2[1] = sunDiskRadius
        fogParams2[2] = localToGlobal(PointF(0f, currentManifest.getHorizonLevel())).y
        // Converts to bottom-up pixels: with a height of 1000 and y 300, the result is 699.
        fogParams2[2] = getRenderer().getHeight().toFloat() - fogParams2[2] - 1f

        val rain = landscapeContext.weather.sky.precipitation
        // -100 marks no rain, and it stays there for rain intensities at or below 1e-4.
        interactiveRain.rainIntensity = -100f
        if (rain.isRain()) {
            val value = rain.getIntensity()
            if (value > 1e-4f) {
                interactiveRain.rainIntensity = value
            }
        }
        val skyColor = ArgbColor(landscapeContext.skyLight.getColor())

        if (state == State.LIQUID) {
            // Liquid color is the manifest color times the sky light, scaled by 0.4, plus fog
            // color times 0.24. Ice skips the fog term. Both are squared afterwards.
            val fogColor = ArgbColor(landscapeContext.air.color)
            waterColor.setRgb( ArgbColor(currentManifest.getColor()))
            waterColor.setRgb(waterColor.rgb.mul( skyColor))
            waterColor.setRgb(waterColor.rgb.scale(0.39999998f).add(fogColor.scale(0.24000001f)))
        } else {
            waterColor.setRgb( ArgbColor(currentManifest.getColor()))
            waterColor.setRgb(waterColor.rgb.mul( skyColor))
        }
        waterColor.setRgb(waterColor.rgb.mul( waterColor.rgb))
        nonMetal = getNonMetal()
        sunParams[0] = tempPoint.x
        sunParams[1] = getRenderer().getHeight() - tempPoint.y - 1f
        sunParams[2] = radius
        // Sun strength drops with occlusion, cloud cover and nonMetal.
        sunParams[3] = occ * skyClearness * nonMetal
        sunColor.setRgb( ArgbColor(color))
        sunColor.setW(skyClearness)
        // w is 1 only in the glow branch.
        ambientColor = CategoryItemsViewModel(skyColor, if (isInfinite) 1f else 0f)
        // The screen texture background is the air color forced fully opaque.
        screenTextureObject.setBackgroundColor(0xff000000 or landscapeContext.air.color.toLong())
    }

    fun afterPreload() {
        reflectSky()
    }

    /**
     * GL objects are released only while the context is initialized. Rain and touch ripples exist
     * only when showInteractiveWater was set before init (isInteractiveInitialized).
     */
    override fun doDispose() {
        // Textures are disposed even without a GL context; geoWaves is told whether GL objects can
        // still be released.
        for (texture in textures) {
            texture?.dispose()
        }
        geoWaves.dispose(isGlInitialized())
        if (isGlInitialized()) {
            if (isInteractiveInitialized) {
                interactiveRain.dispose()
                interactiveTouch.dispose()
            }
            rippleDummy.release()
            fbo.release()
            getRenderer().getDrawState().releaseShader(shaders[0])
            getRenderer().getDrawState().releaseShader(shaders[1])
            shader = null
        }
        soundController?.dispose()

        super.doDispose()

    }

    private var interactiveRain = InteractiveRipple()
    private var isInteractiveInitialized = false
    var interactiveTouch = InteractiveRipple()
    private val geoWaves = GeometricWaves()
    private lateinit var rippleDummy: BaseTexture
    /**
     * Projection is computed on manifest before chooseState clones it, so currentManifest is taken
     * after projection. With state still UNKNOWN, chooseState always clones here.
     */
    override fun doInit() {
        // Uses the mask texture height times its sample size, or the view height when there is no
        // mask.
        val projectionHeight = waterMaskTexture?.let { it.getHeight() * it.getSampleSize() } ?: landscapeView.getHeight()
        manifest.computeProjection(projectionHeight)
        chooseState()
        params = floatArrayOf(currentManifest.getCamY(), currentManifest.getAngleX(), 0f, currentManifest.getBiasY())
        params2 = floatArrayOf(currentManifest.getDirZ(), currentManifest.getFresnelF0(), currentManifest.getWaveHeight(), currentManifest.opacity)
        params3 = floatArrayOf(currentManifest.getLengthyReflections(), currentManifest.getSmoothReflections(), 0f, currentManifest.getLfWaveFrequency())
        params4 =
            floatArrayOf(currentManifest.getLfWaveChoppy(), currentManifest.getReflectionPercent(), waveFrequency.getX(), waveFrequency.getY())
        params5 = floatArrayOf(0f, 0f, 0f, 0f)
        rot = CategoryItemsViewModel.fromAngle(currentManifest.getAngleX())
        val width = landscapeView.getWidth().toFloat()
        val height = landscapeView.getHeight().toFloat()
        resolution.setX(getRenderer().getWidth().toFloat())
        resolution.setY(getRenderer().getHeight().toFloat())
        resolution.setZ(width / height)
        resolution.setW(height / width)
        fogParams2 = floatArrayOf(currentManifest.getUnitsToMeters(), 0f, 0f, 1f)
        windOffset = CategoryItemsViewModel(0f, 0f, 0f, 0f)
        time = Vec2(0f, 0f)
        // A fixed flow direction replaces the default wind direction; setWindDirection then
        // ignores weather.
        if (currentManifest.getFlowDirectionType() == WaterManifest.FlowDirectionType.FIXED) {
            windDir = currentManifest.getFlowDirectionVector()
        }

        // Placeholder wind and fog values, set only after the params and fogParams2 arrays exist,
        // because these setters write into them; reflectSky replaces them with weather values.
        setWindSpeed(1f)
        setFog(50000f)
        // 1x1 fallback used until the ripple texture has loaded
        val byteBuffer = ByteBuffer.allocate(4)
        byteBuffer.putInt(0x7f7fffff)
        byteBuffer.rewind()
        rippleDummy = BaseTexture(getRenderer().getTicker(), 1, 1, 4, byteBuffer, 1)
        // One 256 by 256 framebuffer is shared by the wave simulation and both ripple layers.
        fbo = GlFramebuffer(getRenderer(), 256, 256)
        fbo.create()
        val renderer = getRenderer() as GlStageRenderer
        geoWaves.init(renderer, fbo)
        // Snapshot of the toggle; turning it on later adds no ripples until the next init.
        isInteractiveInitialized = showInteractiveWater
        if (showInteractiveWater) {
            interactiveRain.init(renderer, fbo, 256, false, InteractiveRipple.Type.RAIN)
            interactiveRain.damping = 0.96f
            interactiveRain.scale = 0.8f
            interactiveTouch.init(renderer, fbo, 512, true, InteractiveRipple.Type.TOUCH)
            interactiveTouch.damping = 0.99f
            interactiveTouch.speed = 0.5f
            interactiveTouch.scale = 0.1f
            interactiveTouch.offset = interactiveTouch.getBestTextureOffset(this)
        }
        // Recompiling must precede reflectSky, which only recompiles on a state change.
        recompileShaders()

        reflectSky()
        GlApi.checkError("WaterLayer.doInit()")
        timeStart = System.currentTimeMillis()
        lastTimeSec = 0f
        isInitialized = true
    }

    override fun doMotion(e: AbstractEvent) {
        // The point is converted into layer coordinates, then divided by the view size to give
        // fractions.
        tempPoint.set(e.getGlobalX(), e.getGlobalY())
        e.handled = true
        val p = globalToLocal(tempPoint, tempPoint)
        p.x /= landscapeView.getWidth().toFloat()
        p.y /= landscapeView.getHeight().toFloat()
        val touch = interactiveTouch
        if (e.isDown()) {
            // A new press replaces any earlier wakepoint, so at most one touch wakepoint stays
            // registered.
            if (touchID != -1) touch.unregisterWakepoint(touchID)
            touchID = touch.registerWakepoint()
            touch.onTouch(this, p, touchID)
        } else if (e.isMove()) {
            touch.onTouch(this, p, touchID)
        } else {
            // Any event that is neither down nor move ends the touch.
            touch.unregisterWakepoint(touchID)
        }
    }

    override fun doRender(transform: FloatArray) {
        // Skips drawing while the screen texture object is rendering.
        if (screenTextureObject.isRendering()) return
        val play = landscapeView.getLandscape().isPlay
        val timeSec = (System.currentTimeMillis() - timeStart) / 1000f
        // While paused, the delta is 0, so time, wind offsets and ripples freeze. lastTimeSec
        // still advances, so resuming does not jump.
        val deltaTimeSec = if (play) timeSec - lastTimeSec else 0f
        lastTimeSec = timeSec
        globalTime += deltaTimeSec
        // With a 1000 by 2000 renderer and a 1000 by 500 layer: x = 1 and y = 1000 * 500 / (2000 *
        // 1000) = 0.25.
        uvRatio.getData()[0] = width / getRenderer().getWidth()
        uvRatio.getData()[1] = getRenderer().getWidth() * height / (getRenderer().getHeight() * width)
        time.setX(time.getX() + currentManifest.getWaterSpeedLf() * deltaTimeSec)
        time.setY(time.getY() + currentManifest.getWaterSpeed() * deltaTimeSec)
        // Keeps both phases in [0, 1) so floats keep precision over long runs.
        time.setX(time.getX() - floor(time.getX()))
        time.setY(time.getY() - floor(time.getY()))

        // A fixed flow never fully stops: with unitsToMeters 0.5 this adds 0.2 to both speeds.
        val minWindSpeed = if (currentManifest.getFlowDirectionType() == WaterManifest.FlowDirectionType.FIXED) 0.1f / currentManifest.getUnitsToMeters() else 0f
        windOffset = windOffset.add(
            CategoryItemsViewModel(
                windDir.mul((currentManifest.windSpeed + minWindSpeed) * deltaTimeSec),
                windDir.mul((currentManifest.lfWindSpeed + minWindSpeed) * deltaTimeSec)
            )
        )
        // Wraps xy at 27 and zw at 1; Kotlin % keeps the sign, so negative offsets stay within
        // (-27, 0] or (-1, 0].
        windOffset.setX(windOffset.getX() % 27f)
        windOffset.setY(windOffset.getY() % 27f)
        windOffset.setZ(windOffset.getZ() % 1f)
        windOffset.setW(windOffset.getW() % 1f)
        // With width 200 and transform[0] 0.01, camScale = 1 / (100 * 0.01) = 1.
        val camScale = 1f / (width * 0.5f * transform[0])
        var tx = transform[12] //touch x
        // At camScale 1, the divisor clamps to 1e-8 and the next line multiplies tx by 0, giving
        // 0.
        tx = (-tx - 1f) / max(2f / camScale - 2f, 1e-8f) * 2f - 1f
        tx *= (1f - camScale) * 0.5f
        val ty = ((transform[13] * 0.5f + 0.5f) - uvRatio.getData()[1] / camScale)

        GLES20.glDisable(GLES20.GL_BLEND)
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST)

        if (showInteractiveWater && isInteractiveInitialized) {
            interactiveRain.update(deltaTimeSec, globalTime)
            interactiveTouch.update(deltaTimeSec, globalTime)
        }

        // A copy is taken so that zeroing the low-frequency height while wave data loads leaves
        // the stored params3[2] intact.
        val params3 = this.params3.clone()
        if (!geoWaves.isLoaded()) {
            params3[2] = 0f
        }
        geoWaves.update(params3, time.getX(), windOffset)

        GLES20.glEnable(GLES20.GL_SCISSOR_TEST)
        // Throws when no shader was set up by recompileShaders.
        val shader = checkNotNull(this.shader)
        shader.use()
        shader.setUniform4("resolution", resolution.getData(), 1)
        shader.setUniform4("touch", floatArrayOf(tx, -camScale * ty, camScale, interactiveTouch.offset.getY()), 1)
        shader.setUniform2("uv_ratio", uvRatio.getData(), 1)
        shader.setUniform4("params", params, 1)
        shader.setUniform4("params2", params2, 1)
        shader.setUniform4("params3", params3, 1)
        shader.setUniform4("params4", params4, 1)
        // params5 is uploaded only when foam is visible, matching the foam macros.
        if (isFoamVisible()) {
            shader.setUniform4("params5", params5, 1)
        }
        shader.setUniform4("color", waterColor.getData(), 1)
        shader.setUniformMatrix2("rotation", rot.getData(), 1)
        shader.setUniform4("offset", windOffset.getData(), 1)
        shader.setUniform4("fog_params", fogParams.getData(), 1)
        shader.setUniform4("fog_params2", fogParams2, 1)
        shader.setUniform4("sun_params", sunParams, 1)
        shader.setUniform4("sun_color", sunColor.getData(), 1)
        shader.setUniform4("ambient", ambientColor.getData(), 1)
        shader.setUniform2("time", time.getData(), 1)

        // Texture units: 0 screen texture with mipmaps, 1 mask, 2 ripple noise, 3 wave data or
        // ice, 4 foam or noise, 5 and 6 ripple normals.
        val r = screenTextureObject.getRenderTexture() as BaseTexture
        r.requestMipmapsGeneration()
        r.bind(0)
        waterMaskTexture?.bind(1)

        val ripple = textures[TextureType.RIPPLE.x]
        // Uses the 1x1 fallback until the ripple texture has loaded, and when its load failed.
        val rippleNoise =
            if (ripple?.isSuccess() == true) ripple.bitmapTexture as BaseTexture else rippleDummy
        rippleNoise.bind(2)

        if (state == State.LIQUID) {
            geoWaves.getDataTexture().bind(3)

            textures[TextureType.FOAM.x]?.bitmapTexture?.bind(4)
            if (showInteractiveWater && isInteractiveInitialized) {
                interactiveRain.normalTexture.bind(5)
                interactiveTouch.normalTexture.bind(6)
            }
        } else {
            textures[TextureType.ICE.x]?.bitmapTexture?.bind(3)
            textures[TextureType.NOISE.x]?.bitmapTexture?.bind(4)
        }
        // The v extent grows as camScale shrinks: uvRatio 0.25 at camScale 0.5 gives 0.5.
        val rect = CategoryItemsViewModel(0f, 0f, 1f, uvRatio.getData()[1] / camScale)
        val water = landscapeView.getInfo().getWater() ?: throw IllegalStateException("Required value was null.")
        // Without a mask rect, the full unit rectangle is used. left maps that rect into rect with
        // y flipped and shifted by ty.
        val right = water.getMaskRect() ?: Rectangle(0f, 0f, 1f, 1f)
        val left = CategoryItemsViewModel(
            rect.get(0) + (rect.get(2) - rect.get(0)) * right.getX(),
            rect.get(1) + (rect.get(3) - rect.get(1)) * (1f - right.getY()) + ty,
            rect.get(0) + (rect.get(2) - rect.get(0)) * right.getRight(),
            rect.get(1) + (rect.get(3) - rect.get(1)) * (1f - right.bottom()) + ty
        )
        // Maps 0..1 to -1..1 clip space: 0.25 becomes -0.5.
        val clipRect = left.mul(2f).sub(1f)
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        quad.draw(
            Rectangle(clipRect.get(0), clipRect.get(1), clipRect.get(2) - clipRect.get(0), clipRect.get(3) - clipRect.get(1)),
            Rectangle(left.get(0), left.get(1), left.get(2) - left.get(0), left.get(3) - left.get(1))
        )
    }

    override fun doStageAdded() {
        // Subscriptions here are undone in doStageRemoved; reflectSky then refreshes the uniforms
        // for the current weather.
        skyModel.changeEvent.add(this::onSkyChange)
        (landscapeView.getLandscape().onPlayChange.add(this::onLandscapePlayChange))
        soundController?.isPlay = isSoundPlaying()
        reflectSky()
    }

    override fun doStageRemoved() {
        // Sound stops as soon as the layer leaves the stage.
        soundController?.isPlay = false
        skyModel.changeEvent.remove(this::onSkyChange)
        landscapeView.getLandscape().onPlayChange.remove(this::onLandscapePlayChange)
    }

    var showSSS = true
        set(value) {
            field = value
            if (isInitialized) recompileShaders()
        }

    var showBeach = true
        set(value) {
            field = value
            if (isInitialized) recompileShaders()
        }

    var showLocalFoam = true
        set(value) {
            field = value
            if (isInitialized) recompileShaders()
        }

    var showGlobalFoam = true
        set(value) {
            field = value
            if (isInitialized) recompileShaders()
        }

    var showFoamShadow = true
        set(value) {
            field = value
            if (isInitialized) recompileShaders()
        }

    fun loadGeoWavesAnimationData(path: String) {
        Logger.logInfo("WaterLayer.loadGeoWavesAnimationData($path)")
        val landscapeView = this.landscapeView
        // Does nothing once the view is disposed.
        if (landscapeView.isDisposed) return
        geoWaves.loadAnimationData(landscapeView.getRenderer(), path)
    }

    fun setFog(visibility: Float) {
        // Reads currentManifest, so chooseState must have run first.
        val power = if (currentManifest.getType() == WaterManifest.Type.OCEAN) 2f else 5f
        // Visibility is capped at 3700, and the mist coefficient never drops below the value for
        // 7000. Visibility 370 gives fogParams2[3] = 0.1^0.1, about 0.79, and 3700 or more gives
        // 1.
        val cappedVisibility = min(visibility, 3700f)
        var minMistK = AirModel.computeMistK(7000f)
        val visibilityMistK = AirModel.computeMistK(cappedVisibility)
        val mistK = max(minMistK, visibilityMistK)
        fogParams.set(3, mistK * power)
        fogParams2[3] = (cappedVisibility / 3700f).pow(0.1f)
    }

    fun setFogColor(color: Int) {
        fogParams.setRgb( ArgbColor(color))
    }

    fun setSize(width: Float, height: Float) {
        // Unchanged sizes return early; an existing hit rect is resized in place rather than
        // replaced.
        if (this.width == width && this.height == height) return
        this.width = width
        this.height = height
        val hitRect = getHitRect()
        if (hitRect == null) {
            setHitRect(Rectangle(0f, 0f, width, height))
        } else {
            hitRect.setWidth(width)
            hitRect.setHeight(height)
        }
    }

    fun setWindDirection(direction: Float) {
        // A fixed flow keeps the direction taken from the manifest in doInit.
        if (currentManifest.getFlowDirectionType() == WaterManifest.FlowDirectionType.FIXED) {
            return
        }
        // Direction 0 leaves (0, -1). The sideways nudge then gives (0.5, -1), normalized to about
        // (0.447, -0.894), so the direction always leans left or right.
        windDir = Vec2(0f, -1f).rotate(direction)
        windDir = windDir.add(Vec2(if (windDir.getX() < 0f) -0.5f else 0.5f, 0f))
        windDir.normalize()
        if (currentManifest.getFlowDirectionType() == WaterManifest.FlowDirectionType.SEMICIRCLE) {
            // remove the component that points against the flow direction
            val dot = currentManifest.getFlowDirectionVector().dot(windDir)
            if (dot < 0f) {
                windDir = windDir.sub(currentManifest.getFlowDirectionVector().scale(dot))
                windDir.normalize()
            }
        }
    }

    /**
     * For non-negative speeds it lies in [0.03, 1].
     */
    private var windSpeedNorm = 0f

    /**
     * Needs the params arrays from doInit. ICE restores the manifest values, LIQUID derives them
     * from wind, and in the UNKNOWN state only params[2] changes.
     */
    fun setWindSpeed(speed: Float) {
        windSpeedNorm = normalizeWindSpeed(speed) * 0.97f + 0.03f
        val signum = sign(speed)
        when (state) {
            State.ICE -> {
                currentManifest.setWindSpeed(0.6125f * speed * speed * 0.03f / 5f * signum * manifest.windSpeed)
                waveFrequency.setX(currentManifest.waveFrequency)
                waveFrequency.setY(currentManifest.waveFrequency)
                params4[2] = waveFrequency.getX()
                params4[3] = waveFrequency.getY()
                params2[2] = currentManifest.getWaveHeight()
                params3[0] = currentManifest.getLengthyReflections()
                params2[1] = currentManifest.getFresnelF0()
                params2[3] = currentManifest.opacity
                params3[1] = currentManifest.getSmoothReflections()
            }

            State.LIQUID -> {
                if (currentManifest.getUseRealReflection()) {
                    this.waterColor.setW(min(speed / 2.5f, 1f))
                }
                // high frequency wind speed
                val windSpeed = 0.6125f * speed * speed * 1f / 80f
                // wave height
                val percGuess =
                    MathUtil.smooth(min(speed / 8f, 1f)) * 0.5f + 0.5f

                if (currentManifest.getType() == WaterManifest.Type.OCEAN) {
                    waveFrequency.setX(currentManifest.waveFrequency * 0.25f)
                    waveFrequency.setY(currentManifest.waveFrequency * 0.5f)
                } else {
                    waveFrequency.setX(currentManifest.waveFrequency * 0.50f)
                    waveFrequency.setY(currentManifest.waveFrequency * 0.50f)
                }

                params4[2] = waveFrequency.getX()
                params4[3] = waveFrequency.getY()
                val avg = (waveFrequency.getX() + waveFrequency.getY()) * 0.5f
                val lfWindSpeed = windSpeed * signum
                currentManifest.setWindSpeed(manifest.windSpeed * lfWindSpeed * avg * 1.5f)
                currentManifest.setLfWindSpeed(lfWindSpeed * currentManifest.getLfWaveFrequency() * manifest.windSpeed * manifest.lfWindSpeed)
                // low frequency
                val lowFreqPerc = if (currentManifest.getType() == WaterManifest.Type.OCEAN) max(windSpeedNorm - 0.15f, 0f).pow(0.6f) else windSpeedNorm.pow(0.5f)
                params3[2] =
                    currentManifest.getLfWaveHeight() * (lowFreqPerc) * (0.8f * percGuess + 0.2f)
                params4[0] = currentManifest.getLfWaveChoppy() * sqrt(windSpeedNorm)
                val highFreqInverse = (0.4f + 0.6f * percGuess)
                params3[3] = currentManifest.getLfWaveFrequency() / highFreqInverse
                val highFreq = MathUtil.smooth(sqrt(windSpeedNorm)) * 1.5f * max(1f - lowFreqPerc, 0.75f)
                params2[2] = currentManifest.getWaveHeight() * highFreq
                params3[0] = currentManifest.getLengthyReflections() - 0.15f * windSpeedNorm

                // low frequency speed
                currentManifest.setWaterSpeed((1f + windSpeedNorm * 0.2f) * manifest.getWaterSpeed())
                params3[1] = currentManifest.getSmoothReflections() * (1f + currentManifest.getSmoothReflectionsMax() * windSpeedNorm.pow(0.333f))
                params2[3] = min(1f, currentManifest.opacity * (0.9f + windSpeedNorm * 0.3f))

                params2[1] = min(1f, currentManifest.getFresnelF0() + 0.1f * windSpeedNorm)
                nonMetal = getNonMetal()
                // A floor of 0.2 keeps Fresnel and opacity from vanishing when nonMetal is near 0.
                params2[1] *= max(nonMetal, 0.2f)
                params2[3] *= max(nonMetal, 0.2f)

                if (isFoamVisible()) {
                    params5[0] = MathUtil.mix(0.95f, 0.2f, windSpeedNorm.pow(0.5f))
                    params5[1] = MathUtil.mix(0.1f, 0.05f, windSpeedNorm)
                    params5[2] = MathUtil.mix(0.3f, 0.99f, windSpeedNorm)
                    params5[3] = windSpeedNorm.pow(1.2f) * 0.75f
                }
            }

            else -> {}
        }
        params[2] = windSpeedNorm
    }

    /**
     * x is the low-frequency phase and y the main phase, each wrapped in doRender and reset in
     * doInit.
     */
    var time = Vec2()

    companion object {
         // maxSpeed = 8^1.5 * 0.836, about 18.92. Speed 5 gives 0.264, which setWindSpeed maps to
         // 0.264 * 0.97 + 0.03, about 0.286. Speeds at or above 18.92 clamp to 1.
         fun normalizeWindSpeed(speed: Float): Float {
            val dangerousSpeed = 8f
            val scale = 0.836f
            val maxSpeed = dangerousSpeed.pow(1.5f) * scale
            return min(speed / maxSpeed, 1f)
        }
    }
}
