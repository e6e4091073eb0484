/*
 * Runs a landscape layer where animals of two roles, 0 and 1, walk across configured areas, each
 * role drawn from its own texture atlas. doInit creates one atlas load task per role.
 * requestHorseSource starts or joins that task and caches a MovieClipVectorSource per role in
 * horseSources, and doAttach copies the cache into sources. If role 0 is not loaded at attach, a
 * timer loads one randomly chosen role and then schedules the other. A spawn timer adds animals
 * while playing, outside winter and below the allowed count. Each child acquires clips from its
 * role's source and releases them when removed.
 */
package yo.lib.gl.stage.landscape.parts.horse;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import rs.lib.mp.Logger;
import lib.core.RsPlatformHelper;
import lib.android.util.PathUtils;
import app.texture.BaseTexture;
import lib.core.display.actor.WalkingActor;
import app.timeline.MovieClipVectorSource;
import app.landscape.LandscapePart;
import app.landscape.region.context.LandscapeDelta;

import rs.lib.mp.DpiScale;
import rs.lib.mp.Flags;
import rs.lib.mp.display.TextureAtlas;
import rs.lib.mp.display.TextureAtlasLoadTask;
import rs.lib.mp.display.MovieClip;
import rs.lib.mp.task.ListenerTask;
import rs.lib.mp.task.Task2;
import rs.lib.mp.strings.RandomUtil;
import rs.lib.mp.time.Timer;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;

import yo.lib.gl.animals.horse.Horse;

public class WalkingHorsesPart extends LandscapePart {

    private static final long FIRST_PRELOAD_IGNITION_DELAY = 1000L;

    private static final long SECOND_PRELOAD_IGNITION_DELAY = 1000L;

    /**
     * Divided by the texture DPI ratio in createHorsePart before being given to each child.
     */
    public float distanceScale = 1F;

    public ArrayList<HorseWalkingArea> areas;

    /**
     * Per-role cache filled by the atlas callback and disposed in doDispose, indexed by role 0 or
     * 1.
     */
    MovieClipVectorSource[] horseSources;

    /**
     * Sources the spawning code uses; a null entry means that role cannot be created yet, and
     * haveSource needs at least one non-null entry.
     */
    private MovieClipVectorSource[] sources = new MovieClipVectorSource[2];

    /**
     * Counts of role 0 and role 1 parts made by addHorsePart; they choose names and limit role 1
     * to a single instance.
     */
    private int horseCount;
    private int cowCount;

    /**
     * Role the preload timer requests on its next tick; -1 means nothing is pending.
     */
    private int roleToPreload = -1;

    /**
     * Counts role callbacks during the preload task; failed loads also call back with null, so
     * both roles always count.
     */
    private int roleLoadedCount;

    private final Timer preloadIgnitionTimer = new Timer(1000, 1);

    private final Timer spawnTimer = new Timer(1000, 1);

    private TextureAtlasLoadTask[] horseAtlasTasks;

    private ListenerTask rolesLoadedTask;

    private final MovieClipVectorSource.Listener onRoleLoaded;

    private final LibEventListener<LibEvent> tickIgnitePreload;

    private final MovieClipVectorSource.Listener onMovieClipVectorSourceReady;

    public WalkingHorsesPart(@NotNull String name) {
        this(name, null);
    }

    public WalkingHorsesPart(@NotNull String name, @Nullable String bitmapInvalidationGroupName) {
        super(name, bitmapInvalidationGroupName);
        setDistance(1000);

        // Completes rolesLoadedTask once both roles have reported, whether their atlas loaded or
        // not.
        onRoleLoaded = c -> {
            roleLoadedCount++;
            if (roleLoadedCount == 2) {
                rolesLoadedTask.done();
            }
        };

        tickIgnitePreload = new LibEventListener<LibEvent>() {
            @Override
            public void onEvent(LibEvent e) {
                if (roleToPreload == -1) {
                    Logger.warn("WalkingHorsesPart.tickIgnitePreload(), myRoleToPreload is -1, skipped");
                    return;
                }
                requestHorseSource(roleToPreload, onMovieClipVectorSourceReady);
            }
        };

        // Stores the loaded source and then chains the other role (0 goes to 1, 1 goes to 0). The
        // chain stops because scheduleSecondRolePreload returns once that role is cached. The
        // result is ignored if the part was detached or the load failed.
        onMovieClipVectorSourceReady = c -> {
            if (!isAttached) return;
            if (c == null) return;
            if (roleToPreload == -1) {
                Logger.warn("WalkingHorsesPart.onMovieClipVectorSourceReady(), myRoleToPreload = -1, skipped");
                return;
            }
            sources[roleToPreload] = c;
            int secondRole = roleToPreload == 0 ? 1 : 0;
            // Cleared before scheduling; scheduleSecondRolePreload sets it again only while the
            // other role is still missing.
            roleToPreload = -1;
            scheduleSecondRolePreload(secondRole);
            if (!canLive()) return;
            updateNextSpawn();
        };
    }

