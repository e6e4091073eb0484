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
}
