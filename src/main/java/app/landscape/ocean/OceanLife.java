/*
 * Spawns and schedules boats and sea animals over a water layer. A next-event time per preset name
 * is kept in nextEventTimes. doAfterAttach seeds those times, calibrates speedScale from all boat
 * presets, fills the screen through spawnBoatsByDemand, and hooks tick30 to the context ticker;
 * doDetach unhooks it. On each tick, tick30 spawns every boat or animal whose time has come.
 * spawnBoat reschedules boats, while tick30 reschedules animals itself. The preload task loads the
 * sprite tree, doDispose releases it, and the container is hidden in winter.
 */
package app.landscape.ocean;

import kotlin.text.StringsKt;

import java.util.HashMap;
import java.util.Map;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.math.MathKt;
import kotlin.random.Random;

import app.weather.forecast.Wind;
import app.landscape.LandscapePart;
import app.landscape.region.context.LandscapeDelta;
import rs.lib.mp.FloatRange;
import rs.lib.mp.PlatformKt;
import rs.lib.mp.display.SpriteTree;
import rs.lib.mp.display.SpriteTreeDiskLoadTask;
import rs.lib.mp.event.Event;
import rs.lib.mp.task.Task2;
import rs.lib.mp.time.Ticker;
import yo.lib.gl.effects.water.real.WaterLayer;
import yo.lib.mp.gl.landscape.model.LandscapeInfo;

