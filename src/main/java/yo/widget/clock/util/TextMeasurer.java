package yo.widget.clock.util;

import android.content.Context;
import android.graphics.Paint;

/**
 * Width in pixels of a text drawn at textSize pixels.
 */
public class TextMeasurer {
    private final Context context;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public float textSize = 14;

    public TextMeasurer(Context context) {
        this.context = context;
    }

    public int measure(String text) {
        paint.setTextSize(textSize);
        return (int) Math.ceil(paint.measureText(text));
    }
}
