/*
 * Holds one location's server data (serverInfo) together with local settings: custom name,
 * landscape, weather provider ids, season id, auto and demo flags and a weather station. From
 * these it derives country, region, calendar and naming facts. Setters that change persisted
 * settings mark a lazily created LocationDescriptor delta, and apply() hands that delta to
 * onChanged listeners and clears it, so changes accumulate until apply is called. readJson and
 * writeJson round-trip the settings through a JSON object whose "server" node belongs to
 * serverInfo. A district resolves its city through LocationInfoCollection, so the city must be
 * registered there first. Most members assert the owning thread.
 */
package yo.lib.mp.model.location

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import rs.lib.mp.CrashReporter
import rs.lib.mp.Flags
import rs.lib.mp.Logger
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventFlow
import rs.lib.mp.event.LibEvent
import rs.lib.mp.json.JsonUtils
import rs.lib.mp.solar.GeoPoint
import rs.lib.mp.solar.SolarCalculator
import rs.lib.mp.pattern.Sealable
import rs.lib.mp.time.Clock
import yo.lib.mp.model.location.season.SeasonMap

/**
 * manages location properties provided by the server and some additional properties,
 * which are not supported at server side
 */
class LocationInfo(serverInfo: LocationInfo3?) : Sealable() {

	companion object {
		/**
		 * Builds an info with no server data, so serverInfo stays uninitialized until readJson
		 * creates it.
		 */
		fun fromJson(s: String): LocationInfo {
			val locationInfo = LocationInfo(null)
			val json = JsonUtils.parse(s).jsonObject
			locationInfo.readJson(json)
			return locationInfo
		}
	}

	@JvmField
	var onChanged = EventFlow<LibEvent>()
	/**
	 * Cache for getCity(), filled on first lookup and replaced by copyFrom.
	 */
	private var cityInfo: LocationInfo? = null
	private var name: String? = null
	private var currentProviderId: String? = null
	private var forecastProviderId: String? = null

	/**
	 * Location info delta collected for [apply] operation.
	 */
	private var delta: LocationDescriptor? = null

	private val sunInfoLazy = lazy {
		assertThread()
		SolarCalculator()
	}

	/**
	 * Takes the part of serverId before the first slash: "a/b/c" gives "a", and an id without a
	 * slash throws. It is evaluated once on first use and cached for the object's lifetime.
	 */
	private val countryIdLazy = lazy {
		assertThread()
		val i = serverId.indexOf("/")
		if (i == -1) throw IllegalStateException("LocationInfo.getCountryId(), country id missing")
		serverId.substring(0, i)
	}

	/**
	 * Takes the segment between the first and second slash: "a/b/c" gives "b", while "a/b" or "a"
	 * give null. It is cached like countryId.
	 */
	private val regionIdLazy = lazy {
		assertThread()
		val firstSlash = serverId.indexOf("/")
		val secondSlash = if (firstSlash != -1) {
			serverId.indexOf("/", firstSlash + 1)
		} else -1
		return@lazy if (firstSlash != -1 && secondSlash != -1) {
			serverId.substring(firstSlash + 1, secondSlash)
		} else null
	}

	private val zoneLazy = lazy {
		assertThread()
		val specialCountryId = LocationIdUtils.stripIdPrefix(countryId)
		// the lookup result is not used, every location gets zone 2
		listOf(*SpecialLocationIds.getDefaultIds()).contains(specialCountryId)
		2
	}

	/**
	 * Left uninitialized when the constructor gets null; any getter reading it before readJson or
	 * an assignment throws, which hasServerInfo lets callers check first.
	 */
	lateinit var serverInfo: LocationInfo3

	/**
	 * Overridden landscape id, takes precedence over the landscape from [serverInfo]
	 */
	var landscapeId: String? = null
		get() {
			assertThread()
			return field
		}
		set(value) {
			assertThread()
			// The literal string "null" is logged and ignored, leaving the old value; writeJson
			// throws on that same string.
			if (value == "null") {
				CrashReporter.logException(IllegalStateException("landscape id is null string"))
				return
			}
			if (field == value) return
			field = value
			// A landscape change marks the whole info as changed, not just one field.
			getDelta().all = true
		}
	/** The landscape chosen for this location, as the trial reset names [landscapeId]. */
	var landscape: String?
		get() = landscapeId
		@JvmName("assignLandscape")
		set(value) {
			landscapeId = value
		}

