/*
 * Switches a photo landscape between a default view and a night view by sun elevation,
 * cross-fading between them. afterManifestPreload builds the views and adds their preload tasks to
 * the landscape's preload. When that preload succeeds it calls updateView. updateView sets the
 * fade speed, creates and preloads the night view when needed, and starts a fade through
 * setTargetVisibility. onFadeTick then moves the fade alpha on each ticker tick, and finishFade
 * tears the fade down. A non-null fadingView means a fade is running, and fadeAlpha keeps its
 * value between fades.
 */
package yo.lib.gl.stage.landscape.photo

import app.landscape.region.context.LandscapeDelta
import app.landscape.LandscapePart
import app.landscape.LandscapeView
import rs.lib.mp.display.ScreenTextureObject
import rs.lib.mp.event.LibEvent
import rs.lib.mp.event.LibEventListener
import rs.lib.mp.strings.MathUtil
import rs.lib.mp.task.ParentTask
import rs.lib.mp.task.TaskEvent
import yo.lib.gl.stage.landscape.Landscape
import yo.lib.gl.stage.landscape.SkyLandscapeView
import yo.lib.mp.gl.landscape.model.LandscapeViewInfo

class PhotoViewsController : LandscapePart() {
    private var nightView: PhotoLandscapeView? = null
    private var defaultView: LandscapeView? = null
    private var fadingView: LandscapeView? = null
    /**
     * 0 means the night view is hidden and 1 means it is fully shown; a reversed fade continues
     * from the current value instead of restarting.
     */
    private var fadeAlpha = 0f
    /**
     * Milliseconds still to wait before alpha starts moving; onFadeTick counts it down.
     */
    private var fadeDelay:kotlin.Long = 0
    private var alphaSpeedPerMs = 0f
    private var fadeDisplayObject: ScreenTextureObject? = null
    private var targetVisibility = false
    /**
     * Non-null while a night preload is running; updateView returns early until
     * onNightViewPreloadFinish clears it.
     */
    private var nightViewLoadTask: rs.lib.mp.task.Task2? = null

    /**
     * The texture object and its sprite are detached only if not already disposed. The views
     * themselves stay in the container, and the tick listener is removed so onFadeTick stops.
     */
    private fun finishFade() {
        val fadeObject = fadeDisplayObject
        if (fadeObject != null) {
            val parent = fadeObject.parent
            if (!fadeObject.isDisposed) {
                fadeObject.removeContent()
                parent?.removeChild(fadeObject)
                parent?.removeChild(fadeObject.sprite)
            }
        }
        fadeDisplayObject = null
        fadingView = null
        context.ticker.onTick.remove(onFadeTick)
    }

    /**
     * Also pulls the night view out of the container. doDispose calls this only while a fade is
     * running.
     */
    private fun cancelFade() {
        val landscape = landscape
        finishFade()
        val nightView = nightView ?: throw NullPointerException("nightView is null")
        landscape.viewContainerPart.remove(nightView)
    }

    /**
     * Starts a cross-fade of the given view over the default view, fading it in or out.
     */
    private fun setTargetVisibility(view: LandscapeView, fadeDelayMs:kotlin.Long, targetVisibility: Boolean) {
        val landscape = landscape
        // A fade already heading the same way keeps running. With no fade, nothing happens if the
        // night view's presence in a parent already equals the target; for example, night view
        // attached and target true returns here.
        if (fadingView != null && this.targetVisibility == targetVisibility) return
        if (fadingView == null && nightView?.parent != null == targetVisibility) return

        fadeDelay = fadeDelayMs
        this.targetVisibility = targetVisibility
        val defaultView = defaultView ?: throw NullPointerException("defaultView is null")
        // Only a non-default view can be faded over the default one.
        if (defaultView == view) {
            throw IllegalStateException("Default fadingView fade is not supported")
        }
        val fadingView = fadingView
        if (fadingView == null) {
            this.fadingView = view
            val viewContainer = landscape.viewContainerPart
            // If the default view is missing, the view is removed first and re-added after it, so
            // the faded view always sits above the default.
            if (defaultView.parent == null) {
                if (view.parent != null) {
                    viewContainer.remove(view)
                }
                viewContainer.add(defaultView)
            }
            if (view.parent == null) {
                viewContainer.add(view)
            }
            // The view's display object is rendered through a screen texture whose sprite is
            // stacked on top; the sprite's alpha carries the fade.
            val fadeObject = ScreenTextureObject()
            fadeObject.name = "fadeDisplay, fadingView.name=" + view.name
            fadeObject.setDisposeOnRemove(true)
            viewContainer.container.addChild(fadeObject)
            check(view.isAttached) { "fadingView is detached" }
            val dob = view.dob ?: throw IllegalStateException("fadingView.getDob() is null")
            fadeObject.setContent(dob)
            viewContainer.container.addChild(fadeObject.sprite)
            fadeObject.sprite.alpha = fadeAlpha
            fadeDisplayObject = fadeObject
            context.ticker.onTick.add(onFadeTick)
        } else if (fadingView != view) {
            throw IllegalStateException("fadingView is not null")
        }
    }

