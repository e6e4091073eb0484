/*
 * A landscape part that owns a ClassicSky view and forwards its lifecycle calls to it. The view is
 * built lazily on the first getSkyView call, from the part's view and the shared sky and cloud
 * textures held by CoreView, and doCreateDob returns it as the part's display object. Attach
 * copies the play state and applies parallax when a distance is set, detach stops playback, and
 * dispose frees the view only when Stage allows disposal. Two special event ids are routed to the
 * clouds layer and the plane box.
 */
package yo.lib.gl.stage.sky;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import app.core.textures.CoreView;
import app.landscape.LandscapePart;
import sky.layer.SkyChildLayer;
import app.sky.cloud.drift.CloudSky;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.Stage;

public final class ClassicSkyPart extends LandscapePart {
    /**
     * Holds the sky view until first requested, so constructing the part does not reach CoreView
     * or the texture repository.
     */
    private final Lazy skyView$delegate;

    public ClassicSkyPart() {
        // Mask 3 sets both default bits, giving id "sky" and a null parent id.
        this(null, null, 3, null);
    }

    public ClassicSkyPart(String id) {
        // Mask 2 defaults only the parent id, keeping the given id.
        this(id, null, 2, null);
    }

    public ClassicSkyPart(String id, String parentId) {
        super(id, parentId);
        this.skyView$delegate = LazyKt.lazy((Function0)(new Function0<ClassicSky>() {
            public final ClassicSky invoke() {
                return new ClassicSky(ClassicSkyPart.this.getView(), CoreView.Companion.getInstance().getCoreTexturesRepo().getSkyTextures(), CoreView.Companion.getInstance().getCoreTexturesRepo().getCloudTextures());
            }
        }));
    }

    public final ClassicSky getSkyView() {
        return (ClassicSky)this.skyView$delegate.getValue();
    }

    // Default-argument constructor: bit 1 of the mask defaults the id to "sky", bit 2 the parent id to null.
    public ClassicSkyPart(String id, String parentId, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? "sky" : id, (mask & 2) != 0 ? null : parentId);
    }

    @Override
    protected void doAttach() {
        this.getSkyView().setPlay(this.isPlay());
        // A NaN parallax distance means none has been set, so reflectParallax is skipped.
        if (!Float.isNaN(this.getParallaxDistance())) {
            this.reflectParallax();
        }

    }

    @Override
    protected DisplayObject doCreateDob() {
        return this.getSkyView();
    }

    @Override
    protected void doDetach() {
        super.doDetach();
        this.getSkyView().setPlay(false);
    }

    @Override
    protected void doDispose() {
        // When disposal is not allowed the view is left alive, but the part's own disposal still
        // runs.
        if (Stage.Companion.isDisposeAllowed()) {
            this.getSkyView().dispose();
        }

        super.doDispose();
    }

    @Override
    protected void doPlay(boolean play) {
        this.getSkyView().setPlay(play);
    }

    @Override
    protected void doReflectParallax() {
    }

    @Override
    protected boolean doSpecialEvent(String eventId) {
        boolean isAmelie = Intrinsics.areEqual(eventId, "amelie");
        boolean handled = true;
        SkyChildLayer layer;
        if (isAmelie) {
            layer = this.getSkyView().cloudsBox.getSkyLayer();
            // The cloud animator restarts only when the clouds layer is a CloudSky; the event
            // counts as handled either way.
            if (layer instanceof CloudSky) {
                ((CloudSky)layer).getCloudAnimator().onStart();
            }
        } else if (Intrinsics.areEqual(eventId, "debugSpawnPlane")) {
            this.getSkyView().planeBox.debugSpawnPlane();
        } else {
            // Any other event id is reported as not handled.
            handled = false;
        }

        return handled;
    }
}
