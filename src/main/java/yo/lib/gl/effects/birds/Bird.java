/*
 * Moves one animated bird sprite along a path between two random points in a box supplied by
 * BirdHost, with depth z setting its scale. start picks the path and must run before tick, which
 * otherwise only logs. tick measures elapsed milliseconds, then either counts down a glide or
 * advances the flap animation. It then moves the bird with applyPosition and calls the host's
 * onBirdSessionDone once the path is covered. tickAnimation and applyPosition share step2dVector
 * and the step2dNormalized flag, so the heading is normalized only once per tick. The colour comes
 * from the host's ctv combined with the bird's own color.
 */
package yo.lib.gl.effects.birds;

import kotlin.text.StringsKt;

import rs.lib.mp.Logger;

import rs.lib.mp.color.ColorUtils;
import rs.lib.mp.display.MovieClip;
import rs.lib.mp.display.Stage;

public final class Bird {
    private static final float TOGRAD = 57.29578f;
    private static final float TORAD = 0.017453292f;
    public static final String TYPE_CROW = "crow";
    public static final String TYPE_SEAGULL = "seagull";
    public static final Companion Companion = new Companion();
    private float animationTickCounter;
    private float animationTickRate;
    private int color;
    private V3d direction2d;
    private final V3d dNormal;
    private boolean disposed;
    private V3d finish;
    private float flyCycles;
    private boolean fromOut;
    private boolean generated;
    private boolean isPlane;
    private boolean isPlay;
    private long lastTime;
    private float planeCycles;
    private long planeTimer;
    private V3d position;
    private float scale;
    private float speed;
    private V3d start;
    private float steeringFactor;
    private boolean step2dNormalized;
    private V3d step2dVector;
    private float tickCounter;
    private final V3d tempVector;
    private boolean toOut;
    private float wayLengthSq;
    private float wayPassedLengthSq;
    private final BirdHost nest;
    private final MovieClip body;
    private BirdSoundController soundController;
    public String type;

    public Bird(BirdHost nest, MovieClip body) {
        this.nest = nest;
        this.body = body;
        this.type = "crow";
        this.dNormal = new V3d(0.0f, 1.0f, 0.0f);
        this.animationTickRate = 1.0f;
        this.color = 16777215;
        this.tempVector = new V3d(0.0f, 0.0f, 0.0f, 7, null);
        this.soundController = new BirdSoundController(this);
        double num = (double) body.getSubTextures().length;
        double rnd = Math.random();
        // Starts on a random frame from 0 up to the frame count minus one.
        body.gotoFrame((int) (num * rnd));
        // Number of ticks between animation frames: host fps divided by 20/timeFactor. For
        // example, 60 fps with timeFactor 1 gives 3, so a frame advances every third tick.
        this.animationTickRate = nest.getFps() / (20.0f / Logger.timeFactor);
    }

