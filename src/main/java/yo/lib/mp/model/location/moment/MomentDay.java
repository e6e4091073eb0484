/*
 * Derives per-day data for a MomentModel's moment: a temperature range built from forecast and
 * current weather, a season id, sun and moon rise/set objects, a human-dark object, and whether
 * the sun is above the horizon at local day start. Most values are computed lazily and cached in
 * fields. reset clears those caches, re-reads the moment's date and fires changeEvent only when
 * the calendar day moved. setEnabled creates a TimeTicker on its first real change and subscribes
 * two listeners, one to location changes and one to ticks, that both call onTimeChanged.
 * onTimeChanged clears isActivated, invalidates the moment and sets the day delta flag, so the
 * next activate call runs reset again.
 */
package yo.lib.mp.model.location.moment;

import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import app.weather.entity.FloatEntity;
import app.weather.ForecastInterval;
import rs.lib.mp.CrashReporter;
import rs.lib.mp.Logger;
import rs.lib.mp.solar.RiseSet;
import rs.lib.mp.solar.SolarCalculator;
import rs.lib.mp.solar.SunPosition;
import rs.lib.mp.strings.HexUrlUtils;
import rs.lib.mp.time.Clock;
import rs.lib.mp.time.Moment;
import rs.lib.mp.time.TemperatureSample;
import rs.lib.mp.time.TimeTicker;
import rs.lib.mp.event.EventFlow;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;

import yo.lib.mp.model.location.Location2;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.season.SeasonKey;
import yo.lib.mp.model.location.season.SeasonMap;
import yo.lib.mp.model.location.weather.TemperatureRange;
import yo.lib.mp.model.location.weather.CurrentWeatherLoader;
import yo.lib.mp.model.location.weather.ForecastWeatherLoader;

public final class MomentDay {
	public static final Companion companion = new Companion(null);
	/**
	 * Season returned when the location has no info.
	 */
	private static final String defaultSeason = "summer";
	/**
	 * Local date of the day in milliseconds; reset replaces it only when the calendar day differs,
	 * and dispose sets it to 0.
	 */
	private long momentDate;
	/**
	 * Kept apart from the cached range because a computed range may be null, so null alone cannot
	 * mean "not computed yet".
	 */
	private boolean isRangeCached;
	private TemperatureRange cachedTemperatureRange;
	private String cachedSeasonId;
	private RiseSet sunRiseSet;
	private RiseSet humanDark;
	private RiseSet moonRiseSet;
	/**
	 * NaN means not computed; isSunUp recomputes while it stays NaN.
	 */
	private double cachedSunAngle;
	private boolean sunUp;
	private TimeTicker ticker;
	public EventFlow<LibEvent> changeEvent = new EventFlow<>(false, 1, null);
	private boolean isEnabled;
	/**
	 * When non-null, getSeasonId returns it before any cache or computation.
	 */
	private String seasonOverride;
	private int dayOfYear;
	private boolean isDisposed;
	/**
	 * Makes activate run reset at most once until onTimeChanged clears the flag.
	 */
	private boolean isActivated;
	private final LibEventListener<LibEvent> momentChangeListener;
	private final LibEventListener<Object> tickListener;
	private final MomentModel momentModel;

	/**
	 * Both listeners forward to onTimeChanged, so location changes and ticker events are handled
	 * the same way.
	 */
	public MomentDay(MomentModel momentModel)
	{
		Intrinsics.checkNotNullParameter(momentModel, "momentModel");
		this.momentModel = momentModel;
		this.momentChangeListener = new LibEventListener<LibEvent>() {
			@Override
			public void onEvent(LibEvent e) {
				MomentDay.this.onTimeChanged();
			}
		};
		this.tickListener = new LibEventListener<Object>() {
			@Override
			public void onEvent(Object e) {
				MomentDay.this.onTimeChanged();
			}
		};
	}

