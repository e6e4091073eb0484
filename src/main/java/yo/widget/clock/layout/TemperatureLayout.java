package yo.widget.clock.layout;

import android.content.Context;
import android.graphics.Paint;

/**
 * Fits a text into a box: the text is as tall as the box unless that makes it wider than
 * maxWidth, then it is scaled down; the padding centres it vertically, moved down by offsetY.
 */
public class TemperatureLayout {
    private final Context context;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TemperatureLayout(Context context) {
        this.context = context;
    }

    public ClockViewParams measure(int maxWidth, int contentHeight, String text, int offsetY) {
        float textSize = contentHeight;
        paint.setTextSize(textSize);
        float width = paint.measureText(text);
        if (width > maxWidth && width > 0) {
            textSize = textSize * maxWidth / width;
        }
        int size = Math.max(1, (int) textSize);
        int paddingTop = Math.max(0, (contentHeight - size) / 2 + offsetY);
        return new ClockViewParams(size, paddingTop, 0);
    }
}