    private final void applyPosition(float deltaTime) {
        // tempVector becomes the unit direction to finish, scaled by deltaTime/steeringFactor.
        // Adding it to step2dVector bends the lasting heading toward the target a little each
        // tick, and more strongly when steeringFactor is small.
        this.tempVector.setX(this.finish.getX() - this.getPosition().getX());
        this.tempVector.setY(this.finish.getY() - this.getPosition().getY());
        this.tempVector.setZ(this.finish.getZ() - this.getPosition().getZ());
        this.tempVector.normalize();
        this.tempVector.scale(deltaTime / this.steeringFactor);
        if (!this.step2dNormalized) {
            this.step2dVector.normalize();
        }
        // A zero deltaTime leaves step2dVector at unit length instead of scaling it.
        boolean bTests = (deltaTime == 0.0f);
        if (!bTests) {
            this.step2dVector.scale(deltaTime);
        }
        this.step2dVector.addVec(this.tempVector);
        V3d v3d = this.getPosition();
        float x = v3d.getX();
        v3d.setX(x + this.step2dVector.getX());
        v3d = this.getPosition();
        float y = v3d.getY();
        v3d.setY(y + this.step2dVector.getY());
        this.tempVector.setX(this.getPosition().getX() - this.start.getX());
        this.tempVector.setY(this.getPosition().getY() - this.start.getY());
        this.tempVector.setZ(0.0f);
        // Progress is the projection of the 2D offset from start onto the unit direction2d. Its
        // square is compared with wayLengthSq, so k is a ratio of squared lengths: halfway along
        // the path gives k = 0.25, and z follows that curve from start z to finish z.
        float wayLeftSq = this.direction2d.dot(this.tempVector);
        this.wayPassedLengthSq = this.direction2d.getLengthSquared() * wayLeftSq * wayLeftSq;
        float k = Math.max(0.0f, this.wayPassedLengthSq / this.wayLengthSq);
        k = Math.min(1.0f, k);
        v3d = this.getPosition();
        float start_z = this.start.getZ();
        v3d.setZ(start_z + ((this.finish.getZ() - this.start.getZ()) * k));
        String r;
        // These depth checks only log; position and scale still use the out-of-range z.
        if (this.getPosition().getZ() < 0.0f) {
            r = StringsKt.trimIndent("\n                     WARNING: m_vecPosition.z=" + this.getPosition().getZ() + "\n                     m_start.z=" + this.start.getZ() + ", m_finish.z=" + this.finish.getZ() + ", m_wayPassedLengthSq=" + this.wayPassedLengthSq + ", m_wayLengthSq=" + this.wayLengthSq + "\n                     ");
            Logger.log(r);
        }

        if (this.getPosition().getZ() > this.nest.skyZdepth) {
            r = StringsKt.trimIndent("\n                     WARNING: m_vecPosition.z=" + this.getPosition().getZ() + "\n                     m_start.z=" + this.start.getZ() + ", m_finish.z=" + this.finish.getZ() + ", m_wayPassedLengthSq=" + this.wayPassedLengthSq + ", m_wayLengthSq=" + this.wayLengthSq + "\n                     ");
            Logger.log(r);
        }

        // Scale grows linearly with depth up to birdsScale at skyZdepth, e.g. z at a quarter of
        // skyZdepth gives birdsScale/4. Ratios above 1 are capped at 1, and negative scales are
        // made positive.
        float depthRatio = this.getPosition().getZ() / this.nest.skyZdepth;
        depthRatio = depthRatio > 1.0f ? 1.0f : depthRatio;
        this.scale = this.nest.birdsScale * depthRatio;
        if (this.scale < 0.0f) {
            this.scale = Math.abs(this.scale);
        }

        if (this.scale > (float) (2 * this.nest.birdsScale)) {
            Logger.log("PTERO: " + this.scale + ' ' + this.getPosition().getZ() + ' ' + this.wayPassedLengthSq + ' ' + this.wayLengthSq + ", m_start.z=" + this.start.getZ() + ", m_finish.z=" + this.finish.getZ());
        }

        this.body.setX(this.getPosition().getX());
        this.body.setY(this.getPosition().getY());
        this.body.setScaleX(this.scale);
        this.body.setScaleY(this.scale);
    }

    private final float getRndX(boolean isOutside) {
        float result;
        if (isOutside) {
            // Outside values lie exactly outBoxSize beyond either edge. Inside values are whole
            // offsets from outBoxSize up to just below width, e.g. width 800 and outBoxSize 50
            // give 50 to 799.
            result = Math.random() < 0.5d ? -this.nest.outBoxSize : this.nest.outBoxSize + this.nest.getWidth();
        } else {
            double random = Math.random();
            double offset = Math.floor(random * (this.nest.getWidth() - this.nest.outBoxSize));
            float outBoxSize = this.nest.outBoxSize;
            result = (float) (offset + outBoxSize);
        }

        return result;
    }

    private final float getRndY(boolean isOutside) {
        float result;
        if (isOutside) {
            // Same rule as getRndX, using the host height.
            result = Math.random() < 0.5d ? -this.nest.outBoxSize : this.nest.outBoxSize + this.nest.getHeight();
        } else {
            double random = Math.random();
            double offset = Math.floor(random * (this.nest.getHeight() - this.nest.outBoxSize));
            float outBoxSize = this.nest.outBoxSize;
            result = (float) (offset + outBoxSize);
        }

        return result;
    }

    private final void randomiseSteeringFactor() {
        double random = Math.random();
        double range = this.nest.steeringFactorMax - this.nest.steeringFactorMin;
        // The floored offset makes steeringFactor a whole step above steeringFactorMin and always
        // below steeringFactorMax.
        double offset = Math.floor(random * range);
        float steeringFactorMin = this.nest.steeringFactorMin;
        this.steeringFactor = (float) (offset + steeringFactorMin);
    }

    private final V3d randomiseVector(boolean isOutside) {
        float rndZ = this.randomiseZ();
        float rndX;
        float rndY;
        if (isOutside) {
            // pick which of the coordinates lie outside the visible box
            float index = (float) Math.floor(Math.random() * 3.0);
            // Index 0 puts only x outside, 1 puts only y outside and 2 puts both outside, each
            // with a one-third chance. z is always a random depth in [0, skyZdepth).
            if (index == 0.0f) {
                rndX = this.getRndX(isOutside);
                rndY = this.getRndY(!isOutside);
            } else if (index == 1.0f) {
                rndX = this.getRndX(!isOutside);
                rndY = this.getRndY(isOutside);
            } else {
                rndX = this.getRndX(isOutside);
                rndY = this.getRndY(isOutside);
            }
        } else {
            rndX = this.getRndX(false);
            rndY = this.getRndY(false);
        }

        return new V3d(rndX, rndY, rndZ);
    }

