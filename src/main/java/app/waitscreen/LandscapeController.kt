/*
 * Binds a Landscape shown on a GL stage to a LandscapeHost and keeps it in step with parallax
 * sensors, user options and landscape switches. attachLandscape installs the UI theme, creates or
 * reuses the host and registers the listeners, and detachLandscape removes them. Sensor changes
 * are posted to the location's thread controller and settings to the host's, so landscape state
 * changes only on those threads. pause and resume share a counter that decides when the host
 * plays, and subclasses react through onLandscapeReady and onSettingsApplied.
 */
package app.waitscreen

import android.app.Activity
import android.content.Intent
import app.landscape.LandscapeView
import app.landscape.region.context.LandscapeContext
import app.landscape.LabeledLandscapeItem as LandscapeHostEvent
import lib.android.AndroidApp
import rs.lib.mp.Logger
import rs.lib.mp.MpRunnable
import rs.lib.mp.RsLib
import rs.lib.mp.event.LibEvent
import rs.lib.mp.event.LibEventListener
import rs.lib.mp.device.GlStageRenderer
import yo.host.Host
import yo.host.sensor.ParallaxSensor
import yo.host.prefs.HostPrefs
import yo.host.ui.alarm.AlarmListActivity
import yo.lib.gl.stage.LandscapeHost
import yo.lib.gl.stage.landscape.Landscape
import yo.lib.model.repository.Options

abstract class LandscapeController(private val context: LandscapeContext) {
    /**
     * Created by whichever of getLandscapeView and attachLandscape runs first; pause, resume and
     * applyParallaxRotation throw if neither has run.
     */
    lateinit var host: yo.lib.gl.stage.LandscapeHost
    /**
     * Only landscapeSwitchListener sets this, so host events are handled only for landscapes the
     * host switched to.
     */
    private var landscape: Landscape? = null
    /**
     * Lets detachLandscape skip removing listeners, and touching the host, when attachLandscape
     * never ran.
     */
    private var started = false
    /**
     * Counts pause calls minus resume calls: pause, pause, resume leaves 1 and the host stays
     * stopped; one more resume brings it to 0 and play restarts.
     */
    private var pauseCount = 0
    /**
     * Must be assigned before attachLandscape for sensor updates to be registered; detachLandscape
     * clears it.
     */
    var sensors: ParallaxSensor? = null
    protected var paused = false

    private val hostEventListener = HostEventListener()
    private val contextChangeListener = LibEventListener<LibEvent> {
        host.getContext().location.threadController.post(
            object : MpRunnable {
                override fun run() {
                    updateParallax()
                }
            }
        )
    }
    /**
     * Re-applies the parallax settings when the options change.
     */
    private val settingsListener = LibEventListener<LibEvent> {
        // After detachLandscape, option changes are ignored even if the deferred subscription
        // lands later.
        if (paused) return@LibEventListener
        applyParallaxSettings()
    }

    private val landscapeSwitchListener = LibEventListener<LibEvent> {
        // Moves the host-event subscription to the new landscape so events from the replaced one
        // are no longer handled.
        landscape?.onHostEvent?.remove(hostEventListener)
        landscape = host.getLandscape()
        landscape?.onHostEvent?.add(hostEventListener)
        onLandscapeReady()
    }

    fun getContext(): LandscapeContext = context

    open fun attachLandscape(landscape: Landscape) {
        started = true
        // Throws if the renderer is not a GlStageRenderer or its stage does not exist yet.
        val stage = checkNotNull((context.renderer as GlStageRenderer).getStage())
        val uiManager = stage.getUiManager()
        val stylesProvider = LandscapeUiTheme(uiManager)
        uiManager.setTheme(stylesProvider)
        context.mediumFontStyle = stylesProvider.mediumFontStyle
        context.smallFontStyle = stylesProvider.smallFontStyle
        if (!::host.isInitialized) host = yo.lib.gl.stage.LandscapeHost(context)
        host.setLandscape(landscape)
        host.onLandscapeSwitch.add(landscapeSwitchListener)
        sensors?.let {
            // Applies the current rotation once so the view starts aligned before the first change
            // event.
            updateParallax()
            it.onChange.addListener(contextChangeListener)
        }
        // Settings are applied before subscribing, so later changes build on a current state.
        RsLib.getMainThreadController().invokeLater {
            applyParallaxSettings()
            Options.read.onChange.addListener(settingsListener)
        }
    }

