/*
 * Owns a list of fifteen eggs created in the constructor, each registering itself at its own
 * index. It exposes signals for found eggs, for general changes and for the active flag. Eggs call
 * addEgg when they become found, which fires eggAddedSignal with an EggEvent and then
 * changedSignal. resetEggs clears every found flag and then fires changedSignal once more.
 * findEggByPackage and countUnfound look only at eggs not yet found.
 */
package n.e.j.b.c.egg;

import java.util.ArrayList;
import java.util.Objects;

import kotlin.jvm.internal.DefaultConstructorMarker;

import rs.lib.mp.event.EventFlow;
import rs.lib.mp.event.LibEvent;

public final class EggModel {
    public static final Companion companion = new Companion(null);
    /**
     * The initial capacity matches the fifteen eggs the constructor adds.
     */
    private final ArrayList<Egg> eggs = new ArrayList<>(15);
    private boolean active;
    public boolean dirty;
    public EventFlow<LibEvent> eggAddedSignal = new EventFlow<>(false, 1, null);
    public EventFlow<LibEvent> changedSignal = new EventFlow<>(false, 1, null);
    public EventFlow<LibEvent> activeSignal = new EventFlow<>(false, 1, null);

    public EggModel() {
        // Eggs are created in index order 0 to 14 because each Egg constructor inserts itself at
        // its index. ArrayList.add throws if that index exceeds the current size.
        Egg egg = new Egg(this, 0);
        egg.setPrimaryColor(6867199);
        egg.setSecondaryColor(16777215);
        egg.setEnabled(true);
        egg.appPackage = "com.yowindow.village";
        Egg egg2 = new Egg(this, 1);
        egg2.setPrimaryColor(1858089);
        egg2.setSecondaryColor(9029510);
        egg2.setEnabled(true);
        egg2.appPackage = "com.yowindow.village";
        Egg egg3 = new Egg(this, 2);
        egg3.setPrimaryColor(2135595);
        egg3.setSecondaryColor(13421772);
        egg3.setEnabled(true);
        egg3.appPackage = "com.yowindow.seaside";
        Egg egg4 = new Egg(this, 3);
        egg4.setPrimaryColor(16745576);
        egg4.setSecondaryColor(16777215);
        egg4.setEnabled(true);
        egg4.appPackage = "com.yowindow.airport";
        Egg egg5 = new Egg(this, 4);
        egg5.setPrimaryColor(4405303);
        egg5.setSecondaryColor(8286579);
        egg5.setEnabled(true);
        egg5.appPackage = "com.yowindow.oriental";
        Egg egg6 = new Egg(this, 5);
        egg6.setPrimaryColor(6969669);
        egg6.setSecondaryColor(10654595);
        egg6.setEnabled(true);
        egg6.appPackage = "com.yowindow.valley";
        Egg egg7 = new Egg(this, 6);
        egg7.setPrimaryColor(2336717);
        egg7.setSecondaryColor(16777215);
        egg7.setEnabled(true);
        egg7.appPackage = "com.yowindow.town";
        Egg egg8 = new Egg(this, 7);
        egg8.setPrimaryColor(5335175);
        egg8.setSecondaryColor(16777215);
        egg8.setEnabled(true);
        egg8.appPackage = "com.yowindow.town";
        // Eggs at indices 8, 9 and 10 get only a package, so they stay disabled with the default
        // colors.
        Egg egg9 = new Egg(this, 8);
        egg9.appPackage = "com.yowindow.town";
        Egg egg10 = new Egg(this, 9);
        egg10.appPackage = "com.yowindow.town";
        Egg egg11 = new Egg(this, 10);
        egg11.appPackage = "com.yowindow.town";
        Egg egg12 = new Egg(this, 11);
        egg12.setPrimaryColor(14511720);
        egg12.setEnabled(true);
        egg12.setSecondaryColor(16777215);
        egg12.appPackage = "com.yowindow.americana";
        Egg egg13 = new Egg(this, 12);
        egg13.setPrimaryColor(6189187);
        egg13.setEnabled(true);
        egg13.setSecondaryColor(16777215);
        egg13.appPackage = "com.yowindow.americana";
        Egg egg14 = new Egg(this, 13);
        egg14.setPrimaryColor(6867199);
        egg14.setEnabled(true);
        egg14.setSecondaryColor(16777215);
        egg14.appPackage = "com.yowindow.station";
        Egg egg15 = new Egg(this, 14);
        egg15.setPrimaryColor(9225289);
        egg15.setEnabled(true);
        egg15.setSecondaryColor(11464290);
        egg15.appPackage = "com.yowindow.station";
    }

    /**
     * Counts eggs whose found flag is false; right after construction or resetEggs the result is
     * 15.
     */
    public final int countUnfound() {
        int size = this.eggs.size();
        int count = 0;
        for (int i = 0; i < size; i++) {
            if (!this.eggs.get(i).getFound()) {
                count++;
            }
        }
        return count;
    }

    public final Egg findEggByPackage(String packageName) {
        Egg egg = null;
        int size = this.eggs.size();
        // Scans in index order and returns the first unfound egg whose package matches. If none
        // matches, it returns the last unfound egg it saw, and null only when every egg is found.
        // For example, if only eggs 8 and 9 are unfound and neither matches, egg 9 is returned.
        for (int i = 0; i < size; i++) {
            Egg candidate = this.eggs.get(i);
            if (!candidate.getFound()) {
                egg = candidate;
                if (Objects.equals(packageName, candidate.appPackage)) {
                    return candidate;
                }
            } else {
                continue;
            }
        }
        return egg;
    }

    public final Egg getEgg(int index) {
        return this.eggs.get(index);
    }

    public final ArrayList<Egg> getEggs() {
        return this.eggs;
    }

    public final void addEgg(Egg egg) {
        // Nothing is added to the list here; this only fires eggAddedSignal with an EggEvent for
        // the egg, then changedSignal.
        this.eggAddedSignal.dispatch(new EggEvent(egg));
        this.changedSignal.dispatch(null);
    }

    public final boolean getActive() {
        return this.active;
    }

    public final void resetEggs() {
        int size = this.eggs.size();
        for (int i = 0; i < size; i++) {
            Egg egg = this.eggs.get(i);
            // Each egg that was found fires its own changedSignal; the model's changedSignal below
            // fires even if no egg was found.
            egg.setFound(false);
        }
        this.changedSignal.dispatch(null);
    }

    public final void setActive(boolean active) {
        // activeSignal fires only on an actual change.
        if (this.active == active) {
            return;
        }
        this.active = active;
        this.activeSignal.dispatch(null);
    }

    public static final class Companion {
        private Companion() {

        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