	private var seasonId: String? = null
	/**
	 * If true, the location is auto.
	 */
	var isAuto: Boolean = false
		get() {
			assertThread()
			return field
		}
		set(value) {
			assertThread()
			// Unlike the other setters, changing isAuto or isDemo marks no delta, so apply() alone
			// won't report it.
			if (field == value) return
			field = value
		}
	var isDemo: Boolean = false
		get() {
			assertThread()
			return field
		}
		set(value) {
			assertThread()
			if (field == value) return
			field = value
		}
	private var station: Station? = null

	init {
		if (serverInfo != null) {
			this.serverInfo = serverInfo
		}
	}

	private val isSpecialCity: Boolean
		get() {
			assertThread()
			// Negated and passed to SeasonCalendar as the type for isSeasonDay case 4.
			return isCapitalCity
					|| "3194884" == countryId
					|| "6290252" == countryId
		}

	private fun getCity(): LocationInfo {
		assertThread()
		// Only districts have a city; calling this on a city throws.
		if (!serverInfo.hasCity()) throw IllegalStateException("Not a district")
		val result = cityInfo
		if (result == null) {
			val cityId = serverInfo.getCity() ?: throw IllegalStateException("Required value was null.")
			val normalizedCityId = LocationIdUtils.normalizeId(cityId)
			// The city must already be in LocationInfoCollection under its normalized id, or
			// requireInfo throws.
			val city = LocationInfoCollection.requireInfo(normalizedCityId)
			// Enforces a single level: a city can't itself be a district.
			check(!city.serverInfo.hasCity()) { "city must not be a district" }
			cityInfo = city
			return city
		}
		
		return result
	}
	
	private val seasonStart: Long
		get() {
			assertThread()
			// Dates use year 2000, because isSeasonDay case 5 compares only month and day; other
			// countries get 0L, which case 5 passes to Clock.isUnset.
			return when (countryId) {
				"2017370" -> Clock.toMillis(2000, 6, 12)
				"6252001" -> Clock.toMillis(2000, 7, 4)
				"6251999" -> Clock.toMillis(2000, 7, 1)
				else -> 0L
			}
		}

	private val regionId: String?
		get() {
			return regionIdLazy.value
		}
	
	private val sunInfo: SolarCalculator
		get() {
			return this.sunInfoLazy.value
		}

	val serverId: String
		get() {
			assertThread()
			return serverInfo.getPath()
		}

	val id: String
		get() {
			assertThread()
			return serverInfo.getId()
		}
	
	val hasServerInfo: Boolean
		get() {
			assertThread()
			return this::serverInfo.isInitialized
		}
	
	fun isSunHigh(millis: Long): Boolean {
		assertThread()
		
		sunInfo.setTime(millis)
		
		// Counts as high only above 10 degrees of elevation at the location's geo point. SolarCalculator
		// is shared, so this call changes its time.
		return sunInfo.getSunPosition(geoPoint).elevation > 10.0
	}

	/**
	 * Picks a date rule by locationType, with months and days as Clock numbers them; unknown types
	 * return false.
	 */
	fun isSeasonDay(millis: Long, locationType: Int): Boolean {
		assertThread()
		
		val day = Clock.getDayOfMonth(millis)
		val month = Clock.getMonth(millis)
		
		when (locationType) {
			// True from day 29 of month 9 through day 1 of month 10.
			1 -> return (month == 9 && day >= 29) || (month == 10 && day == 1)
			2 -> return month == 1 && day >= 12 && day <= 14
			3 -> return month == 3 && day == 1
			4 -> {
				val julian = Clock.toEpochDay(millis)
				
				val type = !isSpecialCity
				val seasonTime = SeasonCalendar.INSTANCE.getSeasonTime(Clock.getYear(millis), type)
				val seasonDay = Clock.toEpochDay(seasonTime)
				// True from three epoch days before the season day to one day after: a season day
				// of 100 matches days 97 to 101.
				return julian <= seasonDay + 1 && julian >= seasonDay - 3
			}
			
			5 -> {
				val start = seasonStart
				return !Clock.isUnset(start)
						&& month == Clock.getMonth(start) && day == Clock.getDayOfMonth(start)
			}
			
			else -> return false
		}
	}
	
