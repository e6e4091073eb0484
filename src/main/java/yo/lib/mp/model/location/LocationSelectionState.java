/*
 * Groups flags describing which location lists are chosen. Only all has a getter, and toString
 * prints each flag on its own line.
 */
package yo.lib.mp.model.location;

import kotlin.text.StringsKt;

public final class LocationSelectionState {
    public boolean home;
    private boolean all;
    private boolean selection;
    private boolean lastGeoLocation;
    private boolean recents;

    public final boolean getAll() {
        return this.all;
    }

    public final void setAll(boolean value) {
        this.all = value;
    }

    public final void setLastGeoLocation(boolean value) {
        this.lastGeoLocation = value;
    }

    public final void setRecents(boolean value) {
        this.recents = value;
    }

    public final void setSelection(boolean value) {
        this.selection = value;
    }

    @Override
    public String toString() {
        // trimIndent removes the first and last blank lines and the shared indentation, giving
        // lines such as 'all=false' with no leading spaces.
        return StringsKt.trimIndent("\n            all=" + this.all + "\n            selection=" + this.selection + "\n            lastGeoLocation=" + this.lastGeoLocation + "\n            home=" + this.home + "\n            recents=" + this.recents + "\n            ");
    }
}
