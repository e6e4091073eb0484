/*
 * Draws a row of day cells over a skin backdrop and turns taps on that row into moment changes.
 * update() only invalidates, so doLayout() recomputes every text, highlight and position, and it
 * also creates the labels on the first pass that finds a stage and a theme. onTap() maps the tap's
 * x to a cell index, changes and applies the moment, then invalidates again. Until that first
 * layout the cell list is empty, and taps are ignored.
 */
package yo.app.hud

import app.core.render.text.TextLabel
import app.ui.button.UiControl
import rs.lib.mp.display.AbstractEvent
import rs.lib.mp.event.LibEventListener
import rs.lib.mp.time.Clock
import rs.lib.mp.units.UnitManager
import yo.lib.mp.model.location.moment.MomentModel

/**
 * A row of [DAY_COUNT] day cells from today on: the weekday and the highest temperature the
 * forecast gives for that day. Tapping a cell moves the moment to that day (today goes live).
 */
class ForecastPanel(private val momentModel: MomentModel) : UiControl() {
    val skin = ForecastPanelSkin()
    private val cells = ArrayList<TextLabel>()
    /**
     * -1 until the first layout; when the computed day index falls outside 0 to DAY_COUNT - 1, no
     * cell is highlighted.
     */
    private var selectedIndex = -1

    private val motionListener = object : LibEventListener<AbstractEvent> {
        override fun onEvent(value: AbstractEvent) {
            // Only the release acts, so a press that is never lifted leaves the day unchanged.
            if (value.isUp) onTap(value)
        }
    }

    init {
        name = "forecast-panel"
        addChild(skin)
        onMotion.add(motionListener)
    }

    /**
     * Rebuilds the cell texts from the model; call on model changes.
     */
    fun update() {
        invalidate()
    }

    private fun onTap(e: AbstractEvent) {
        if (cells.isEmpty()) return
        val point = globalToLocal(rs.lib.mp.display.PointF(e.globalX, e.globalY))
        // Cells have equal widths: at a width of 500, a tap at x = 250 gives index 2, and a tap at
        // x = 500 gives 5, clamped to 4.
        val index = (point.x / (width / cells.size)).toInt().coerceIn(0, cells.size - 1)
        val moment = momentModel.moment
        if (index == 0) {
            moment.goLive()
        } else {
            val today = Clock.localNow(moment.timeZone)
            moment.setLocalDay(today + index * Clock.DAY_MS)
        }
        moment.apply()
        invalidate()
    }

    override fun doLayout() {
        val uiManager = stage?.uiManager ?: return
        val theme = uiManager.theme ?: return
        val scale = uiManager.scale
        val w = width
        val h = 56 * scale
        skin.cornerRadius = 8 * scale
        skin.setSize(w, h)
        skin.setBackgroundAlpha(0.25f)

        // Labels are only ever added, so the list reaches DAY_COUNT once and stays that size.
        while (cells.size < DAY_COUNT) {
            val label = TextLabel(theme.smallFontStyle)
            cells.add(label)
            addChild(label)
        }
        val moment = momentModel.moment
        val today = Clock.localNow(moment.timeZone)
        // A live moment always highlights the first cell, today.
        selectedIndex = if (moment.isLive()) 0 else Clock.deltaDays(moment.getLocalTime(), today).toInt()
        val forecast = momentModel.location.weather.forecast
        val cellWidth = w / DAY_COUNT
        val color = uiManager.getInt("color")
        val alpha = uiManager.getFloat("alpha")
        for (i in 0 until DAY_COUNT) {
            val dayStart = Clock.startOfDay(today) + i * Clock.DAY_MS
            var max = Float.NaN
            for (interval in forecast.getIntervals()) {
                val start = Clock.gmtToLocal(interval.getStartTime(), moment.timeZone)
                // Interval starts are shifted into the location's local time before the
                // comparison, and only the start counts, so an interval that crosses midnight
                // belongs to the day on which it starts.
                if (start < dayStart || start >= dayStart + Clock.DAY_MS) continue
                val t = interval.getWeather().temperature
                if (t.isMissing()) continue
                if (max.isNaN() || t.getValue() > max) max = t.getValue()
            }
            val day = WEEKDAYS[Clock.getDayOfWeek(dayStart) - 1]
            // A day with no interval, or only missing temperatures, shows "?".
            val temperature = if (max.isNaN()) "?" else UnitManager.formatValue("temperature", max, true)
            val label = cells[i]
            label.setText("$day\n$temperature")
            label.setColor(color)
            // Unselected cells use 60% of the theme alpha, so 1.0 becomes 0.6.
            label.setAlpha(if (i == selectedIndex) alpha else alpha * 0.6f)
            label.validate()
            // Each label is centred in its cell and floored to a whole pixel; with a cellWidth of
            // 100 and a label 40 wide, cell 2 sits at x = 230.
            label.x = Math.floor((i * cellWidth + (cellWidth - label.width) / 2).toDouble()).toFloat()
            label.y = Math.floor(((h - label.height) / 2).toDouble()).toFloat()
        }
        setSizeInternal(w, h, false)
    }

    override fun doDispose() {
        onMotion.remove(motionListener)
        super.doDispose()
    }

    companion object {
        const val DAY_COUNT = 5
        private val WEEKDAYS = arrayOf("Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat")
    }
}