	val isMarkedLocation: Boolean
		get() {
			assertThread()
			
			return countryId == "690791"
		}

	val isMarkedLocationAlt: Boolean
		get() {
			assertThread()
			
			return countryId == "6252001"
		}

	/**
	 * Countries that keep Christmas on 7 January (Russia, Belarus, Ukraine, Kazakhstan) have New
	 * Year's Eve as their December holiday.
	 */
	fun celebratesNewYear(): Boolean {
		assertThread()
		return countryId == "2017370" || countryId == "630336" || countryId == "690791" || countryId == "1522867"
	}

	fun isWeekend(millis: Long): Boolean {
		assertThread()
		
		val dayOfWeek = Clock.getDayOfWeek(millis)
		val id = countryId
		// Ids in the excluded set treat days 6 and 7 as the weekend, all others days 7 and 1.
		return if (SpecialLocationIds.getExcludedIdSet().contains(id)) {
			dayOfWeek == 6 || dayOfWeek == 7
		} else dayOfWeek == 7 || dayOfWeek == 1
	}
	
	/**
	 * Returns false, leaving every local setting unchanged, when the "server" node is missing or
	 * serverInfo fails to load it.
	 */
	fun readJson(element: JsonElement): Boolean {
		assertThread()
		
		if (!this::serverInfo.isInitialized) {
			serverInfo = LocationInfo3()
		}
		
		val serverJson = JsonUtils.getObject(element, "server") 
		
		if (serverJson == null || !serverInfo.loadWithStation(serverJson)) return false
		
		isAuto = JsonUtils.getBoolean(element, "auto", false)
		name = JsonUtils.getString(element, "name")
		landscapeId = JsonUtils.getString(element, "landscape")
		currentProviderId = JsonUtils.getString(element, "currentProviderId")
		forecastProviderId = JsonUtils.getString(element, "forecastProviderId")
		// Empty provider ids are stored as null, since setProviderId rejects the empty string.
		if ("" == currentProviderId) {
			currentProviderId = null
		}
		if ("" == forecastProviderId) {
			forecastProviderId = null
		}
		
		setSeasonId(JsonUtils.getString(element, "seasonId"))
		
		isDemo = JsonUtils.getBoolean(element, "demo", false)
		val stationJson = JsonUtils.getObject(element, "station")
		if (Flags.isDebug && stationJson != null && stationJson.isEmpty()) {
			Logger.info("readJson: empty station node for $id")
		}
		// Replaces the station even when the node is absent; a changed instance marks the station
		// flag.
		stationInfo = Station.fromJson(stationJson)
		// A successful read always leaves a full-change delta pending for apply().
		getDelta().all = true
		
		return true
	}

	fun getDelta(): LocationDescriptor {
		assertThread()
		var result = delta
		if (result == null) {
			// The descriptor is keyed by id, so serverInfo must be set before the first change.
			result = LocationDescriptor(id)
			delta = result
		}

		return result
	}

	/**
	 * City id for a district, otherwise the own id
	 */
	val landscapeOrId: String
		get() {
			assertThread()
			
			// Returns the city id as the server gives it, without normalizing.
			return serverInfo.getCity() ?: id
		}
	
	fun getCityOrThis(): LocationInfo {
		assertThread()
		
		return if (serverInfo.hasCity()) getCity() else this
	}
	
	fun apply() {
		assertThread()
		
		val delta = this.delta ?: return
		val e = DeltaEvent(LibEvent.CHANGE, delta)
		// Cleared before dispatch, so changes made by listeners start a fresh delta and are not
		// lost or sent twice in this event.
		this.delta = null
		this.onChanged.dispatch(e)
	}
	
	var stationInfo: Station?
		get() {
			assertThread()
			return this.station
		}
		set(value) {
			assertThread()
			// Compares by identity, so an equal but distinct Station still counts as a change.
			if (station === value) return
			station = value
			// Marks only the station part of the delta, not all.
			getDelta().setStationInfo(true)
		}

	fun getStation(): Station? = stationInfo

	fun setStation(value: Station?) {
		stationInfo = value
	}

	fun setLandscape(value: String?) {
		landscapeId = value
	}

	fun setProvider(requestId: String, providerId: String?) = setProviderId(requestId, providerId)

	fun getFormattedName(): String? = fullName

