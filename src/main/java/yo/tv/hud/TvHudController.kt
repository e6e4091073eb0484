package yo.tv.hud

import rs.lib.mp.display.DisplayObjectContainer
import yo.app.App
import yo.app.game.InspectorFolderController
import yo.app.hud.AlarmPromptController
import yo.app.hud.AntennaButton
import yo.app.hud.ForecastPanelController
import yo.app.hud.HeaderController
import yo.app.hud.Hud
import yo.app.hud.InfoFlowController
import yo.app.hud.LandscapeScreen
import yo.app.hud.LiveButtonController
import yo.app.hud.PrecipitationChanceController
import yo.app.hud.TimeBarController
import yo.app.hud.TimeIndicatorController
import yo.app.hud.UiController
import yo.app.hud.UndoButtonController

/**
 * The TV landscape screen. The HUD is laid out for a remote: the forecast panel over the time bar
 * at the bottom, the time indicator at the top left with the location button (the UI controller)
 * under it. There is no header, menu or pull-to-refresh; TvFragment gives the first focus. OK on
 * the location button opens the TV's location search.
 */
class TvHudController(app: App) : LandscapeScreen(app) {

    override fun createControllers() {
        hud = Hud(this)
        hud.name = "hud"
        addChild(hud)
        headerController = HeaderController(app)
        forecastPanelController = ForecastPanelController(app)
        timeBarController = TimeBarController(app)
        timeIndicatorController = TimeIndicatorController(this)
        inspectorFolderController = InspectorFolderController(this)
        infoFlowController = InfoFlowController(this)
        liveButtonController = LiveButtonController(this)
        precipitationChanceController = PrecipitationChanceController(this)
        restoreLandscapeViewButtonController = UndoButtonController(this)
        reportWeatherButton = AntennaButton(app)
        alarmPromptController = AlarmPromptController(this)
        timeBarContainer = DisplayObjectContainer()

        hud.addChild(timeBarContainer)
        hud.addChild(checkNotNull(forecastPanelController.requestView()))
        hud.addChild(checkNotNull(timeBarController.requestView()))
        hud.addChild(timeIndicatorController.requestView())
        val controller = UiController(app)
        controller.onClick.add(refreshListener)
        hud.addChild(controller)
        uiController = controller
    }

    /**
     * The TV's search, where TvLocationSuggestionProvider offers the places; a picked one comes
     * back to TvActivity, which switches the location.
     */
    override fun refreshFragment() {
        app.activity?.startSearch(null, false, null, true)
    }

    override fun doLayout() {
        val w = width
        val h = height
        // Not measured yet.
        if (w.isNaN() || h.isNaN() || w == 0f || h == 0f) {
            return
        }
        val uiScale = checkNotNull(stage).uiManager.scale
        // TV screens may cut their edges (overscan), so the margin is wider than on a phone.
        val m = 24 * uiScale
        marginX = m
        marginY = m
        if (background.parent != null) {
            background.setSize(w, h)
        }

        // Stacked upwards from the bottom edge: time bar, then forecast panel.
        var y = h - m
        val timeBar = checkNotNull(timeBarController.requestView())
        timeBar.width = w - 2 * m
        timeBar.validate()
        timeBar.x = m
        y -= timeBar.height
        timeBar.y = Math.floor(y.toDouble()).toFloat()

        val forecastPanel = checkNotNull(forecastPanelController.requestView())
        forecastPanel.width = w - 2 * m
        forecastPanel.validate()
        forecastPanel.x = m
        y -= forecastPanel.height
        forecastPanel.y = Math.floor(y.toDouble()).toFloat()
        hudTop = y

        val timeIndicator = timeIndicatorController.requestView()
        timeIndicator.validate()
        timeIndicator.x = m
        timeIndicator.y = m

        val controller = uiController ?: return
        controller.validate()
        controller.x = m
        controller.y = Math.floor((timeIndicator.y + timeIndicator.height + m).toDouble()).toFloat()
    }

    override fun doBeforeChildrenDispose() {
        // Controllers exist only once the screen is preloaded.
        if (isPreloaded) {
            headerController.dispose()
            forecastPanelController.dispose()
            timeBarController.dispose()
            timeIndicatorController.dispose()
            inspectorFolderController.dispose()
            infoFlowController.dispose()
            liveButtonController.dispose()
            precipitationChanceController.dispose()
            restoreLandscapeViewButtonController.dispose()
            reportWeatherButton.dispose()
            uiController?.dispose()
        }
        super.doBeforeChildrenDispose()
    }
}
