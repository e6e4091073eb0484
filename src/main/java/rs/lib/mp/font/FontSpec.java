/*
 * Pairs a font name with a size. Both values are set only through the constructor, and the empty
 * Companion adds no behavior.
 */
package rs.lib.mp.font;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class FontSpec {
    public static final Companion Companion = new Companion(null);
    /**
     * The default of 22 is always overwritten, because the only constructor assigns size.
     */
    private int size = 22;

    private String fontName;

    public FontSpec(String fontName, int size) {
        this.fontName = fontName;
        this.size = size;
    }

    public final String getFontName() {
        return fontName;
    }

    public final int getSize() {
        return size;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
