package rs.lib.android.bitmap;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Pixels of a bitmap kept in an array-backed buffer for upload to a GL texture: RGBA (an int a
 * pixel, bytes R, G, B, A in memory) or grayscale (1 byte a pixel), rows from the top; callers
 * read the arrays behind {@link #getPixels()} and {@link #getBuffer()}. Each instance is registered under its owner
 * key until {@link #release(String)}; {@link #allocatedBytes} counts the live buffers.
 */
public class BitmapData {
    public static final Factory factory = new Factory(null);
    /**
     * Bytes held by all buffers not released yet.
     */
    public static long allocatedBytes;
    private static final LinkedHashMap<String, Integer> keys = new LinkedHashMap<>();

    public int width;
    public int height;
    public Format format = Format.RGBA;
    private final String key;
    private ByteBuffer buffer;
    private Buffer pixels;
    private int size;
    private boolean isDisposed;

    public enum Format {
        RGBA,
        GRAYSCALE
    }

    public BitmapData(String key) {
        this.key = key;
        synchronized (keys) {
            Integer count = keys.get(key);
            keys.put(key, count == null ? 1 : count + 1);
        }
    }

    /**
     * Registered owner keys with their counts, one a line.
     */
    public static String getKeysDump() {
        StringBuilder sb = new StringBuilder();
        synchronized (keys) {
            for (Map.Entry<String, Integer> entry : keys.entrySet()) {
                sb.append(entry.getKey()).append(", count=").append(entry.getValue()).append('\n');
            }
        }
        return sb.toString();
    }

    public final String getKey() {
        return this.key;
    }

    public final boolean isDisposed() {
        return this.isDisposed;
    }

    public final ByteBuffer getBuffer() {
        return this.buffer;
    }

    public final Buffer getPixels() {
        Buffer pixels = this.pixels;
        if (pixels != null) pixels.position(0);
        return pixels;
    }

    /**
     * Takes the pixels of the bitmap; the bitmap itself is left to the caller.
     *
     * @param transparentColor 0xRRGGBB of pixels made fully transparent, or 0 for none
     */
    public final void setPixels(Bitmap bitmap, Format format, int transparentColor) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] argb = new int[w * h];
        bitmap.getPixels(argb, 0, w, 0, 0, w, h);
        int n = w * h;
        freeBuffer();
        byte[] gray = format == Format.GRAYSCALE ? new byte[n] : null;
        int[] rgba = format == Format.RGBA ? new int[n] : null;
        boolean littleEndian = ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN;
        for (int i = 0; i < n; i++) {
            int c = argb[i];
            int a = (c >>> 24) & 0xff;
            if (format == Format.GRAYSCALE) {
                // Alpha-only bitmaps carry their value in alpha; others give their luminance.
                int value = bitmap.getConfig() == Bitmap.Config.ALPHA_8 ? a : (((c >> 16) & 0xff) * 30 + ((c >> 8) & 0xff) * 59 + (c & 0xff) * 11) / 100;
                gray[i] = (byte) value;
                continue;
            }
            if (transparentColor != 0 && (c & 0xffffff) == (transparentColor & 0xffffff)) {
                c = 0;
                a = 0;
            }
            // Premultiplied, as GL blends the texture.
            int pixel = (((c >> 16) & 0xff) * a / 255) << 24 | (((c >> 8) & 0xff) * a / 255) << 16 | ((c & 0xff) * a / 255) << 8 | a;
            rgba[i] = littleEndian ? Integer.reverseBytes(pixel) : pixel;
        }
        this.buffer = gray != null ? ByteBuffer.wrap(gray) : null;
        this.pixels = gray != null ? this.buffer : IntBuffer.wrap(rgba);
        this.size = gray != null ? n : n * 4;
        synchronized (BitmapData.class) {
            allocatedBytes += size;
        }
        this.width = w;
        this.height = h;
        this.format = format;
    }

    private void freeBuffer() {
        if (this.pixels == null) return;
        synchronized (BitmapData.class) {
            allocatedBytes -= size;
        }
        this.buffer = null;
        this.pixels = null;
    }

    /**
     * Decodes an image of the assets.
     */
    public final void loadAsset(AssetManager assets, String path) {
        try {
            InputStream stream = assets.open(path);
            try {
                load(BitmapFactory.decodeStream(stream), path);
            } finally {
                stream.close();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public final void loadFile(String path) {
        load(BitmapFactory.decodeFile(path), path);
    }

    private void load(Bitmap bitmap, String path) {
        if (bitmap == null) {
            throw new IllegalStateException("Bitmap decode failed, path=" + path);
        }
        setPixels(bitmap, bitmap.getConfig() == Bitmap.Config.ALPHA_8 ? Format.GRAYSCALE : Format.RGBA, 0);
        bitmap.recycle();
    }

    /**
     * Frees the pixels.
     *
     * @param key the owner key the data was created with
     */
    public final void release(String key) {
        if (this.isDisposed) return;
        this.isDisposed = true;
        freeBuffer();
        key = this.key;
        synchronized (keys) {
            Integer count = keys.get(key);
            if (count == null || count <= 1) {
                keys.remove(key);
            } else {
                keys.put(key, count - 1);
            }
        }
    }

    public static final class Factory {
        private Factory() {
        }

        public Factory(DefaultConstructorMarker marker) {
            this();
        }

        public final BitmapData create(String key) {
            return new BitmapData(key);
        }
    }
}
