/*
 * Builds and lays out the phone HUD on top of the landscape screen. createControllers creates the
 * hud and its controllers, and registers an Options listener on the main thread. That listener
 * pushes the compact setting and queues a relayout. doLayout then stacks the header, forecast
 * panel and time bar downward, places the inspector folder and time indicator, and fills a left
 * and a right column of buttons. It finally sizes the hud and positions the full-screen extras and
 * the landscape holder. doBeforeChildrenDispose disposes what createControllers made and undoes
 * the listener registrations.
 */
package yo.app.phonescreen

import app.core.textures.CoreView
import lib.android.AndroidApp
import lib.android.Device
import rs.lib.mp.Logger
import app.ui.button.ButtonWidget
import rs.lib.mp.MpRunnable
import lib.android.Platform
import rs.lib.mp.color.ColorTransformUtil
import rs.lib.mp.event.LibEvent
import rs.lib.mp.event.LibEventListener
import rs.lib.mp.display.DisplayObjectContainer
import rs.lib.mp.display.DisplayObjectUtil
import rs.lib.mp.display.TextureSprite
import rs.lib.mp.locale.ErrorStrings
import yo.activity.MainFragment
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
import yo.app.hud.SkyController
import yo.app.hud.TimeBarController
import yo.app.hud.TimeIndicatorController
import yo.app.hud.UiController
import yo.app.hud.UndoButtonController
import yo.host.prefs.HostPrefs
import yo.host.prefs.HudPrefs
import yo.host.prefs.ServerUrlPrefs
import yo.lib.gl.ui.TemperatureIndicator
import yo.lib.gl.ui.inspector.InspectorFolder
import yo.lib.gl.ui.inspector.phone.PhoneInspector
import yo.lib.model.repository.Options

/**
 * Phone variant of LandscapeScreen: createControllers fills the inherited controller fields, and
 * doLayout positions their views with margins scaled by the UI scale.
 */
class AppPhoneScreen(app: App) : LandscapeScreen(app) {
    /**
     * Created lazily in doLayout the first time the hamburger menu is visible, then kept and only
     * toggled with setVisible; doBeforeChildrenDispose detaches its listener and clears it.
     */
    private var moreMenu: ButtonWidget? = null
    /**
     * Registered on Options.read.onChange from the main thread in createControllers. It does
     * nothing once the screen is disposed.
     */
    private val optionsListener = object : LibEventListener<LibEvent> {
        override fun onEvent(e: LibEvent) {
            if (isDisposed()) return
            updateHudState()
            // Queued on the same threadController queue that updateHudState uses, so the relayout
            // is queued after the setCompact call queued just before it.
            threadController.queueEvent(object : MpRunnable {
                override fun run() {
                    invalidate()
                }
            })
        }
    }
    /**
     * Attached to the more button's clickSignal; the menu is opened on the Android main thread,
     * and the cast throws if app.fragment is not a MainFragment.
     */
    private val mainFragmentListener = object : LibEventListener<LibEvent> {
        override fun onEvent(e: LibEvent) {
            AndroidApp.getInstance().mainThreadController.post {
                val fragment = app.fragment as MainFragment
                fragment.overflowMenuController.open()
            }
        }
    }

    /**
     * The pref is read on the calling thread and captured in isCompact, then applied on
     * threadController; the disposed check inside the runnable covers a dispose that lands between
     * queueing and running.
     */
    private fun updateHudState() {
        val isCompact = HostPrefs.isCompactHud()
        threadController.queueEvent(object : MpRunnable {
            override fun run() {
                if (isDisposed()) return
                hud.setCompact(isCompact)
            }
        })
    }

    /**
     * Controllers are disposed only when isPreloaded is set; super runs last, after the listeners
     * are detached.
     */
    override fun doBeforeChildrenDispose() {
        if(isPreloaded) {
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
            // Local copy for the null check: uiController is created only in doLayout when its
            // view is needed, so it may still be null here.
            val uiController = uiController
            if (uiController != null) {
                uiController.onClick.remove(refreshListener)
                uiController.dispose()
            }
            // Removal is posted to the main thread, the same thread that createControllers posts
            // the add to.
            AndroidApp.getInstance().mainThreadController.post {
                Options.read.onChange.remove(optionsListener)
            }
            val more = moreMenu
            if (more != null) {
                more.clickSignal.removeListener(mainFragmentListener)
                moreMenu = null
            }
        }
        super.doBeforeChildrenDispose()
    }

