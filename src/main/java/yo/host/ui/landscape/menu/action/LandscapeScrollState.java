/*
 * Mutable scroll coordinates with orientation flags.
 */
package yo.host.ui.landscape.menu.action;

public final class LandscapeScrollState {
    public int x;
    public int y;
    public boolean vertical;
    public boolean inverted;
    public boolean middle;

    /**
     * Arguments come as y then x; vertical starts true, while inverted and middle start false.
     */
    public LandscapeScrollState(int y, int x) {
        this.y = y;
        this.x = x;
        this.vertical = true;
    }

    @Override
    public String toString() {
        // inverted is left out of the text.
        return "y=" + this.y + ", x=" + this.x + ", vertical=" + this.vertical + ", middle=" + this.middle;
    }
}