public final class OceanLife extends LandscapePart {
    /**
     * Animal presets keyed by symbol name. The same names are keys in nextEventTimes, and
     * spawnAnimalInstance compares them by string.
     */
    private static final HashMap<String, OceanAnimal.Companion.AnimalInfo> animalPresets = MapsKt.hashMapOf(TuplesKt.to("Dolphin", new OceanAnimal.Companion.AnimalInfo(120.0f, new FloatRange(50.0f, 300.0f), 6, 0.75f, 1.0f, 1.8f, new FloatRange(0.8f, 1.6f), 0.6f)), TuplesKt.to("WhaleProfile", new OceanAnimal.Companion.AnimalInfo(360.0f, new FloatRange(50.0f, 300.0f), 20, 2.5f, -0.5f, -1.5f, new FloatRange(0.8f, 1.1f), 1.0f)), TuplesKt.to("WhaleTail", new OceanAnimal.Companion.AnimalInfo(360.0f, new FloatRange(50.0f, 300.0f), 8, 2.0f, 0.0f, 0.5f, new FloatRange(0.7f, 1.0f), 1.0f)), TuplesKt.to("KillerWhale", new OceanAnimal.Companion.AnimalInfo(120.0f, new FloatRange(50.0f, 300.0f), 8, 0.8f, 1.0f, 1.8f, new FloatRange(0.8f, 1.2f), 0.5f)));
    /**
     * Boat presets keyed by symbol name; each kind of info class fixes its own spawn ranges.
     * computeScreenTravel uses the absolute maxX, so Carrier5's −100 behaves like 100.
     */
    private static final HashMap<String, OceanLifeActor.Companion.SpawnInfo> boatPresets = MapsKt.hashMapOf(TuplesKt.to("Speedboat1", new SpeciesKinds.SpeedboatInfo(9, -0.1f)), TuplesKt.to("Speedboat2", new SpeciesKinds.SpeedboatInfo(14, -0.1f)), TuplesKt.to("Speedboat3", new SpeciesKinds.SpeedboatInfo(12, -0.1f)), TuplesKt.to("Speedboat4", new SpeciesKinds.SpeedboatInfo(8, -0.1f)), TuplesKt.to("Speedboat5", new SpeciesKinds.SpeedboatInfo(12, -0.03f)), TuplesKt.to("Speedboat6", new SpeciesKinds.SpeedboatInfo(14, -0.2f)), TuplesKt.to("Speedboat7", new SpeciesKinds.SpeedboatInfo(9, -0.1f)), TuplesKt.to("Speedboat8", new SpeciesKinds.SpeedboatInfo(14, -0.15f)), TuplesKt.to("Speedboat9", new SpeciesKinds.SpeedboatInfo(9, -0.15f)), TuplesKt.to("Yacht1", new SpeciesKinds.YachtInfo(14, -0.02f)), TuplesKt.to("Yacht2", new SpeciesKinds.YachtInfo(15, -0.05f)), TuplesKt.to("Yacht3", new SpeciesKinds.YachtInfo(10, -0.06f)), TuplesKt.to("Yacht4", new SpeciesKinds.YachtInfo(15, -0.05f)), TuplesKt.to("Yacht5", new SpeciesKinds.YachtInfo(14, -0.09f)), TuplesKt.to("SailingShip1", new SpeciesKinds.YachtInfo(38, -0.05f)), TuplesKt.to("SailingShip2", new SpeciesKinds.YachtInfo(35, -0.05f)), TuplesKt.to("Boat1", new SpeciesKinds.BoatInfo(240.0f, 30.0f, 18, -0.05f)), TuplesKt.to("Boat2", new SpeciesKinds.BoatInfo(240.0f, 31.0f, 19, -0.05f)), TuplesKt.to("Boat3", new SpeciesKinds.BoatInfo(240.0f, 32.0f, 20, -0.05f)), TuplesKt.to("Carrier1", new SpeciesKinds.ShipInfo(360.0f, 100.0f, 100, -0.03f)), TuplesKt.to("Carrier2", new SpeciesKinds.ShipInfo(360.0f, 100.0f, 100, -0.01f)), TuplesKt.to("Carrier3", new SpeciesKinds.ShipInfo(360.0f, 100.0f, 100, -0.02f)), TuplesKt.to("Carrier4", new SpeciesKinds.ShipInfo(360.0f, 100.0f, 100, -0.15f)), TuplesKt.to("Carrier5", new SpeciesKinds.ShipInfo(360.0f, -100.0f, 100, -0.13f)), TuplesKt.to("Carrier6", new SpeciesKinds.ShipInfo(360.0f, 100.0f, 100, -0.14f)), TuplesKt.to("Carrier7", new SpeciesKinds.ShipInfo(360.0f, 100.0f, 100, -0.02f)), TuplesKt.to("Carrier8", new SpeciesKinds.ShipInfo(360.0f, 100.0f, 100, -0.06f)), TuplesKt.to("ContainerShip1", new SpeciesKinds.ShipInfo(360.0f, 100.0f, 100, 0.0f, 8, null)), TuplesKt.to("ContainerShip2", new SpeciesKinds.ShipInfo(360.0f, 100.0f, 85, 0.0f, 8, null)), TuplesKt.to("ContainerShip3", new SpeciesKinds.ShipInfo(360.0f, 100.0f, 80, -0.01f)), TuplesKt.to("MotorVessel", new SpeciesKinds.ShipInfo(360.0f, 100.0f, 100, 0.0f, 8, null)), TuplesKt.to("Ferry1", new SpeciesKinds.ShipInfo(360.0f, 100.0f, 75, -0.06f)), TuplesKt.to("Ferry2", new SpeciesKinds.ShipInfo(360.0f, 100.0f, 85, -0.12f)));
    /**
     * Shared instance used only to classify preset names through the static helpers below.
     */
    public static final SpeciesKinds kinds = new SpeciesKinds(null);
    public SpriteTree spriteTree;
    /**
     * Holds the next due time in milliseconds for each boat and animal preset name. tick30 throws
     * when a name is missing, so every key must be seeded before the ticker hook is added.
     */
    private HashMap<String, Long> nextEventTimes = new HashMap<>();
    /**
     * Set once in doAfterAttach. It divides every gap in adjustForSpeedScale, so zero would make
     * gaps infinite.
     */
    private float speedScale = 1.0f;
    private WaterLayer water;

    public static final class SpeciesKinds {
        private SpeciesKinds() {
        }

        /**
         * A case-insensitive substring match, so "Speedboat1" through "Speedboat9" all match.
         */
        private final boolean matchesSpeedboat(String name) {
            return StringsKt.contains(name, "Speedboat", true);
        }

        private final boolean matchesYachtOrSailing(String name) {
            return StringsKt.contains(name, "Yacht", true) || StringsKt.contains(name, "Sailing", true);
        }

        public SpeciesKinds(DefaultConstructorMarker marker) {
            this();
        }