	/**
	 * Returns NaN unless current weather is loaded and momentDate falls on today's local date
	 * (equal day starts); then it returns the record's precipitation snowLevel value. Throws when
	 * location info is missing.
	 */
	private final float findCurrentTemperature(long momentDate)
	{
		LocationInfo info = getLocation2().getInfo();
		if (info == null) {
			throw new IllegalStateException("Required value was null.");
		}
		float f = info.getTimeOffset();
		long currentDate = Clock.getLocalNow(f);
		CurrentWeatherLoader weatherRecord = getLocation2().weather.current;
		float temperature = Float.NaN;
		if (weatherRecord.isLoaded() && Clock.getDayStart(currentDate) == Clock.getDayStart(momentDate)) {
			temperature = weatherRecord.weather.sky.precipitation.snowLevel.getValue();
		}
		return temperature;
	}

	/**
	 * Interpolates linearly between this interval's start and the next interval's start; the last
	 * interval, which has no successor, returns its own temperature.
	 */
	private final float findForecastTemperatureAt2(long gmt, ForecastInterval interval)
	{
		if (interval == null) {
			return Float.NaN;
		}
		ForecastInterval tail = interval.next;
		if (tail == null) {
			return interval.getWeather().temperature.getValue();
		}
		long startTime = interval.getStart();
		// Example: interval starts at 0 h, next at 3 h, gmt at 1 h gives a = 1/3; with
		// temperatures 3 and 6 the result is 4.
		float a = (float)(gmt - startTime) / (tail.getStart() - startTime);
		// A time outside the interval is logged and clamped to the nearer end, so the result stays
		// between the two temperatures.
		if (a < 0) {
			CrashReporter.Companion.logException(new IllegalStateException("findForecastTemperatureAt() gmt < gmtStart"));
			a = 0;
		}
		else if (a > 1.0F) {
			CrashReporter.Companion.logException(new IllegalStateException("findForecastTemperatureAt() gmt > gmtEnd"));
			a = 1.0F;
		}
		return interpolateTemperature(interval.getWeather().temperature, tail.getWeather().temperature, a);
	}

	/**
	 * Checks run in a fixed order: missing info, info's own season id, empty season map, positive
	 * current value, the winter adjacent-season rule, then the temperature-range rules.
	 */
	private final String findSeasonId(long gmt)
	{
		Location2 local = this.momentModel.location;
		TemperatureRange temperatureRange = getTemperatureRange();
		LocationInfo info = local.getInfo();
		if (info == null) {
			return defaultSeason;
		}
		String seasonOverride = info.getSeasonId();
		if (seasonOverride != null) {
			return seasonOverride;
		}
		SeasonMap seasonMap = info.getSeasonMap();
		if (seasonMap == null) {
			throw new IllegalStateException("Required value was null.");
		}
		// An empty season list is logged and treated as summer, because there is nothing to index.
		List<SeasonKey> seq = seasonMap.getSeasons();
		if (seq.size() == 0) {
			Logger.logThrowable(new RuntimeException(Intrinsics.stringPlus("seq.size()=0, seasonMap=", seasonMap)));
			return "summer";
		}
		int index = seasonMap.getSeasonIndex(gmt);
		String seasonId = seq.get(index).getSeasonId();
		float tCurrent = this.findCurrentTemperature(gmt);
		// Any positive current value returns winter before any range check.
		if (tCurrent > 0.0F) {
			return "winter";
		}
		if (Intrinsics.areEqual("winter", seasonId)) {
			// A winter season is replaced by the adjacent one when the current value is zero or the day is warm
			boolean useAdjacentSeason = tCurrent == 0.0F;
			if (!useAdjacentSeason && temperatureRange != null) {
				TemperatureSample max = temperatureRange.max;
				if (max == null) {
					throw new IllegalStateException("Required value was null.");
				}
				useAdjacentSeason = max.temperature >= 5.0F;
			}
			if (useAdjacentSeason) {
				SeasonKey seasonKey = seasonMap.getAdjacentSeason(index, gmt);
				if (seasonKey == null) {
					throw new IllegalStateException("Required value was null.");
				}
				// If the adjacent season is also winter, "naked" is used instead.
				return Intrinsics.areEqual("winter", seasonKey.getSeasonId()) ? "naked" : seasonKey.getSeasonId();
			}
		}
		// With a range, max <= -5 forces winter; max <= -2 or min < -5 forces winter only when
		// snow is forecast; otherwise the map's season stays. Example: max -3, min 0 leads to the
		// frost check, and max 2, min 0 keeps the season.
		if (temperatureRange != null) {
			TemperatureSample max = temperatureRange.max;
			if (max == null) {
				throw new IllegalStateException("Required value was null.");
			}
			float maxTemperature = max.temperature;
			if (!(maxTemperature <= -5.0F)) {
				if (!(maxTemperature <= -2.0F)) {
					TemperatureSample min = temperatureRange.min;
					if (min == null) {
						throw new IllegalStateException("Required value was null.");
					}
					if (!(min.temperature < -5.0F)) {
						return seasonId;
					}
				}
				if (!this.hasFrostForecast()) {
					return seasonId;
				}
			}
			seasonId = "winter";
		}
		return seasonId;
	}

