/*
 * Works out the UI color scheme (text color and alpha, background and dark-background colors and
 * alphas, focus color) from the landscape's sky and sun, and pushes it into the UiManager.
 * Landscape-switch and context-change events only invalidate updateTask, and updateTask runs
 * updateFromLandscape. Picture landscapes without sky get a fixed elevation-based scheme. All
 * others fill a scheme for the current clouds, and while cloudFactor is non-zero a second scheme
 * for the secondary clouds is blended in. The three presets supply base values, and the single
 * hsvColor is shared scratch state that each fill step overwrites in turn. start subscribes and
 * computes once; dispose unsubscribes.
 */
package yo.app.landscape

import lib.android.DeviceProfile
import rs.lib.mp.Logger
import rs.lib.mp.RsRunnable
import rs.lib.mp.RuntimeFlags
import rs.lib.mp.color.ColorUtil
import rs.lib.mp.color.HsvColor
import rs.lib.mp.color.HsvUtil
import rs.lib.mp.event.DataEvent
import rs.lib.mp.event.LibEvent
import rs.lib.mp.event.LibEventListener
import rs.lib.mp.strings.MathUtil
import rs.lib.mp.thread.ValidateAction as DelayedAction
import rs.lib.mp.gl.ui.UiManager
import lib.android.util.PathUtils
import yo.lib.gl.stage.LandscapeHost

class UiSchemeController(private val uiManager: UiManager, private val landscapeHost: LandscapeHost) {
    /**
     * resultColors is what gets committed; startColors and endColors hold the two cloud schemes
     * before they are blended, and all three maps are reused across updates.
     */
    private val resultColors = HashMap<String, Any>()
    private val startColors = HashMap<String, Any>()
    private val endColors = HashMap<String, Any>()
    private var hsvColor = HsvColor()
    private val updateRunnable: RsRunnable = object : RsRunnable {
        override fun run() {
            updateFromLandscape()
        }
    }

    /**
     * Copies every SCHEME_KEYS entry from a into r and throws if a lacks one, so every preset
     * passed here must define all nine keys.
     */
    private fun copyRequiredKeys(a: HashMap<String, Any>, r: HashMap<String, Any>) {
        var i = 0
        val length = SCHEME_KEYS.size
        while (i < length) {
            val k = SCHEME_KEYS[i]
            r[k] = a[k] ?: throw IllegalStateException("Required value was null.")
            ++i
        }
    }

    /**
     * Only the background colors and alphas are interpolated; color and minorColor switch at ratio
     * 0.5, so ratio 0.3 takes a's and 0.5 takes b's. Every other key keeps whatever r already
     * holds.
     */
    private fun blendSchemes(a: HashMap<String, Any>, b: HashMap<String, Any>, r: HashMap<String, Any>, ratio: Float) {
        var key = "backgroundColor"
        check(a[key] != null) { "missing a.$key" }
        check(b[key] != null) { "missing b.$key" }
        r[key] = ColorUtil.mix(a[key] as Int, b[key] as Int, ratio)

        key = "darkBackgroundColor"
        r[key] = ColorUtil.mix(a[key] as Int, b[key] as Int, ratio)

        key = "backgroundAlpha"
        r[key] = MathUtil.map(ratio, 0f, 1f, a[key] as Float, b[key] as Float)

        key = "darkBackgroundAlpha"
        r[key] = MathUtil.map(ratio, 0f, 1f, a[key] as Float, b[key] as Float)

        r["color"] = (if (ratio < 0.5) a["color"] else b["color"]) ?: throw IllegalStateException("Required value was null.")

        r["minorColor"] =
            (if (ratio < 0.5) a["minorColor"] else b["minorColor"]) ?: throw IllegalStateException("Required value was null.")
    }

    private val defaultPreset: HashMap<String, Any> = HashMap<String, Any>().apply {
        put("color", 0x00FFFFFF)
        put("alpha", 1f)
        put("minorColor", 0x00FFFFFF)
        put("backgroundAlpha", if (DeviceProfile.isSolidUi && !RuntimeFlags.isTransparentUi) .8f else .6f)
        put("backgroundColor", 0x00acb0b5)
        put("darkBackgroundAlpha", if (DeviceProfile.isSolidUi && !RuntimeFlags.isTransparentUi) .8f else .6f)
        put("darkBackgroundColor", 0x008c9096)
        put("denseBackgroundAlpha", 0.9f)
        put("highlightColor", 0x006A9343)
    }

