package app.landscape.parts.settings;

import rs.lib.mp.event.EventFlow;
import rs.lib.mp.event.LibEvent;

/**
 * Settings of a landscape part that a user may switch: the part's light, on or off, and the
 * event sent when it is switched.
 */
public final class PartSettings {
    private final Model model = new Model();

    public final Model getModel() {
        return this.model;
    }

    public static final class Model {
        public final Light light = new Light();
    }

    public static final class Light {
        public boolean on;
        public final EventFlow<LibEvent> onSwitch = new EventFlow<>(false);
    }
}
