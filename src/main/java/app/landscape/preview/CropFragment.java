/*
 * Preview fragment fixed to crop mode, adding nothing to its base behavior.
 */
package app.landscape.preview;

public final class CropFragment extends PreviewFragment {

    public CropFragment() {
        super("CropFragment");
        setMode(Mode.MODE_CROP);
    }
}
