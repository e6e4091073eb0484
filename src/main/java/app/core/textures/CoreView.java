/*
 * A Stage that owns one CoreTexturesRepo and an optional UI atlas, and frees both before the
 * stage's own disposal runs. The static accessors return the stage that Stage.Companion holds for
 * the current thread, cast to CoreView.
 */
package app.core.textures;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import rs.lib.mp.display.Renderer;
import rs.lib.mp.display.Stage;
import rs.lib.mp.display.TextureAtlas;

public class CoreView extends Stage {
    public static final Companion Companion = new Companion(null);
    private final CoreTexturesRepo coreTexturesRepo = new CoreTexturesRepo();
    public TextureAtlas uiAtlas;

    public CoreView(Renderer renderer) {
        super(renderer);
        Intrinsics.checkNotNullParameter(renderer, "renderer");
    }

    /**
     * The repo's dispose does nothing unless its load succeeded. uiAtlas is tested through the
     * field, because getUiAtlas would throw when it was never set.
     */
    @Override
    protected void doDispose() {
        this.coreTexturesRepo.dispose();
        if (this.uiAtlas != null) {
            getUiAtlas().dispose();
        }
        super.doDispose();
    }

    public final CoreTexturesRepo getCoreTexturesRepo() {
        return this.coreTexturesRepo;
    }

    public final TextureAtlas getUiAtlas() {
        TextureAtlas textureAtlas = this.uiAtlas;
        if (textureAtlas != null) {
            return textureAtlas;
        }
        Intrinsics.throwUninitializedPropertyAccessException("uiAtlas");
        throw null;
    }

    public final void setUiAtlas(TextureAtlas textureAtlas) {
        Intrinsics.checkNotNullParameter(textureAtlas, "<set-?>");
        this.uiAtlas = textureAtlas;
    }

    /**
     * getThreadInstance, getInstance and get are all the same call; the cast throws
     * ClassCastException when the thread's stage is some other Stage subclass.
     */
    public static final CoreView getThreadInstance() {
        return Companion.getInstance();
    }

    public static final CoreView getInstance() {
        return Companion.getInstance();
    }

    public static final CoreView get() {
        return Companion.getInstance();
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final CoreView getInstance() {
            return (CoreView) Stage.Companion.getThreadInstance();
        }
    }
}
