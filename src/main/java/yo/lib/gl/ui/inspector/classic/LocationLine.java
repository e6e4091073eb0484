/*
 * Shows the name from the moment model's location info as a label in the classic inspector.
 * doAttach builds the label and subscribes to location changes, and doDetach unsubscribes. A
 * change posts a LocationLineCallback for this line to the label's thread controller, while update
 * calls refresh directly.
 */
package yo.lib.gl.ui.inspector.classic;

import app.core.render.text.TextLabel;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;
import yo.lib.mp.model.location.LocationInfo;

/**
 * Inspector line with the name of the inspected location; it refreshes when the location
 * changes.
 */
public class LocationLine extends TabletInspectorLine {
    private TextLabel myTxt;

    private final LibEventListener<LibEvent> onLocationChange = new LibEventListener<LibEvent>() {
        @Override
        public void onEvent(LibEvent event) {
            // The label's thread controller is used, so the label must exist before the first
            // change arrives; doAttach creates it before it subscribes.
            LocationLine.this.myTxt.getThreadController().post(new LocationLineCallback(LocationLine.this));
        }
    };

    private void updateColor() {
        this.myTxt.setColor(this.myHost.getTextColor());
        this.myTxt.setAlpha(this.myHost.getTextAlpha());
    }

    @Override
    public void doAttach() {
        // The label is built only on the first attach; a later attach reuses it.
        if (this.myTxt == null) {
            this.myTxt = new TextLabel(this.myHost.fontStyle);
            this.myTxt.alignment = 0;
        }
        // Each attach adds this listener and each detach removes it, so attach and detach calls
        // are expected in pairs.
        this.myHost.getMomentModel().location.onChange.add(this.onLocationChange);
    }

    @Override
    public void doDetach() {
        this.myHost.getMomentModel().location.onChange.remove(this.onLocationChange);
    }

    @Override
    public DisplayObject getView() {
        return this.myTxt;
    }

    @Override
    public void onSchemeChange() {
        updateColor();
    }

    /**
     * Shows the location name, or nothing while the location has no info.
     */
    public void refresh() {
        if (!isAttached()) return;
        LocationInfo info = this.myHost.getMomentModel().location.getInfo();
        String name = info == null ? null : info.getName();
        this.myTxt.setText(name == null ? "" : name);
        // The colour and alpha are applied again after every text change, not only when
        // onSchemeChange runs.
        updateColor();
    }

    @Override
    public void update() {
        refresh();
    }
}
