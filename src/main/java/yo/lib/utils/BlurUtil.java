package yo.lib.utils;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Gaussian-like blur of bitmaps (a sky mask's edge): three box blur passes per axis, with a radius
 * of 1..25 as the platform's intrinsic blur takes it (sigma = 0.4 * radius + 0.6). With sampling
 * the bitmap is blurred at scale of its size and scaled back, which widens the blur.
 */
public final class BlurUtil {
    private static final int PASSES = 3;

    public BlurUtil(Context context) {
    }

    /**
     * A new bitmap of the source's size; the source is left as it is. A scale outside (0, 1) or
     * NaN blurs at full size.
     */
    public Bitmap blurWithSampling(Bitmap source, float radius, float scale) {
        int width = source.getWidth();
        int height = source.getHeight();
        boolean sampled = !Float.isNaN(scale) && scale > 0 && scale < 1;
        Bitmap work = sampled
                ? Bitmap.createScaledBitmap(source, Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)), true)
                : source.copy(Bitmap.Config.ARGB_8888, true);
        if (!work.isMutable() || work.getConfig() != Bitmap.Config.ARGB_8888) {
            Bitmap copy = work.copy(Bitmap.Config.ARGB_8888, true);
            if (work != source) {
                work.recycle();
            }
            work = copy;
        }
        blur(work, radius);
        if (!sampled) {
            return work;
        }
        Bitmap result = Bitmap.createScaledBitmap(work, width, height, true);
        if (result != work) {
            work.recycle();
        }
        return result;
    }

    public void dispose() {
    }

    private static void blur(Bitmap bitmap, float radius) {
        float sigma = 0.4f * Math.max(1f, Math.min(25f, radius)) + 0.6f;
        int boxRadius = Math.max(0, Math.round((float) (Math.sqrt(12.0 * sigma * sigma / PASSES + 1) - 1) / 2));
        if (boxRadius == 0) {
            return;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        int[] buffer = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int i = 0; i < PASSES; i++) {
            boxBlur(pixels, buffer, w, h, boxRadius, true);
            boxBlur(buffer, pixels, w, h, boxRadius, false);
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
    }

    /**
     * One box pass along rows (horizontal) or columns; edges repeat the border pixel.
     */
    private static void boxBlur(int[] in, int[] out, int w, int h, int r, boolean horizontal) {
        int lines = horizontal ? h : w;
        int length = horizontal ? w : h;
        int step = horizontal ? 1 : w;
        int window = 2 * r + 1;
        for (int line = 0; line < lines; line++) {
            int start = horizontal ? line * w : line;
            int a = 0, red = 0, g = 0, b = 0;
            for (int k = -r; k <= r; k++) {
                int p = in[start + clamp(k, length) * step];
                a += p >>> 24;
                red += (p >> 16) & 0xFF;
                g += (p >> 8) & 0xFF;
                b += p & 0xFF;
            }
            for (int i = 0; i < length; i++) {
                out[start + i * step] = ((a / window) << 24) | ((red / window) << 16) | ((g / window) << 8) | (b / window);
                int pOut = in[start + clamp(i - r, length) * step];
                int pIn = in[start + clamp(i + r + 1, length) * step];
                a += (pIn >>> 24) - (pOut >>> 24);
                red += ((pIn >> 16) & 0xFF) - ((pOut >> 16) & 0xFF);
                g += ((pIn >> 8) & 0xFF) - ((pOut >> 8) & 0xFF);
                b += (pIn & 0xFF) - (pOut & 0xFF);
            }
        }
    }

    private static int clamp(int i, int length) {
        return i < 0 ? 0 : i >= length ? length - 1 : i;
    }
}
