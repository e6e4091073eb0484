package lib.android.gl.ui

import lib.android.ui.widget.Panel

/**
 * HUD panel with the precipitation chance labels of a [ButtonGroup].
 */
class PrecipitationChanceWidget(group: ButtonGroup) : Panel(group)
