/*
 * Keeps the wallpaper redrawing as the moment model changes. setListening adds or removes one
 * listener on the model's event dispatcher, and stop just turns listening off. Each model event
 * flushes the thread controller queue and then asks the engine's GL surface view to render.
 */
package yo.wallpaper;

import rs.lib.mp.Logger;
import yo.wallpaper.view.WallpaperController;

import rs.lib.mp.RsLib;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;

import yo.lib.mp.model.location.moment.MomentModel;

/**
 * Requests a redraw when the moment model changes.
 */
public class BackgroundUpdater {
    private WallpaperController engine;
    private LibEventListener momentModelListener = new LibEventListener<LibEvent>() {
        @Override
        public void onEvent(LibEvent event) {
            // Queued thread controller tasks are flushed before the render request, so they run
            // ahead of the frame it schedules.
            Logger.log("BackgroundUpdate.onMomentModelChange()");
            // The moment model lives on the GL thread (this listener runs there).
            rs.lib.mp.PlatformKt.getThreadController().getQueue().flush();
            engine.getEngine().glSurfaceView.requestRender();
        }
    };
    private boolean listening = false;

    public BackgroundUpdater(WallpaperController engine) {
        this.engine = engine;
    }

    public void stop() {
        setListening(false);
    }

    public void setListening(boolean listening) {
        // This guard keeps the listener from being added twice, or removed when it was never
        // added, so repeated calls with the same value do nothing.
        if (this.listening == listening) return;
        this.listening = listening;
        MomentModel momentModel = engine.getEngine().getModel().getMomentModel();
        if (!listening) {
            momentModel.eventDispatcher.remove(momentModelListener);
        } else {
            momentModel.eventDispatcher.add(momentModelListener);
        }
    }
}
