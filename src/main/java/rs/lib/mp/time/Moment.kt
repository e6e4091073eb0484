package rs.lib.mp.time

import rs.lib.mp.event.EventFlow
import rs.lib.mp.event.LibEvent

/**
 * The time a scene shows: either live (following the clock) or a fixed GMT time, in a time zone
 * given in hours from GMT. Setters only mark the moment changed; [apply] dispatches the change
 * (on [onChange], the same signal as [dispatcher] and [changeSignal]) when something changed.
 */
open class Moment @JvmOverloads constructor(timeZone: Float = 0f) {
    @JvmField
    val onChange = EventFlow<LibEvent>()

    @JvmField
    val dispatcher: EventFlow<LibEvent> = onChange

    @JvmField
    val changeSignal: EventFlow<LibEvent> = onChange

    /**
     * Fixed GMT time; 0 while live.
     */
    private var fixedGmt: Long = 0

    /**
     * GMT time of the moment (the clock's while live).
     */
    @get:JvmName("gmtValue")
    val gmt: Long
        get() = getTime()

    private var isChanged = false

    private var isTimeMoved = false

    /**
     * True while the change being dispatched moved the time (a jump), rather than only the zone.
     */
    var isTimeJump = false
        private set

    var timeZone: Float = timeZone
        set(value) {
            if (field == value) {
                return
            }
            field = value
            isChanged = true
        }

    @get:JvmName("isLiveValue")
    val isLive: Boolean
        get() = fixedGmt == 0L

    fun isLive(): Boolean = fixedGmt == 0L

    fun goLive() {
        if (isLive) {
            return
        }
        fixedGmt = 0
        isChanged = true
        isTimeMoved = true
        apply()
    }

    /**
     * Back to live without dispatching; [apply] reports it.
     */
    fun setToNow() {
        if (isLive) {
            return
        }
        fixedGmt = 0
        isChanged = true
        isTimeMoved = true
    }

    fun resetGmt() = setToNow()

    /**
     * GMT time of the moment.
     */
    fun getTime(): Long = if (isLive) Clock.now() else fixedGmt

    fun getTimeMs(): Long = getTime()

    fun getMillis(): Long = getTime()

    fun getTimeMillis(): Long = getTime()

    fun getMsGmt(): Long = getTime()

    fun setGmt(time: Long) {
        if (fixedGmt == time) {
            return
        }
        fixedGmt = time
        isChanged = true
        isTimeMoved = true
    }

    fun getLocalTime(): Long = Clock.gmtToLocal(getTime(), timeZone)

    /**
     * Start of the moment's local day, as a local time.
     */
    fun getDate(): Long = Clock.startOfDay(getLocalTime())

    @get:JvmName("localTimeValue")
    val localTime: Long
        get() = getLocalTime()

    /**
     * GMT time of the moment (the clock's while live).
     */
    @get:JvmName("millisValue")
    val millis: Long
        get() = getTime()

    fun getLocalTimeMs(): Long = getLocalTime()

    fun setLocalTime(local: Long) = setGmt(Clock.localToGmt(local, timeZone))

    /**
     * Moves the moment to the local time and dispatches the change (the time animator's setter).
     */
    fun setLocalTimeMs(local: Long) {
        setLocalTime(local)
        apply()
    }

    /**
     * Moves the moment to the local day of [day], keeping its local time of day.
     */
    fun setLocalDay(day: Long) {
        val local = getLocalTime()
        setLocalTime(Clock.startOfDay(day) + (local - Clock.startOfDay(local)))
    }

    /**
     * Whether the moment's local time falls within the given hour of the day (0..23).
     */
    fun matches(hour: Int): Boolean = Clock.getHours(getLocalTime()) == hour

    fun isToday(): Boolean = Clock.deltaDays(getLocalTime(), Clock.localNow(timeZone)) == 0L

    fun isTomorrow(): Boolean = Clock.deltaDays(getLocalTime(), Clock.localNow(timeZone)) == 1L

    /**
     * Marks the moment changed, so the next [apply] dispatches.
     */
    fun invalidate() {
        isChanged = true
    }

    /**
     * Dispatches the change, if any since the last apply.
     */
    fun apply() {
        if (!isChanged) {
            return
        }
        isChanged = false
        isTimeJump = isTimeMoved
        isTimeMoved = false
        val e = LibEvent(LibEvent.CHANGE)
        e.target = this
        onChange.dispatch(e)
    }

    fun setMoment(other: Moment) {
        timeZone = other.timeZone
        if (other.isLive) setToNow() else setGmt(other.fixedGmt)
    }

    override fun toString(): String =
        if (isLive) "live, timeZone=$timeZone" else "local=${Clock.formatLocalTime(getLocalTime())}, timeZone=$timeZone"

    /**
     * Moves the moment to [hour] (local hours, fractions allowed) of its local day.
     */
    fun setLocalRealHour(hour: Float) {
        setLocalTime(Clock.startOfDay(getLocalTime()) + (hour * Clock.HOUR_MS).toLong())
    }
}
