/*
 * Preview fragment preset to horizon-level mode, passing its name to the base constructor.
 */
package app.landscape.preview;

public class HorizonLevelFragment extends PreviewFragment {
    public HorizonLevelFragment() {
        super("HorizonLevelFragment");
        setMode(Mode.MODE_HORIZON_LEVEL);
    }
}