	fun getEarthPosition(): GeoPoint = serverInfo.getEarthPosition()

	fun isUsa(): Boolean = isMarkedLocationAlt

	/**
	 * The weather radar covers the United States and the European countries of [CountryCodes].
	 */
	fun isRadarAvailable(): Boolean = isUsa() || CountryCodes.isInCountrySet(countryId)

	val seasonMap: SeasonMap
		get() {
			assertThread()
			// Throws when serverInfo has no season map.
			return serverInfo.getSeasonMap()!!
		}
	
	/**
	 * Sealing a district also seals its city, which makes getCity() resolve it here.
	 */
	override fun doSeal() {
		serverInfo.seal()
		if (serverInfo.hasCity()) {
			getCity().seal()
		}
	}
	
	fun getProviderId(requestId: String): String? {
		assertThread()
		// "nowcasting" always maps to a fixed provider; any id other than the three known ones
		// throws.
		return if ("nowcasting" == requestId) "foreca-nowcasting" else if ("current" == requestId) currentProviderId else if ("forecast" == requestId) forecastProviderId else throw IllegalStateException("Unexpected requestId=$requestId")
	}
	
	fun setProviderId(requestId: String, providerId: String?) {
		assertThread()
		if (providerId == "") {
			throw IllegalStateException("LocationInfo.setProviderId(), providerId is empty string, requestId=$requestId")
		}
		
		// Returning early for an unchanged value also means "nowcasting" is accepted only with the
		// fixed provider; any other value reaches the throw below.
		if (getProviderId(requestId) == providerId) return
		
		if ("current" == requestId) {
			currentProviderId = providerId
		} else if ("forecast" == requestId) {
			forecastProviderId = providerId
		} else {
			throw IllegalStateException("Unexpected providerId=$providerId")
		}
		
		getDelta().all = true
	}
	
	fun getSeasonId(): String? {
		assertThread()
		return seasonId
	}
	
	fun setSeasonId(value: String?) {
		assertThread()
		
		if (seasonId == value) return
		seasonId = value
		getDelta().all = true
	}
	
	/**
	 * Copies all properties of [ob] into this
	 * @param ob
	 */
	fun copyFrom(ob: LocationInfo) {
		assertThread()
		
		// The assignments go through setters where they exist, so each changed value also marks
		// the delta.
		serverInfo.copyFrom(ob.serverInfo)
		name = ob.name
		isAuto = ob.isAuto
		landscapeId = ob.landscapeId
		currentProviderId = ob.currentProviderId
		forecastProviderId = ob.forecastProviderId
		setSeasonId(ob.getSeasonId())
		isDemo = ob.isDemo
		
		// The city is copied rather than shared, so the two infos don't share one cached city
		// object.
		cityInfo = if (ob.serverInfo.hasCity()) ob.getCity().copy() else null
		
		val station = ob.stationInfo
		// The copy is a new instance, so the identity check in stationInfo always marks the
		// station as changed when ob has one.
		stationInfo = station?.copy()
	}

	/**
	 * Write itself as json
	 * @return json string
	 */
	fun toJsonString(): String {
		val json = mutableMapOf<String, JsonElement>()
		writeJson(json)
		return JsonUtils.stringify(JsonObject(json))
	}

	/**
	 * Creates a copy of this location info
	 * @return
	 */
	fun copy(): LocationInfo {
		assertThread()
		
		// A fresh LocationInfo3 gives copyFrom a serverInfo to copy into.
		val result = LocationInfo(LocationInfo3())
		result.copyFrom(this)
		return result
	}
	
	val countryCode: String
		get() {
			val cc = CountryCodes.INSTANCE.getCountryCodes()
			var result = cc[countryId]
			// For these four region ids the country-code lookup is discarded, so they fall back to
			// "us", as does a country missing from the table.
			if (regionId == "703883" || regionId == "694422"
				|| regionId == "702657" || regionId == "709716") {
				result = null
			}
			return result ?: "us"
		}

	val countryCoefficient: Float
		get() {
			if (countryId == "2635167" || countryId == "3175395") {
				return 0.1f
			}
			if (countryId == "6252001" || countryId == "3017382") {
				return 0.3f
			}
			if (countryId == "3562981") {
				return 0.8f
			}
			// Countries not listed above get 0.01.
			return 0.01f
		}
	
