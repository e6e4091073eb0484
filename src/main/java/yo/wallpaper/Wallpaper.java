package yo.wallpaper;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import app.core.textures.CoreView;
import app.wallpaper.GlWallpaperService;
import rs.lib.android.font.FontManager;
import rs.lib.mp.Logger;
import rs.lib.mp.device.GlStageRenderer;
import rs.lib.mp.display.TextureAtlas;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;
import rs.lib.mp.gl.ui.UiManager;
import rs.lib.mp.sound.SoundManager;
import rs.lib.mp.task.Task2;
import rs.lib.mp.task.TaskEvent;
import scene.ui.AppSkin;
import yo.host.Host;
import yo.host.UiPreloadTask;
import yo.host.sensor.ParallaxSensor;
import yo.lib.gl.stage.AndroidYoStage;
import yo.lib.gl.stage.landscape.LandscapeLoadTask;
import yo.lib.gl.stage.landscape.LandscapeLoadTaskFactory;
import yo.lib.model.repository.Options;
import yo.lib.mp.model.location.LocationManager;
import yo.wallpaper.model.WallpaperModel;
import yo.wallpaper.settings.WallpaperSettings;
import yo.wallpaper.view.WallpaperController;

/**
 * The live wallpaper: each engine runs a GL stage with the home location's landscape and weather.
 * The landscape is the one picked in the wallpaper settings, or the home location's own. Home
 * screen scrolling pans it; it redraws on every change of the home moment model.
 */
public class Wallpaper extends GlWallpaperService {

    @Override
    public Engine onCreateEngine() {
        return new WallpaperEngine();
    }

    public final class WallpaperEngine extends GlEngine {
        /**
         * True once the landscape is attached.
         */
        public boolean started;
        private WallpaperModel model;
        private WallpaperController view;
        private GlStageRenderer renderer;
        private BackgroundUpdater backgroundUpdater;
        private SoundManager soundManager;
        private ParallaxSensor sensors;
        private LandscapeLoadTask loadTask;
        private UiPreloadTask uiPreloadTask;
        private float offset = 0.5f;

        /**
         * Runs on the GL thread once the surface exists.
         */
        private final LibEventListener<Object> surfaceCreatedListener = new LibEventListener<Object>() {
            @Override
            public void onEvent(Object event) {
                // The landscape reads the host's locations and landscapes: in a fresh process the
                // host loads them first (on the main thread).
                new Handler(Looper.getMainLooper()).post(() -> Host.getInstance().startLoad(() -> getSurfaceView().queueEvent(() -> onSurfaceReady())));
            }
        };

        /**
         * The settings screen's changes (weather inspector, dark glass, full screen...) are laid
         * out at once on the GL thread; the screen reads them in its layout, the pan reads
         * "centered". The sound follows the settings' volume, as the main screen's sound follows
         * its own.
         */
        private final LibEventListener<LibEvent> optionsListener = new LibEventListener<LibEvent>() {
            @Override
            public void onEvent(LibEvent event) {
                soundManager.setVolume(WallpaperSettings.getVolume());
                if (!started) {
                    return;
                }
                WallpaperController shown = view;
                getSurfaceView().queueEvent(() -> {
                    shown.getScreen().invalidate();
                    shown.getScreen().apply();
                    shown.getLandscapeController().applyPanRatio(offset);
                });
            }
        };

        private final Task2.OnFinishCallback loadFinishCallback = new Task2.OnFinishCallback() {
            @Override
            public void onFinish(TaskEvent event) {
                onLandscapeLoaded();
            }
        };

        public WallpaperEngine getController() {
            return this;
        }

        public ParallaxSensor getHostController() {
            return sensors;
        }

        public WallpaperModel getModel() {
            return model;
        }

        public WallpaperController getView() {
            return view;
        }

        public SoundManager getSoundManager() {
            return soundManager;
        }

        /**
         * Horizontal pan from the home screen scroll, 0 (left) to 1 (right).
         */
        public float getOffset() {
            return offset;
        }

        public GLSurfaceView getSurfaceView() {
            return getGlSurfaceView();
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            Logger.info("Wallpaper", "onCreate: preview=" + isPreview());
            // A running wallpaper is a weather client: the host downloads home weather for it.
            Host.getInstance().beginBusy();
            setContextVersion(2);
            setPreserveContextOnPause(true);
            renderer = new GlStageRenderer("wallpaper", getGlSurfaceView(), r -> new AndroidYoStage(r));
            setRenderer(renderer);
            getGlSurfaceView().setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
            soundManager = new SoundManager("sound");
            soundManager.setVolume(WallpaperSettings.getVolume());
            sensors = new ParallaxSensor(Wallpaper.this);
            view = new WallpaperController(this, renderer);
            backgroundUpdater = new BackgroundUpdater(view);
            renderer.eventDispatcher.add(surfaceCreatedListener);
            Options.getRead().onChange.add(optionsListener);
        }

