package rs.lib.mp.pixi.render;

import android.opengl.GLES20;

/**
 * GL state the 2D renderer expects on a new surface: no depth test and no dithering.
 */
public final class GlSetup {
    private GlSetup() {
    }

    public static void init() {
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glDisable(GLES20.GL_DITHER);
    }
}