    @Override
    protected void doInit() {
        initHorseTasks();
    }

    private void initHorseTasks() {
        // Densities 2, 3 and 4 share DPI id 3; any other density gets -1, which createHorsePart
        // later treats as scale 1.
        int dpiId = 3;
        int pixelDensity = RsPlatformHelper.pixelDensity;
        if (pixelDensity != 4 && pixelDensity != 3 && pixelDensity != 2) {
            dpiId = -1;
        }

        horseAtlasTasks = new TextureAtlasLoadTask[2];
        horseSources = new MovieClipVectorSource[2];

        TextureAtlasLoadTask task = new TextureAtlasLoadTask(getRenderer(), "landscape/share/animal/horse", 2);
        task.dpiId = dpiId;
        horseAtlasTasks[0] = task;

        task = new TextureAtlasLoadTask(getRenderer(), "landscape/share/animal/cow", 2);
        task.dpiId = dpiId;
        horseAtlasTasks[1] = task;
    }

    @Override
    protected Task2 doCreatePreloadTask() {
        // Outside static or required-preload mode no task is returned, and attach loads lazily
        // through the preload timer instead.
        boolean require = Flags.isStaticMode || Flags.isPreloadRequired;
        if (!require) {
            return null;
        }

        rolesLoadedTask = new ListenerTask();
        // Both roles load in parallel; each callback counts toward the two that finish
        // rolesLoadedTask.
        requestHorseSource(0, onRoleLoaded);
        requestHorseSource(1, onRoleLoaded);

        return rolesLoadedTask;
    }

    /**
     * On a null atlas the callback gets null and nothing is cached; otherwise the created source
     * replaces any cached one for the role.
     */
    final void requestHorseSource(int role, TextureAtlasLoadTask task, MovieClipVectorSource.Listener callback) {
        task.requestAtlas(new TextureAtlasLoadTask.ReadyCallback() {
            @Override
            public void onReady(TextureAtlas atlas) {
                if (atlas == null) {
                    callback.onChanged(null);
                    return;
                }
                horseSources[role] = Horse.createHorseSource(role, atlas);
                callback.onChanged(horseSources[role]);
            }
        });
    }

    public final MovieClipVectorSource getHorseSource(int role) {
        return horseSources[role];
    }

    /**
     * A cached source is returned synchronously. Without a task, as before doInit, the callback is
     * never called. A finished task resolves at once; otherwise a one-shot listener waits for the
     * finish signal, and the task is started only if idle so concurrent requests share one load.
     */
    public final void requestHorseSource(final int role, @NotNull final MovieClipVectorSource.Listener callback) {
        if (horseSources[role] != null) {
            callback.onChanged(horseSources[role]);
            return;
        }
        TextureAtlasLoadTask task = horseAtlasTasks[role];
        if (task == null) return;
        if (task.isFinished()) {
            requestHorseSource(role, task, callback);
            return;
        }

        task.onFinishSignal.add(new LibEventListener<LibEvent>() {
            @Override
            public void onEvent(LibEvent e) {
                task.onFinishSignal.remove(this);
                requestHorseSource(role, task, callback);
            }
        });

        if (!task.isRunning()) {
            task.start();
        }
    }

    /**
     * The parameter shadows the field, and the field is set only when this role still needs
     * loading.
     */
    private void scheduleSecondRolePreload(int roleToPreload) {
        if (roleToPreload == -1) {
            Logger.info("scheduleSecondRolePreload() role is -1, skipped");
            return;
        }
        if (getHorseSource(roleToPreload) != null) {
            return;
        }
        this.roleToPreload = roleToPreload;
        // Debug builds wait 100 ms instead of 1000 ms before requesting the second role.
        long delay = Flags.isDebug ? 100 : 1000;
        preloadIgnitionTimer.setDelay(delay);
        preloadIgnitionTimer.reset();
        preloadIgnitionTimer.start();
    }

    @Override
    protected boolean doSpecialEvent(@NotNull String name) {
        // The "q" event adds a browsing animal at once, outside the spawn timer's count check.
        if ("q".equals(name)) {
            spawn();
            return true;
        }
        return false;
    }

