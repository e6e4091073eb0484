package rslib.android.sprite.text;

import android.graphics.Paint;
import android.graphics.Typeface;
import java.util.ArrayList;
import app.timeline.FrameSpec;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.font.FontSpec;

/**
 * Text of the display tree drawn with a font style: the text is broken into lines (at line
 * breaks, and between words when a maximum width is set) and measured with the font, so
 * getWidth and getHeight are known as soon as the text is set. alignment places each line in
 * the text block: 0 left, 1 centre, 2 right. The colour comes from the colour transform
 * (setColor, setColorLight).
 */
public class TextSprite extends DisplayObjectContainer {
    public static final int ALIGN_LEFT = 0;
    public static final int ALIGN_CENTER = 1;
    public static final int ALIGN_RIGHT = 2;

    public int alignment = ALIGN_CENTER;
    private FontSpec fontStyle;
    private String text = "";
    private float maxWidth = Float.NaN;
    private final ArrayList<String> lines = new ArrayList<>();
    private final ArrayList<Float> lineWidths = new ArrayList<>();
    private float lineHeight;
    private float width;
    private float height;
    private FrameSpec shadow;
    private float outlineWidth;
    private int filtering = 1;

    public TextSprite(FontSpec fontStyle) {
        this.fontStyle = fontStyle;
        layoutText();
    }

    public final FontSpec getFontStyle() {
        return this.fontStyle;
    }

    public final void setFontStyle(FontSpec fontStyle) {
        if (this.fontStyle == fontStyle) return;
        this.fontStyle = fontStyle;
        layoutText();
    }

    public final String getText() {
        return this.text;
    }

    public final void setText(String text) {
        if (text == null) text = "";
        if (text.equals(this.text)) return;
        this.text = text;
        layoutText();
    }

    public final float getMaxWidth() {
        return this.maxWidth;
    }

    /**
     * Lines longer than maxWidth are broken between words; NaN lets lines run any length.
     */
    public final void setMaxWidth(float maxWidth) {
        if (Float.compare(this.maxWidth, maxWidth) == 0) return;
        this.maxWidth = maxWidth;
        layoutText();
    }

    public final FrameSpec getShadow() {
        return this.shadow;
    }

    public final void setShadow(FrameSpec shadow) {
        this.shadow = shadow;
    }

    public final float getOutlineWidth() {
        return this.outlineWidth;
    }

    public final void setOutlineWidth(float outlineWidth) {
        this.outlineWidth = outlineWidth;
    }

    public final int getFiltering() {
        return this.filtering;
    }

    public final void setFiltering(int filtering) {
        this.filtering = filtering;
    }

    public final float getWidth() {
        return this.width;
    }

    public final float getHeight() {
        return this.height;
    }

    public final float getLineHeight() {
        return this.lineHeight;
    }

    public final int getLineCount() {
        return this.lines.size();
    }

    public final String getLine(int index) {
        return this.lines.get(index);
    }

    /**
     * The x of a line in the text block, following alignment.
     */
    public final float getLineX(int index) {
        float lineWidth = this.lineWidths.get(index);
        if (alignment == ALIGN_RIGHT) return this.width - lineWidth;
        if (alignment == ALIGN_CENTER) return (float) Math.floor((this.width - lineWidth) / 2.0f);
        return 0.0f;
    }

    private Paint createPaint() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(this.fontStyle.getSize());
        paint.setTypeface(Typeface.create(this.fontStyle.getFontName(), Typeface.NORMAL));
        return paint;
    }

    /**
     * Breaks the text into lines and measures them; an empty text has no size.
     */
    private void layoutText() {
        this.lines.clear();
        this.lineWidths.clear();
        Paint paint = createPaint();
        Paint.FontMetrics fm = paint.getFontMetrics();
        this.lineHeight = (float) Math.ceil(fm.descent - fm.ascent);
        if (this.text.isEmpty()) {
            this.width = 0.0f;
            this.height = 0.0f;
            return;
        }
        for (String paragraph : this.text.split("\n", -1)) {
            breakParagraph(paint, paragraph);
        }
        float w = 0.0f;
        for (int i = 0; i < this.lines.size(); i++) {
            float lineWidth = (float) Math.ceil(paint.measureText(this.lines.get(i)));
            this.lineWidths.add(lineWidth);
            w = Math.max(w, lineWidth);
        }
        this.width = w;
        this.height = this.lineHeight * this.lines.size();
    }

    /**
     * Greedy word wrap: words go on the line while it fits maxWidth; a single word longer than
     * maxWidth stands on its own line.
     */
    private void breakParagraph(Paint paint, String paragraph) {
        if (Float.isNaN(this.maxWidth) || paint.measureText(paragraph) <= this.maxWidth) {
            this.lines.add(paragraph);
            return;
        }
        String[] words = paragraph.split(" ");
        StringBuilder line = new StringBuilder();
        for (String word : words) {
            if (line.length() == 0) {
                line.append(word);
                continue;
            }
            String candidate = line + " " + word;
            if (paint.measureText(candidate) <= this.maxWidth) {
                line.append(' ').append(word);
            } else {
                this.lines.add(line.toString());
                line.setLength(0);
                line.append(word);
            }
        }
        this.lines.add(line.toString());
    }

    @Override
    public String toString() {
        return "TextSprite(text=" + this.text + ")";
    }
}