        private void onSurfaceReady() {
            // A new GL context after a pause keeps the landscape already loaded.
            if (view.getLandscapeController() != null) {
                return;
            }
            // The landscape reads its location and moment on the GL thread, so they are made here.
            model = new WallpaperModel();
            view.createWaitScreen();
            // The wait screen stands on the stage over the landscape screen, as on the app's stage.
            view.getStage().addChild(view.getWaitScreenController().getWaitScreen());
            view.getWaitScreenController().attach();
            view.createLandscapeController();
            // The landscape picked for home is read on the main thread, where the host's data
            // lives; it loads here on the GL thread.
            new Handler(Looper.getMainLooper()).post(() -> {
                String landscapeId = WallpaperSettings.getSelectedLandscapeId();
                if (landscapeId == null) {
                    String homeId = Host.getInstance().getModel().getLocationManager().resolveId(LocationManager.HOME);
                    landscapeId = Host.getInstance().getDataStore().resolveLandscapeId(Host.getInstance().getDataStore().getLandscapeSelection(homeId));
                }
                String picked = landscapeId;
                getSurfaceView().queueEvent(() -> loadLandscape(picked));
            });
        }

        private void loadLandscape(String landscapeId) {
            if (view == null) {
                return;
            }
            loadTask = LandscapeLoadTaskFactory.build(view.getLandscapeController().getContext(), landscapeId);
            // The landscape's parts draw with the stage's core textures (sky, clouds, rain...), as
            // the app loads them beside its landscape.
            loadTask.add(CoreView.getThreadInstance().getCoreTexturesRepo().createLoadTask(renderer));
            // The landscape panel's buttons draw with the UI atlas and the app's skin, as on the
            // app's stage (App.onUiAtlasReady).
            uiPreloadTask = new UiPreloadTask(renderer);
            loadTask.add(uiPreloadTask);
            loadTask.onFinishCallback = loadFinishCallback;
            view.getWaitScreenController().showTask(loadTask, false);
            loadTask.start();
        }

        private void onLandscapeLoaded() {
            LandscapeLoadTask task = loadTask;
            loadTask = null;
            if (task == null || task.isCancelled() || view == null) {
                return;
            }
            onUiAtlasReady();
            view.attachLandscape(task.getLandscape());
            // Loaded while hidden: it waits paused for its first show, as onGlPaused leaves it.
            if (!isVisible()) {
                view.getLandscapeController().pause();
            }
            started = true;
            backgroundUpdater.setListening(isVisible());
            getSurfaceView().requestRender();
        }

        private void onUiAtlasReady() {
            TextureAtlas uiAtlas = uiPreloadTask.getUiAtlas();
            CoreView.getThreadInstance().uiAtlas = uiAtlas;
            ((FontManager) view.getStage().getFontManager()).setAtlas(uiAtlas);
            uiPreloadTask.detach();
            uiPreloadTask = null;
            UiManager uiManager = view.getStage().getUiManager();
            uiManager.setSkin(new AppSkin(uiManager));
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
            super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset);
            offset = xOffset;
            if (!started) {
                return;
            }
            WallpaperController shown = view;
            getSurfaceView().queueEvent(() -> shown.getLandscapeController().applyPanRatio(offset));
        }

        @Override
        protected void onGlResumed() {
            sensors.start();
            if (!started) {
                return;
            }
            backgroundUpdater.setListening(true);
            WallpaperController shown = view;
            getSurfaceView().queueEvent(() -> shown.getLandscapeController().resume());
        }

        @Override
        protected void onGlPaused() {
            sensors.stop();
            if (!started) {
                return;
            }
            backgroundUpdater.setListening(false);
            WallpaperController shown = view;
            getSurfaceView().queueEvent(() -> shown.getLandscapeController().pause());
        }

        @Override
        public void onDestroy() {
            Logger.info("Wallpaper", "onDestroy");
            sensors.stop();
            backgroundUpdater.stop();
            renderer.eventDispatcher.remove(surfaceCreatedListener);
            Options.getRead().onChange.remove(optionsListener);
            if (loadTask != null) {
                loadTask.cancel();
                loadTask = null;
            }
            final WallpaperController disposedView = view;
            final WallpaperModel disposedModel = model;
            view = null;
            getSurfaceView().queueEvent(() -> {
                disposedView.dispose();
                if (disposedModel != null) {
                    disposedModel.dispose();
                }
            });
            Host.getInstance().endBusy(false);
            super.onDestroy();
            soundManager.release();
        }
    }
}