    private final float randomiseZ() {
        double min = Math.random();
        return (float) ((double) this.nest.skyZdepth * min);
    }

    private final void resetPlaneTimer() {
        double min = Math.random();
        // Glide length is a whole number from 0 up to just below birdsPlaneTime. tick counts it
        // down by elapsed milliseconds divided by timeFactor.
        double count = Math.floor(min * (double) this.nest.birdsPlaneTime);
        this.planeTimer = (long) count;
    }

    private final void tickAnimation() {
        // Wrapping past the last frame counts one completed flap cycle. The increment below and
        // the later minus one cancel out, so the clip moves to the next frame.
        int nextFrame = this.body.getFrameIndex() + 1;
        if (nextFrame == this.body.getSubTextures().length) {
            ++this.flyCycles;
            nextFrame = 0;
        }

        ++nextFrame;
        this.body.gotoFrame(nextFrame - 1);
        // On reaching birdsPlaneFrame the bird glides if any of these holds: it has glided fewer
        // times than floor(flyCycles*birdsPlanePercent) (e.g. 10 cycles at 0.3 allow 3 glides),
        // its speed reaches birdsDiveSpeed, or its heading is within birdsDiveAngle degrees of the
        // +y axis.
        if (this.body.getFrameIndex() == this.nest.birdsPlaneFrame) {
            if (this.planeCycles < Math.floor((double) (this.flyCycles * this.nest.birdsPlanePercent))) {
                this.isPlane = true;
            } else if (this.speed >= this.nest.birdsDiveSpeed) {
                this.isPlane = true;
            } else {
                // The heading is normalized here so the dot product gives the cosine for acos.
                // Setting the flag stops applyPosition from normalizing it again in the same tick.
                this.step2dVector.normalize();
                this.step2dNormalized = true;
                V3d dNormal = this.dNormal;
                V3d step2dVector = this.step2dVector;
                double toDeg = TOGRAD;
                double acos = Math.acos((double) dNormal.dot(step2dVector));
                toDeg = acos * toDeg;
                if (toDeg <= (double) this.nest.birdsDiveAngle) {
                    this.isPlane = true;
                }
            }

            if (this.isPlane) {
                // While gliding, the clip holds the frame before birdsPlaneFrame, and tick stops
                // advancing frames until planeTimer runs out.
                this.body.gotoFrame(this.nest.birdsPlaneFrame - 1);
                this.resetPlaneTimer();
            }

        }
    }

    public final void dispose() {
        this.disposed = true;
        this.setPlay(false);
        this.nest.removeChild(this.body);
        this.soundController.dispose();
    }

    public final MovieClip getBody() {
        return this.body;
    }

    public final boolean getDisposed() {
        return this.disposed;
    }

    public final BirdHost getNest() {
        return this.nest;
    }

    public final V3d getPosition() {
        return this.position;
    }

    public final void respawn() {
        this.start();
    }

    public final void setColor(int value) {
        // Only a changed colour triggers updateLight. A change in the host's ctv is not applied
        // until updateLight is called directly.
        if (this.color != value) {
            this.color = value;
            this.updateLight();
        }

    }

    public final void setDisposed(boolean disposed) {
        this.disposed = disposed;
    }

    public final void setPlay(boolean play) {
        if (this.isPlay != play) {
            this.isPlay = play;
            if (play) {
                // Resetting lastTime on resume makes the next tick measure elapsed time from the
                // resume rather than from the last tick before it.
                this.lastTime = System.currentTimeMillis();
            }

        }
    }

