/*
 * A sky layer that lazily creates a CloudSky and a HorizonDecor from the same sky and atlas. It
 * adds both when staged and gives them its own size in layout. Each is built on its first getter
 * call, so doLayout or doStageAdded create them if needed.
 */
package app.sky.cloud;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import sky.layer.SkyChildLayer;
import sky.layer.SkyLayer;
import app.sky.cloud.drift.CloudSky;

import rs.lib.mp.display.TextureAtlas;
import rs.lib.mp.layout.box.Box;

public final class SkyContainer extends SkyChildLayer {
    private SkyChildLayer overlay;
    private final Lazy skyLayer;
    private final Lazy cloudLayer;

    public SkyContainer(SkyLayer sky, TextureAtlas atlas) {
        super(sky);
        Intrinsics.checkNotNullParameter(sky, "sky");
        Intrinsics.checkNotNullParameter(atlas, "atlas");
        skyLayer = LazyKt.lazy(new Function0<CloudSky>() {
            @Override
            public final CloudSky invoke() {
                return new CloudSky(sky, atlas);
            }
        });
        cloudLayer = LazyKt.lazy(new Function0<HorizonDecor>() {
            @Override
            public final HorizonDecor invoke() {
                return new HorizonDecor(sky, atlas);
            }
        });
    }

    public final SkyChildLayer getSkyLayer() {
        // Forces creation of the CloudSky and returns it typed as a SkyChildLayer.
        return (SkyChildLayer) skyLayer.getValue();
    }

    public final HorizonDecor getCloudLayer() {
        return (HorizonDecor) cloudLayer.getValue();
    }

    @Override
    protected void doContentVisible(boolean visible) {
        // Only becoming visible triggers invalidation; hiding does nothing.
        if (!visible) {
            return;
        }
        invalidate();
    }

    @Override
    protected void doLayout() {
        getSkyLayer().setSize(getWidth(), getHeight());
        getCloudLayer().setSize(getWidth(), getHeight());
        Box box = overlay;
        if (box != null) {
            box.setSize(getWidth(), getHeight());
        }
    }

    @Override
    public void doStageAdded() {
        super.doStageAdded();
        // Both go in at index 0, so the cloud layer, added second, ends up first in child order
        // ahead of the sky layer.
        addChildAt(getSkyLayer(), 0);
        addChildAt(getCloudLayer(), 0);
    }
}