    private val sunsetPreset: HashMap<String, Any> = HashMap<String, Any>().apply {
        put("color", 0x00FFFFFF)
        put("alpha", 1f)
        put("minorColor", 0x00FFFFFF)
        put("backgroundAlpha", if (DeviceProfile.isSolidUi && !RuntimeFlags.isTransparentUi) .9f else .65f)
        put("darkBackgroundAlpha", if (DeviceProfile.isSolidUi && !RuntimeFlags.isTransparentUi) .9f else .65f)
        put("backgroundColor", 0x005E97C2)
        put("darkBackgroundColor", 0x006186A3)
        put("denseBackgroundAlpha", 0.9f)
        put("highlightColor", 0x006a9343)
    }

    private val nightPreset: HashMap<String, Any> = HashMap<String, Any>().apply {
        put("color", 0x00EEEEEE)
        put("alpha", 0.6f)
        put("minorColor", 0x00EEEEEE)
        put("backgroundAlpha", 0.55f)
        put("backgroundColor", 0x00202020)
        put("darkBackgroundAlpha", 0.55f)
        put("darkBackgroundColor", 0x00000000)
        put("denseBackgroundAlpha", 0.9f)
        put("highlightColor", 0x006a9343)
    }

    /**
     * The runnable runs through this task instead of being called directly from the listeners.
     */
    private val updateTask = DelayedAction(updateRunnable, "UiSchemeController")

    private val onLandscapeSwitch: LibEventListener<LibEvent> = object : LibEventListener<LibEvent> {
        override fun onEvent(value: LibEvent?) {
            requestUpdate()
        }
    }

    private val onContext: LibEventListener<DataEvent> = object : LibEventListener<DataEvent> {
        override fun onEvent(value: DataEvent?) {
            requestUpdate()
        }
    }

    fun dispose() {
        landscapeHost.onLandscapeSwitch.remove(onLandscapeSwitch)
        landscapeHost.context.changeEvents.remove(onContext)
    }

    /**
     * Computes once right away, so the UiManager has a scheme before the first landscape event
     * arrives.
     */
    fun start() {
        landscapeHost.onLandscapeSwitch.add(onLandscapeSwitch)
        landscapeHost.context.changeEvents.add(onContext)
        updateFromLandscape()
    }

    private fun requestUpdate() {
        updateTask.invalidate()
    }

    private fun updateFromLandscape() {
        val landscapeInfo = checkNotNull(landscapeHost.landscape.info)
        // Picture landscapes whose default view does not want sky skip the sky model and get the
        // fixed no-sky scheme.
        if (landscapeInfo.getManifest().type == "picture" && !landscapeInfo.getDefaultView().manifest.wantSky) {
            Logger.info("no sky photo")
            fillNoSkyColors(resultColors)
            uiManager.setValues(resultColors)
            uiManager.commit()
            return
        }
        val sky = landscapeHost.context.momentModel.weather.sky
        val cloudFactor = sky.cloudFactor
        var clouds = sky.clouds.value
        val cloudsSecondary = sky.cloudsSecondary.value
        // With cloudFactor 0 one scheme is built straight into resultColors; otherwise the start
        // scheme's keys are copied first so the keys blendSchemes does not set still come from the
        // start scheme.
        if (cloudFactor == 0f) {
            fillSchemeColors(resultColors, clouds)
        } else {
            fillSchemeColors(startColors, clouds)
            fillSchemeColors(endColors, cloudsSecondary)
            copyRequiredKeys(startColors, resultColors)
            blendSchemes(startColors, endColors, resultColors, cloudFactor)
        }
        uiManager.setValues(resultColors)
        uiManager.commit()
    }