        public static final class BoatInfo extends OceanLifeActor.Companion.SpawnInfo {
            public BoatInfo(float minX, float maxX, int zIndex, float duckProbability) {
                super(minX, maxX, new FloatRange(400.0f, 1000.0f), 0.0f, zIndex, 50, duckProbability);
            }
        }

        public static final class ShipInfo extends OceanLifeActor.Companion.SpawnInfo {
            public ShipInfo(float minX, float maxX, int zIndex, float duckProbability, int defaultsMask, DefaultConstructorMarker marker) {
                // Constructor for defaulted arguments. When bit 8 of the mask is set, the passed
                // duckProbability is ignored and 0 is used, as for ContainerShip1 and MotorVessel.
                this(minX, maxX, zIndex, (defaultsMask & 8) != 0 ? 0.0f : duckProbability);
            }

            public ShipInfo(float minX, float maxX, int zIndex, float duckProbability) {
                super(minX, maxX, new FloatRange(1000.0f, 4400.0f), -0.6f, zIndex, 10000, duckProbability);
            }
        }

        public static final class SpeedboatInfo extends OceanLifeActor.Companion.SpawnInfo {
            public SpeedboatInfo(int zIndex, float duckProbability) {
                super(60.0f, 150.0f, new FloatRange(150.0f, 900.0f), 0.0f, zIndex, 0, duckProbability);
            }
        }

        public static final class YachtInfo extends OceanLifeActor.Companion.SpawnInfo {
            public YachtInfo(int zIndex, float duckProbability) {
                super(360.0f, 24.0f, new FloatRange(400.0f, 1000.0f), 0.0f, zIndex, 0, duckProbability);
            }
        }

        public static final boolean isSpeedboat(SpeciesKinds speciesKinds, String name) {
            return speciesKinds.matchesSpeedboat(name);
        }

        public static final boolean isYachtOrSailing(SpeciesKinds speciesKinds, String name) {
            return speciesKinds.matchesYachtOrSailing(name);
        }
    }

    /**
     * Returns the gap after a traversal such that travelTime + gap = (delay + travelTime) /
     * speedScale. With delay 10, travel 4 and scale 2, the gap is (14 − 8) / 2 = 3, a cycle of 7.
     * A scale above (delay + travel) / travel gives a negative gap.
     */
    private final float adjustForSpeedScale(float delay, float travelTime) {
        float scale = this.speedScale;
        return ((delay + travelTime) - (scale * travelTime)) / scale;
    }

    /**
     * Estimates the seconds needed to cross the view. The projected span between screen x 0 and
     * the view width, at the center of the preset's z range, is divided by 1.5 × |maxX|. A span of
     * 600 with maxX 100 gives 4.
     */
    private final float computeScreenTravel(OceanLifeActor.Companion.SpawnInfo spawnInfo) {
        float center = spawnInfo.getZRange().getCenter();
        float left = getView().getProjector().scaleForward(0.0f, center);
        return (getView().getProjector().scaleForward((float) getView().getWidth(), center) - left) / (Math.abs(spawnInfo.getMaxX()) * 1.5f);
    }

    /**
     * Uses minX as the base gap before speed scaling; yacht and sailing gaps first shrink with
     * wind.
     */
    private final float getLifeSpeed(String name, OceanLifeActor.Companion.SpawnInfo spawnInfo) {
        float minX = spawnInfo.getMinX();
        if (SpeciesKinds.isYachtOrSailing(kinds, name)) {
            minX = DuckLife.windHelper.adjustForWind(getView().getContext(), minX);
        }
        // The sine of the sun elevation in degrees is below 0 only when the sun is under the
        // horizon. At such times yachts, sailing ships and Speedboat1 wait four times longer.
        if (Math.sin(getView().getContext().getAirModelInfo().getSunMoonState().sun.elevation * 0.017453292519943295) < 0.0d && (SpeciesKinds.isYachtOrSailing(kinds, name) || "Speedboat1".equals(name))) {
            return minX * 4.0f;
        }
        return minX;
    }

