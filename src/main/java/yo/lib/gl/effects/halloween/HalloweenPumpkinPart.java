package yo.lib.gl.effects.halloween;

import java.util.ArrayList;

import app.landscape.LandscapePart;
import app.landscape.region.context.LandscapeDelta;

import rs.lib.mp.strings.RandomUtil;

/**
 * A group of three Halloween pumpkins standing at (x, y) in vector units, shown while holiday 1
 * (Halloween) is active. The middle pumpkin has identityScale; each pumpkin's scale is varied at
 * random by up to scaleRadiusPercent, and the side ones stand smaller beside it.
 */
public class HalloweenPumpkinPart extends LandscapePart {
    private static final float[] OFFSETS_X = {-45f, 0f, 40f};
    private static final float[] SCALES = {0.8f, 1f, 0.7f};

    public float x;
    public float y;
    public float scaleRadiusPercent;
    public float identityScale = 1f;
    private final ArrayList<Pumpkin> pumpkins = new ArrayList<>();
    /**
     * Tracks whether pumpkins are shown, so add and remove run only on a change of state.
     */
    private boolean contentAdded;

    public HalloweenPumpkinPart(float distance) {
        super();
        setDistance(distance);
    }

    private void addContent() {
        float vectorScale = getVectorScale();
        for (int i = 0; i < OFFSETS_X.length; i++) {
            Pumpkin pumpkin = new Pumpkin(getView());
            pumpkin.setDistance(getDistance());
            pumpkin.setWorldX((x + OFFSETS_X[i]) * vectorScale);
            pumpkin.setWorldY(y * vectorScale);
            // Random tilt between -10 and 10 degrees, converted to radians.
            pumpkin.setRotation((float) (RandomUtil.randomFloat(-10f, 10f) * Math.PI / 180));
            float variation = 1 + RandomUtil.randomFloat(-scaleRadiusPercent, scaleRadiusPercent);
            pumpkin.setScale(identityScale * SCALES[i] * variation * vectorScale);
            getContainer().addChild(pumpkin);
            pumpkins.add(pumpkin);
        }
    }

    private void removeContent() {
        for (int i = 0, n = pumpkins.size(); i < n; i++) {
            pumpkins.get(i).dispose();
        }
        pumpkins.clear();
    }

    private void updateContent() {
        boolean active = getContext().getHolidays().isActive(1);
        if (contentAdded == active) return;
        contentAdded = active;
        if (active) {
            addContent();
        } else {
            removeContent();
        }
    }

    @Override
    protected void doAttach() {
        updateContent();
    }

    @Override
    protected void doDetach() {
        if (contentAdded) {
            contentAdded = false;
            removeContent();
        }
    }

    @Override
    protected void doLandscapeContextChange(LandscapeDelta delta) {
        // The holiday can only change with the day or a full context change.
        if (delta.allChanged || delta.dayChanged) {
            updateContent();
        }
    }
}