    /**
     * Picks a branch from cloudsCode and sun elevation: an overcast sky, elevation at or above -7
     * (sunset preset), or the night preset below that. Each branch copies the preset's keys into
     * out, then overrides some of them.
     */
    private fun fillSchemeColors(out: HashMap<String, Any>, cloudsCode: String?) {
        val model = landscapeHost.context
        val lightModel = model.momentModel.astro.getSunMoonState()
        val elevation = lightModel.sun.elevation
        // focusColor is set before branching, so every branch keeps it; it switches once the sun
        // is below -1.
        out["focusColor"] = if (elevation < -1) 0x001b3853 else 0x002b6794
        if (PathUtils.equal(cloudsCode, "overcast")) {
            val rgb = model.lightModel.currentColor
            HsvUtil.rgbToHsv(rgb, hsvColor)
            val light = hsvColor.brightness()
            // The overcast background is a fixed color multiplied by the current light color, then
            // desaturated to 0.2.
            var c = ColorUtil.multiply(0x00acc3d6, rgb)
            HsvUtil.rgbToHsv(c, hsvColor)
            hsvColor.setSaturation(.2f)
            hsvColor.brightness().also { x ->
                var bg = 0.9f * x
                if (bg > 0.65f) bg = 0.65f
                if (bg < .15f) bg = 0.15f
                hsvColor.setBrightness(bg)
                val bgColor = HsvUtil.hsvToRgb(hsvColor)
                bg -= 0.12f
                if (bg < .05f) bg = 0.05f
                hsvColor.setBrightness(bg)
                val darkBgColor = HsvUtil.hsvToRgb(hsvColor)
                out.apply {
                    copyRequiredKeys(defaultPreset, this)
                    put("backgroundColor", bgColor)
                    put("darkBackgroundColor", darkBgColor)
                    put("backgroundAlpha", 0.65f)
                    put("darkBackgroundAlpha", 0.65f)
                    // Above 0.75 light brightness the preset alpha of 1 stays; the early return
                    // only leaves this lambda, and the method still returns below.
                    if (light > 0.75f) return@also
                    put(
                        "alpha",
                        MathUtil.map(
                            light,
                            0.75f,
                            0.3f,
                            1f,
                            nightPreset["alpha"] as Float
                        )
                    )
                }
            }
            return
        }
        val skyModel = landscapeHost.landscape.view.skyModel
        if (elevation >= -7) {
            out.apply {
                copyRequiredKeys(sunsetPreset, this)
                val minAlpha = 0.3f
                val minSourceAlpha = 0.5f
                val alphaElevation = 5.0f
                val bgHighAlpha = sunsetPreset["backgroundAlpha"] as Float
                var bgAlpha = bgHighAlpha
                // The sky color is sampled at sourcePower × 255, so the default 0.5 samples at
                // 127. Clear skies lower bgAlpha to 0.45, and partly cloudy raises it to 0.8 and
                // varies the sample with elevation.
                var sourcePower = minSourceAlpha
                if (PathUtils.equal(cloudsCode, "clear")) {
                    bgAlpha = 0.45f
                } else if (PathUtils.equal(cloudsCode, "partlyCloudy")) {
                    sourcePower = MathUtil.map(
                        elevation.toFloat(),
                        alphaElevation,
                        3f,
                        minSourceAlpha,
                        minAlpha
                    )
                    bgAlpha = 0.8f
                }
                HsvUtil.rgbToHsv(skyModel.getSkyColor((sourcePower * 255).toInt()), hsvColor)
                // Below 9 degrees text alpha and background alpha fade together. At elevation 1,
                // fade = 0.5, so alpha becomes 1 - 0.4*0.5 = 0.8 and bgAlpha is multiplied by 0.6.
                if (elevation < 9) {
                    val fade = ((elevation - 9) / -16).toFloat()
                    put(
                        "alpha",
                        1 - (1 - nightPreset["alpha"] as Float) * fade
                    )
                    val bgFactor = 1 - 0.8f * fade
                    bgAlpha *= bgFactor
                }
                put("backgroundAlpha", bgAlpha)
                // Mostly cloudy uses elevation-dependent saturation and alphas and returns before
                // the saturation cap and the +0.05 alpha below apply.
                if (PathUtils.equal(cloudsCode, "mostlyCloudy")) {
                    val fe = elevation.toFloat()
                    val satPower = MathUtil.map(fe, 10f, 5f, 0.4f, 0.2f)
                    hsvColor.setSaturation(satPower)
                    var base = hsvColor.brightness() * .9f
                    hsvColor.setBrightness(base)
                    val bgColor = HsvUtil.hsvToRgb(hsvColor)
                    base -= 0.1f
                    // Background brightness is 0.9 of the sky's, and the dark variant is 0.1 lower
                    // with a floor of 0.15.
                    if (base < .15f) base = 0.15f
                    hsvColor.setBrightness(base)
                    val darkBgColor = HsvUtil.hsvToRgb(hsvColor)
                    val ba = MathUtil.map(fe, 5f, 2f, 0.8f, 0.6f)
                    put("backgroundAlpha", ba)
                    put("darkBackgroundAlpha", ba)
                    put("backgroundColor", bgColor)
                    put("darkBackgroundColor", darkBgColor)
                    return
                } else if (hsvColor.getSaturation() > 0.5f) {
                    hsvColor.setSaturation(0.5f)
                }
                var base = hsvColor.brightness()
                // Only partly cloudy keeps the sampled brightness; the other cases darken it by
                // 0.1 before the dark variant takes a further 0.15.
                if (!PathUtils.equal(cloudsCode, "partlyCloudy")) {
                    base -= 0.1f
                    hsvColor.setBrightness(base)
                }
                val bgColor = HsvUtil.hsvToRgb(hsvColor)
                hsvColor.setBrightness(base - 0.15f)
                val darkBgColor = HsvUtil.hsvToRgb(hsvColor)
                // Both alphas get the faded bgAlpha plus 0.05; a clear sky at elevation 9 or above
                // ends at 0.5.
                val ba = bgAlpha + 0.05f
                put("backgroundAlpha", ba)
                put("darkBackgroundAlpha", ba)
                put("backgroundColor", bgColor)
                put("darkBackgroundColor", darkBgColor)
            }
            return
        }
        val alpha: Float = when (elevation > -7) {
            true -> ((elevation - 0) / -7).toFloat()
            else -> 1f
        }
        out.apply {
            copyRequiredKeys(nightPreset, this)
            // For night the sky color at sample 0 gives the background 0.15 brighter than the sky,
            // and the dark variant keeps the sky's own brightness.
            val skyColor = skyModel.getSkyColor(0)
            HsvUtil.rgbToHsv(skyColor, hsvColor)
            val base = hsvColor.brightness() + 0.15f
            hsvColor.setBrightness(base)
            var bgColor = HsvUtil.hsvToRgb(hsvColor)
            hsvColor.setBrightness(base - 0.15f)
            var darkBgColor = HsvUtil.hsvToRgb(hsvColor)
            if (elevation > -7) {
                val darkColor = 0x003D4044
                val bgLightColor = 0x004C525A
                bgColor = ColorUtil.mix(bgLightColor, bgColor, alpha)
                darkBgColor = ColorUtil.mix(darkColor, darkBgColor, alpha)
            }
            put("backgroundColor", bgColor)
            put("darkBackgroundColor", darkBgColor)
        }
        return
    }