    /**
     * Returns the animal's respawn delay, halved for dolphins while the sun is from 0° up to about
     * 14.5° above the horizon (sine below 0.25).
     */
    private final float spawnAnimal(String name, OceanAnimal.Companion.AnimalInfo animalInfo) {
        float delay = animalInfo.getDelay();
        double sin = Math.sin(getView().getContext().getAirModelInfo().getSunMoonState().sun.elevation * 0.017453292519943295);
        if (sin >= 0.0d && sin < 0.25d && "Dolphin".equals(name)) {
            return delay * 0.5f;
        }
        return delay;
    }

    private final void spawnAnimalInstance(String name, OceanAnimal.Companion.AnimalInfo animalInfo) {
        Wind wind = getContext().getWeather().wind;
        // Strong wind skips the spawn, at wind above 13 for dolphins and above 16 for whale tails.
        // tick30 still reschedules the name, so another try follows after the usual delay.
        if (wind.speed.getValue() > 13.0f && "Dolphin".equals(name)) {
            return;
        }
        if (wind.speed.getValue() > 16.0f && "WhaleTail".equals(name)) {
            return;
        }
        OceanAnimal oceanAnimal = new OceanAnimal(this, name, animalInfo);
        // The screen x is randomized before the animal joins the container; startJump runs only
        // after it is attached.
        oceanAnimal.randomizeScreenX();
        getContainer().addChild(oceanAnimal);
        oceanAnimal.startJump();
    }

    /**
     * The actor class is chosen by name: speedboats become DuckSymbol, yachts and sailing ships
     * DuckLife, and all others SmallOceanCreature. Spawning also writes the next due time for this
     * name, so each call both places an actor and reschedules.
     */
    private final OceanLifeActor spawnBoat(String name, OceanLifeActor.Companion.SpawnInfo spawnInfo, boolean fromEdge) {
        OceanLifeActor oceanLifeActor;
        if (SpeciesKinds.isSpeedboat(kinds, name)) {
            oceanLifeActor = new DuckSymbol(this, name, spawnInfo);
        } else if (SpeciesKinds.isYachtOrSailing(kinds, name)) {
            oceanLifeActor = new DuckLife(this, name, spawnInfo);
        } else {
            oceanLifeActor = new SmallOceanCreature(this, name, spawnInfo);
        }
        // Placement happens before the actor joins the container and starts moving. DuckLife
        // overrides this to pick the upwind edge.
        oceanLifeActor.moveToEdge(fromEdge);
        getContainer().addChild(oceanLifeActor);
        oceanLifeActor.startMotion();
        float left = getView().getProjector().scaleForward(0.0f, oceanLifeActor.getWorldZ());
        // Same estimate as computeScreenTravel, but at the actor's actual world z rather than the
        // center of the z range.
        float travelTime = (getView().getProjector().scaleForward((float) getView().getWidth(), oceanLifeActor.getWorldZ()) - left) / (Math.abs(spawnInfo.getMaxX()) * 1.5f);
        // Uniform factor in [0.75, 1.25) that keeps same-name spawns from falling into a fixed
        // rhythm.
        float randomFactor = ((Random.Default.nextFloat() - 0.5f) * 0.25f * 2.0f) + 1.0f;
        if (fromEdge) {
            // An edge spawn waits a full cycle. With delay 10, travel 4 and scale 2 that is 4 + 3
            // = 7 seconds, times the random factor.
            travelTime += adjustForSpeedScale(getLifeSpeed(name, spawnInfo), travelTime);
            this.nextEventTimes.put(name, Long.valueOf(PlatformKt.getTimeMillis() + ((long) (travelTime * 1000.0f * randomFactor))));
        } else {
            float gap = adjustForSpeedScale(getLifeSpeed(name, spawnInfo), travelTime);
            // A mid-screen spawn waits only for the part of the crossing still ahead. At relative
            // x 0.25 with travel 4 and gap 3, that is 0.75 × 4 + 3 = 6 seconds.
            float delay = travelTime * (1.0f - oceanLifeActor.getRelativeScreenX()) + gap;
            this.nextEventTimes.put(name, Long.valueOf(PlatformKt.getTimeMillis() + ((long) (delay * 1000.0f * randomFactor))));
        }
        return oceanLifeActor;
    }

    public final WaterLayer getWater() {
        return this.water;
    }

