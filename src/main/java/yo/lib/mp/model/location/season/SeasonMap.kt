/*
 * Parses a "/"-separated list of "month.day:seasonId" entries into season keys ordered by date. It
 * maps a time to the index of the season in force, caching results per formatted date, and picks
 * whichever neighbouring season date lies nearer to a given time. A lone entry without a colon is
 * taken as a bare season id with time 0.
 */
package yo.lib.mp.model.location.season

import rs.lib.mp.CrashReporter
import rs.lib.mp.Logger
import rs.lib.mp.QueueCache
import rs.lib.mp.PlatformKt
import rs.lib.mp.time.Clock
import rs.lib.mp.time.TimeUtils

class SeasonMap(private val source: String?) {
    val seasons: MutableList<SeasonKey> = ArrayList()
    private var prefix: String? = null
    private var cache: QueueCache? = null

    init {
        if (source != null) parse(source)
    }

    /**
     * Returns the index of the last key not after time, checked with Clock.compare. A time before
     * the first key wraps to the last index. With keys [Mar, Jun, Sep, Dec], an April time stops
     * at i=1 and returns 0, and a January time stops at i=0 and returns (−1+4)%4=3. An empty list
     * returns NaN.
     */
    private fun findSeasonIndex(time: Long): Float {
        if (this.seasons.isEmpty()) {
            Logger.logSevere("SeasonMap.findSeasonIndex(), " + "season sequence is empty")
            return (0.0 / 0.0).toFloat()
        }
        for (i in 0..this.seasons.size - 1) {
            if (Clock.compare(time, this.seasons[i].timeMs, false) < 0) return (((i - 1) + this.seasons.size) % this.seasons.size).toFloat()
        }
        return (this.seasons.size - 1).toFloat()
    }

    fun copy(): SeasonMap {
        // Re-parses the constructor source, so a later parse() with another string is not carried
        // over.
        return SeasonMap(this.source)
    }

    /**
     * Returns a copy of the key before or after indexCurrent, whichever date is nearer to now. On
     * a tie it returns the next key. With one key, indexCurrent must be 0; with two keys, it
     * always returns the previous one. Example: now April 20, previous March 1, next June 1 gives
     * prevDelta 50 and nextDelta 42, so the next key is returned.
     */
    fun getAdjacentSeason(indexCurrent: Int, now: Long): SeasonKey? {
        if (seasons.isEmpty()) {
            Logger.logSevere("season sequence is empty")
            return null
        } else if (seasons.size == 1) {
            return SeasonKey(seasons[indexCurrent])
        }
        val p = SeasonKey(seasons[(indexCurrent - 1 + seasons.size) % seasons.size])
        if (seasons.size == 2) return p
        val n = SeasonKey(seasons[(indexCurrent + 1) % seasons.size])
        val t = PlatformKt.createUtcCalendar()
        t.setTimeInMillis(p.timeMs)
        val pDate = t.get(5)
        val pMonth = t.get(2)
        t.setTimeInMillis(n.timeMs)
        val nDate = t.get(5)
        val nMonth = t.get(2)
        t.setTimeInMillis(now)
        t.set(2, pMonth)
        t.set(5, pDate)
        // The previous key's month and day are carried into the current year. If that lands after now, it
        // is pushed back one year so that the distance stays backward and under a year.
        var prevDelta = Clock.deltaDays(now, t.toMillis())
        if (prevDelta < 0) {
            val year = t.get(1)
            t.set(1, year - 1)
            prevDelta = Clock.deltaDays(now, t.toMillis())
        }
        if (prevDelta < 0 || prevDelta > 366) CrashReporter.report(IllegalStateException("unexpected prevDelta value, prevDelta=" + prevDelta))
        t.set(2, nMonth)
        t.set(5, nDate)
        // Mirrors the previous-key step: a date already past now moves forward one year, so the
        // distance stays forward.
        var nextDelta = Clock.deltaDays(t.toMillis(), now)
        if (nextDelta < 0) {
            val year = t.get(1)
            t.set(1, year + 1)
            nextDelta = Clock.deltaDays(t.toMillis(), now)
        }
        if (nextDelta < 0 || nextDelta > 366) Logger.logSevere("unexpected nextDelta value, nextDelta=" + nextDelta)
        return if (prevDelta < nextDelta) p else n
    }