    @Override
    protected void doDispose() {
        // Unfinished loads are cancelled, and atlases from successful loads are disposed; the same
        // steps repeat for role 1.
        TextureAtlasLoadTask task = horseAtlasTasks[0];
        if (task != null) {
            if (!task.isFinished()) {
                task.cancel();
            }
            if (task.isSuccess()) {
                task.getAtlas().dispose();
            }
        }

        task = horseAtlasTasks[1];
        if (task != null) {
            if (!task.isFinished()) {
                task.cancel();
            }
            if (task.isSuccess()) {
                task.getAtlas().dispose();
            }
        }

        if (horseSources[0] != null) {
            horseSources[0].dispose();
        }
        if (horseSources[1] != null) {
            horseSources[1].dispose();
        }
    }

    private boolean haveSource() {
        return sources[0] != null || sources[1] != null;
    }

    @Override
    protected void doLandscapeContextChange(@NotNull LandscapeDelta delta) {
        if (!haveSource()) return;
        // Only full or day changes matter, since they can change the season that canLive checks.
        if (!(delta.allChanged || delta.dayChanged)) return;
        totalUpdate();
    }

    @Override
    protected void doAttach() {
        // Picks the role to preload first at random; DEBUG_WALK_IN forces role 1.
        int role = -1;
        if (Math.random() < 0.5) {
            role = 0;
        } else {
            role = 1;
        }
        if (WalkingHorsePart.DEBUG_WALK_IN) {
            role = 1;
        }

        sources[0] = getHorseSource(0);
        sources[1] = getHorseSource(1);

        // Preloading depends only on role 0, so it also starts when role 1 alone is cached.
        if (sources[0] == null) {
            if (role == -1) Logger.info("role is -1");
            roleToPreload = role;
            preloadIgnitionTimer.onTick.add(tickIgnitePreload);
            preloadIgnitionTimer.start();
        }

        // Static mode never populates on attach.
        if (canLive() && haveSource()) {
            if (!Flags.isStaticMode) {
                populate();
            }
        }

        spawnTimer.onTick.add(tickSpawn);
        updateNextSpawn();
    }

    @Override
    protected void doDetach() {
        // Children release their sources here, before the timers stop.
        removeAllChildren();

        preloadIgnitionTimer.onTick.remove(tickIgnitePreload);
        preloadIgnitionTimer.stop();

        spawnTimer.onTick.remove(tickSpawn);
        spawnTimer.stop();
    }

    @Override
    protected void doPlay(boolean play) {
        spawnTimer.setPlay(play);
        if (play) {
            updateNextSpawn();
        }
    }

    private boolean canLive() {
        return !PathUtils.isEqual(getContext().getDay().getSeasonId(), "winter");
    }

    private void populate() {
        addHorsePart().walkIn();
    }

    private void spawnEntrance() {
        addHorsePart().walkIn();
    }

    private void spawn() {
        WalkingHorsePart horse = addHorsePart();
        horse.randomisePositionDirection();
        horse.browse();
    }

    /**
     * Clean up on landscape update
     */
    private void totalUpdate() {
        if (!canLive()) {
            removeAllChildren();
        }
        updateNextSpawn();
    }

    private void removeAllChildren() {
        // With no source there is nothing to release against, so children are left in place.
        if (!haveSource()) return;
        // here we dispose all real children with its textures
        int i = children.size();
        // The count is re-read after each dispose, so the loop keeps taking the last child until
        // children is empty.
        while (i != 0) {
            WalkingHorsePart child = (WalkingHorsePart)children.get(i - 1);
            int role = child.getHorse().getRole();
            MovieClipVectorSource source = sources[role];
            if (source == null) {
                throw new IllegalStateException("Required value was null.");
            }
            // Returns the clips acquired in createHorsePart.
            source.release();
            child.dispose();
            i = children.size();
        }
    }

    private void updateNextSpawn() {
        int maxHorses = 1;
        // Two animals are allowed when role 0 is loaded and either the area count is not exactly 1
        // or the single area's left and right entrances are the same. For example, one area with
        // different entrances keeps the limit at 1.
        if (sources[0] != null && (getAreas().size() != 1 || getAreas().get(0).leftEntrance == getAreas().get(0).rightEntrance)) {
            // a second animal is allowed only when the first role is loaded and the areas permit it
            maxHorses = 2;
        }
        boolean isRunning = isPlay() && haveSource() && canLive() && children.size() < maxHorses;
        // Nothing changes when the timer already matches the wanted state, so a running countdown
        // is not restarted.
        if (isRunning == spawnTimer.isRunning()) return;
        if (!isRunning) {
            spawnTimer.stop();
            return;
        }
        // The first animal comes after 1 s; later ones wait a random 10–60 s, for example 25.5
        // gives 25500 ms.
        long delay = 1000;
        if (children.size() > 0) {
            delay = (long) (RandomUtil.randomFloat(10.f, 60.f) * 1000);
        }
        // In static mode the timer is never started.
        if (!Flags.isStaticMode) {
            spawnTimer.setDelay(delay);
            spawnTimer.reset();
            spawnTimer.start();
        }
    }