    @Override
    protected void doAfterAttach() {
        // Seeds every name with time 0, so tick30 always finds a key and an unseeded name would be
        // due at once.
        for (Map.Entry<String, OceanLifeActor.Companion.SpawnInfo> entry : boatPresets.entrySet()) {
            HashMap<String, Long> hashMap = this.nextEventTimes;
            Pair<String, Long> pair = TuplesKt.to(entry.getKey(), 0L);
            hashMap.put(pair.getFirst(), pair.getSecond());
        }
        for (Map.Entry<String, OceanAnimal.Companion.AnimalInfo> entry : animalPresets.entrySet()) {
            HashMap<String, Long> hashMap = this.nextEventTimes;
            Pair<String, Long> pair = TuplesKt.to(entry.getKey(), 0L);
            hashMap.put(pair.getFirst(), pair.getSecond());
        }
        float sum = 0.0f;
        for (Map.Entry<String, OceanLifeActor.Companion.SpawnInfo> entry : boatPresets.entrySet()) {
            String key = entry.getKey();
            OceanLifeActor.Companion.SpawnInfo value = entry.getValue();
            float screenTravel = computeScreenTravel(value);
            // Adds each preset's fraction of a cycle spent on screen. Travel 4 with base gap 12
            // adds 0.25.
            sum += screenTravel / (screenTravel + getLifeSpeed(key, value));
        }
        // Calibrates speedScale from that sum. A sum of 3.5 gives 0.31 / (3.5 / 7) = 0.62, which
        // lengthens every cycle since gaps are divided by it.
        this.speedScale = 0.31f / (sum / 7.0f);
        // Must follow the speedScale calibration, because its gaps come from adjustForSpeedScale.
        spawnBoatsByDemand();
        for (Map.Entry<String, OceanAnimal.Companion.AnimalInfo> entry : animalPresets.entrySet()) {
            String key = entry.getKey();
            float delay = spawnAnimal(key, entry.getValue());
            // The first appearance of each animal is random in [0, delay) seconds after attach,
            // rather than all at once.
            this.nextEventTimes.put(key, Long.valueOf(PlatformKt.getTimeMillis() + ((long) (1000.0f * delay * Random.Default.nextFloat()))));
        }

        // Function reference to tick30, equal to the one removed in doDetach
        final class Tick30Reference extends FunctionReferenceImpl implements Function1 {
            Tick30Reference(OceanLife oceanLife) {
                super(1, oceanLife, OceanLife.class, "tick30", "tick30(Lrs/lib/mp/event/Event;)V", 0);
            }

            @Override
            public Object invoke(Object o) {
                invoke((Event) o);
                return Unit.INSTANCE;
            }

            public final void invoke(Event event) {
                ((OceanLife) receiver).tick30(event);
            }
        }
        // Added last, after every nextEventTimes key exists. Kotlin function references compare
        // equal when receiver, owner, name and signature match, which lets doDetach pass a fresh
        // instance.
        getContext().ticker.onTick.add(new Tick30Reference(this));
    }

    @Override
    protected Task2 doCreatePreloadTask() {
        LandscapeInfo info = getLandscape().getInfo();
        if (info != null) {
            // Loads the "ocean_collection" tree under the landscape's local path. The callback
            // stores it in spriteTree only when the load succeeds.
            SpriteTreeDiskLoadTask spriteTreeDiskLoadTask = new SpriteTreeDiskLoadTask(getRenderer(), info.getLocalPath() + "/ocean_collection", 12);
            spriteTreeDiskLoadTask.setOnFinishCallbackFun(new SpriteTreeLoadCallback(spriteTreeDiskLoadTask, this));
            return spriteTreeDiskLoadTask;
        }
        // A landscape without info cannot supply a path, so preload fails at once.
        throw new IllegalStateException("Required value was null.");
    }

    @Override
    protected void doDetach() {
        // Function reference to tick30, equal to the one added in doAfterAttach
        final class Tick30Reference extends FunctionReferenceImpl implements Function1 {
            Tick30Reference(OceanLife oceanLife) {
                super(1, oceanLife, OceanLife.class, "tick30", "tick30(Lrs/lib/mp/event/Event;)V", 0);
            }

            @Override
            public Object invoke(Object o) {
                invoke((Event) o);
                return Unit.INSTANCE;
            }

            public final void invoke(Event event) {
                ((OceanLife) receiver).tick30(event);
            }
        }
        getContext().ticker.onTick.remove(new Tick30Reference(this));
    }