    /**
     * Positions are computed top-down. hudY is the bottom of the top stack, hudBottom the lowest
     * edge any hud element reaches, and leftColumnY/rightColumnY the next free y in each side
     * column.
     */
    override fun doLayout() {
        val isRtl = ErrorStrings.isRtl
        val view = checkNotNull(app.view.stage)
        val model = app.model
        val isHudVisible = HudPrefs.isHudVisible()
        val uiManager = view.uiManager
        val uiScale = uiManager.scale
        val w = width
        val h = height
        // With an unknown or zero size nothing is positioned; the call only logs and returns.
        if (w.isNaN() || h.isNaN() || w == 0f || h == 0f) {
            Logger.log("AppPhoneScreen.doLayout(), width=$w, height=$h")
            return
        }
        // m is the vertical step and m2 the side inset, e.g. uiScale 2 gives m=8 and m2=4.
        val m = 4 * uiScale
        val m2 = 2 * uiScale
        marginX = m
        marginY = m2
        val bg = background
        if (bg.parent != null) {
            bg.setSize(width, height)
        }

        var hudY = 0f
        val header = headerController.requestView()
        run {
            // The header shows only in portrait, when its pref allows it and viewMode is not 2;
            // its height is floor(56*uiScale), e.g. 84 at uiScale 1.5.
            val visible = view.isPortraitOrientation() && HudPrefs.isElementVisible("header") && viewMode != 2
            header?.setVisible(visible)
            if (visible) {
                header!!.x = 0f
                header.y = Math.floor(hudY.toDouble()).toFloat()
                header.setSize(w, Math.floor(56.0 * uiScale).toFloat())
                hudY += header.height
            }
        }

        val forecastPanelVisible = HudPrefs.isElementVisible("forecastPanel") && viewMode != 2
        val forecastPanel = forecastPanelController.requestView()
        forecastPanel?.setVisible(forecastPanelVisible)
        if(forecastPanelVisible) {
            // The forecast panel gets rounded top corners only in portrait; after validate its
            // height advances hudY.
            forecastPanelController.requestSkin().setRoundTop(view.isPortraitOrientation())
            forecastPanel!!.width = w
            forecastPanel.validate()
            forecastPanel.x = 0f
            forecastPanel.y = Math.floor(hudY.toDouble()).toFloat()
            hudY += forecastPanel.height
        }

        // time bar
        val timeBarVisible = HudPrefs.isElementVisible("timeBar") && view.isPortraitOrientation() && viewMode != 2
        val timeBar = timeBarController.requestView()
        timeBar?.setVisible(timeBarVisible)
        if (timeBarVisible) {
            timeBar!!.width = w
            timeBar.validate()
            timeBar.x = 0f
            timeBar.y = Math.floor(hudY.toDouble()).toFloat()
            hudY += timeBar.height
        }
        // In viewMode 2 the top stack is ignored and hudY becomes h - w, leaving a band as tall as
        // the width below it, e.g. h=1920, w=1080 gives 840.
        hudY = if (viewMode == 2) h - w else hudY
        val headerBottom = hudY.toInt()

        // The folder is created once and inserted at timeBarContainer's index, i.e. just before it
        // in the hud's children; createControllers adds timeBarContainer first, so the index is
        // found.
        var inspectorFolder = inspectorFolderController.getFolder()
        if (inspectorFolder == null) {
            val inspector = PhoneInspector(model.momentModel)
            val indicator = TemperatureIndicator(model.momentModel)
            inspectorFolder = inspectorFolderController.createFolder(inspector, indicator) as InspectorFolder
            val index = hud.getChildren().indexOf(timeBarContainer)
            hud.addChildAt(inspectorFolder, index)
        }

        if (wasResized) inspectorFolder.wasRotated()
        inspectorFolder.isVisible = true
        // Interaction is allowed when the HUD is hidden or in portrait, and never in viewMode 2.
        inspectorFolder.setInteractive((!isHudVisible || view.isPortraitOrientation()) && viewMode != 2)

        val fullView = inspectorFolder.getFullView()
        fullView.setCrumbBarVisible(viewMode != 2)
        fullView.apply()
        // The temperature indicator may expand only in portrait with the HUD visible and viewMode
        // 0.
        val expandable = view.isPortraitOrientation() && isHudVisible && viewMode == 0
        val temperatureIndicator = inspectorFolderController.requestTemperatureIndicator()
        temperatureIndicator.setExpandable(expandable)
        temperatureIndicator.validate()
        inspectorFolder.setWidth(w)
        inspectorFolder.setStageHorizontalMargin(m2.toInt())
        inspectorFolder.validate()
        inspectorFolder.x = 0f

        // The folder sits one margin below hudY; only an open folder pushes hudY down to its
        // bottom, which moves the refresh drag point.
        val inspectorY = hudY + m
        inspectorFolder.y = inspectorY
        val inspectorBottom = inspectorFolder.y + inspectorFolder.getHeight()
        if (inspectorFolder.isOpen()) {
            hudY = inspectorBottom
        }

        // On Astro the inspector top is pushed further down: headerBottom 300 at uiScale 2 in
        // portrait gives 300+300=600.
        val hudTop = if (Platform.isAstro) {
            headerBottom + ((if (view.isPortraitOrientation()) 150 else 120) * uiScale).toInt()
        } else {
            headerBottom
        }
        hud.setInspectorTop(hudTop)

        var indicatorBottom = inspectorBottom.toInt()
        var hudBottom = indicatorBottom.toFloat()
        // Buttons on the side are stacked downwards starting from these positions
        var rightColumnY = (inspectorBottom + m).toInt()

        val timeIndicator = timeIndicatorController.requestView()
        timeIndicator.isVisible = true
        timeIndicator.validate()

        // With the folder closed, the indicator bottom is the time indicator's own bottom, and it
        // raises hudBottom if lower.
        if (!inspectorFolder.isOpen()) {
            indicatorBottom = (timeIndicator.height + inspectorY).toInt()
            val bottom = indicatorBottom.toFloat()
            if (bottom > hudBottom) hudBottom = bottom
        }

        val timeIndicatorX: Float
        var leftColumnY: Int
        // With the HUD visible and the folder open, the time indicator is moved off the left edge
        // by its width plus 30*uiScale, and the left column starts with the right column.
        if(isHudVisible && inspectorFolder.isOpen()) {
            timeIndicatorX = -timeIndicator.width - 30 * uiScale
            leftColumnY = rightColumnY
        }
        else {
            // In RTL the live button sits on the right edge, so the column starts below whichever
            // is lower: the indicator or the right column's start.
            leftColumnY = if (isRtl) {
                rightColumnY.coerceAtLeast((indicatorBottom + m).toInt())
            } else {
                (indicatorBottom + m).toInt()
            }
            timeIndicatorX = m2
        }

        // Positions go through toInt() to land on whole pixels; the same pattern recurs below.
        timeIndicator.x = timeIndicatorX.toInt().toFloat()
        timeIndicator.y = inspectorY.toInt().toFloat()
        val refreshView = refreshSwitchController.view
        if (refreshView.parent == null) {
            hud.addChild(refreshView)
        }
        val cx = w / 2
        // The pull-to-refresh view is driven from the horizontal center at the current hudY.
        refreshSwitchController.onDrag(cx.toInt().toFloat(), hudY)
        run {
            // The sky controller is created only in viewMode 2 when the moment is not live. Once
            // made, it is kept and only toggled; when shown it sits one margin under hudBottom and
            // extends it.
            val skyVisible = viewMode == 2 && !model.momentModel.moment.isLive()
            if (skyVisible && skyController == null) {
                val controller = SkyController()
                hud.addChild(controller)
                skyController = controller
            }
            val skyController = skyController ?: return@run
            skyController.setVisible(skyVisible)
            if (!skyVisible) return@run
            val sx = Math.floor(m2.toDouble()).toFloat()
            val sy = Math.floor(hudBottom.toDouble() + m).toFloat()
            skyController.validate()
            skyController.x = Math.floor(sx.toDouble()).toFloat()
            skyController.y = sy
            hudBottom = sy + skyController.height
            skyController.apply()
        }

        run {
            // The UI control is needed in viewMode 2 or landscape. Its interactivity and
            // refreshListener are set only at creation, and the listener is removed in
            // doBeforeChildrenDispose.
            val uiVisible = viewMode == 2 || !view.isPortraitOrientation()
            if (uiVisible && uiController == null) {
                val controller = UiController(app)
                controller.setMinWidth(20 * uiScale)
                controller.setHeight(32 * uiScale)
                controller.setInteractive(viewMode == 0)
                controller.onClick.add(refreshListener)
                hud.addChild(controller)
                uiController = controller
            }
            val uiController = uiController ?: return@run

            uiController.isVisible = uiVisible
            if (uiVisible) {
                val button = checkNotNull(this.uiController)
                button.getTxt().setFontStyle(checkNotNull(uiManager.theme).mediumFontStyle)
                var ux = Math.floor(m2.toDouble()).toFloat()
                var uy = Math.floor(hudBottom.toDouble() + m).toFloat()
                // In landscape the control sits right of the time indicator on the same row; in
                // portrait it goes under hudBottom and pushes the left column below itself.
                if (!view.isPortraitOrientation()) {
                    val indicator = timeIndicatorController.requestView()
                    ux = indicator.x + indicator.width + m2
                    uy = indicator.y
                }
                uiController.validate()
                uiController.x = Math.floor(ux.toDouble()).toFloat()
                uiController.y = uy
                button.setAnchorY(uy)
                if (view.isPortraitOrientation()) leftColumnY = (uy + uiController.height).toInt()
                uiController.apply()
            }
        }

        // LIVE BUTTON
        var promptX = Math.floor(m2.toDouble()).toFloat()
        val liveButton = liveButtonController.container
        val liveContent = liveButtonController.liveButton
        if (liveButton.parent == null) {
            hud.addChild(liveButton)
        }
        liveButton.validate()
        // Visible offset: the left inset, or in RTL the right edge. Hidden offset: just off-screen
        // by 3*uiScale, e.g. width 1080, content 200, m2 4 gives visible 876 in RTL.
        liveButtonController.setVisibleOffset(if(isRtl) (width - liveContent.width - m2).toInt() else promptX.toInt())
        liveButtonController.setHiddenOffset((if(isRtl) width + 3 * uiScale else -liveContent.width - 3 * uiScale).toInt())
        liveButtonController.updateFocusState()
        // liveY and liveBottom feed the event box, the landscape hud bottom, the more button and
        // the nano monitor below.
        val liveY = leftColumnY.toFloat()
        liveButton.y = liveY.toInt().toFloat()
        val liveBottom = (liveButton.height + liveY + m).toInt().toFloat()
        if (liveBottom > hudBottom) hudBottom = liveBottom

        // EVENT BOX (seasonal badges), under the live button; its items are started once it is on
        // the stage.
        val eventBox = eventBox
        if (eventBox.parent == null) {
            hud.addChild(eventBox)
            eventBox.start()
        }
        eventBox.validate()
        eventBox.x = if (isRtl) (width - eventBox.width - m2).toInt().toFloat() else promptX.toInt().toFloat()
        eventBox.y = liveBottom

        // PRECIPITATION CHANCE
        val precipitationView = precipitationChanceController.container
        // Laid out only while visible, on the right column (the left inset in RTL); it advances
        // rightColumnY by its height plus m.
        if (precipitationView.isVisible) {
            if (precipitationView.parent == null) hud.addChild(precipitationView)
            precipitationView.validate()
            precipitationView.x = if (isRtl) promptX.toInt().toFloat() else (width - precipitationView.width - m2).toInt().toFloat()
            val top = rightColumnY.toFloat()
            precipitationView.y = top
            rightColumnY = (top + precipitationView.height + m).toInt()
            val bottom = rightColumnY.toFloat()
            if (bottom > hudBottom) hudBottom = bottom
        }

        // RESTORE LANDSCAPE VIEW BUTTON
        val restoreButton = restoreLandscapeViewButtonController.view
        // Both x values are handed to the controller: the landscape one inside the screen and the
        // portrait one just past the edge.
        if (restoreLandscapeViewButtonController.isShown()) {
            if (restoreButton.parent == null) hud.addChild(restoreButton)
            restoreButton.validate()
            restoreLandscapeViewButtonController.setLandscapeX(if (isRtl) promptX.toInt() else (width - restoreButton.width - m2).toInt())
            restoreLandscapeViewButtonController.setPortraitX((if (isRtl) -restoreButton.width else width).toInt())
            val top = rightColumnY.toFloat()
            restoreButton.y = top
            rightColumnY = (top + restoreButton.height + m).toInt()
            val bottom = rightColumnY.toFloat()
            if (bottom > hudBottom) hudBottom = bottom
        }

        // In landscape the hud bottom is the live button's top; in portrait the accumulated
        // hudBottom is used further down.
        if (!view.isPortraitOrientation()) {
            setHudBottom(liveY)
        }

        // MORE BUTTON
        val hamburgerMenuVisible =
            !view.isPortraitOrientation() && app.role != 2 && viewMode == 0
        var moreButton = moreMenu
        if(hamburgerMenuVisible) {
            if (moreButton == null) {
                moreButton = ButtonWidget()
                val iconAtlas = CoreView.getThreadInstance().uiAtlas
                moreButton.clickSignal.addListener(mainFragmentListener)
                hud.addChild(moreButton)
                moreButton.setContent(TextureSprite(iconAtlas.getTextureRegion("ic_more_vert_white_24dp")))
                moreButton.setPaddingLeft(m)
                moreButton.setPaddingRight(m)
                moreButton.setPaddingTop(m)
                moreButton.setPaddingBottom(m)
                moreMenu = moreButton
            }
            moreButton.validate()
            val moreY = rightColumnY + m
            // hudBottom becomes the largest of moreY, liveBottom and the previous hudBottom. moreY
            // adds another m on top of the column's trailing margin, e.g. rightColumnY 500 and m 8
            // give 508.
            hudBottom = moreY.coerceAtLeast(liveBottom).toInt().toFloat().coerceAtLeast(hudBottom)
            rightColumnY = (moreButton.height + moreY + m).toInt()
            // From here promptX is the more button's left x, which the report weather button uses
            // in RTL.
            promptX = w - m2 - moreButton.width
            moreButton.x = promptX.toInt().toFloat()
            moreButton.y = moreY.toInt().toFloat()
        }
        moreButton?.setVisible(hamburgerMenuVisible)

        // REPORT WEATHER BUTTON
        val reportWeatherButton = reportWeatherButton
        if (reportWeatherButton.isVisible) {
            if (reportWeatherButton.parent == null) {
                hud.addChild(reportWeatherButton)
            }
            reportWeatherButton.validate()
            // Right edge in LTR; in RTL promptX, which is the left inset or the more button's x if
            // that button was laid out.
            reportWeatherButton.x = if (!isRtl) width - reportWeatherButton.width - m2 else promptX
            val top = rightColumnY.toFloat()
            reportWeatherButton.y = top
            rightColumnY = (top + reportWeatherButton.height + m).toInt()
            val bottom = rightColumnY.toFloat()
            if (bottom > hudBottom) hudBottom = bottom
        }
        val copyrightPanel = copyrightBar.requestPanel()
        if (copyrightPanel != null && copyrightPanel.isVisible) {
            copyrightPanel.x = 0f
            copyrightPanel.y = rightColumnY.toFloat()
            copyrightPanel.width = width
            val bottom = (rightColumnY + (copyrightPanel.height + m).toInt()).toFloat()
            if (bottom > hudBottom) hudBottom = bottom
        }

        if (view.isPortraitOrientation()) {
            setHudBottom(hudBottom)
        }

        // panelY starts at the base class's panel top and accumulates the info flow and powered-by
        // label heights; the alarm button is placed from it.
        var panelY = getPanelTop()
        val panel = infoFlowController.view
        if (panel != null) {
            if (panel.parent == null) hud.addChild(panel)
            infoFlowController.layout(panelY)
            panelY += infoFlowController.view!!.height
        }
        val poweredByLabel = parallaxPanelController.requestLabel()
        if (poweredByLabel != null && poweredByLabel.isVisible) {
            poweredByLabel.x = 0f
            poweredByLabel.y = 12 * uiScale + panelY
            panelY += poweredByLabel.height + m
        }
        // The hud covers the full width down to the lowest element found above.
        hud.setSize(width, hudBottom)

        // SOCIAL LINKS
        val isSocialLinksVisible = view.isPortraitOrientation() &&
            !HostPrefs.isSocialLinksHidden() &&
            !ServerUrlPrefs.isCustomServer() &&
            !Platform.isTv &&
            !Platform.isDesktop

        val socialLinksWidget = socialLinksWidget
        if (socialLinksWidget.parent == null) {
            socialLinksWidget.height = 22 * uiScale
            addChild(socialLinksWidget)
        }
        socialLinksWidget.setVisible(isSocialLinksVisible && viewMode == 0)
        // Height is reserved whenever the links are enabled, even in view modes where the widget
        // itself is hidden.
        val socialLinksHeight: Float
        if (isSocialLinksVisible) {
            socialLinksWidget.width = w
            socialLinksWidget.validate()
            socialLinksWidget.x = 0f
            socialLinksWidget.y = Math.floor(h.toDouble() - socialLinksWidget.height).toFloat()
            socialLinksHeight = socialLinksWidget.height + 0f
        } else {
            socialLinksHeight = 0f
        }

        // NANO-MONITOR
        val isNanoMonitorEnabled = ServerUrlPrefs.isNanoMonitorEnabled()
        val nanoMonitor = nanoMonitor
        if (isNanoMonitorEnabled && nanoMonitor.parent == null) {
            addChild(nanoMonitor)
        }
        nanoMonitor.setVisible(isNanoMonitorEnabled)
        if (isNanoMonitorEnabled) {
            nanoMonitor.validate()
            panelY = Math.max(liveY + m, h / 2f)
            nanoMonitor.y = panelY
        }

        // ALARM STOP BUTTON
        val alarmStopButton = alarmPromptController.requestStopButton()
        if (alarmStopButton != null) {
            if (alarmStopButton.isVisible) {
                if (alarmStopButton.parent == null) {
                    addChild(alarmStopButton)
                }
                if (alarmStopButton.isVisible) {
                    alarmStopButton.validate()
                    val x = (cx - alarmStopButton.width / 2f).toInt().toFloat()
                    // A quarter of the free space below the panels, but not closer than the margin
                    val targetY = (h - socialLinksHeight - panelY - alarmStopButton.height) * 1 / 4f + panelY
                    val minY = panelY + m
                    val alarmStopButtonY = if (targetY <= minY) minY else targetY
                    alarmStopButton.x = x
                    alarmStopButton.y = alarmStopButtonY.toInt().toFloat()
                }
            } else {
                val parent = alarmStopButton.parent
                parent?.removeChild(alarmStopButton)
            }
        }

        // DEBUG BAR
        val margin = 0f
        val bottom = margin + h - socialLinksHeight
        // The debug bar is hidden on tablets in landscape and otherwise follows its pref; it is
        // bottom-aligned above the social links.
        val debugBarVisible = !(Device.isTablet && !view.isPortraitOrientation()) && HostPrefs.isDebugBarVisible()
        val debugBar = debugBar
        if (debugBarVisible && debugBar.parent == null) {
            addChild(debugBar)
            debugBar.start()
        }
        debugBar.setVisible(debugBarVisible)
        if (debugBarVisible) {
            debugBar.validate()
            debugBar.y = bottom - debugBar.height
        }

        // LANDSCAPE HOLDER, LANDSCAPE GAME
        val topMargin = if (view.isPortraitOrientation()) 260 * uiScale else 0f
        getLandscapeContext().setTopMargin(topMargin)
        getLandscapeContext().setBottomMargin((273 * uiScale).toInt())
        // The holder is shifted down by the links height only outside viewMode 0. Its height is h
        // minus that height, while the game spans the whole screen.
        val holderTop = if (viewMode != 0) socialLinksHeight + 0f else 0f
        val holder = getLandscapeHolder().host
        holder.setBounds(0f + margin, holderTop + margin, width - 0, (h - 0f - socialLinksHeight).toInt() - margin * 2f)
        holder.apply()
        val game = game
        game?.setBounds(0f, 0f, w, h)

        // GRADIENT COVER
        if (Platform.isGradientCoverEnabled) {
            val cover = gradient
            DisplayObjectUtil.nestChild(this, cover, debugBarVisible)
            if(debugBarVisible) {
                ColorTransformUtil.setColor(cover.requestColorTransform(), 0, 1f)
                cover.applyColorTransform()
                cover.setSize(w.toInt().toFloat(), (uiScale * 82f).toInt().toFloat())
                cover.x = 0f
                cover.y = holder.y + holder.height
            }
        }
    }

    /**
     * This must run before doLayout and doBeforeChildrenDispose, which read every field assigned
     * here; timeBarContainer is added first so the inspector folder can later be inserted before
     * it.
     */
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

        hud.addChild(timeBarContainer)
        hud.addChild(headerController.requestView())
        hud.addChild(forecastPanelController.requestView())
        hud.addChild(timeBarController.requestView())
        hud.addChild(timeIndicatorController.requestView())
        val hudVisible = HudPrefs.isHudVisible()
        // Swiping is enabled only while the HUD is hidden, judged from the pref at creation.
        hud.swipeController.setEnabled(!hudVisible)

        // The listener is added on the main thread, skipped if the screen was disposed first; the
        // compact state is also applied once here.
        AndroidApp.getInstance().mainThreadController.post {
            if (isDisposed()) return@post
            updateHudState()
            Options.read.onChange.add(optionsListener)
        }
    }
}
