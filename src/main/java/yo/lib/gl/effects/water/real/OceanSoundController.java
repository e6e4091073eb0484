/*
 * Plays three pooled ocean loops and cross-fades them from the wind value of the landscape's
 * render layer. LoadTask fetches the three ogg files and, on success, builds the controller with
 * the pool and the name-to-id map and sets it running. The base class's play and run flags drive
 * doPlay and doRun, which enable or activate the loops. The controller subscribes to landscape
 * change events only while it is both running and playing. Each change event triggers
 * updateVolume.
 */
package yo.lib.gl.effects.water.real;

import android.media.SoundPool;

import java.util.Map;

import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;

import lib.android.app.media.AndroidSoundManager;
import lib.android.system.settings.LocationSettingsNavigator;
import app.sound.AbstractSound;
import app.sound.PooledSound;
import app.sound.SoundSetLoader;

import app.core.landscape.render.layer.weather.RenderLayer;
import app.landscape.region.context.LandscapeContext;

import rs.lib.mp.PlatformKt;
import rs.lib.mp.event.DeltaEvent;
import rs.lib.mp.strings.MathUtil;
import rs.lib.mp.sound.SoundManager;
import rs.lib.mp.task.TaskEvent;

import yo.lib.model.appdata.AppdataRepository;
import yo.lib.model.repository.YoRepository;
import yo.host.prefs.ServerUrlPrefs;

public final class OceanSoundController extends AbstractSound {
    private final LandscapeContext landscapeContext;
    private final SoundPool pool;
    /**
     * Sound ids keyed by file name; the constructor needs entries for ocean1.ogg, ocean2.ogg and
     * ocean3.ogg.
     */
    private final Map<String, Integer> map;
    private final PooledSound loop1;
    private final PooledSound loop2;
    private final PooledSound loop3;

    public OceanSoundController(LandscapeContext landscapeContext, SoundPool pool, Map<String, Integer> map) {
        super(requireSoundManager(landscapeContext, pool, map));
        this.landscapeContext = landscapeContext;
        this.pool = pool;
        this.map = map;
        // MapsKt.getValue throws NoSuchElementException when a file name is absent, so a partial
        // sound set fails here.
        this.loop1 = new PooledSound(getSoundManager(), pool, ((Number) MapsKt.getValue(map, "ocean1.ogg")).intValue());
        this.loop2 = new PooledSound(getSoundManager(), pool, ((Number) MapsKt.getValue(map, "ocean2.ogg")).intValue());
        this.loop3 = new PooledSound(getSoundManager(), pool, ((Number) MapsKt.getValue(map, "ocean3.ogg")).intValue());
        // All loops start silent and stay silent until updateVolume runs on the first start while
        // both run and play are set.
        this.loop1.setVolume(0.0f);
        this.loop2.setVolume(0.0f);
        this.loop3.setVolume(0.0f);
        this.loop1.setEnabled(isPlay());
        this.loop2.setEnabled(isPlay());
        this.loop3.setEnabled(isPlay());
    }

    /**
     * Runs before the super constructor, so null checks and the IllegalStateException for a
     * missing sound manager happen before any field is set.
     */
    private static SoundManager requireSoundManager(LandscapeContext landscapeContext, SoundPool pool,
            Map<String, Integer> map) {
        Intrinsics.checkNotNullParameter(landscapeContext, "landscapeContext");
        Intrinsics.checkNotNullParameter(pool, "pool");
        Intrinsics.checkNotNullParameter(map, "map");
        SoundManager soundManager = landscapeContext.locationContext;
        if (soundManager == null) {
            throw new IllegalStateException("Required value was null.");
        }
        return soundManager;
    }

