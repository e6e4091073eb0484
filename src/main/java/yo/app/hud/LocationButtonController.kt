/*
 * Drives the header's location button: it shows the current location name, an optional district
 * subtitle and icons, and turns taps into an onChange dispatch. Location-model changes, theme
 * events and region-preference changes are the three inputs, and each ends in updateView or
 * applyUiColors. Region changes take an extra hop: the preference is read first and applied later
 * on the header's thread controller. The highlighted flag tracks the initial-search highlight on
 * the button skin. After activate sets active, the listeners are detached and queued region
 * updates are dropped.
 */
package yo.app.hud

import app.core.textures.CoreView
import lib.android.DeviceProfile
import rs.lib.mp.Logger
import lib.android.event.EventDispatcher
import app.ui.button.AlphaSkin
import rs.lib.mp.Analytics
import rs.lib.mp.RsRunnable
import rs.lib.mp.event.LibEvent
import rs.lib.mp.event.LibEventListener
import rs.lib.mp.locale.ErrorStrings
import rs.lib.mp.display.AbstractEvent as RsMotionEvent
import rs.lib.mp.display.TextureSprite
import rs.lib.mp.thread.ThreadUtil
import lib.android.util.PathUtils
import yo.app.App
import yo.host.Host
import yo.lib.mp.model.location.LocationInfo
import yo.lib.model.repository.Options

class LocationButtonController(private val app: App, private val header: HeaderView) {
    private var highlighted = false
    private var active = false
    private var showRegionInHeader = false
    val onChange: EventDispatcher<Any> = EventDispatcher()
    val button: LocationButton
    private val locationIcon: TextureSprite
    private var searchIcon: TextureSprite? = null
    /**
     * Region updates are queued on this controller, so showRegionInHeader is written and the view
     * redrawn there, not on the caller's thread.
     */
    private val threadController = header.threadController
    private val motionListener = object : LibEventListener<RsMotionEvent> {
        override fun onEvent(value: RsMotionEvent?) {
            // The cast assumes the dispatcher never passes null; a null value would throw here.
            onMotion(value as RsMotionEvent)
        }
    }
    private val themeListener = object : LibEventListener<LibEvent> {
        override fun onEvent(value: LibEvent?) {
            applyUiColors()
        }
    }
    private val regionListener = object : LibEventListener<LibEvent> {
        override fun onEvent(value: LibEvent?) {
            scheduleRegionUpdate()
        }
    }
    private val updateListener = object : LibEventListener<LibEvent> {
        override fun onEvent(value: LibEvent?) {
            updateView()
        }
    }

    init {
        val uiManager = app.view.stage.uiManager
        val lineHeight = uiManager.dpiScale
        val atlas = CoreView.getThreadInstance().uiAtlas
        button = LocationButton(header)
        button.name = "location-button"
        button.setInteractive(true)
        button.supportsRtl = true
        // Padding scales with dpiScale; with dpiScale 2 it is 104 on large devices and 72
        // otherwise.
        button.paddingLeft = (if (DeviceProfile.isLarge) 52 * lineHeight else 36 * lineHeight).toInt()
        locationIcon = TextureSprite(atlas.getTextureRegion("geo-location-arrow"))
        button.leftIcon = locationIcon
        button.addChild(locationIcon)
        button.setDefaultText("?")
        // The search icon exists only for role 1, so searchIcon stays null otherwise and
        // applyUiColors skips it.
        if (app.role == 1) {
            val sprite = TextureSprite(atlas.getTextureRegion("search"))
            searchIcon = sprite
            button.addChild(sprite)
            button.rightIcon = sprite
        }
        button.onMotion.add(motionListener)
        uiManager.events.add(themeListener)
        // Options listeners are added and removed on the main thread, matching the posted removal
        // in activate.
        ThreadUtil.mainThreadController().post { Options.read.onChange.add(regionListener) }
        app.model.location.onChange.add(updateListener)
        // Posted so the first region read happens later; if activate has run by then, it is
        // skipped.
        ThreadUtil.mainThreadController().post {
            if (!active) {
                scheduleRegionUpdate()
            }
        }
    }

    /**
     * Sets active first, so any region update still queued sees the flag and returns without
     * touching the view.
     */
    fun activate() {
        active = true
        button.onMotion.remove(motionListener)
        app.view.stage.uiManager.events.remove(themeListener)
        ThreadUtil.mainThreadController().post { Options.read.onChange.remove(regionListener) }
        app.model.location.onChange.remove(updateListener)
    }

