/*
 * Preview fragment preset to preview mode, passing its name to the base constructor.
 */
package app.landscape.preview;

public class EditorPreviewFragment extends PreviewFragment {
    public EditorPreviewFragment() {
        super("EditorPreviewFragment");
        setMode(Mode.MODE_PREVIEW);
    }
}