	/**
	 * True if the day is today and loaded current weather shows snow; otherwise it scans forecast
	 * intervals from the one containing momentDate (as GMT) up to, but not including, the one
	 * containing 24 h later.
	 */
	private final boolean hasFrostForecast()
	{
		LocationInfo info = getLocation2().getInfo();
		if (info == null) {
			throw new IllegalStateException("Required value was null.");
		}
		float timeOffset = info.getTimeOffset();
		ForecastWeatherLoader updater = getLocation2().weather.forecast;
		boolean checkCurrentWeather = Clock.compareByDay(Clock.getLocalNow(timeOffset), this.momentDate) == 0;
		CurrentWeatherLoader weatherRecord = getLocation2().weather.current;
		if (checkCurrentWeather && weatherRecord.isLoaded() && weatherRecord.weather.sky.precipitation.isSnow()) {
			return true;
		}
		long gmt = Clock.localToGmt(this.momentDate, timeOffset);
		int index = updater.findIntervalIndex(gmt);
		// 86400000 ms is 24 hours.
		long endGmt = 86400000L + gmt;
		int endIndex = updater.findIntervalIndex(endGmt);
		// If either end falls outside the forecast, no frost is reported.
		if (index == -1 || endIndex == -1) {
			return false;
		}
		List<ForecastInterval> intervals = updater.getForecastIntervals();
		if (index >= endIndex) {
			return false;
		}
		int i = index;
		do {
			if (intervals.get(i++).getWeather().sky.precipitation.isSnow()) {
				return true;
			}
		} while (i < endIndex);
		return false;
	}

	/**
	 * Builds the day's range from forecast samples between a start point and 23:59 local, then
	 * folds in the current weather sample if it was taken on the same local day.
	 */
	private final TemperatureRange findForecastTemperatureRange(long date)
	{
		boolean isDateSet;
		List<ForecastInterval> intervals;
		TemperatureRange range;
		ForecastWeatherLoader updater;
		long endGmt;
		// A zero date is treated as unset and rejected.
		if (date != 0) {
			isDateSet = true;
		}
		else {
			isDateSet = false;
		}
		if (!isDateSet) {
			throw new IllegalStateException("date is NaN");
		}
		LocationInfo info = getLocation2().getInfo();
		if (info == null) {
			Logger.logSevere(Intrinsics.stringPlus("MomentDay.findForecastTemperatureRange(), getLocation().getInfo() is null, skipped, id=", getLocation2().getId()));
			return null;
		}
		float timeOffset = info.getTimeOffset();
		long gmtNow = Clock.getGmtNow();
		updater = getLocation2().weather.forecast;
		intervals = updater.getForecastIntervals();
		// For today, the range starts at the interval after the one containing now, so elapsed
		// forecast hours are skipped.
		boolean gmtStart = Clock.compareByDay(Clock.getLocalNow(timeOffset), date) == 0;
		if (gmtStart && !intervals.isEmpty()) {
			int index = updater.findIntervalIndex(gmtNow);
			// If now is not found (index -1), this becomes 0 and the first interval is used.
			int indexStart = index + 1;
			// When now lies in the last interval there is no later interval to start from, so no
			// range is returned.
			if (indexStart >= intervals.size()) {
				Logger.logSevere("indexStart is out of bounds, indexStart=" + indexStart + ", forecastIntervals.size()=" + intervals.size() + ", gmtNow=" + gmtNow);
				return null;
			}
			else {
				endGmt = intervals.get(indexStart).getStart();
			}
		}
		else {
			// For other days, the range starts at local midnight converted to GMT.
			endGmt = Clock.localToGmt(Clock.atHours(date, 0.0F), timeOffset);
		}
		// Converts the start back to local time; a start beyond the end of the day yields no
		// forecast range.
		long gmtEnd = endGmt + ((long) (3600000L * timeOffset));
		if (gmtEnd <= date + 86400000L) {
			// 23.983334 hours is 23:59.
			range = this.findTemperatureRange(endGmt, Clock.localToGmt(Clock.atHours(date, 23.983334F), timeOffset));
			if (range != null) {
				range.applyTimeOffset(timeOffset);
			}
		}
		else {
			range = null;
		}
		CurrentWeatherLoader weatherRecord = getLocation2().weather.current;
		if (weatherRecord.isLoaded()) {
			long currentWeatherGmt = weatherRecord.weather.updateTime.timeMillis;
			boolean isTimeNaN;
			if (!Clock.isNaN(currentWeatherGmt)) {
				isTimeNaN = false;
			}
			else {
				isTimeNaN = true;
			}
			if (!isTimeNaN) {
				long currentWeatherLocal = Clock.gmtToLocal(currentWeatherGmt, timeOffset);
				if (Clock.compareByDay(currentWeatherLocal, date) == 0) {
					float currentTemperature = weatherRecord.weather.temperature.getValue();
					if (range == null) {
						// One sample serves as both min and max when the forecast gave nothing.
						TemperatureSample sample = new TemperatureSample(currentWeatherLocal, currentTemperature);
						range = new TemperatureRange(sample, sample);
					}
					else {
						range.add(currentWeatherLocal, currentTemperature);
					}
				}
			}
			else {
				// A loaded record whose update time is NaN is treated as an error.
				throw new IllegalStateException("currentWeatherGmt is NaN");
			}
		}
		return range;
	}

