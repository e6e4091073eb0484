package yo.lib.gl.ui

import app.ui.button.UiControl
import app.weather.PrecipitationAmounts
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.LibEventListener
import rslib.android.sprite.text.TextSprite
import yo.lib.mp.model.location.moment.MomentModel

/**
 * The temperature of the moment's weather in the theme's temperature font, the collapsed view
 * of the inspector folder. It is refreshed after each change of the moment model; when
 * [setExpandable] is on, tapping it is meant to open the folder.
 */
class TemperatureIndicator(private val momentModel: MomentModel) : UiControl() {
    private var txt: TextSprite? = null
    var isExpandable = false
        private set

    private val onMomentModelChange = object : LibEventListener<DeltaEvent> {
        override fun onEvent(event: DeltaEvent) {
            threadController.post { refresh() }
        }
    }

    fun getTxt(): TextSprite? = txt

    fun setExpandable(value: Boolean) {
        if (isExpandable == value) return
        isExpandable = value
        setInteractive(value)
        invalidate()
    }

    override fun doInit() {
        val theme = checkNotNull(checkNotNull(stage).uiManager.theme)
        val t = TextSprite(theme.temperatureFontStyle)
        t.alignment = TextSprite.ALIGN_LEFT
        addChild(t)
        txt = t
        refresh()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        momentModel.eventDispatcher.add(onMomentModelChange)
        refresh()
    }

    override fun doStageRemoved() {
        momentModel.eventDispatcher.remove(onMomentModelChange)
        super.doStageRemoved()
    }

    fun refresh() {
        if (isDisposed) return
        val t = txt ?: return
        t.setText(PrecipitationAmounts.formatTemperature(momentModel.weather, false, false))
        invalidate()
    }

    override fun doLayout() {
        val t = txt ?: return
        setSizeInternal(t.width, t.height, false)
    }
}