    @Override
    public void doDispose() {
        this.loop1.dispose();
        this.loop2.dispose();
        this.loop3.dispose();
        final class DisposeListenerReference extends FunctionReferenceImpl implements Function1 {
            @Override
            public Object invoke(Object obj) {
                invoke((DeltaEvent) obj);
                return Unit.INSTANCE;
            }

            public final void invoke(DeltaEvent event) {
                ((OceanSoundController) receiver).onLandscapeContextChange(event);
            }

            DisposeListenerReference(OceanSoundController controller) {
                super(1, controller, OceanSoundController.class, "onLandscapeContextChange",
                        "onLandscapeContextChange(Lrs/lib/mp/event/DeltaEvent;)V", 0);
            }
        }
        // A new reference bound to this controller and method stands for the one added in
        // updateStageListener, since Kotlin function references to the same bound method compare
        // equal.
        landscapeContext.changeEvents.remove(new DisposeListenerReference(this));
    }

    @Override
    public void doPlay(boolean play) {
        this.loop1.setEnabled(play);
        this.loop2.setEnabled(play);
        this.loop3.setEnabled(play);
        updateStageListener();
        if (play && isRun()) {
            updateVolume();
        }
    }

    @Override
    public void doRun(boolean run) {
        this.loop1.setActive(run);
        this.loop2.setActive(run);
        this.loop3.setActive(run);
        if (run && isPlay()) {
            updateVolume();
        }
        updateStageListener();
    }

    public final LandscapeContext getLandscapeContext() {
        return this.landscapeContext;
    }

    public final Map<String, Integer> getMap() {
        return this.map;
    }

    public final SoundPool getPool() {
        return this.pool;
    }

    /**
     * Any landscape change recomputes all three volumes from the current wind.
     */
    public final void onLandscapeContextChange(DeltaEvent e) {
        updateVolume();
    }

    /**
     * Adds the change listener only while the controller both runs and plays, and removes it
     * otherwise.
     */
    public final void updateStageListener() {
        boolean weNeedToListen = isRun() && isPlay();
        final class CheckListenerReference extends FunctionReferenceImpl implements Function1 {
            @Override
            public Object invoke(Object obj) {
                invoke((DeltaEvent) obj);
                return Unit.INSTANCE;
            }

            public final void invoke(DeltaEvent event) {
                ((OceanSoundController) receiver).onLandscapeContextChange(event);
            }

            CheckListenerReference(OceanSoundController controller) {
                super(1, controller, OceanSoundController.class, "onLandscapeContextChange",
                        "onLandscapeContextChange(Lrs/lib/mp/event/DeltaEvent;)V", 0);
            }
        }
        // Returning when the desired and current states already match keeps repeated calls from
        // adding the listener twice.
        if (weNeedToListen == this.landscapeContext.changeEvents.has(new CheckListenerReference(this))) {
            return;
        }
        if (weNeedToListen) {
            final class AddListenerReference extends FunctionReferenceImpl implements Function1 {
                @Override
                public Object invoke(Object obj) {
                    invoke((DeltaEvent) obj);
                    return Unit.INSTANCE;
                }

                public final void invoke(DeltaEvent event) {
                    ((OceanSoundController) receiver).onLandscapeContextChange(event);
                }

                AddListenerReference(OceanSoundController controller) {
                    super(1, controller, OceanSoundController.class, "onLandscapeContextChange",
                            "onLandscapeContextChange(Lrs/lib/mp/event/DeltaEvent;)V", 0);
                }
            }
            this.landscapeContext.changeEvents.add(new AddListenerReference(this));
        } else {
            final class RemoveListenerReference extends FunctionReferenceImpl implements Function1 {
                @Override
                public Object invoke(Object obj) {
                    invoke((DeltaEvent) obj);
                    return Unit.INSTANCE;
                }

                public final void invoke(DeltaEvent event) {
                    ((OceanSoundController) receiver).onLandscapeContextChange(event);
                }

                RemoveListenerReference(OceanSoundController controller) {
                    super(1, controller, OceanSoundController.class, "onLandscapeContextChange",
                            "onLandscapeContextChange(Lrs/lib/mp/event/DeltaEvent;)V", 0);
                }
            }
            this.landscapeContext.changeEvents.remove(new RemoveListenerReference(this));
        }
    }