    fun getSeasonIndex(now: Long): Int {
        if (cache == null) {
            cache = QueueCache(2)
        }
        val key = checkNotNull(Clock.formatDate(now))
        val value: Any? = cache!!.get(key)
        // A missing entry and a cached NaN both count as a miss, so an empty map is scanned again
        // on every call; NaN.toInt() then returns 0.
        var a = if (value is Float) value as Float else (0.0 / 0.0).toFloat()
        if (a.isNaN()) {
            a = this.findSeasonIndex(now)
            // Evicts the oldest entry before storing the result for this date.
            if (cache!!.size() > 2) {
                cache!!.removeOldest()
            }
            cache!!.put(key, a)
        }
        return a.toInt()
    }

    /**
     * Entries whose colon, season id, dot or numbers fail are logged and skipped, and parsing
     * continues with the rest.
     */
    fun parse(source: String) {
        seasons.clear()
        val dateItems = source.split("/".toRegex()).toTypedArray()
        var utime: Long = 0
        var i = 0
        var index = 0
        while (i < dateItems.size) {
            var item = dateItems[i]
            var dotIndex = item.indexOf(":")
            if (dotIndex == -1) {
                // Only a single-entry source may omit the colon; the whole entry is then the
                // season id.
                if (dateItems.size == 1) {
                    dotIndex = 0
                } else {
                    Logger.logSevere("format error, column is missing, titem  " + item)
                    i++
                    continue
                }
            }
            var date: String? = null
            if (dotIndex != 0) {
                date = item.substring(0, dotIndex)
            }
            if (dotIndex != 0) {
                item = item.substring(dotIndex + 1)
            }
            if (!isValidSeasonId(item)) {
                Logger.logSevere("seasonId is invalid, value: " + item)
                i++
                continue
            }
            if (date != null) {
                dotIndex = date.indexOf(".")
                if (dotIndex == -1) {
                    Logger.logSevere("format error, dot is missing, tdate  " + date)
                    i++
                    continue
                }
                var month: Int
                var dayOfYear: Int
                try {
                    month = Integer.parseInt(date.substring(0, dotIndex))
                    dayOfYear = Integer.parseInt(date.substring(dotIndex + 1))
                } catch (exception: NumberFormatException) {
                    Logger.logSevere("date format error, tdate  " + date)
                    i++
                    continue
                }
                // Dates are placed in the reference year 2013
                val time = TimeUtils.getMonthStartDay(month, 2013)
                // The month start day plus day−1 gives a day count, which is converted to
                // milliseconds and added to fixed offsets.
                val millis = 86400000L * (time + (dayOfYear - 1)) + 1356998400891L + 7200000L
                val key = SeasonKey(millis, item)
                // When this date is not after the previous entry's date, the insert point steps
                // back so the key goes in front of it. With 12.1 winter, 3.1 spring, 6.1 summer,
                // 9.1 autumn the list ends as [spring, summer, autumn, winter].
                if (utime != 0L && Clock.deltaDays(utime, millis) >= 0) {
                    index--
                }
                seasons.add(index++, key)
                utime = millis

            } else {
                // Undated entries are appended with time 0 and are not ordered.
                val key = SeasonKey(0, item)
                seasons.add(key)
            }
            i++
        }
    }

    override fun toString(): String {
        val sb = StringBuilder()
        if (prefix != null) {
            sb.append(prefix)
            sb.append(", ")
        }
        for (season in seasons) {
            if (sb.length > 0) sb.append("/")
            sb.append(season.toString())
        }
        return sb.toString()
    }

    companion object {
        @JvmField
        val seasonIds = ArrayList<String>()
        @JvmField
        val seasonNames = HashMap<String, String>()

        init {
            seasonIds.add("winter")
            seasonIds.add("spring")
            seasonIds.add("summer")
            seasonIds.add("autumn")
            seasonIds.add("naked")
            seasonNames.put("winter", "Winter")
            seasonNames.put("spring", "Spring")
            seasonNames.put("summer", "Summer")
            seasonNames.put("autumn", "Autumn")
            seasonNames.put("naked", "Naked")
        }

        /**
         * Exact, case-sensitive match against the ids listed above.
         */
        fun isValidSeasonId(seasonId: String): Boolean {
            return seasonIds.contains(seasonId)
        }
    }
}
