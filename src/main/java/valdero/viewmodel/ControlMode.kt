package valdero.viewmodel

/**
 * Screens of the photo landscape editor; [id] is what an editor launch passes as EXTRA_SCREEN.
 */
enum class ControlMode(val id: String) {
    ROTATE("rotate"),
    ERASER_CHOICE("eraserChoice"),
    SKY_EDITOR("skyEditor"),
    HORIZON_LEVEL("horizonLevel"),
    CROP("crop"),
    OUTLINE("outline"),
    PROPERTIES("properties");
}
