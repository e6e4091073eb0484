package yo.lib.mp.model.location

import yo.lib.mp.model.location.weather.CurrentWeatherLoader
import rs.lib.mp.PlatformKt
import rs.lib.mp.RsRunnable
import rs.lib.mp.event.DataEvent
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventFlow
import rs.lib.mp.event.LibEvent
import rs.lib.mp.event.LibEventListener
import rs.lib.mp.solar.SolarCalculator
import rs.lib.mp.thread.ThreadController
import rs.lib.mp.time.Ticker
import yo.lib.mp.model.location.weather.LocationWeather
import yo.lib.mp.model.location.weather.WeatherOptions

/**
 * One location as a screen, widget or notification shows it: an id ("#home" follows the home
 * location of the [locationManager]), its info from LocationInfoCollection and its weather.
 * Changes are dispatched on [onChange] as a DeltaEvent carrying a [LocationLoadOptions] (all,
 * info, weather, switched). [name] tells the owner in logs.
 * The location belongs to the thread it is made on. LocationInfoCollection lives on the main
 * thread ([getMainInfo]); a location of another thread (the GL thread) reads [info] from a copy
 * made for its thread, taken on the main thread and kept in sync from there.
 */
class Location2(@JvmField val locationManager: LocationManager, @JvmField val name: String) {
    @JvmField
    val onChange = EventFlow<LibEvent>()

    val threadController: ThreadController = PlatformKt.getCurrentThreadController() ?: PlatformKt.getMainThreadController()

    /**
     * Ticks once a minute on the location's thread and on each weather change (moment models
     * re-read the location's weather on each tick); the thread's frame ticker would re-validate
     * every moment model on every frame.
     */
    @JvmField
    val ticker: Ticker = Ticker(60000L).also { it.start() }

    @JvmField
    val weather = LocationWeather(this)

    @JvmField
    val components = weather

    /** The current weather loader, whose load tasks the weather state panel follows. */
    val weatherController: CurrentWeatherLoader
        get() = weather.current

    /**
     * The landscape chosen to show for this location (a landscape id or url), null for the
     * location's own.
     */
    var landscapeId: String? = null

    val solarCalculator = SolarCalculator()

    var id: String? = null
        private set

    var resolvedId: String? = null
        private set

    private var delta: LocationLoadOptions? = null
    private var isDisposed = false

    private val mainThreadController = PlatformKt.getMainThreadController()

    private val isMainThread: Boolean
        get() = threadController.thread === mainThreadController.thread

    /**
     * This thread's copy of the resolved location's info, when the location is not on the main
     * thread.
     */
    private var threadInfo: LocationInfo? = null

    /**
     * The resolved id last asked for; a copy coming back from the main thread for an older one is
     * dropped.
     */
    private var requestedId: String? = null

    // Both listeners run on the main thread, where the location manager and the collection live.
    // A changed info (e.g. its weather provider or station) has the weather loaded for it again.
    private val managerListener = LibEventListener<LibEvent> { e ->
        val d = (e as DataEvent).data as LocationLoadOptions
        if (id == LocationManager.HOME && (d.home || d.all)) {
            threadController.run { resolve() }
        }
        // A change to all locations (e.g. the global weather provider) reloads weather shown from another provider.
        if (d.all) threadController.run {
            for (loader in listOf(weather.current, weather.forecast)) {
                val shown = loader.record?.providerId ?: continue
                if (resolvedId != null && shown != locationManager.resolveProviderId(info, loader.requestId)) loader.load()
            }
        }
    }

    private val infoListener = LibEventListener<LibEvent> { e ->
        val change = (e as DeltaEvent).delta as LocationInfoCollection.Change
        val rid = resolvedId ?: return@LibEventListener
        if (change.deltas.any { it.locationId == rid }) {
            if (isMainThread) {
                requestDelta().info = true
                apply()
                weather.load()
                return@LibEventListener
            }
            val json = LocationInfoCollection.findInfo(rid)?.toJsonString()
            threadController.post {
                if (isDisposed || resolvedId != rid) return@post
                threadInfo = json?.let { LocationInfo.fromJson(it) }
                requestDelta().info = true
                apply()
                weather.load()
            }
        }
    }

    // The manager and the collection live on the main thread, so their listeners are changed there.
    init {
        mainThreadController.run {
            locationManager.onChange.add(managerListener)
            LocationInfoCollection.changedEvent.add(infoListener)
        }
    }

