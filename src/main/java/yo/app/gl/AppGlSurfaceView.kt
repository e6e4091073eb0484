package yo.app.gl

import yo.app.App
import yo.lib.gl.stage.YoGLSurfaceView

/**
 * The GL surface of the main screen. Its [renderer] (a GlStageRenderer, public) builds the app
 * stage when the surface is created; App listens to [onSurfaceCreated] to build its model, UI and
 * landscape on that thread.
 *
 * Where no GL thread runs (Robolectric), whoever plays the GL thread calls
 * `renderer.onSurfaceCreated`, `renderer.onSurfaceChanged` and `renderer.onDrawFrame` itself.
 */
class AppGlSurfaceView(val app: App) : YoGLSurfaceView(app.context) {
    /**
     * Nothing beyond the base: the app side of surface creation runs in App's listener.
     */
    override fun doGlSurfaceCreated() {
    }
}
