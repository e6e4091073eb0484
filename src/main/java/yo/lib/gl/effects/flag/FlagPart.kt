/*
 * Loads a country flag image for the current location and draws it as a waving flag on a pole
 * inside this landscape part's container, tinted by the sky light plus a white pastel overlay. The
 * preload task starts the first download, and doAttach draws the flag if that download had no
 * error. A location switch to a different country cancels the pending download and starts a new
 * one, whose finish handler replaces the flag on screen. Detaching unsubscribes and removes the
 * flag, disposing cancels the download, and light or weather changes re-run the tint.
 */
package yo.lib.gl.effects.flag

import app.landscape.region.context.LandscapeDelta
import app.landscape.LandscapePart
import rs.lib.gl.effect.Flag
import rs.lib.mp.Flags
import rs.lib.mp.color.ColorTransformUtil
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.LibEvent
import rs.lib.mp.event.LibEventListener
import rs.lib.mp.display.BitmapDisplayObject
import rs.lib.mp.display.Quad
import rs.lib.mp.task.Task2
import rs.lib.mp.Logger
import app.texture.BaseTexture
import lib.android.task.TimedTask
import lib.android.util.StringUtil
import yo.lib.gl.stage.util.AppdataTexture
import yo.lib.mp.model.location.LocationLoadOptions

class FlagPart(partId: String, z: Float) : LandscapePart(partId) {
    /**
     * Pending or last flag download; doAttach throws if it is null, so doCreatePreloadTask must
     * run before attach.
     */
    private var flagTextureTask: BitmapDisplayObject? = null
    /**
     * Set only by addFlag and cleared by removeFlag; null means nothing is drawn, and context
     * changes are then ignored.
     */
    var flag: Flag? = null
        private set
    private var riseController: FlagRiseController? = null
    /**
     * Country whose flag is shown or being loaded, compared with the location's country so the
     * same flag is not reloaded.
     */
    @JvmField
    internal var flagCountryCode: String? = null

    /**
     * Top of the pole and of the flag, multiplied by the vector scale.
     */
    @JvmField
    var vectorTopY = 0f

    /**
     * The flag height, multiplied by the vector scale.
     */
    @JvmField
    var vectorHeight = 40f

    /**
     * The pole width, multiplied by the vector scale.
     */
    var vectorStockWidth = 2.5f

    /**
     * Pole RGB color
     */
    var stockColor = 0x00aaaaaa
    /**
     * Scratch transform that drawSky refills on every update before it is combined into the
     * display object's transform.
     */
    private val colorTransform = ColorTransformUtil.create()

    /**
     * Amount of the white transparent overlapped color ('pastel' effect)
     */
    var pastelAlpha = 0.25f

    /**
     * Reacts only when the location delta reports a switch; the event must be a DeltaEvent
     * carrying LocationLoadOptions, or the casts throw.
     */
    private val onLocationChange = object: LibEventListener<LibEvent> {
        override fun onEvent(event: LibEvent?) {
            val info = (event as DeltaEvent).delta as LocationLoadOptions
            if (info.switched) {
                val countryCode = findCurrentCountryCode()
                if (!StringUtil.isEqual(flagCountryCode, countryCode)) {
                    loadFlag(countryCode)
                }
            }
        }
    }

    init {
        distance = z
    }

    /**
     * The pole and the flag both sit at y = topY - bottomY, and the pole spans bottomY - topY. The
     * flag is vectorHeight * vectorScale tall and keeps the texture's aspect ratio.
     */
    internal fun addFlag(texture: BaseTexture) {
        val container = getContainer()
        val vectorScale  = this.vectorScale
        val rect = Quad()
        rect.y = (topY.toFloat() - bottomY).toFloat()
        rect.setSize(vectorStockWidth * vectorScale, (bottomY.toFloat() - topY).toFloat())
        rect.setColor(stockColor)
        container.addChild(rect)
        val flagHeight = (vectorHeight *vectorScale).toInt()
        // The product is taken before dividing and then truncated: a 60 px high flag from a
        // 256x170 texture gets width 15360 / 170 = 90.
        val flagWidth = ((flagHeight *texture.getWidth()).toFloat() / texture.getHeight()).toInt()
        val windSpeed = context.windSpeed
        val flag = Flag(texture)
        flag.y = (topY.toFloat() - bottomY)
        flag.setSize(flagWidth.toFloat(), flagHeight.toFloat())
        flag.setWindSpeed(windSpeed)
        container.addChild(flag)
        this.flag = flag
        // update needs this.flag already set, since it runs checkNotNull on it.
        update()
        // The rise animation runs only for moment 5 with day enabled, and removeFlag disposes it.
        if (context.momentModel.moment.matches(5) && context.isDayEnabled2) {
            val controller = FlagRiseController(this)
            controller.start()
            riseController = controller
        }
    }