    private fun setView(view: LandscapeView?) {
        landscape.setView(checkNotNull(view))
    }

    /**
     * Gives the night view info only while sun elevation is below SUN_ELEVATION_NIGHT, otherwise
     * null.
     */
    private fun findCurrentViewInfo(): LandscapeViewInfo? {
        val landscape = landscape
        val viewInfo: LandscapeViewInfo? = null
        if (context.momentModel.astro.getSunMoonState().sun.elevation < SUN_ELEVATION_NIGHT) {
            val info = landscape.info ?: throw IllegalStateException("Required value was null.")
            return info.findViewById(LandscapeViewInfo.ID_NIGHT)
        }
        return viewInfo
    }

    internal fun updateView() {
        if (!isAttached) return
        val defaultView = defaultView ?: throw NullPointerException("defaultView is null")
        val landscape = landscape
        val sunElevation = context.momentModel.astro.getSunMoonState().sun.elevation
        // Linear map of elevation: 1.5 gives 0.001 per ms, a full fade in about 1000 ms; 10 gives
        // 0.01 per ms; 5.75 gives 0.0055 per ms. Above 10 the speed is forced to 0.1.
        alphaSpeedPerMs = MathUtil.map(sunElevation.toFloat(), SUN_ELEVATION_NIGHT.toFloat(), SUN_ELEVATION_DAY.toFloat(), 0.001f, 0.01f)
        if (sunElevation > SUN_ELEVATION_DAY) alphaSpeedPerMs = 0.1f
        val newNightViewInfo = findCurrentViewInfo()
        if (newNightViewInfo != null && LandscapeViewInfo.ID_NIGHT == newNightViewInfo.id) {
            var nightView = nightView
            if (nightView == null) {
                nightView = PhotoLandscapeView(landscape as Landscape, newNightViewInfo)
                nightView.init()
                nightView.name = "view.night"
                this.nightView = nightView
            }
            if (nightViewLoadTask != null) return
            val nightViewLoadTask = nightView.requestCompositePreloadTask()
            this.nightViewLoadTask = nightViewLoadTask
            // With no preload task to wait for, the fade-in starts now. It waits
            // NIGHT_ENTRANCE_DELAY_MS when entranceMode is 0, otherwise it has no delay.
            if (nightViewLoadTask == null) {
                setTargetVisibility(nightView, if (newNightViewInfo.manifest.entranceMode == 0) NIGHT_ENTRANCE_DELAY_MS else 0, true)
                return
            }
            nightViewLoadTask.onFinishSignal.once(onNightViewPreloadFinish)
            if (!nightViewLoadTask.isStarted) nightViewLoadTask.start()
            // While the night view loads, the default view stays shown.
            setView(defaultView)
            return
        }
        // If no night view was ever created, there is nothing to fade out.
        val nightView = nightView
        if (nightView == null) {
            setView(defaultView)
            return
        }
        setTargetVisibility(nightView, 0, false)
    }

    /**
     * The task is cleared even on failure, so a later updateView can request the preload again.
     */
    private val onNightViewPreloadFinish = LibEventListener<LibEvent> { e ->
        val task = (e as rs.lib.mp.task.TaskEvent).task
        nightViewLoadTask = null
        if (!task.isSuccess) return@LibEventListener
        if (!isAttached) return@LibEventListener
        updateView()
    }

