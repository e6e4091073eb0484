/*
 * Renders a separate content display object into an offscreen texture and hands that texture to
 * its sprite. Being added to a stage posts a renderer task and registers a resize listener. Both
 * call updateRenderTexture, which creates or resizes the texture and render target to the renderer
 * size times this object's scale. Leaving the stage unregisters the listener, and with
 * setDisposeOnRemove(true) it also detaches the content and disposes this object. renderContent
 * needs setContent and a prior updateRenderTexture, or it throws IllegalStateException.
 */
package rs.lib.mp.display;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import rs.lib.mp.Logger;
import rs.lib.mp.gl.GlApi;
import rs.lib.mp.shader.TextureRenderer;

public final class ScreenTextureObject extends DisplayObjectContainer {

    public Texture renderTexture;

    public final Texture getRenderTexture() {
        Texture texture = this.renderTexture;
        if (texture != null) return texture;
        Intrinsics.throwUninitializedPropertyAccessException("renderTexture");
        throw null;
    }

    /**
     * Starts without a texture and receives a TextureRegion over renderTexture once
     * updateRenderTexture first creates it.
     */
    private final TextureSprite sprite;

    /**
     * True only while renderContent is drawing the content, between startUpdating and
     * stopUpdating.
     */
    private boolean rendering;

    private TextureRenderer renderTarget;

    private DisplayObject content;

    private boolean disposeOnRemove;

    private long backgroundColor;

    public final TextureSprite getSprite() {
        return this.sprite;
    }

    public ScreenTextureObject() {
        TextureSprite textureSprite = new TextureSprite(null, false, 2, null);
        textureSprite.name = "texture-sprite";
        this.sprite = textureSprite;
    }

    public final boolean isRendering() {
        return this.rendering;
    }

    /**
     * Throws when not on a stage. Sizes are truncated to int, e.g. a 1080x1920 renderer at scale
     * 0.5 gives 540x960. The texture and its region are created only on the first call, and every
     * call then resizes the texture. The render target is created on the first call and left
     * unbound until renderContent binds it; later calls resize it.
     */
    private final void updateRenderTexture() {
        Stage stage = getStage();
        if (stage == null) {
            throw new IllegalStateException("Required value was null.");
        }
        Renderer renderer = stage.getRenderer();
        TextureManager textureManager = renderer.getTicker();
        int width = (int) (renderer.getWidth() * getScale());
        int height = (int) (renderer.getHeight() * getScale());
        if (this.renderTexture == null) {
            Texture texture = RenderableFactory.INSTANCE.create(textureManager, width, height, 4, 28, 0);
            setRenderTexture(texture);
            TextureRegion subTexture = new TextureRegion(texture);
            this.sprite.setSubTexture(subTexture);
        }
        getRenderTexture().resize(width, height);
        TextureRenderer textureRenderer = this.renderTarget;
        if (textureRenderer == null) {
            TextureRenderer renderTarget = GlApi.INSTANCE.createRenderer(renderer, width, height);
            renderTarget.unbind();
            this.renderTarget = renderTarget;
        } else if (textureRenderer != null) {
            textureRenderer.resize(width, height);
        }
    }

    @Override
    public void addChild(DisplayObject child) {
        // Inserts each new child at the sprite's current position, so the sprite stays after every
        // child added this way.
        super.addChildAt(child, getChildren().indexOf(this.sprite));
    }

    @Override
    protected void doDispose() {
        // Checks the field directly because getRenderTexture throws when no texture was ever
        // created, e.g. on disposal before the first refresh.
        if (this.renderTexture != null) this.getRenderTexture().dispose();
        TextureRenderer textureRenderer = this.renderTarget;
        if (textureRenderer != null) {
            textureRenderer.release();
        }
        super.doDispose();
    }