    @Override
    protected void doDispose() {
        // Reads the field directly so that a preload that never finished leaves nothing to
        // dispose.
        if (this.spriteTree != null) {
            getSpriteTree().dispose();
        }
    }

    @Override
    protected void doLandscapeContextChange(LandscapeDelta landscapeDelta) {
        super.doLandscapeContextChange(landscapeDelta);
        // Only visibility changes in winter; tick30 keeps scheduling and spawning actors.
        getContainer().setVisible(!"winter".equals(getContext().getLocationInfo().getSeasonId()));
    }

    /**
     * Returns how many boats were spawned. For each preset, the on-screen share travel / (travel +
     * gap), capped at 1, is used as the spawn probability. For example, travel 4 with gap 12 gives
     * a 0.25 chance; presets that are not drawn get a due time instead.
     */
    public final int spawnBoatsByDemand() {
        int count = 0;
        for (Map.Entry<String, OceanLifeActor.Companion.SpawnInfo> entry : boatPresets.entrySet()) {
            String key = entry.getKey();
            OceanLifeActor.Companion.SpawnInfo value = entry.getValue();
            float screenTravel = computeScreenTravel(value);
            float gap = adjustForSpeedScale(getLifeSpeed(key, value), screenTravel);
            float min = Math.min(screenTravel / (screenTravel + gap), 1.0f);
            Random.Default random = Random.Default;
            float randomFactor = random.nextFloat();
            if (min > 1.0f) {
                int rounded = MathKt.roundToInt(min);
                if (rounded > 0) {
                    int spawned = 0;
                    do {
                        spawned++;
                        spawnBoat(key, value, false);
                        count++;
                    } while (spawned < rounded);
                }
            } else if (random.nextFloat() < min) {
                spawnBoat(key, value, false);
                count++;
            } else {
                // The next due time falls randomly within [0, gap) seconds. spawnBoat already
                // scheduled the names that were spawned.
                this.nextEventTimes.put(key, Long.valueOf(PlatformKt.getTimeMillis() + ((long) (gap * 1000.0f * randomFactor))));
            }
        }
        return count;
    }

    public final void setSpriteTree(SpriteTree spriteTree) {
        this.spriteTree = spriteTree;
    }

    public final SpriteTree getSpriteTree() {
        return this.spriteTree;
    }

    public OceanLife(WaterLayer waterLayer) {
        super("life", null, 2, null);
        this.water = waterLayer;
    }

    /**
     * Runs on each ticker event and compares ticker time with each due time. Boats entering from
     * an edge are rescheduled inside spawnBoat. Animals are rescheduled here with ±25% jitter,
     * even when wind skipped the spawn.
     */
    public final void tick30(Event event) {
        Ticker ticker = getContext().ticker;
        for (Map.Entry<String, OceanLifeActor.Companion.SpawnInfo> entry : boatPresets.entrySet()) {
            String key = entry.getKey();
            OceanLifeActor.Companion.SpawnInfo value = entry.getValue();
            long time = ticker.getTime();
            Long nextTime = this.nextEventTimes.get(key);
            if (nextTime == null) {
                // Every preset key is seeded in doAfterAttach, so a missing one means that seeding
                // was bypassed.
                throw new IllegalStateException("Required value was null.");
            } else if (time >= nextTime.longValue()) {
                spawnBoat(key, value, true);
            }
        }
        for (Map.Entry<String, OceanAnimal.Companion.AnimalInfo> entry : animalPresets.entrySet()) {
            String key = entry.getKey();
            OceanAnimal.Companion.AnimalInfo value = entry.getValue();
            long time = ticker.getTime();
            Long nextTime = this.nextEventTimes.get(key);
            if (nextTime == null) {
                throw new IllegalStateException("Required value was null.");
            } else if (time >= nextTime.longValue()) {
                spawnAnimalInstance(key, value);
                float delay = spawnAnimal(key, value);
                float randomFactor = ((Random.Default.nextFloat() - 0.5f) * 0.25f * 2.0f) + 1.0f;
                this.nextEventTimes.put(key, Long.valueOf(ticker.getTime() + ((long) (1000.0f * delay * randomFactor))));
            }
        }
    }
}
