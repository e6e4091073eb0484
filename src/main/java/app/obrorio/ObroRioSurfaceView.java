/*
 * A GLSurfaceView that draws through a GlStageRenderer, which builds an AndroidYoStage, using
 * OpenGL ES 2 and continuous rendering. When the renderer reports that its stage is created, the
 * view sets created and dispatches a "created" event on its own events dispatcher. release
 * detaches that listener, releases the renderer and nulls the field, so the renderer is gone after
 * the call.
 */
package app.obrorio;

import android.content.Context;
import android.opengl.GLSurfaceView;

import rs.lib.mp.display.Renderer;
import rs.lib.mp.display.Stage;
import rs.lib.mp.device.GlStageRenderer;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;

import lib.android.event.EventDispatcher;
import yo.lib.gl.stage.AndroidYoStage;

public class ObroRioSurfaceView extends GLSurfaceView {
    public GlStageRenderer renderer;
    public EventDispatcher events = new EventDispatcher<>();
    public boolean created = false;
    /**
     * Kept in a field so that release can remove exactly the listener that was added.
     */
    private LibEventListener<Object> onCreatedListener = event -> {
        onStageCreated(event);
    };
    private boolean paused = false;

    public ObroRioSurfaceView(Context context) {
        super(context);
        // GLSurfaceView requires the client version to be set before setRenderer is called.
        setEGLContextClientVersion(2);
        renderer = new GlStageRenderer("valdero", this, new Stage.StageFactory() {
            @Override
            public Stage create(rs.lib.mp.display.Renderer stageRenderer) {
                return new AndroidYoStage(stageRenderer);
            }
        });
        this.renderer.eventDispatcher.addEventListener(onCreatedListener);
        setRenderer(renderer);
        setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
    }

    private void onStageCreated(Object e) {
        created = true;
        events.dispatchEvent(new LibEvent("created"));
    }

    public void release() {
        renderer.eventDispatcher.removeEventListener(onCreatedListener);
        renderer.release();
        renderer = null;
    }

    @Override
    public void onPause() {
        paused = true;
        super.onPause();
    }

    @Override
    public void onResume() {
        if (paused) {
            paused = false;
        }
        super.onResume();
    }
}
