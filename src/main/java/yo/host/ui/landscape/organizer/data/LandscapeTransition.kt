package yo.host.ui.landscape.organizer.data

/**
 * A move from the landscape organizer to a landscape's card, as observed by the main screen's
 * organizer controller.
 */
class LandscapeTransition
