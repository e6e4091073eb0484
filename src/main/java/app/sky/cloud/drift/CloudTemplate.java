/*
 * Immutable inset and density for one clouds mode, passed by CloudSky to the field's inset and
 * density setters.
 */
package app.sky.cloud.drift;

public final class CloudTemplate {
    private final float inset;
    private final float density;

    public CloudTemplate(float inset, float density) {
        this.inset = inset;
        this.density = density;
    }

    public final float getDensity() {
        return this.density;
    }

    public final float getInset() {
        return this.inset;
    }
}
