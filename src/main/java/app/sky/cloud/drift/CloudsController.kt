/*
 * Decides when drifting clouds are spawned and cleared on the host's cloud field. A repeating
 * timer runs only while the landscape reports day enabled and the controller is active;
 * setLandscapeVisible and setActive both lead to updateTimerState. Each tick resets the ticker
 * through onStop and rearms the timer with a new random delay. Start and stop requests go through
 * runWhenLoaded, which loads the cloud atlas once and gives it to the ticker before the request
 * runs.
 */
package app.sky.cloud.drift

import app.landscape.region.context.LandscapeDelta
import rs.lib.mp.FloatRange
import rs.lib.mp.Runnable
import rs.lib.mp.display.TextureAtlasLoadTask
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.LibEvent
import rs.lib.mp.event.LibEventListener
import rs.lib.mp.strings.RandomUtil
import rs.lib.mp.task.Task2
import rs.lib.mp.time.Timer

class CloudsController(val host: CloudSky) {
    private var loadTask: TextureAtlasLoadTask? = null
    private var onLoaded: Runnable? = null
    private var landscapeVisible = false
    private var active = false
    private val timer = Timer(1000)

    private val deltaListener = LibEventListener<DeltaEvent> { e ->
        val delta = (e as DeltaEvent).delta as LandscapeDelta
        if (delta.allChanged) {
            setLandscapeVisible(host.landscapeContext.isDayEnabled2)
        }
    }

    /**
     * Each tick clears the current clouds and rearms with a new random delay, so the timer keeps
     * repeating until updateTimerState stops it.
     */
    private val timerListener = LibEventListener<LibEvent> {
        onStop()
        startTimer()
    }

    init {
        timer.onTick.add(timerListener)
        host.landscapeContext.changeEvents.add(deltaListener)
        setLandscapeVisible(host.landscapeContext.isDayEnabled2)
    }

    /**
     * The first call starts the atlas load and runs m only after the load finishes. Calls made
     * while loading are dropped, not queued, and after a load error nothing runs.
     */
    private fun runWhenLoaded(m: Runnable) {
        val d = loadTask

        if (d == null) {
            loadClouds(m)
            return
        }

        if (d.isRunning()) return

        if (d.error != null) return

        m.run()
    }

    private val sky get() = host.cloudField

    private fun isCloudyWeather(): Boolean {
        val s = host.landscapeContext.momentModel.weather.sky.clouds.getValue()
        //our weathers to apply clouds to
        return s == "partlyCloudy" || s == "fair" || s == "mostlyCloudy"
    }

    private fun loadClouds(e: Runnable) {
        // Only one load happens per controller, and a later call keeps the first task and its
        // runnable.
        if (loadTask != null) return

        onLoaded = e
        val d = TextureAtlasLoadTask(checkNotNull(host.stage).renderer, "landscape/sky/mira_clouds", 4)
        d.onFinishCallback = onClousLoadFinish
        d.start()
        loadTask = d
    }

    private fun startTimer() {
        // random delay of up to 2400 seconds, in milliseconds
        var interval: Long = (RandomUtil.randomFloat(FloatRange(0f, 2400f)) * 1000).toLong()
        timer.setDelay(interval)
        timer.start()
    }

    private fun setLandscapeVisible(v: Boolean) {
        if (landscapeVisible == v) return

        landscapeVisible = v

        updateTimerState()
    }

    private fun updateTimerState() {
        val v = landscapeVisible && active
        // Returning when the state already matches keeps a running timer from being rearmed with a
        // new delay.
        if (timer.isRunning() == v) return

        if (v) startTimer() else timer.stop()
    }

    fun dispose() {
        timer.onTick.remove(timerListener)
        host.landscapeContext.changeEvents.remove(deltaListener)
        loadTask?.cancel()
    }

    fun setActive(v: Boolean) {

        if (active == v) return

        active = v

        updateTimerState()
    }


    private val startRunnable = object : Runnable {
        override fun run() {
            if (isCloudyWeather() && sky.isPlay()) {
                sky.ticker.scheduleSpawns()
            }
        }
    }

    fun onStart() {
        runWhenLoaded(startRunnable)
    }

    private val stopRunnable = object : Runnable {
        override fun run() {
            val ticker = sky.ticker
            ticker.reset()
        }
    }

    fun onStop() {
        runWhenLoaded(stopRunnable)
    }

    private val onClousLoadFinish = Task2.OnFinishCallback {
        val task = loadTask ?: throw IllegalStateException("Required value was null.")
        // A task cancelled by dispose must not give its atlas to the ticker or run the pending
        // request.
        if (task.isCancelled) return@OnFinishCallback
        sky.ticker.setAtlas(task.getAtlas())
        onLoaded?.run()
    }
}
