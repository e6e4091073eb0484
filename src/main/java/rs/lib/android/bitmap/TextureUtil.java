package rs.lib.android.bitmap;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Turns Android bitmaps into {@link BitmapData} for GL textures.
 */
public final class TextureUtil {
    public static final Companion Companion = new Companion(null);

    private TextureUtil() {
    }

    /**
     * @param transparentColor 0xRRGGBB of pixels made fully transparent, or 0 for none
     */
    public static BitmapData createTexture(Bitmap bitmap, String key, int transparentColor) {
        BitmapData data = BitmapData.factory.create(key);
        data.setPixels(bitmap, BitmapData.Format.RGBA, transparentColor);
        return data;
    }

    /**
     * Default-argument form: bit 4 of the mask means transparentColor was omitted.
     */
    public static BitmapData createTexture(Bitmap bitmap, String key, int transparentColor, int mask, Object marker) {
        return createTexture(bitmap, key, (mask & 4) != 0 ? 0 : transparentColor);
    }

    public static BitmapData toBitmapData(Bitmap bitmap, String key, int transparentColor, int mask, Object marker) {
        return createTexture(bitmap, key, transparentColor, mask, marker);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Pixel format of alpha-only bitmaps (one byte a pixel).
         */
        public final int getAlphaFormat() {
            return GLES20.GL_LUMINANCE;
        }

        public final int getRgbaFormat() {
            return GLES20.GL_RGBA;
        }

        /**
         * @param format {@link #getAlphaFormat()} or {@link #getRgbaFormat()}
         */
        public final BitmapData createRsBitmap(Bitmap bitmap, int format, String key) {
            BitmapData data = BitmapData.factory.create(key);
            data.setPixels(bitmap, format == GLES20.GL_LUMINANCE ? BitmapData.Format.GRAYSCALE : BitmapData.Format.RGBA, 0);
            return data;
        }
    }
}
