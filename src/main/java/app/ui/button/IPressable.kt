package app.ui.button

/**
 * A skin that shows a pressed look while the pointer holds its button down.
 */
interface IPressable {
    fun setPressed(value: Boolean)
}
