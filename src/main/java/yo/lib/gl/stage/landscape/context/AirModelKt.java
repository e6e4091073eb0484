/*
 * Defines A as the negated natural log of 0.5, about 0.693.
 */
package yo.lib.gl.stage.landscape.context;

public final class AirModelKt {
    private static final float ALPHA_BARELY_VISIBLE = 0.5f;
    static final float A = (float) (-Math.log(ALPHA_BARELY_VISIBLE));
}
