/*
 * Creates the HUD and all of the screen's controllers, then stacks their views from the top down.
 * createControllers() must run first: it adds the time bar container and the stacked views to the
 * HUD. doLayout() then carries a running y from 0 down through the header, forecast panel, time
 * bar, time indicator and live button. It stores the final y as the HUD bottom, sizes the HUD to
 * it, and stretches the landscape host and any game over the whole screen.
 * doBeforeChildrenDispose() disposes the controllers only once afterPreload() has created them.
 */
package yo.app.game.regular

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
import yo.app.hud.PullRefreshController
import yo.app.hud.TimeBarController
import yo.app.hud.TimeIndicatorController
import yo.app.hud.UndoButtonController

/**
 * The landscape screen of tablets and desktops: the header, the forecast panel and the time bar
 * stacked at the top, the time indicator and the live button under them.
 */
class DefaultLandscapeScreen(app: App) : LandscapeScreen(app) {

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
        refreshSwitchController = PullRefreshController(this)
        alarmPromptController = AlarmPromptController(this)
        timeBarContainer = DisplayObjectContainer()

        // Added first, so the time bar container comes before every other HUD child in the child
        // order.
        hud.addChild(timeBarContainer)
        hud.addChild(headerController.requestView())
        hud.addChild(forecastPanelController.requestView())
        hud.addChild(timeBarController.requestView())
        hud.addChild(timeIndicatorController.requestView())
        hud.addChild(liveButtonController.container)
    }

    override fun doLayout() {
        val w = width
        val h = height
        // Not measured yet.
        if (w.isNaN() || h.isNaN() || w == 0f || h == 0f) {
            return
        }
        val uiScale = checkNotNull(stage).uiManager.scale
        // One scaled margin serves both axes; a uiScale of 2 gives m = 16.
        val m = 8 * uiScale
        marginX = m
        marginY = m
        if (background.parent != null) {
            background.setSize(w, h)
        }

        var y = 0f
        val header = headerController.requestView()
        header.x = 0f
        header.y = y
        // The header height is floored to whole pixels; a uiScale of 1.5 gives 84.
        header.setSize(w, Math.floor(56.0 * uiScale).toFloat())
        y += header.height

        val forecastPanel = forecastPanelController.requestView()
        forecastPanel.width = w
        // Validating before reading the height lets y advance by the laid-out height of the panel
        // rather than a stale one.
        forecastPanel.validate()
        forecastPanel.x = 0f
        forecastPanel.y = y
        y += forecastPanel.height

        val timeBar = timeBarController.requestView()
        timeBar.width = w
        timeBar.validate()
        timeBar.x = 0f
        timeBar.y = y
        y += timeBar.height

        val timeIndicator = timeIndicatorController.requestView()
        timeIndicator.validate()
        timeIndicator.x = m
        timeIndicator.y = y + m
        // y ends at the indicator's bottom, margin included; a time bar ending at 200, with m = 16
        // and a 40-high indicator, gives an indicator y of 216 and a y of 256.
        y = timeIndicator.y + timeIndicator.height

        val live = liveButtonController.container
        live.validate()
        liveButtonController.setVisibleOffset(m.toInt())
        // The hidden offset is minus the button width minus the margin, truncated to an Int; a
        // width of 100 and m = 16 give -116, against a visible offset of 16.
        liveButtonController.setHiddenOffset((-live.width - m).toInt())
        liveButtonController.updateFocusState()
        live.y = y + m
        y = live.y + live.height
        // The stored bottom becomes hudTop, which getPanelTop() offsets by marginY for the panels
        // below the HUD.
        setHudBottom(y)
        // The HUD is only as tall as its stacked content, not the full screen height.
        hud.setSize(w, y)

        val holder = getLandscapeHolder().host
        holder.setBounds(0f, 0f, w, h)
        holder.apply()
        game?.setBounds(0f, 0f, w, h)
    }

    override fun doBeforeChildrenDispose() {
        // These lateinit fields are set only by createControllers(), reached through
        // afterPreload(); reading them before that would throw, hence the flag.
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
        }
        // The base class then releases its own listeners and controllers, including
        // refreshSwitchController.
        super.doBeforeChildrenDispose()
    }
}