    private final LibEventListener<LibEvent> tickSpawn = new LibEventListener<LibEvent>() {
        @Override
        public void onEvent(LibEvent e) {
            if (Flags.isStaticMode) return;
            spawnEntrance();
            updateNextSpawn();
        }
    };

    private WalkingHorsePart addHorsePart() {
        HorseWalkingArea prevLocation = null;
        // The first child's area is the one a new animal should avoid.
        if (children.size() != 0) prevLocation = ((WalkingHorsePart) children.get(0)).getArea();
        int index = RandomUtil.randomInt(0, getAreas().size() - 1);
        HorseWalkingArea area = getAreas().get(index);
        // On a collision with more than one area, area 1 is used, or area 0 when the draw was
        // already 0.
        if (prevLocation != null && area == prevLocation && getAreas().size() > 1) {
            // prefer an area other than the first animal's one
            area = getAreas().get(index == 0 ? 1 : 0);
        }
        int role;
        // Role 1 is allowed while loaded and while exactly one does not already exist; role 0 wins
        // when loaded and either the coin flip fails or role 1 is not allowed.
        boolean cowAllowed = sources[1] != null && cowCount != 1;
        if (sources[0] != null && (!(Math.random() < 0.5) || !cowAllowed)) {
            role = 0;
            horseCount++;
        } else {
            role = 1;
            cowCount++;
        }
        WalkingHorsePart result = createHorsePart(role, area);
        add(result);

        // White by default. A second role 0 animal gets a lighter tint, and a 5% draw overrides
        // that with a dark one. Marked locations replace both with their own name and color pair.
        int color = 0xffffff;
        if (role == 0) {
            result.setHorseName("Millie");
            if (horseCount == 2) {
                result.setHorseName("Franky");
                color = 0xe5e4e4;
            }
            if (Math.random() < 0.05f) {
                result.setHorseName("Oilly");
                color = 0x555555;
            }
            if (getContext().getLocation().getInfo() != null && getContext().getLocation().getInfo().isMarkedLocation()) {
                result.setHorseName("Billy");
                color = 0xbf9260;
                if (horseCount == 2) {
                    result.setHorseName("Washy");
                    color = 0xedbe8a;
                }
            }
        }
        else if (role == 1) {
            result.setHorseName("Marfa");
        }
        result.setColor(color);
        return result;
    }

    /**
     * Creates, initializes but DOES NOT attach it to the stage
     */
    public final WalkingHorsePart createHorsePart(int role, @NotNull HorseWalkingArea area) {
        // Throws rather than returning null when no role, or the requested role, has a source.
        if (!haveSource()) throw new IllegalStateException("WalkingHorsesPart.addHorsePart(), source missing, skipped");
        MovieClipVectorSource source = sources[role];
        if (source == null) throw new IllegalStateException("Required value was null.");
        MovieClip[] mcSet = source.acquire();
        if (mcSet == null) throw new RuntimeException("mcSet is null");
        // Names count from the current children, so with one child the new part is "horse2".
        WalkingHorsePart child = new WalkingHorsePart(this, area, role,  mcSet, "horse" + (children.size() + 1));
        child.setDistance(getDistance());
        float dpiScale = 1F;
        // The distance scale is corrected by the ratio of the texture's DPI scale to that of id 1.
        // If that ratio were 2, a distanceScale of 1 would give 0.5.
        int textureDpiId = ((BaseTexture) mcSet[0].getFrames()[0].getTexture()).getDpiId();
        if (textureDpiId != -1) {
            dpiScale = DpiScale.INSTANCE.getScale(textureDpiId) / DpiScale.INSTANCE.getScale(1);
        }
        WalkingActor horse = child.getHorse();
        child.setDistanceScale(distanceScale / dpiScale);
        float vectorScale = getVectorScale();
        // The area's y is in vector units and is converted to world units here.
        horse.setWorldY(area.y * vectorScale);
        if (area.locationTransform != null) {
            horse.setLocationTransform(area.locationTransform);
        }
        return child;
    }

    /**
     * Called when an animal leaves; disposing it frees a slot, and updateNextSpawn may restart the
     * spawn timer.
     */
    public final void onExit(@NotNull WalkingHorsePart horse) {
        horse.dispose();
        updateNextSpawn();
    }

    /**
     * setAreas must be called before attach, since spawning reads sizes and entries from this
     * list.
     */
    @NotNull
    public final ArrayList<HorseWalkingArea> getAreas() {
        return this.areas;
    }

    public final void setAreas(@NotNull ArrayList<HorseWalkingArea> areas) {
        this.areas = areas;
    }
}
