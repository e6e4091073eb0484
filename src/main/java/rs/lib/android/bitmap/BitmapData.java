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
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Pixels of a bitmap kept in a direct buffer for upload to a GL texture: RGBA (4 bytes a pixel)
 * or grayscale (1 byte a pixel), rows from the top. Each instance is registered under its owner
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
        ByteBuffer buffer = this.buffer;
        if (buffer != null) buffer.position(0);
        return buffer;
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
        int bytesPerPixel = format == Format.RGBA ? 4 : 1;
        ByteBuffer out = allocate(w * h * bytesPerPixel);
        int n = w * h;
        for (int i = 0; i < n; i++) {
            int c = argb[i];
            int a = (c >>> 24) & 0xff;
            if (format == Format.GRAYSCALE) {
                // Alpha-only bitmaps carry their value in alpha; others give their luminance.
                int value = bitmap.getConfig() == Bitmap.Config.ALPHA_8 ? a : (((c >> 16) & 0xff) * 30 + ((c >> 8) & 0xff) * 59 + (c & 0xff) * 11) / 100;
                out.put((byte) value);
                continue;
            }
            if (transparentColor != 0 && (c & 0xffffff) == (transparentColor & 0xffffff)) {
                c = 0;
                a = 0;
            }
            // Premultiplied, as GL blends the texture.
            out.put((byte) (((c >> 16) & 0xff) * a / 255));
            out.put((byte) (((c >> 8) & 0xff) * a / 255));
            out.put((byte) ((c & 0xff) * a / 255));
            out.put((byte) a);
        }
        out.position(0);
        this.width = w;
        this.height = h;
        this.format = format;
    }

    private ByteBuffer allocate(int size) {
        freeBuffer();
        ByteBuffer buffer = ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());
        this.buffer = buffer;
        synchronized (BitmapData.class) {
            allocatedBytes += size;
        }
        return buffer;
    }

    private void freeBuffer() {
        ByteBuffer buffer = this.buffer;
        if (buffer == null) return;
        synchronized (BitmapData.class) {
            allocatedBytes -= buffer.capacity();
        }
        this.buffer = null;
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
