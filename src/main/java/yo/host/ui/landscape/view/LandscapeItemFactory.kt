package yo.host.ui.landscape.view

/**
 * Builds the plain organizer items that stand for no landscape file yet (the author category's
 * slots after the selected landscape).
 */
object LandscapeItemFactory {
    fun createItem(category: String, id: String): LandscapeItem = LandscapeItem(category, id)
}