	private final Location2 getLocation2()
	{
		return this.momentModel.location;
	}

	private final Moment getMoment()
	{
		return this.momentModel.getMoment();
	}

	/**
	 * Created lazily for momentDate and cleared by reset; returns null when location info is
	 * missing.
	 */
	private final RiseSet getMoonRiseSet()
	{
		LocationInfo info = this.getLocation2().getInfo();
		if (info == null) {
			return null;
		}
		if (this.moonRiseSet == null) {
			this.moonRiseSet = new RiseSet(info.getGeoPoint(), Clock.localToGmt(this.momentDate, info.getTimeOffset()), info.getTimeOffset(), "moonRiseSet");
		}
		return this.moonRiseSet;
	}

	/**
	 * Computed once per reset; later calls return the cached value, even null.
	 */
	private final TemperatureRange getTemperatureRange()
	{
		if (!this.isRangeCached) {
			this.isRangeCached = true;
			this.cachedTemperatureRange = this.findForecastTemperatureRange(this.momentDate);
		}
		return this.cachedTemperatureRange;
	}

	private final float interpolateTemperature(FloatEntity e0, FloatEntity e1, float a)
	{
		float v0 = e0.getValue();
		float v1 = e1.getValue();
		// Either endpoint NaN gives NaN, so missing forecast data is passed on rather than
		// blended.
		return !Float.isNaN(v0) && !Float.isNaN(v1) ? v0 + a * (v1 - v0) : Float.NaN;
	}

	/**
	 * Computes the sun elevation at the local day start of momentDate; without location info the
	 * angle stays NaN, so isSunUp keeps the previous sunUp value.
	 */
	private final void updateSunPosition()
	{
		LocationInfo info = this.getLocation2().getInfo();
		if (info == null) {
			return;
		}
		float f = info.getTimeOffset();
		long gmt = Clock.localToGmt(Clock.getDayStart(this.momentDate), f);
		SolarCalculator calculator = this.getLocation2().getSolarCalculator();
		calculator.setTime(gmt);
		SunPosition position = calculator.compute(info.getGeoPoint());
		this.cachedSunAngle = position.elevation;
		this.sunUp = position.elevation > 0.0;
	}

