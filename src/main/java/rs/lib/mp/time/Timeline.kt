/*
 * Keeps a label from a day schedule in step with a moment's local time of day. Every input
 * (moment, schedule, offset, enabled flag), every moment change and the one-shot timer lead to
 * update. update works out the label and dispatches onChange only when it differs from the last
 * one. For a live moment while enabled, update also arms the timer for the next schedule point, so
 * the label switches on time without polling.
 */
package rs.lib.mp.time

import rs.lib.mp.event.EventFlow
import rs.lib.mp.event.LibEvent
import rs.lib.mp.event.LibEventListener

/**
 * A frame [Ticker] that also follows a day schedule: [getCurrentLabel] is the label of the last
 * schedule point at or before the moment's local time of day (before the first point, the last
 * point's label, as the day wraps). [onChange] (also [signal]) is dispatched when the label
 * changes, on a moment change or, for a live moment, when the clock passes a point.
 */
open class Timeline @JvmOverloads constructor(moment: Moment? = null) : Ticker() {
    @JvmField
    val onChange = EventFlow<LibEvent>()

    @JvmField
    val signal: EventFlow<LibEvent> = onChange

    @JvmField
    val changeSignal: EventFlow<LibEvent> = onChange

    /**
     * Kept sorted by hours by setSchedule; the early break in labelAt and firstOrNull in
     * scheduleNext rely on that order.
     */
    private var points: List<SchedulePoint> = emptyList()
    private var offsetHours = 0f
    private var moment: Moment? = null
    private var currentLabel: String? = null
    private var isEnabled = true
    /**
     * One-shot: it fires once per armed delay. update stops it first, and only scheduleNext starts
     * it again.
     */
    private val timer = Timer(1000L, 1)

    private val momentListener = LibEventListener<LibEvent> { update() }

    private val timerListener = LibEventListener<LibEvent> { update() }

    init {
        timer.onTick.add(timerListener)
        if (moment != null) {
            setMoment(moment)
        }
    }

    fun setMoment(moment: Moment?) {
        // Unhooks the previous moment first, so its changes no longer reach update.
        this.moment?.onChange?.remove(momentListener)
        this.moment = moment
        moment?.onChange?.add(momentListener)
        update()
    }

    fun setSchedule(points: List<out SchedulePoint>) {
        this.points = points.sortedBy { it.hours }
        update()
    }

    fun setEntries(points: List<out SchedulePoint>) = setSchedule(points)

    fun setEvents(points: List<out SchedulePoint>) = setSchedule(points)

    fun setMarks(points: List<out SchedulePoint>) = setSchedule(points)

    fun setMarkers(points: List<out SchedulePoint>) = setSchedule(points)

    /**
     * Shifts the schedule by [hours].
     */
    fun setOffset(hours: Float) {
        offsetHours = hours
        update()
    }

    fun setEnabled(enabled: Boolean) {
        isEnabled = enabled
        update()
    }

    fun getCurrentLabel(): String? = currentLabel

    fun getState(): String? = currentLabel

    fun getCurrentName(): String? = currentLabel

    fun getCurrentPhase(): String? = currentLabel

    private fun localHours(): Float? {
        val m = moment ?: return null
        val local = m.getLocalTime()
        // The offset is subtracted: with an offset of 2, a point at 8 holds from local 10:00.
        return Clock.timeToHours(local) - offsetHours
    }

    private fun labelAt(hours: Float): String? {
        if (points.isEmpty()) {
            return null
        }
        // Kotlin's % keeps the sign of the dividend, so -1.5 stays -1.5 and then becomes 22.5; 25
        // becomes 1.
        var h = hours % 24f
        if (h < 0) {
            h += 24f
        }
        // Before the first point, the previous day's last label holds: with points at 6 and 18,
        // hour 3 gives the label of 18.
        var label = points.last().label
        for (p in points) {
            if (p.hours <= h) {
                label = p.label
            } else {
                break
            }
        }
        return label
    }

    private fun update() {
        timer.stop()
        // Without a moment the label is kept and the timer stays stopped.
        val hours = localHours() ?: return
        val label = labelAt(hours)
        if (isEnabled && moment?.isLive == true && points.isNotEmpty()) {
            scheduleNext(hours)
        }
        if (label == currentLabel) {
            return
        }
        currentLabel = label
        val e = LibEvent(LibEvent.CHANGE)
        e.target = this
        onChange.dispatch(e)
    }

    private fun scheduleNext(hours: Float) {
        var h = hours % 24f
        if (h < 0) {
            h += 24f
        }
        // Past the last point, waits for the first point of the next day: points 6 and 18 at hour
        // 20 give 30, a 10-hour delay.
        val next = points.firstOrNull { it.hours > h }?.hours ?: (points.first().hours + 24f)
        timer.delay = ((next - h) * Clock.HOUR_MS).toLong().coerceAtLeast(1000L)
        timer.reset()
        timer.start()
    }

    override fun dispose() {
        moment?.onChange?.remove(momentListener)
        moment = null
        timer.dispose()
        onChange.removeAll()
        super.dispose()
    }
}
