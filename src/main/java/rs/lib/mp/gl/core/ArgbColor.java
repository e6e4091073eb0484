/*
 * Holds a color as red, green, blue and alpha floats. Packed ints and hex strings are split into
 * channels of 0..1, while the float constructor and the arithmetic methods take values as given,
 * without clamping.
 */
package rs.lib.mp.gl.core;

/**
 * A 0xAARRGGBB color split into channels of 0..1 for shader uniforms.
 */
public final class ArgbColor {
    private final float r;
    private final float g;
    private final float b;
    private final float a;

    public ArgbColor(int argb) {
        this.a = ((argb >>> 24) & 0xff) / 255.0f;
        this.r = ((argb >> 16) & 0xff) / 255.0f;
        this.g = ((argb >> 8) & 0xff) / 255.0f;
        this.b = (argb & 0xff) / 255.0f;
    }

    /**
     * A "#rrggbb" (opaque) or "#aarrggbb" color as a manifest writes it.
     */
    public ArgbColor(String color) {
        this(parse(color));
    }

    public ArgbColor(float r, float g, float b, float a) {
        this.r = r;
        this.g = g;
        this.b = b;
        this.a = a;
    }

    private static int parse(String color) {
        String hex = color.startsWith("#") ? color.substring(1) : color;
        long value = Long.parseLong(hex, 16);
        // Six or fewer digits get an opaque alpha: "#336699" parses to 0x336699 and becomes
        // 0xff336699, while "#80336699" keeps its alpha of 0x80.
        if (hex.length() <= 6) {
            value |= 0xff000000L;
        }
        // The cast keeps the low 32 bits, so an alpha of 0x80 or more makes the int negative; the
        // int constructor still reads it correctly.
        return (int) value;
    }

    public final float getR() {
        return this.r;
    }

    public final float getG() {
        return this.g;
    }

    public final float getB() {
        return this.b;
    }

    public final float getA() {
        return this.a;
    }

    /**
     * Channel by channel; alpha is kept.
     */
    public final ArgbColor mul(ArgbColor c) {
        return new ArgbColor(this.r * c.r, this.g * c.g, this.b * c.b, this.a);
    }

    public final ArgbColor scale(float k) {
        return new ArgbColor(this.r * k, this.g * k, this.b * k, this.a);
    }

    public final ArgbColor add(ArgbColor c) {
        return new ArgbColor(this.r + c.r, this.g + c.g, this.b + c.b, this.a);
    }
}