	private final void reset()
	{
		boolean momentDateChanged = false;
		// Caches are cleared before the info check, so they are dropped even when info is missing.
		this.isRangeCached = false;
		this.cachedSeasonId = null;
		this.sunRiseSet = null;
		this.humanDark = null;
		this.moonRiseSet = null;
		this.cachedSunAngle = Double.NaN;
		if (this.getLocation2().getInfo() == null) {
			return;
		}
		long date = this.getMoment().getDate();
		// Compared by day, so moves within the same day keep the stored momentDate and fire no
		// event.
		if (Clock.compareByDay(this.momentDate, date) != 0) {
			this.momentDate = date;
			momentDateChanged = true;
		}
		boolean isDateNaN = Clock.isNaN(date);
		// A NaN date is reported with the moment attached, and dayOfYear keeps its previous value.
		if (isDateNaN) {
			CrashReporter.Companion.setString("moment", "" + this.getMoment());
			CrashReporter.Companion.logException(new IllegalStateException("moment.date is NaN"));
		}
		else {
			this.dayOfYear = Clock.getDay(date);
		}
		if (!momentDateChanged) {
			return;
		}
		this.changeEvent.dispatch(null);
	}

	public final void activate()
	{
		if (this.isActivated) {
			return;
		}
		this.reset();
		this.isActivated = true;
	}

	/**
	 * Disables listeners and disposes the ticker; the zeroed momentDate is rejected by
	 * findForecastTemperatureRange.
	 */
	public final void dispose()
	{
		this.isDisposed = true;
		this.setEnabled(false);
		TimeTicker timeTicker = this.ticker;
		if (timeTicker != null) {
			timeTicker.dispose();
		}
		this.momentDate = 0;
	}

	/**
	 * Collects interpolated samples at both ends plus each interval's start in between. A start
	 * outside the forecast scans from the first interval; an end outside it scans to the last
	 * interval. Both outside returns null.
	 */
	public final TemperatureRange findTemperatureRange(long startGmt, long endGmt)
	{
		TemperatureRange range = new TemperatureRange(null, null);
		ForecastWeatherLoader updater = this.getLocation2().weather.forecast;
		List<ForecastInterval> intervals = updater.getForecastIntervals();
		int startIndex = updater.findIntervalIndex(startGmt);
		int endIndex = updater.findIntervalIndex(endGmt);
		if (startIndex == -1 && endIndex == -1) {
			return null;
		}
		int i = 0;
		if (startIndex == -1) {
			i = 0;
		}
		else {
			range.add(startGmt, this.findForecastTemperatureAt2(startGmt, intervals.get(startIndex)));
			i = startIndex + 1;
			// Start lies in the last interval, so only the start sample is available.
			if (i == intervals.size()) {
				return range;
			}
		}
		if (endIndex == -1) {
			endIndex = intervals.size() - 1;
		}
		else {
			range.add(endGmt, this.findForecastTemperatureAt2(endGmt, intervals.get(endIndex)));
		}
		if (i <= endIndex) {
			do {
				int index = i++;
				ForecastInterval interval = intervals.get(index);
				float in = interval.getWeather().temperature.getValue();
				range.add(interval.getStartTime(), in);
			} while (i <= endIndex);
		}
		// Returns null if no sample set min or max.
		if (range.min == null || range.max == null) {
			Logger.logSevere(Intrinsics.stringPlus("range.min or range.max is null, range=", range));
			return null;
		}
		return range;
	}

	public final long getDate()
	{
		return this.momentDate;
	}

	/**
	 * Order is override, then cache, then compute and cache; a NaN date is reported with the
	 * enabled and disposed state before throwing.
	 */
	public final String getSeasonId()
	{
		String seasonId = seasonOverride;
		if (seasonId != null) {
			return seasonId;
		}
		seasonId = this.cachedSeasonId;
		if (seasonId != null) {
			return seasonId;
		}
		if (Clock.isNaN(momentDate)) {
			CrashReporter.Companion.setBoolean("isEnabled", isEnabled);
			CrashReporter.Companion.setBoolean("isDisposed", isDisposed);
			throw new IllegalStateException("date is NaN");
		}
		seasonId = findSeasonId(momentDate);
		this.cachedSeasonId = seasonId;
		return seasonId;
	}

	/**
	 * Lazy like the moon object and null without location info; reset clears it.
	 */
	public final RiseSet getHumanDark()
	{
		LocationInfo info = getLocation2().getInfo();
		if (info == null) {
			return null;
		}
		if (this.humanDark == null) {
			float timeOffset = info.getTimeOffset();
			long date = Clock.localToGmt(momentDate, timeOffset);
			this.humanDark = new RiseSet(info.getGeoPoint(), date, info.getTimeOffset(), "humanDark");
		}
		return humanDark;
	}

