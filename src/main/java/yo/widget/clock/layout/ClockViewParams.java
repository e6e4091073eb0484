package yo.widget.clock.layout;

/**
 * Text size and vertical padding, in pixels, of one text view of a widget.
 */
public class ClockViewParams {
    public int textSize;
    public int paddingTop;
    public int paddingBottom;

    public ClockViewParams() {
    }

    public ClockViewParams(int textSize, int paddingTop, int paddingBottom) {
        this.textSize = textSize;
        this.paddingTop = paddingTop;
        this.paddingBottom = paddingBottom;
    }

    @Override
    public String toString() {
        return "ClockViewParams(textSize=" + textSize + ", paddingTop=" + paddingTop + ", paddingBottom=" + paddingBottom + ")";
    }
}