	val resolvedLandscape: String?
		get() {
			assertThread()
			var result: String? = landscapeId
			// A district always takes its city's landscapeId, ignoring its own. If the city has
			// none, the district's own path key is used.
			if (serverInfo.hasCity()) {
				result = getCity().landscapeId
			}
			
			return result ?: serverInfo.getPathKey()
		}
	
	/**
	 * Custom name if set, otherwise the name from the server.
	 * @return
	 */
	fun getName(): String? {
		assertThread()
		return name ?: serverInfo.getName()
	}
	
	/**
	 * This is district name or null.
	 * See [getName]
	 * @return
	 */
	val districtName: String?
		get() {
			assertThread()
			return if (!serverInfo.hasCity()) null else getName()
		}
	
	/**
	 * This is city name for a district, otherwise the own name.
	 * @return
	 */
	val cityName: String?
		get() {
			assertThread()
			val name = getName()
			// A district reports its city's name; a city reports its own name.
			return if (serverInfo.hasCity()) getCity().getName() else name
		}
	
	/**
	 * This is the complete name with city and optional district.
	 * @return
	 */
	val fullName: String?
		get() {
			assertThread()
			
			val city = cityName
			val district = districtName
			
			return if (district == null) {
				// A district gives "City, District"; a city gives just its name.
				city
			} else "$city, $district"
		}

	/**
	 * The parameter is non-null, so a custom name can be replaced but not cleared here.
	 */
	fun setName(name: String) {
		assertThread()

		if (this.name == name) return
		this.name = name
		getDelta().all = true
	}

	val hasCustomName: Boolean
		get() {
			assertThread()
			return name != null
		}

	override fun toString(): String {
		assertThread()
		
		val result = mutableMapOf<String, JsonElement>()
		writeJson(result)
		// Appends the derived landscape and district facts that writeJson doesn't store.
		var s = JsonUtils.prettyString(JsonObject(result)) + "\nresolvedLandscapeId=" + resolvedLandscape
		s += "\nisDistrict()=" + serverInfo.hasCity()
		s += "\ncityId=" + LocationIdUtils.normalizeNullableId(serverInfo.getCity())
		return s
	}
	
	val utcOffset: Long
		get() {
			assertThread()
			
			val t = serverInfo.getTimeZoneOffset()
			// A NaN server offset is read as zero milliseconds.
			return if (t.isNaN()) 0L else Clock.floatToMillis(t)
		}
	
	val geoPoint: GeoPoint
		get() {
			assertThread()
			
			return serverInfo.getEarthPosition()
		}
	
	val timeOffset: Float
		get() {
			assertThread()
			
			return serverInfo.getTimeZoneOffset()
		}

	val isCapitalCity: Boolean
		get() {
			assertThread()
			
			val id = this.countryId
			
			return id == "2017370" || isMarkedLocation || id == "630336"
					|| id == "1522867"
		}

	val zone: Int get() = zoneLazy.value

	val countryId: String get() = countryIdLazy.value

	/**
	 * @param map to write into
	 */
	fun writeJson(map: MutableMap<String, JsonElement>) {
		assertThread()
		
		val serverJson = mutableMapOf<String, JsonElement>()
		JsonUtils.putObject(map, "server", JsonObject(serverJson))
		serverInfo.writeJson(serverJson)
		// "auto" is written only when true, and as a string.
		if (isAuto) {
			JsonUtils.putString(map, "auto", "true")
		}
		if (landscapeId == "null") {
			throw IllegalStateException("myLandscapeId is null string")
		}
		JsonUtils.putString(map, "name", name)
		JsonUtils.putString(map, "landscape", landscapeId)
		JsonUtils.putString(map, "currentProviderId", currentProviderId)
		JsonUtils.putString(map, "forecastProviderId", forecastProviderId)
		JsonUtils.putString(map, "seasonId", getSeasonId())
		// Passes false as the default for "demo".
		JsonUtils.putBoolean(map, "demo", isDemo, false)
		val s = stationInfo
		// The "station" node is omitted when there is no station; readJson then sets the station
		// to Station.fromJson(null).
		if (s != null) {
			val stationJson = mutableMapOf<String, JsonElement>()
			JsonUtils.putObject(map, "station", JsonObject(stationJson))
			s.writeJson(stationJson)
		}
	}
}
