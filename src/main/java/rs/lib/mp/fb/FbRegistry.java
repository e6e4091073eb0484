package rs.lib.mp.fb;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

import lib.android.system.fb.NativeDisplayObject;
import lib.android.system.fb.NativeTextureAtlas;

/**
 * Registry of builders that wrap binary data into fb objects.
 */
public final class FbRegistry {
    /**
     * Builders keyed by binary data format name.
     * Each builder creates an object wrapping the data.
     */
    private static final Map<String, FbBuilder<?> > factories = new LinkedHashMap<>();

    static {
        // Each builder casts its data to ByteBuffer, so any other type fails with
        // ClassCastException; the map keeps insertion order.
        factories.put("FbTextureAtlas", new FbBuilder<FbAtlas>() {
            @Override
            public FbAtlas create(Object data) {
                NativeTextureAtlas nativeAtlas = NativeTextureAtlas.Companion.getRoot((ByteBuffer) data);
                return new FbTextureAtlas(nativeAtlas);
            }
        });
        factories.put("FbDisplayObject", new FbBuilder<FbDob>() {
            @Override
            public FbDob create(Object data) {
                NativeDisplayObject nativeDob = NativeDisplayObject.Companion.getRoot((ByteBuffer) data);
                return new FbDisplayObject(nativeDob);
            }
        });
    }

    /**
     * The map is static and filled in the static initializer, so it is ready before INSTANCE can
     * be reached.
     */
    public static final FbRegistry INSTANCE = new FbRegistry();

    private FbRegistry() {
    }

    /**
     * Returns the live map itself, so callers can add or replace builders for every user.
     */
    public final Map<String, FbBuilder<?>> getFactories() {
        return factories;
    }
}