    /**
     * The start signal reports the task to the landscape's content loading. The finish handler
     * runs once, replaces any current flag and draws the new one only while attached; otherwise
     * doAttach draws it later from this task.
     */
    private fun createDownloadTask(countryCode: String, loadTask: AppdataTexture): BitmapDisplayObject {
        val task = checkNotNull(loadTask.getLoadTaskBuilder()).create()
        task.onStartSignal.add(object : LibEventListener<LibEvent> {
            override fun onEvent(event: LibEvent?) {
                landscape.contentLoadTaskStart(task)
            }
        })
        task.onFinishSignal.once(object : LibEventListener<LibEvent> {
            override fun onEvent(event: LibEvent?) {
                // An unsuccessful task leaves the current flag and flagCountryCode as they were.
                if (!task.isSuccess) {
                    return
                }
                val texture = task.texture as BaseTexture
                // GL texture creation is posted to the renderer thread and skipped if the texture
                // was disposed first.
                renderer.post {
                    if (!texture.isDisposed()) {
                        texture.createGLTexture()
                    }
                }
                if (flag != null) {
                    // cleanup the old
                    removeFlag()
                }
                flagCountryCode = countryCode
                if (isAttached) {
                    addFlag(texture)
                }
            }
        })
        return task
    }

    /**
     * For "de" the path is "flag/256/de.png"; it throws IllegalStateException when the part has no
     * stage.
     */
    private fun createFlagTexture(countryCode: String): AppdataTexture {
        val path = "flag/256/" + countryCode + ".png"
        val stage = getStage() ?: throw IllegalStateException("Required value was null.")
        return AppdataTexture(
            stage, path,
            4
        )
    }

    /**
     * Throws if the location has no info yet.
     */
    private fun findCurrentCountryCode() = checkNotNull(context.location.info).countryCode


    /**
     * Any earlier download is cancelled before the new one is started and stored.
     */
    private fun loadFlag(countryCode: String) {
        flagTextureTask?.cancel()
        val loadTask = createFlagTexture(countryCode)
        val task = createDownloadTask(countryCode, loadTask)
        task.start()
        flagTextureTask = task
    }

    /**
     * Example: vectorTopY -50 at vector scale 2 gives -100.
     */
    val topY: Int
        get() = (vectorTopY * vectorScale).toInt()


    val bottomY: Int
        get() = (vectorY * vectorScale).toInt()


    /**
     * Precondition: a flag exists, otherwise it throws. Removing all container children also
     * removes the pole quad.
     */
    internal fun removeFlag() {
        if (flag == null) {
            throw IllegalStateException("myFlag is null")
        }
        riseController?.let {
            it.dispose()
            riseController = null
        }
        getContainer().removeChildren()
        flag = null
    }

    /**
     * The white overlay is written into ct first, then concatenated with the sky light for this
     * part's distance, and only then applied to the display object.
     */
    private fun update() {
        val windSpeed = this.context.windSpeed
        val flag = checkNotNull(this.flag)
        val dob = checkNotNull(this.dob)
        flag.setWindSpeed(windSpeed)
        val ct = dob.requestColorTransform()
        // white pastel overlay
        ColorTransformUtil.overlay(ct, 0xffffff, pastelAlpha)
        this.context.drawSky(colorTransform, distance)
        // combine the overlay with the light color transform
        ColorTransformUtil.concat(ct, colorTransform, ct)
        dob.applyColorTransform()
    }

    /**
     * Draws the preloaded flag unless its download reported an error, then starts listening for
     * location switches.
     */
    override fun doAttach() {
        Logger.log("doAttach(), this=$this")
        val flagTextureTask = this.flagTextureTask ?: throw IllegalStateException("Required value was null.")
        if (flagTextureTask.getError() == null) {
            addFlag(flagTextureTask.getTexture() as BaseTexture)
        }
        context.location.onChange.add(onLocationChange)
    }


    /**
     * Demo and testing builds always show the "us" flag. The caller gets a 500 TimedTask with
     * auto-finish wrapping the download.
     */
    override fun doCreatePreloadTask(): Task2? {
        Logger.log("doCreatePreloadTask(), this=$this")
        var countryCode = findCurrentCountryCode()
        if (Flags.isDemo || Flags.isTesting) {
            countryCode = "us"
        }
        flagCountryCode = countryCode

        val loadTask = createFlagTexture(countryCode)
        val task = createDownloadTask(countryCode, loadTask)
        flagTextureTask = task
        val preload = TimedTask(500, task)
        preload.setAutoFinish(true)
        return preload
    }


    override fun doDetach() {
        Logger.log("doDetach(), this=$this")
        // Unsubscribing first stops location events from starting downloads after detach; the null
        // check keeps removeFlag from throwing.
        context.location.onChange.remove(onLocationChange)
        if (flag != null) {
            removeFlag()
        }
    }

    override fun doDispose() {
        Logger.log("doDispose(), this=$this")
        // Cancels any download still running and drops the reference.
        flagTextureTask?.let {
            it.cancel()
            flagTextureTask = null
        }
    }

    override protected fun doLandscapeContextChange(delta: LandscapeDelta) {
        if (flag == null) {
            return
        }
        // Only a full change or a weather or light change retints the flag.
        if (delta.allChanged || delta.weatherChanged || delta.lightChanged) {
            update()
        }
    }

}
