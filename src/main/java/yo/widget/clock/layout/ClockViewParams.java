package yo.widget.clock.layout;

/**
 * Text size and padding, in pixels, of one text view of a widget (left padding 0 unless set).
 */
public class ClockViewParams {
    public int textSize;
    public int paddingLeft;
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
