/*
 * Holds what an action mode shows: whether it has started, which actions are present as MenuFlags
 * bits, and titles and enabled states keyed by action id. Readers go through getTitle and
 * isEnabled, which fall back to the built-in title, or to disabled, for ids missing from the maps.
 */
package yo.host.ui.landscape.menu.action;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.jvm.internal.DefaultConstructorMarker;

import rs.lib.mp.locale.ErrorStrings;

/**
 * Action mode state: started flag, menu flags and per-action titles and enabled states.
 */
public final class ActionModeState {
    public static final Companion Companion = new Companion(null);
    public MenuFlags actions;
    public boolean started;
    /**
     * Insertion-ordered maps that the getters return directly, so callers fill them in place.
     */
    private final Map<Integer, String> titles;
    private final Map<Integer, Boolean> enabledStates;

    public ActionModeState(boolean started) {
        this.started = started;
        this.actions = new MenuFlags(0);
        this.titles = new LinkedHashMap();
        this.enabledStates = new LinkedHashMap();
    }

    public final Map<Integer, String> getTitles() {
        return this.titles;
    }

    public final Map<Integer, Boolean> getEnabledStates() {
        return this.enabledStates;
    }

    public final String getTitle(int i) {
        String title = this.titles.get(i);
        // An id without a stored title falls back to titleFor; for example, getTitle(16) gives the
        // Share string unless 16 was put in titles.
        return title == null ? Companion.titleFor(i) : title;
    }

    public final boolean isEnabled(int i) {
        Boolean bool = this.enabledStates.get(i);
        // Absent ids count as disabled, so an action must be set to true explicitly to be enabled.
        return bool == null ? false : bool.booleanValue();
    }

    @Override
    public String toString() {
        String format = String.format("ActionModeState: started=" + this.started + ", " + this.actions);
        return format;
    }

    public ActionModeState(int menuFlags) {
        // Marks the mode started and sets the flags; for example, ActionModeState(0x11) holds the
        // actions with ids 1 and 16.
        this(true);
        this.actions = new MenuFlags(menuFlags);
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Ids are single bits four positions apart, from 1 up to 1<<28, so they match MenuFlags
         * bits. A combined value such as 17 matches no branch and returns Unknown.
         */
        public final String titleFor(int actionId) {
            if (actionId == 1) {
                return ErrorStrings.get("Properties");
            }
            if (actionId == 16) {
                return ErrorStrings.get("Share");
            }
            if (actionId == 256) {
                return ErrorStrings.get("Comments");
            }
            if (actionId == 4096) {
                return ErrorStrings.get("Delete");
            }
            if (actionId == 65536) {
                return ErrorStrings.get("Pan and Crop");
            }
            if (actionId == 1048576) {
                return ErrorStrings.get("Horizon Level");
            }
            if (actionId == 16777216) {
                return ErrorStrings.get("Sky edge");
            }
            return actionId != 268435456 ? "Unknown" : ErrorStrings.get("Erase the sky");
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