	/**
	 * Unlike the moon and human-dark getters, this throws when location info is missing.
	 */
	public final RiseSet getSunRiseSet()
	{
		LocationInfo info = this.getLocation2().getInfo();
		if (info == null) {
			throw new IllegalStateException("Required value was null.");
		}
		RiseSet riseSet = this.sunRiseSet;
		if (riseSet == null) {
			float timeOffset = info.getTimeOffset();
			long date = Clock.localToGmt(this.momentDate, timeOffset);
			riseSet = new RiseSet(info.getGeoPoint(), date, info.getTimeOffset(), "sunRiseSet");
			this.sunRiseSet = riseSet;
		}

		return riseSet;
	}

	public final int getDayOfYear()
	{
		return this.dayOfYear;
	}

	/**
	 * Acts only once per activation: later events are ignored until activate runs again. It marks
	 * the day as changed in the model's delta.
	 */
	public final void onTimeChanged()
	{
		if (!this.isActivated) {
			return;
		}
		this.isActivated = false;
		this.momentModel.getMoment().invalidate();
		this.momentModel.getOrCreateDelta().day = true;
	}

	/**
	 * Computes the sun position on first use after reset clears the angle.
	 */
	public final boolean isSunUp()
	{
		if (Double.isNaN(this.cachedSunAngle)) {
			this.updateSunPosition();
		}
		return this.sunUp;
	}

	@Override
	public String toString()
	{
		StringBuilder result = new StringBuilder();
		result.append("temperature range  ");
		result.append(this.getTemperatureRange());
		result.append("\nseasonId=");
		result.append(this.getSeasonId());
		result.append("\nSun...\n");
		HexUrlUtils hexUtils = HexUrlUtils.INSTANCE;
		result.append(hexUtils.indent(this.getSunRiseSet().toString()));
		if (this.getMoonRiseSet() != null) {
			result.append("\nMoon...\n");
			result.append(hexUtils.indent(String.valueOf(this.getMoonRiseSet())));
		}
		String text = result.toString();
		Intrinsics.checkNotNullExpressionValue(text, "text.toString()");
		return text;
	}

	/**
	 * Throws when location info is missing; otherwise asks the info whether momentDate is a season
	 * day for the given season.
	 */
	public final boolean checkSeasonFlag(int season)
	{
		LocationInfo info = this.momentModel.location.getInfo();
		if (info == null) {
			throw new IllegalStateException("Required value was null.");
		}
		return info.isSeasonDay(this.momentDate, season);
	}

	public final boolean isDefaultSeason()
	{
		int day = this.dayOfYear;
		// Only the values 0 and 6 count.
		return day == 6 || day == 0;
	}

	public final void setSeasonId(String seasonId)
	{
		setSeasonOverride(seasonId);
	}

	/**
	 * Compares references, so an equal string held by a different object still counts as a change
	 * and calls onTimeChanged.
	 */
	public final void setSeasonOverride(String seasonId)
	{
		if (this.seasonOverride == seasonId) {
			return;
		}
		this.seasonOverride = seasonId;
		this.onTimeChanged();
	}

	/**
	 * Repeating the current value does nothing. The first real change creates the ticker and
	 * captures the moment's date; afterwards it only adds or removes the two listeners.
	 */
	public final void setEnabled(boolean value)
	{
		if (this.isEnabled == value) {
			return;
		}
		this.isEnabled = value;
		TimeTicker timeTicker = this.ticker;
		if (timeTicker == null) {
			TimeTicker timeTicker2 = new TimeTicker(this.momentModel.getMoment());
			this.momentDate = this.momentModel.getMoment().getDate();
			this.ticker = timeTicker2;
			timeTicker = timeTicker2;
		}
		if (!value) {
			this.momentModel.location.onChange.remove(this.momentChangeListener);
			timeTicker.events.remove(this.tickListener);
		}
		else {
			this.momentModel.location.onChange.add(this.momentChangeListener);
			timeTicker.events.add(this.tickListener);
		}
	}

	public static final class Companion {
		private Companion() {
		}

		public Companion(DefaultConstructorMarker marker) {
			this();
		}
	}
}
