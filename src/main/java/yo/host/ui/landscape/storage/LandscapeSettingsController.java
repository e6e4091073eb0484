package yo.host.ui.landscape.storage;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;

import yo.host.ui.landscape.menu.action.AlertMessage;
import yo.host.ui.landscape.organizer.model.LandscapeSelection;

public final class LandscapeSettingsController {
    public static final Companion companion = new Companion(null);
    /**
     * 0 selects the title label; any other value selects the second label.
     */
    private int selectedIndex;
    /**
     * Each path that runs this callback clears it afterward, and reset and commit clear it without
     * running it.
     */
    private Function0<Unit> onComplete;
    /**
     * Copied into LandscapeSelection.selected; when false, the published selection is not marked
     * selected, though pushState still fills in its label.
     */
    public boolean hasText;
    public boolean changed;
    public boolean userChanged;
    public String title = "";

    public final rs.lib.mp.event.ObservableValue<LandscapeSelection> titleHolder = new rs.lib.mp.event.ObservableValue<>(new LandscapeSelection());
    public final rs.lib.mp.event.ObservableValue<AlertMessage> settingsHolder = new rs.lib.mp.event.ObservableValue<>(new AlertMessage(false));

    /**
     * Position 0 is the title and position 1 the localized label, matching the selectedIndex
     * values.
     */
    private final CharSequence[] buildLabels() {
        String everywhereIGo = rs.lib.mp.locale.ErrorStrings.get("Everywhere I go");
        return new CharSequence[]{title, everywhereIGo};
    }

    private final LandscapeSelection buildTitleState() {
        LandscapeSelection state = new LandscapeSelection();
        state.selected = hasText;
        if (state.selected) {
            state.label = getSelectedLabel();
        }
        return state;
    }

    private final String getSelectedLabel() {
        CharSequence[] labels = buildLabels();
        CharSequence label = selectedIndex == 0 ? labels[0] : labels[1];
        return label.toString();
    }

    /**
     * Overwrites the label from buildTitleState whether or not the selection is marked selected.
     */
    private final void pushState() {
        LandscapeSelection state = buildTitleState();
        state.label = getSelectedLabel();
        titleHolder.setValue(state);
    }

    /**
     * Disposes both observables and drops the callback without running it.
     */
    public final void reset() {
        titleHolder.dispose();
        settingsHolder.dispose();
        onComplete = null;
    }

    public final int getSelectedIndex() {
        return selectedIndex;
    }

    public final void commit() {
        pushState();
        onComplete = null;
    }

    /**
     * changed is measured against the dialog's index, and the controller index is applied right
     * away in both cases. An unlocked dialog closes and runs onComplete; a locked one stays open
     * and, if the choice differs, stores it for confirmSelection.
     */
    public final void selectItem(int index) {
        AlertMessage holder = settingsHolder.getValue();
        if (holder == null) {
            throw new IllegalStateException("Required value was null.");
        }
        changed = holder.selectedIndex != index;
        setSelectedIndex(index);
        userChanged = true;
        boolean finish = !holder.locked;
        if (finish) {
            holder.visible = false;
        }
        if (!finish && changed) {
            holder.selectedIndex = index;
        }
        settingsHolder.setValue(holder);
        if (finish) {
            Function0<Unit> callback = onComplete;
            if (callback != null) {
                callback.invoke();
                onComplete = null;
            }
        }
    }

    /**
     * Applies the index held by the dialog, hides the dialog and runs onComplete; here changed
     * compares against the controller's current index.
     */
    public final void confirmSelection() {
        AlertMessage holder = settingsHolder.getValue();
        if (holder == null) {
            throw new IllegalStateException("Required value was null.");
        }
        int index = holder.selectedIndex;
        holder.visible = false;
        settingsHolder.setValue(holder);
        changed = selectedIndex != index;
        setSelectedIndex(index);
        Function0<Unit> callback = onComplete;
        if (callback != null) {
            callback.invoke();
            onComplete = null;
        }
    }

    /**
     * Fresh dialog state, unlocked and preselected with the current index, so picking an item
     * closes it at once.
     */
    public final void startCreate() {
        AlertMessage settings = new AlertMessage();
        settings.visible = true;
        settings.locked = false;
        settings.selectedIndex = selectedIndex;
        settings.labels = buildLabels();
        settingsHolder.setValue(settings);
    }

    public final void refresh() {
        pushState();
    }

    /**
     * Every call republishes titleHolder, even when the value is unchanged.
     */
    public final void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
        pushState();
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