    public final void start() {
        V3d v1;
        V3d v2;
        // Retries until start and finish differ in x or y. A zero wayLengthSq would leave no
        // direction to normalize and no length to divide progress by.
        while (true) {
            double tempf;
            boolean fromOutside;
            boolean toOutside;
            if (!this.generated) {
                tempf = Math.random();
                fromOutside = tempf < 0.5d;
                v1 = this.randomiseVector(fromOutside);
                tempf = Math.random();
                toOutside = tempf < 0.5d;
                v2 = this.randomiseVector(toOutside);
            } else {
                // Later paths start where the bird currently is. The new start side takes the old
                // end side, and the new end is outside only when the previous path did not start
                // outside.
                v1 = new V3d(this.getPosition().getX(), this.getPosition().getY(), this.getPosition().getZ());
                fromOutside = this.toOut;
                toOutside = !this.fromOut;
                v2 = this.randomiseVector(toOutside);
            }

            this.direction2d = v2.subNew(v1);
            this.direction2d.setZ(0.0f);
            this.wayLengthSq = this.direction2d.getLengthSquared();
            if (this.wayLengthSq != 0.0f) {
                this.randomiseSteeringFactor();
                this.fromOut = fromOutside;
                this.toOut = toOutside;
                this.direction2d.normalize();
                if (v1.getZ() < 0.0f || v1.getZ() > this.nest.skyZdepth) {
                    Logger.log("UNEXPECTED v1.z=" + v1.getZ());
                }

                if (v2.getZ() < 0.0f || v2.getZ() > this.nest.skyZdepth) {
                    Logger.log("UNEXPECTED v2.z=" + v2.getZ());
                }

                this.start = v1.cloneVecNew();
                this.finish = v2.cloneVecNew();
                this.position = v1.cloneVecNew();
                this.wayPassedLengthSq = 0.0f;
                // Speed and the initial heading are chosen only on the first path. Later paths
                // keep both and rely on steering to turn toward the new finish.
                if (!this.generated) {
                    tempf = Math.random();
                    float birdsMaxSpeed = this.nest.birdsMaxSpeed;
                    float birdsMinSpeed = this.nest.birdsMinSpeed;
                    double speedRange = birdsMaxSpeed - birdsMinSpeed;
                    // Speed is the floor of a random value between birdsMinSpeed and
                    // birdsMaxSpeed.
                    this.speed = (float) Math.floor(tempf * speedRange + birdsMinSpeed);
                    this.step2dVector = this.direction2d.cloneVecNew();
                    tempf = Math.random();
                    float turnAngleMax = this.nest.turnAngleMax;
                    float turnAngleMin = this.nest.turnAngleMin;
                    double turnAngleRange = turnAngleMax - turnAngleMin;
                    // The turn angle is drawn in degrees between turnAngleMin and turnAngleMax,
                    // converted to radians with TORAD and given a random sign. For example, 30
                    // degrees becomes about 0.524 or -0.524.
                    float turnAngle = (float) ((tempf * turnAngleRange + turnAngleMin) * (double) TORAD);
                    if (Math.random() < 0.5d) {
                        turnAngle = -turnAngle;
                    }

                    // rotate the initial step vector by the turn angle
                    double stepX = this.step2dVector.getX();
                    double stepY = this.step2dVector.getY();
                    this.step2dVector.setX((float) (Math.cos(turnAngle) * stepX - Math.sin(turnAngle) * stepY));
                    this.step2dVector.setY((float) (stepX * Math.sin(turnAngle) + stepY * Math.cos(turnAngle)));
                }

                this.step2dNormalized = false;
                this.planeCycles = 0.0f;
                this.isPlane = false;
                this.flyCycles = 0.0f;
                this.resetPlaneTimer();
                // A first step of 1 places body and sets its scale before any tick.
                this.applyPosition(1.0f);
                this.generated = true;
                this.soundController.start();
                return;
            }
        }

    }

    public final void tick() {
        if (!this.generated) {
            Logger.log("Bird.tick(), not generated");
        } else {
            if (this.lastTime == 0L) {
                this.lastTime = System.currentTimeMillis();
            }

            long deltaTime = System.currentTimeMillis() - this.lastTime;
            this.lastTime += deltaTime;
            // Completion is judged by squared projected distance, so overshooting the finish also
            // ends the session.
            if (this.wayPassedLengthSq >= this.wayLengthSq) {
                this.nest.onBirdSessionDone(this);
            } else {
                if (this.isPlane) {
                    // Gliding pauses the flap animation. Each expired glide adds to planeCycles,
                    // which limits later glides.
                    this.planeTimer -= (long) (deltaTime / Logger.timeFactor);
                    if (this.planeTimer <= 0L) {
                        ++this.planeCycles;
                        this.isPlane = false;
                    }
                } else {
                    ++this.tickCounter;
                    // animationTickCounter keeps rising by animationTickRate, so a frame advances
                    // about once every animationTickRate ticks, however much time has passed.
                    if (this.tickCounter >= this.animationTickCounter) {
                        this.animationTickCounter += this.animationTickRate;
                        this.tickAnimation();
                    }
                }

                this.soundController.tick(deltaTime);
                float deltaTimeSec = (float) deltaTime / 1000.0f;
                // Movement is time based: 50 ms at speed 100 with timeFactor 1 gives a heading
                // step of 5 units.
                float step = (deltaTimeSec * this.speed) / Logger.timeFactor;
                this.applyPosition(step);
                // Cleared so the next tickAnimation or applyPosition normalizes the heading again.
                this.step2dNormalized = false;
            }
        }
    }

    public final void updateLight() {
        // v is the stage's shared buffer. It is filled with the bird colour combined with the
        // host's ctv, then applied to body.
        float[] v = Stage.Companion.getInstance().getV();
        float[] mx = this.nest.ctv;
        ColorUtils.assign(v, ColorUtils.INSTANCE.applyColor(this.color, mx));
        this.body.setColorTransform(v);
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