    open fun detachLandscape() {
        paused = true
        if (started) {
            host.onLandscapeSwitch.remove(landscapeSwitchListener)
            sensors?.let {
                it.onChange.removeListener(contextChangeListener)
                sensors = null
            }
            // Covers a detach that runs before the deferred subscription in attachLandscape has
            // happened.
            if (Options.read.onChange.hasListener(settingsListener)) {
                Options.read.onChange.removeListener(settingsListener)
            }
        }
        landscape?.let {
            it.onHostEvent.remove(hostEventListener)
            landscape = null
        }
    }

    fun resume() {
        host.getThreadController().checkThread()
        pauseCount--
        if (pauseCount <= 0) {
            host.setPlay(true)
        }
    }

    fun pause() {
        if (pauseCount >= 0) {
            host.setPlay(false)
        }
        pauseCount++
    }

    /**
     * The view of the landscape the host shows. The app asks for it before the first landscape is
     * attached; the host (showing its empty sky landscape) is made then, and attachLandscape keeps
     * it.
     */
    fun getLandscapeView(): LandscapeView {
        if (!::host.isInitialized) host = yo.lib.gl.stage.LandscapeHost(context)
        return host.getLandscape().view
    }

    fun applyParallaxRotation(rotationX: Float, rotationY: Float) {
        val view = host.getLandscape().view
        // A zero width means the view has no size yet, so the rotation is skipped.
        if (view.getWidth() == 0) return
        if (!view.isOwnParallaxAnimation()) {
            view.setParallaxRotation(rotationX, rotationY)
        }
    }

    /**
     * Called when selected landscape is set.
     */
    protected abstract fun onLandscapeReady()

    /**
     * Called after settings have been applied.
     */
    protected abstract fun onSettingsApplied()

    private fun applyParallaxSettings() {
        val widgetPreferences = Host.getInstance().getWidgetPreferences()

        /*
            here we prepare landscape parameters and move them inside a separate method
            because the method must be called in the landscape stage thread
         */

        val dayOnly = HostPrefs.isDayEnabled()
        // Clipping needs both the widget's flag and the user preference to be on.
        val clipped = widgetPreferences.getFlag("photo_landscape_magic_parallax") && HostPrefs.isMagicParallaxEnabled()
        val scale = widgetPreferences.getMedMaskPercent()
        // run only returns the object, so the body executes later on the host's thread with the
        // values captured here.
        host.getThreadController().post(
            run {
                object : MpRunnable {
                    override fun run() {
                        host.getContext().apply {
                            setDayEnabled(dayOnly)
                            this.setClipped(clipped)
                            this.scale = scale
                        }
                        onSettingsApplied()
                    }
                }
            }
        )
    }

    private fun updateParallax() {
        val sensors = checkNotNull(sensors)
        val rotation = sensors.getRotation()
        // A hidden view is reset to no rotation; a visible but stopped host keeps its last
        // rotation.
        if (!host.getContext().isVisible) {
            applyParallaxRotation(0f, 0f)
        } else if (host.isPlay()) {
            applyParallaxRotation(rotation.x, rotation.y)
        }
    }

    private class HostEventListener : LibEventListener<LibEvent> {
        override
        fun onEvent(event: LibEvent?) {
            // Any event that is not a LandscapeHostEvent makes this cast throw ClassCastException.
            event as LandscapeHostEvent
            Logger.log("onLandscapeHostEvent(), e.type=${event.typeName}")
            val androidContext = AndroidApp.getInstance().getContext()
            if (event.typeName == "openAlarmClock") {
                val intent = Intent(androidContext, AlarmListActivity::class.java)
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                // Android requires FLAG_ACTIVITY_NEW_TASK to start an activity from a context that
                // isn't an Activity.
                if (androidContext !is Activity) {
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                androidContext.startActivity(intent)
            }
        }
    }
}
