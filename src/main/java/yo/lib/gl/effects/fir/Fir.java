package yo.lib.gl.effects.fir;

import java.util.ArrayList;

import app.landscape.region.context.LandscapeLighting;
import app.scenery.pine.TreeBranch;

import rs.lib.mp.Logger;
import rs.lib.mp.color.ColorTransformUtil;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;
import rs.lib.mp.gl.ScaleTransform;
import rs.lib.mp.strings.MathUtil;
import rs.lib.mp.time.Timer;

/**
 * A fir tree of the landscape art swaying in the wind: every child of its container except the
 * "trunk" and the "lights" is a branch rocking around its own pivot, more and faster in stronger
 * wind; calm air (below 2 m/s) keeps it still. Snow on the branches ("snow_mc") is tinted only
 * with the winter texture; the "lights" child glows at night.
 */
public class Fir {
    private static final float MIN_WIND = 2f;

    private final DisplayObjectContainer container;
    private final ScaleTransform projector;
    private final boolean useWinterTexture;
    private final LandscapeLighting sky;
    private final ArrayList<TreeBranch> branches = new ArrayList<>();
    private final DisplayObject lights;
    private final float[] identity = ColorTransformUtil.INSTANCE.create();
    private final Timer timer = new Timer((long) (33.333332f * Logger.timeScale));
    private float windSpeedMs;
    private float amplitude;
    private float speed;
    private boolean isPlay;

    private final LibEventListener<LibEvent> onTimer = new LibEventListener<LibEvent>() {
        @Override
        public void onEvent(LibEvent e) {
            sway();
        }
    };

    public Fir(DisplayObjectContainer container, ScaleTransform projector, boolean useWinterTexture, LandscapeLighting sky) {
        this.container = container;
        this.projector = projector;
        this.useWinterTexture = useWinterTexture;
        this.sky = sky;
        DisplayObject lightsChild = null;
        if (container != null) {
            for (int i = 0, n = container.getChildren().size(); i < n; i++) {
                DisplayObject child = container.getChildAt(i);
                if ("lights".equals(child.name)) {
                    lightsChild = child;
                    continue;
                }
                if ("trunk".equals(child.name)) continue;
                TreeBranch branch = new TreeBranch(child);
                // Random starting phases keep branches from swinging in step.
                branch.angle = (float) (Math.random() * Math.PI * 2);
                branches.add(branch);
            }
        }
        lights = lightsChild;
        timer.onTick.add(onTimer);
    }

    public final void setWindSpeedMs(float value) {
        windSpeedMs = value;
        float wind = Math.abs(value);
        // Amplitude grows from 0 at 2 m/s to 4 degrees at 15 m/s; the swing speeds up too.
        amplitude = (float) (MathUtil.map(wind, MIN_WIND, 15f, 0f, 4f) * Math.PI / 180);
        speed = MathUtil.map(wind, MIN_WIND, 15f, 1f, 3f);
        validateTimer();
    }

    public final void setPlay(boolean value) {
        isPlay = value;
        validateTimer();
    }

    public final void updateLight(float[] light, float[] snow, float[] lightColor, boolean isNight) {
        float[] snowCt = useWinterTexture ? snow : identity;
        for (int i = 0, n = branches.size(); i < n; i++) {
            branches.get(i).applyColorTransform(light, snowCt);
        }
        if (lights != null) {
            lights.setVisible(isNight);
            if (isNight) lights.setColorTransform(lightColor);
        }
    }

    public final void dispose() {
        timer.stop();
        timer.onTick.remove(onTimer);
        for (int i = 0, n = branches.size(); i < n; i++) {
            branches.get(i).setAngle(0);
        }
        branches.clear();
    }

    private void validateTimer() {
        timer.setRunning(isPlay && Math.abs(windSpeedMs) >= MIN_WIND && !branches.isEmpty());
    }

    private void sway() {
        // Phase step in radians per tick.
        float step = (float) (speed * 3 * Math.PI / 180);
        for (int i = 0, n = branches.size(); i < n; i++) {
            TreeBranch branch = branches.get(i);
            branch.angle += step;
            branch.setAngle((float) (Math.sin(branch.angle) * amplitude));
        }
    }
}
