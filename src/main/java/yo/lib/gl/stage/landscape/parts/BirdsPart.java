/*
 * Decides whether birds fly in the sky and how many, and creates or disposes a bird host to match.
 * update runs on attach and whenever the landscape context reports a change to everything or
 * light. In daylight it draws a random count and then trims it by weather; a positive count keeps
 * or creates the host, and anything else disposes it. The host fills a band that ends at the sky
 * horizon, and it is tinted with the sky color at the birds' distance.
 */
package yo.lib.gl.stage.landscape.parts;

import kotlin.jvm.internal.Intrinsics;

import app.core.textures.CoreView;
import app.landscape.region.context.LandscapeContext;
import app.landscape.region.context.LandscapeDelta;
import app.landscape.LandscapePart;
import app.weather.Weather;


import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.SpriteTree;
import rs.lib.mp.display.TextureRegion;
import rs.lib.mp.layout.box.Box;

import yo.lib.gl.effects.birds.BirdHost;

public final class BirdsPart extends LandscapePart {
    public static final float BIRDS_FPS = 10.0F;
    public static final Companion Companion = new Companion();
    private int birdsMaxCount;
    private BirdHost host;
    private float vectorHeight;
    private final float birdsDistance;
    public String birdType;

    public BirdsPart(float distance, String name, String tag) {
        super(name, tag);
        this.birdsDistance = distance;
        this.birdType = "crow";
        this.setParallaxDistance(distance);
    }

    public final boolean processKey() {
        return false;
    }

    @Override
    protected void doAttach() {
        this.update();
    }

    @Override
    protected void doDetach() {
        this.updateHostLife(false);
    }

    private final void update() {
        boolean wantBirds = true;
        boolean birdsMaxCount;
        Weather weatherModel;
        float temperature;
        float windSpeed;
        // The local birdsMaxCount shadows the field of the same name; the local is true only when
        // the sky is not dark.
        if (!this.getContext().sky.isDark()) {
            birdsMaxCount = true;
        } else {
            birdsMaxCount = false;
        }

        this.birdsMaxCount = 0;
        if (birdsMaxCount) {
            double max = 4.0;
            double b = Math.random();
            // floor(4 + r*4), with r in [0,1), gives 4 to 7; for example, r = 0.6 gives floor(6.4)
            // = 6.
            this.birdsMaxCount = (int)Math.floor(max + b * max);
            // A 2% chance overrides the count with 12.
            if (Math.random() < 0.02) {
                this.birdsMaxCount = 12;
            }

            LandscapeContext landscapeContext = this.getContext();
            weatherModel = landscapeContext.momentModel.getWeather();
            if (weatherModel.available) {
                temperature = weatherModel.temperature.getValue();
                boolean snyWarm = false;
                // With both checks combined, only temperatures above 30 remove all birds; a NaN
                // temperature skips this step.
                if (!Float.isNaN(temperature) && (double)temperature > -10.0 && temperature > 30.0F) {
                    snyWarm = true;
                }

                if (snyWarm) {
                    this.birdsMaxCount = 0;
                } else {
                    windSpeed = weatherModel.wind.speed.getValue();
                    // Wind above 15 removes all birds. Wind above 10 and up to 15 sets exactly 5,
                    // which can raise a random 4 to 5.
                    if (windSpeed > 10.0F) {
                        if (windSpeed > 15.0F) {
                            this.birdsMaxCount = 0;
                        } else {
                            this.birdsMaxCount = 5;
                        }
                    }

                    // Light precipitation caps the count at 5.
                    if (weatherModel.sky.precipitation.hasData() && Intrinsics.areEqual("light", weatherModel.sky.precipitation.intensity)) {
                        this.birdsMaxCount = Math.min(this.birdsMaxCount, 5);
                    }
                }
            }
        }

        if (birdsMaxCount) {
            if (this.birdsMaxCount == 0) {
                wantBirds = false;
            }
        } else {
            wantBirds = false;
        }

        // A new host is built with the count already set. The calls below also refresh the tint
        // and count of a host that already exists.
        this.updateHostLife(wantBirds);
        if (wantBirds) {
            BirdHost host = this.host;
            if (host != null) {
                this.updateCt();
                host.setBirdsMaxNumber(this.birdsMaxCount);
            }
        }
    }

    private final void updateHostLife(boolean on) {
        // Returns early when the existence of the host already matches the request.
        if (this.host != null == on) {
            return;
        }
        if (!on) {
            if (this.host != null) {
                this.host.dispose();
            }

            this.host = null;
        } else {
            this.addHost();
        }
    }

    @Override
    protected void doLandscapeContextChange(LandscapeDelta delta) {
        if (delta.allChanged || delta.lightChanged) {
            this.update();
        }

    }

    @Override
    protected void doPlay(boolean play) {
        // Treats the host as a Box and applies the part's current play state rather than the
        // parameter.
        Box host = (Box)this.host;
        if (host != null) {
            host.setPlay(this.isPlay());
        }

    }

    private final void addHost() {
        float vectorScale = this.getVectorScale();
        DisplayObjectContainer stageHost = this.getContainer();
        float landHeight = this.getView().getSkyHorizonLevel();
        float width = this.getView().getWidth();
        float aHeight = this.vectorHeight * vectorScale;
        // The band's bottom sits on the horizon; for example, vector height 100 at scale 2 with
        // the horizon at 500 gives y = 300.
        float birdsY = landHeight - aHeight;
        SpriteTree spriteTree = CoreView.Companion.getInstance().getCoreTexturesRepo().getDefaultSet().getSpriteTree();
        if (spriteTree == null) {
            // The default texture set must provide a sprite tree, or the host cannot be built.
            throw new IllegalStateException("Required value was null.");
        } else {
            TextureRegion[] textures = spriteTree.getTexturesForKey("SimpleBird");
            BirdHost host2 = new BirdHost(textures, this.getSoundManager());
            host2.setBirdType(this.birdType);
            float speed = 20 * vectorScale;
            host2.birdsMinSpeed = speed;
            host2.birdsMaxSpeed = speed;
            host2.setBirdsMaxNumber(this.birdsMaxCount);
            // The scale shrinks with distance; for example, vector scale 2 at distance 400 gives
            // 2*200/400 = 1.
            host2.birdsScale = vectorScale * 200.0F / this.birdsDistance;
            host2.setX(0.0f);
            host2.setY(birdsY);
            host2.init(width, aHeight);
            host2.populate();
            stageHost.addChild(host2);
            host2.setPlay(this.isPlay());
            // host must be set before updateCt, which throws when there is no host.
            this.host = host2;
            this.updateCt();
        }
    }

    private final void updateCt() {
        BirdHost host2 = this.host;
        if (host2 == null) {
            throw new IllegalStateException("Required value was null.");
        } else {
            this.getContext().drawSkyDefault(host2.ctv, this.birdsDistance);
            host2.ctvUpdated();
        }
    }

    public final void setVectorHeight(float vectorHeight) {
        // Takes effect only the next time a host is created; the default of 0 gives a band of zero
        // height.
        this.vectorHeight = vectorHeight;
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