    /**
     * Used for picture landscapes without sky. It does not copy a preset; it writes only six keys,
     * all derived from fixed colors and the sun elevation between 0 and -7, and leaves any other
     * key in out unchanged.
     */
    private fun fillNoSkyColors(out: HashMap<String, Any>) {
        val model = landscapeHost.context
        val lightModel = model.momentModel.astro.getSunMoonState()
        val elevation = lightModel.sun.elevation
        val elevationFloat = elevation.toFloat()
        val focusColor = if (elevation < -1) 0x001b3853 else 0x002b6794
        val lightBgColor = 0x004C5B6D
        HsvUtil.rgbToHsv(lightBgColor, hsvColor)
        val base = hsvColor.brightness()
        hsvColor.setBrightness(MathUtil.map(elevationFloat, 0f, -7f, base, 0.15f))
        var bgColor = HsvUtil.hsvToRgb(hsvColor)
        val darkColor = 0x0035404D
        HsvUtil.rgbToHsv(darkColor, hsvColor)
        hsvColor.setBrightness(MathUtil.map(elevationFloat, 0f, -7f, hsvColor.brightness(), 0.08f))
        val darkBgColor = HsvUtil.hsvToRgb(hsvColor)
        val alpha = MathUtil.map(elevationFloat, 0f, -7f, 0.9f, 0.5f)
        out.apply {
            put("focusColor", focusColor)
            put("backgroundAlpha", 0.95f)
            put("darkBackgroundAlpha", 0.95f)
            put("backgroundColor", bgColor)
            put("darkBackgroundColor", darkBgColor)
            put("alpha", alpha)
        }
    }

    companion object {
        /**
         * The keys every preset defines.
         */
        private val SCHEME_KEYS = arrayOf(
            "color", "alpha", "minorColor", "backgroundAlpha", "backgroundColor",
            "darkBackgroundAlpha", "darkBackgroundColor", "denseBackgroundAlpha", "highlightColor"
        )
    }
}