    @Override
    protected void doStageAdded() {
        super.doStageAdded();
        Stage stage = getStage();
        if (stage == null) {
            throw new IllegalStateException("Required value was null.");
        }
        Renderer renderer = stage.getRenderer();
        final class RefreshAction extends Lambda implements Function0 {
            RefreshAction() {
                super(0);
            }

            @Override
            public Object invoke() {
                invokeUnit();
                return Unit.INSTANCE;
            }

            public final void invokeUnit() {
                ScreenTextureObject screenTextureObject = ScreenTextureObject.this;
                // The task runs later, so the object may already have left the stage; the update
                // is skipped then, because updateRenderTexture would throw.
                if (screenTextureObject.getStage() == null) return;

                screenTextureObject.updateRenderTexture();
            }
        }
        renderer.addPostTask(new RefreshAction());
        // A function reference, so that an equal listener can be removed in doStageRemoved()
        final class ResizeAddedListener extends FunctionReferenceImpl implements Function1 {
            ResizeAddedListener(ScreenTextureObject target) {
                super(1, target, ScreenTextureObject.class, "onRendererResize", "onRendererResize(Ljava/lang/Object;)V", 0);
            }

            @Override
            public Object invoke(Object value) {
                invokeUnit(value);
                return Unit.INSTANCE;
            }

            public final void invokeUnit(Object value) {
                ((ScreenTextureObject)this.receiver).onRendererResize(value);
            }
        }
        renderer.getListeners().add(new ResizeAddedListener(this));
    }

    @Override
    protected void doStageRemoved() {
        Stage stage = getStage();
        if (stage == null) {
            throw new IllegalStateException("Required value was null.");
        }
        final class ResizeRemovedListener extends FunctionReferenceImpl implements Function1 {
            ResizeRemovedListener(ScreenTextureObject target) {
                super(1, target, ScreenTextureObject.class, "onRendererResize", "onRendererResize(Ljava/lang/Object;)V", 0);
            }

            @Override
            public Object invoke(Object value) {
                invokeUnit(value);
                return Unit.INSTANCE;
            }

            public final void invokeUnit(Object value) {
                ((ScreenTextureObject)this.receiver).onRendererResize(value);
            }
        }
        // Kotlin function references compare by receiver, owner and signature, so this new
        // instance matches the listener added in doStageAdded.
        stage.getRenderer().getListeners().remove(new ResizeRemovedListener(this));
        // The isDisposed check keeps a repeated removal from disposing twice; the content is
        // detached and its reference cleared before dispose runs.
        if (this.disposeOnRemove && !isDisposed()) {
            DisplayObject content = this.content;
            if (content != null) {
                removeContent();
            }
            dispose();
        }
        super.doStageRemoved();
    }

    public final void onRendererResize(Object value) {
        // The event value is ignored; sizes are re-read from the renderer.
        Logger.logInfo("onRendererResize()");
        updateRenderTexture();
    }

    public final void removeContent() {
        DisplayObject contentObject = this.content;
        if (contentObject == null) return;

        // Removed from the children only when this object is still its parent; the reference is
        // cleared either way.
        if (Intrinsics.areEqual(contentObject.parent, this)) {
            super.removeChild(contentObject);
        }
        setContent(null);
    }

    public final void renderContent(Renderer renderer) {
        DisplayObject content = this.content;
        if (content == null) {
            throw new IllegalStateException("Required value was null.");
        }
        TextureRenderer textureRenderer = this.renderTarget;
        if (textureRenderer == null) {
            throw new IllegalStateException("Required value was null.");
        }
        // Binds the target and attaches renderTexture before clearing, so both the clear and the
        // draw go to the texture.
        textureRenderer.bind();
        textureRenderer.attachTexture(0, getRenderTexture(), true);
        textureRenderer.checkStatus("ScreenTextureObject.render()");
        long color = this.backgroundColor;
        // Channels come from bits 16-23, 8-15, 0-7 and 24-31 of backgroundColor, each divided by
        // 255: 0xFF336699 gives 0.2, 0.4, 0.6 and alpha 1.0.
        GlApi.INSTANCE.clearColor((float) ((color >> 16) & 255) / 255.0f, (float) ((color >> 8) & 255) / 255.0f, (float) (color & 255) / 255.0f, (float) ((color >> 24) & 255) / 255.0f);
        GlApi.INSTANCE.clear(GlApi.INSTANCE.getColorBufferBit());
        // The rendering flag brackets the draw, so code running inside render can detect this pass
        // through isRendering.
        this.rendering = true;
        renderer.startUpdating();
        renderer.render(content);
        renderer.stopUpdating();
        this.rendering = false;
        textureRenderer.unbind();
    }

    public final void setDisposeOnRemove(boolean disposeOnRemove) {
        this.disposeOnRemove = disposeOnRemove;
    }

    public final void setBackgroundColor(long color) {
        this.backgroundColor = color;
    }

    public final void setRenderTexture( Texture texture) {
        this.renderTexture = texture;
    }

    public final void setContent(DisplayObject displayObject) {
        this.content = displayObject;
    }
}