    /**
     * A tap during the initial-search highlight ends it before listeners are told; the event
     * carries no data.
     */
    private fun onButtonClick() {
        if (highlighted) {
            exitInitialSearch()
        }
        onChange.dispatch(null)
    }

    /**
     * Enters the highlight; updateView ends it again once the location no longer requires a
     * search.
     */
    fun enterInitialSearch() {
        Analytics.logEvent("enter_initial_search")
        highlighted = true
        // Assumes the button's default skin is an AlphaSkin; any other skin throws
        // ClassCastException.
        val alphaSkin = button.defaultSkin as AlphaSkin
        alphaSkin.startHighlight()
        updateView()
    }

    private fun exitInitialSearch() {
        Analytics.logEvent("exit_initial_search")
        // Without this guard the skin's highlight would be stopped a second time.
        if (!highlighted) {
            Logger.error("Not in highlight state")
            return
        }
        highlighted = false
        val alphaSkin = button.defaultSkin as AlphaSkin
        alphaSkin.stopHighlight()
        updateView()
    }

    private fun scheduleRegionUpdate() {
        if (active) return
        // The preference is read on the calling thread and captured, so the queued runnable only
        // applies a value already read.
        val showRegionInHeader = Host.geti().widgetPreferences.getBoolean("show_region_in_header")
        threadController.queueEvent(object : RsRunnable {
            override fun run() {
                // Checked again because activate may run between queuing and execution.
                if (active) return
                this@LocationButtonController.showRegionInHeader = showRegionInHeader
                updateView()
            }
        })
    }

    fun onMotion(e: RsMotionEvent) {
        if (!button.isInteractive) return
        // Down presses the button, move keeps it pressed only while the pointer is over it, and up
        // releases it and may click.
        if (e.isDown) {
            onPressDown()
            return
        }
        if (e.isMove) {
            onPressMove()
            return
        }
        if (e.isUp) {
            onPressUp(e)
        }
    }

    private fun onPressDown() {
        button.setPressed(true)
    }

    private fun onPressUp(e: RsMotionEvent) {
        button.setPressed(false)
        if (!button.isHit) return
        // An up event of type 3 releases the button without counting as a click.
        if (e.type == 3) return
        onButtonClick()
    }

    private fun onPressMove() {
        button.setPressed(button.isHit)
    }

    private fun isExcludedSource(info: LocationInfo): Boolean {
        // A location with no feature code is never excluded; otherwise the code must equal "PPLX"
        // or start with "ADM".
        val id = info.serverInfo.getFeatureCode() ?: return false
        return PathUtils.equal(id, "PPLX") || (id.indexOf("ADM") == 0)
    }

    private fun updateView() {
        val model = app.model.location
        // Throws IllegalStateException if the model has no info yet.
        val info = checkNotNull(model.info)
        var skipRegion = false
        // The region can only be hidden for geolocation: when the header preference is off, or
        // when the server has a city and its feature code is excluded.
        if (model.isGeoLocation) {
            skipRegion = !showRegionInHeader
            if (info.serverInfo.hasCity() && isExcludedSource(info)) {
                skipRegion = true
            }
        }
        val region: String?
        var text = info.cityName
        val districtName = if (!skipRegion) info.districtName else null
        // When a search is required, the title becomes the prompt and no subtitle is shown.
        if (model.isSearchRequired) {
            text = ErrorStrings.get("Tap to search for a location")
            region = null
        } else {
            if (highlighted) {
                // Ends the highlight, which calls updateView again; that nested pass sees
                // highlighted false, so it recurses only once.
                exitInitialSearch()
            }
            region = districtName
        }
        locationIcon.setVisible(model.isGeoLocation)
        button.setTitle(text)
        button.setSubtitle(region)
        applyUiColors()
        button.invalidate()
        header.invalidate()
    }

    private fun applyUiColors() {
        // Nothing is recolored until the button is on a stage; the next theme event or updateView
        // retries.
        val stage = button.stage ?: return
        val uiManager = stage.uiManager
        button.updateColors()
        val color = uiManager.getInt("color")
        val alpha = uiManager.getFloat("alpha")
        locationIcon.setColor(color)
        // The location icon is kept dimmer than the theme; with alpha 1 it gets 0.7, while the
        // search icon gets the full 1.
        locationIcon.setAlpha(0.7f * alpha)
        searchIcon?.let {
            it.setColor(color)
            it.setAlpha(alpha)
        }
    }
}