    // Advances the cross-fade each tick once the delay has run out
    private val onFadeTick = LibEventListener<LibEvent> { e ->
        val viewContainer = landscape.viewContainerPart
        val fadeDob = fadeDisplayObject?.sprite ?: throw IllegalStateException("Required value was null.")
        val defaultView = defaultView ?: throw IllegalStateException("Required value was null.")
        val fadingView = fadingView ?: throw IllegalStateException("Required value was null.")
        var dt = context.ticker.deltaMs
        // The tick that uses up the delay does not move alpha; the clamp keeps the counter from
        // going negative.
        if (fadeDelay != 0L) {
            fadeDelay -= dt
            if (fadeDelay < 0) fadeDelay = 0
            return@LibEventListener
        }
        var completed = false
        if (targetVisibility) {
            // At speed 0.001 and a 16 ms tick, alpha rises by 0.016, so 1 is passed after about 63
            // ticks.
            fadeAlpha += dt * alphaSpeedPerMs
            if (fadeAlpha > 1.0f) {
                fadeAlpha = 1.0f
                val viewContainerContainer = viewContainer.container
                // The view's own display object goes back straight into the container before the
                // texture copy is removed, so the view stays visible once the fade ends.
                viewContainerContainer.addChild(fadingView.dob ?: throw IllegalStateException("Required value was null."))
                viewContainer.remove(defaultView)
                setView(fadingView)
                completed = true
            }
        } else {
            fadeAlpha -= dt * alphaSpeedPerMs
            if (fadeAlpha < 0.0f) {
                fadeAlpha = 0.0f
                viewContainer.remove(fadingView)
                setView(defaultView)
                completed = true
            }
        }
        // The sprite gets the clamped 1 or 0 before finishFade removes it.
        fadeDob.alpha = fadeAlpha
        if (completed) {
            finishFade()
        }
    }

    /**
     * This must run before updateView does anything, since updateView, doAttach and
     * doLandscapeContextChange need defaultView. Views load inside the landscape's preload, and
     * updateView runs after it only on success and if this part is not disposed.
     */
    fun afterManifestPreload(landscapePreloadTask: ParentTask) {
        val landscape = landscape
        val viewsPreloadTask = ParentTask()
        viewsPreloadTask.name = "viewsPreloadTask"
        viewsPreloadTask.onFinishSignal.once(LibEventListener<LibEvent> {
            if (!viewsPreloadTask.isSuccess) return@LibEventListener
            if (isDisposed) return@LibEventListener
            updateView()
        })
        val defaultViewInfo = (landscape.info ?: throw IllegalStateException("Required value was null.")).getDefaultView()
        val defaultView = PhotoLandscapeView(landscape as Landscape, defaultViewInfo)
        defaultView.name = "view.default"
        defaultView.init()
        defaultView.requestCompositePreloadTask()?.let { viewsPreloadTask.add(it) }
        this.defaultView = defaultView
        val nightViewInfo: LandscapeViewInfo?
        val nightView: PhotoLandscapeView?
        val currentViewInfo = findCurrentViewInfo()
        if (currentViewInfo != null && LandscapeViewInfo.ID_NIGHT == currentViewInfo.id) {
            nightViewInfo = currentViewInfo
            nightView = PhotoLandscapeView(landscape, nightViewInfo)
            nightView.name = "view." + nightViewInfo.id
            nightView.init()
            nightView.requestCompositePreloadTask()?.let { viewsPreloadTask.add(it) }
            // At night the night view is made current at once, with no fade.
            setView(nightView)
            this.nightView = nightView
        } else {
            setView(defaultView)
        }
        landscapePreloadTask.add(viewsPreloadTask)
    }

    override fun doAttach() {
        super.doAttach()
        if (defaultView == null) return
        updateView()
    }

    /**
     * The fade is cancelled first because cancelFade needs nightView still set.
     */
    override fun doDispose() {
        if (fadingView != null) cancelFade()
        if (nightView != null) {
            if (!nightView!!.isDisposed) {
                nightView!!.dispose()
            }
            nightView = null
        }
        if (nightViewLoadTask != null) {
            nightViewLoadTask?.cancel()
            nightViewLoadTask = null
        }
        if (defaultView != null) {
            if (!defaultView!!.isDisposed) {
                defaultView!!.dispose()
            }
            defaultView = null
        }
    }

    override fun doInit() {
        val landscape = landscape
        // A sky view is the current view until afterManifestPreload replaces it.
        setView(SkyLandscapeView(landscape as Landscape))
    }

    override fun doLandscapeContextChange(delta: LandscapeDelta) {
        if (defaultView == null) return
        // Only full or light changes can move the sun across the thresholds.
        if (delta.allChanged || delta.lightChanged) {
            updateView()
        }
    }

    companion object {
        /**
         * Above SUN_ELEVATION_DAY the fade is fastest; below SUN_ELEVATION_NIGHT the night view is
         * chosen.
         */
        private const val SUN_ELEVATION_DAY = 10.0
        private const val SUN_ELEVATION_NIGHT = 1.5
        private const val NIGHT_ENTRANCE_DELAY_MS:kotlin.Long = 1000
    }
}
