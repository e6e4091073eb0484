package app.ui.button

import rs.lib.mp.event.LibEvent

/**
 * Event of a [UiControl] (resize, visibility change); [control] is the control it is about.
 */
class ControlEvent(val control: UiControl) : LibEvent()
