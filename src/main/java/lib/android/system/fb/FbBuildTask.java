package lib.android.system.fb;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import kotlin.io.ByteStreamsKt;

import app.resource.AndroidResourceLocator;
import rs.lib.mp.AppContext;
import rs.lib.mp.RsError;
import rs.lib.mp.device2.AssetPath;
import rs.lib.mp.device2.PlatformBase;
import rs.lib.mp.fb.FbBuilder;
import rs.lib.mp.fb.FbDobHolder;
import rs.lib.mp.fb.FbRegistry;
import rs.lib.mp.fb.FbWrapper;

/**
 * Reads a FlatBuffers file (an asset path, a file path or a raw resource) and wraps it with the
 * builder registered in {@link FbRegistry} under the builder id; the wrapper is the task's result.
 */
public final class FbBuildTask extends FbDobHolder {
    private final PlatformBase locator;
    private final String builderId;

    public FbBuildTask(PlatformBase locator, String builderId) {
        this.locator = locator;
        this.builderId = builderId;
        setName("FbBuildTask, " + builderId + ", " + locator);
    }

    public final PlatformBase getLocator() {
        return this.locator;
    }

    public final String getBuilderId() {
        return this.builderId;
    }

    /**
     * A relative path (or one with the "assets://" prefix) is read from the assets, any other path
     * from the file system.
     */
    private InputStream open() throws IOException {
        PlatformBase locator = this.locator;
        if (locator instanceof AndroidResourceLocator) {
            AndroidResourceLocator resource = (AndroidResourceLocator) locator;
            return resource.getContext().getResources().openRawResource(resource.getResourceId());
        }
        if (!(locator instanceof AssetPath)) {
            throw new IllegalStateException("Unexpected locator " + locator);
        }
        String path = ((AssetPath) locator).getPath();
        if (path.startsWith("assets://")) {
            path = path.substring("assets://".length());
        } else if (path.startsWith("/") || path.contains("://")) {
            return new FileInputStream(path);
        }
        return AppContext.Companion.getContext().getAssets().open(path);
    }

    @Override
    protected void doStart() {
        FbBuilder<?> builder = FbRegistry.INSTANCE.getFactories().get(this.builderId);
        if (builder == null) {
            throw new IllegalStateException("No builder for " + this.builderId);
        }
        byte[] bytes;
        try {
            InputStream stream = open();
            try {
                bytes = ByteStreamsKt.readBytes(stream);
            } finally {
                stream.close();
            }
        } catch (IOException e) {
            errorFinish(new RsError("error", "Can't read " + this.locator + ", " + e.getMessage()));
            return;
        }
        setWrapper((FbWrapper) builder.create(ByteBuffer.wrap(bytes)));
        done();
    }
}