    public final void updateVolume() {
        // Wind comes from the location renderer's layer.
        RenderLayer renderLayer = this.landscapeContext.getLocationRenderer().layer;
        float normalizedWind = 0.0f;
        // With no wind value the sound mixes as fully calm, normalizedWind = 0.
        if (renderLayer.wind.hasValue()) {
            normalizedWind = WaterLayer.Companion.normalizeWindSpeed(renderLayer.wind.getValue());
        }
        // The 1.5 power keeps the mix calmer at low wind; for example, a normalized value of 0.63
        // gives about 0.5.
        float wind = (float) Math.pow(normalizedWind, 1.5f);
        // middle peaks at 1 when wind is 0.5 and falls to 0 at wind 0 and at wind 1.
        float middle = 1.0f - (2.0f * Math.abs(wind - 0.5f));
        // damping drops to 0.2 at mid wind and is 1 at either end, softening the calm and strong
        // loops where the middle loop dominates.
        float damping = 1.0f - (middle * 0.8f);
        // The calm loop fades out as wind rises; at wind 0 it is 0.2 times the larger of
        // MathUtil.smooth(0) and 0.5, so at least 0.1.
        this.loop1.setVolume(1.0f * (1.0f - wind) * 0.2f * damping * Math.max(MathUtil.smooth(10.0f * wind), 0.5f));
        // The middle loop reaches 0.24 at wind 0.5 and is silent at wind 0 and 1.
        this.loop2.setVolume(1.0f * 0.3f * 0.8f * middle);
        // Strong loop grows with wind, reaching 1 at wind 1, where damping is 1.
        this.loop3.setVolume(wind * 1.0f * damping);
    }

    /**
     * Loads the ocean sound set and, when it succeeds, holds the ready controller in
     * soundController.
     */
    public static final class LoadTask extends SoundSetLoader {
        private final LandscapeContext context;
        private OceanSoundController soundController;

        public LoadTask(LandscapeContext context, AndroidSoundManager soundManager) {
            // Requests the three loop files as pack "ocean_sound_pack" with index 0, from a remote
            // water folder with a local "appdata/water" path.
            super(soundManager, LocationSettingsNavigator.Companion.create(3, 3, 0), new String[]{"ocean1.ogg", "ocean2.ogg", "ocean3.ogg"},
                    "ocean_sound_pack", 0,
                    // The app's server URL setting, when set, stands for the appdata server.
                    (ServerUrlPrefs.getServerUrl() == null ? "http://appdata.example" : ServerUrlPrefs.getServerUrl()) + "/water", "appdata/water");
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(soundManager, "soundManager");
            this.context = context;
        }

        /**
         * Records use of the pack file in the appdata repository with the texture expiration age,
         * so the cached file counts as recently used.
         */
        private final void markFileUsage() {
            PlatformKt.getPlatformFactoryAlt().check();
            long SECOND = AppdataRepository.TEXTURE_EXPIRATION_AGE_MS;
            YoRepository.INSTANCE.getAppDataRepository().markFileUsage("water/ocean_sound_pack_0", SECOND);
        }

        @Override
        protected void doFinish(TaskEvent event) {
            Intrinsics.checkNotNullParameter(event, "event");
            super.doFinish(event);
            // A controller is built only after a successful load that returned names; otherwise
            // soundController keeps its previous value, null unless set.
            if (isSuccess() && getNames().length != 0) {
                OceanSoundController oceanSoundController = new OceanSoundController(this.context, getPool(), getMap());
                // Running activates the loops, but they stay disabled and silent until play is
                // set.
                oceanSoundController.setRun(true);
                this.soundController = oceanSoundController;
            }
        }

        @Override
        protected void doStart() {
            // Marks usage before the base class starts loading.
            markFileUsage();
            super.doStart();
        }

        public final LandscapeContext getContext() {
            return this.context;
        }

        public final OceanSoundController getSoundController() {
            return this.soundController;
        }

        public final void setSoundController(OceanSoundController oceanSoundController) {
            this.soundController = oceanSoundController;
        }
    }
}