    /**
     * The resolved location's info, as the calling thread may read it: the main thread reads
     * LocationInfoCollection's, this location's own thread its copy.
     */
    val info: LocationInfo?
        get() = if (isMainThread || mainThreadController.isCurrentThread()) getMainInfo() else threadInfo

    fun getLocationId(): String? = id

    fun getLocationManager(): LocationManager = locationManager

    /**
     * The resolved location's info in LocationInfoCollection (main thread only).
     */
    fun getMainInfo(): LocationInfo? {
        val rid = resolvedId ?: return null
        return LocationInfoCollection.findInfo(rid)
    }

    /**
     * Shows the landscape [id] (a landscape id or a local url) for this location; called from the
     * main thread too (an imported landscape file), it is set on the location's thread.
     */
    fun selectLandscape(id: String?) {
        threadController.run { landscapeId = id }
    }

    fun getLocationInfo(): LocationInfo? = info

    val isHome: Boolean
        get() = id == LocationManager.HOME

    /**
     * The home location while geo-location is on, i.e. it moves with the device.
     */
    val isGeoLocation: Boolean
        get() = isHome && locationManager.isGeoLocationEnabled

    fun isAuto(): Boolean = isGeoLocation

    /**
     * Home is shown but was never chosen: no fixed home and no geo-location, so the user should
     * search for the location.
     */
    val isSearchRequired: Boolean
        get() = isHome && !locationManager.isGeoLocationEnabled && !locationManager.hasFixedHome()

    /**
     * The location info is known, so the location can be shown.
     */
    fun isAvailable(): Boolean = info != null

    /**
     * Shows another location: "#home" or a location id. The weather of the new location is loaded
     * from the cache or the server.
     */
    fun select(locationId: String?) {
        threadController.checkThread()
        val normalized = if (locationId == null) null else LocationIdUtils.normalizeId(locationId)
        if (id == normalized) return
        id = normalized
        resolve()
    }

    fun selectLocation(locationId: String?) = select(locationId)

    /**
     * Selects [locationId] on this location's thread, then runs [callback] there, once the
     * location's info is there to read.
     */
    fun select(locationId: String?, callback: RsRunnable) {
        threadController.post {
            select(locationId)
            if (isMainThread) {
                callback.run()
            } else {
                // Behind the info copy the selection asked the main thread for.
                mainThreadController.post { threadController.post { if (!isDisposed) callback.run() } }
            }
        }
    }

    private fun resolve() {
        val rid = locationManager.resolveId(id)
        if (rid == requestedId) return
        requestedId = rid
        if (isMainThread) {
            onResolved(rid)
            return
        }
        // The info is copied on the main thread; the copy is read back into this thread's own.
        mainThreadController.post {
            val json = rid?.let { LocationInfoCollection.findInfo(it) }?.toJsonString()
            threadController.post {
                if (isDisposed || requestedId != rid) return@post
                threadInfo = json?.let { LocationInfo.fromJson(it) }
                onResolved(rid)
            }
        }
    }

    private fun onResolved(rid: String?) {
        resolvedId = rid
        val d = requestDelta()
        d.all = true
        d.switched = true
        apply()
        if (rid != null) {
            weather.load()
        }
    }

    /**
     * Called by the weather loaders after their record changed.
     */
    fun onWeatherChange(requestId: String) {
        val d = requestDelta()
        val w = d.weather ?: WeatherOptions().also { d.weather = it }
        w.add(requestId)
        // New weather is a tick too: moment models re-read the location's weather on it.
        ticker.tick()
        apply()
    }

    fun requestDelta(): LocationLoadOptions = delta ?: LocationLoadOptions().also { delta = it }

    fun apply() {
        val d = delta ?: return
        delta = null
        onChange.dispatch(DeltaEvent(LibEvent.CHANGE, d))
    }

    fun dispose() {
        if (isDisposed) return
        isDisposed = true
        ticker.stop()
        mainThreadController.run {
            locationManager.onChange.remove(managerListener)
            LocationInfoCollection.changedEvent.remove(infoListener)
        }
        weather.dispose()
        onChange.removeAll()
    }

    override fun toString(): String = "Location2(name=$name, id=$id, resolvedId=$resolvedId)"

    /**
     * Drops the selection: no location is shown until the next [select] (a wait page clears its
     * title and weather this way before the new location arrives).
     */
    fun reset() = select(null)

    /**
     * The name is not shown while home was never chosen ([isSearchRequired]).
     */
    val isNameHidden: Boolean
        get() = isSearchRequired
}
