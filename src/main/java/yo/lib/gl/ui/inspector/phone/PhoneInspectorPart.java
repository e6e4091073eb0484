package yo.lib.gl.ui.inspector.phone;

import rs.lib.mp.display.DisplayObject;

/**
 * One row of the phone inspector. The inspector attaches the part to itself (the part builds its
 * view then), asks for the view to lay it out, and calls update when the weather or time changes
 * and onSchemeChange when the text colors change.
 */
public abstract class PhoneInspectorPart {
    protected PhoneInspector myHost;

    public final PhoneInspector getHost() {
        return this.myHost;
    }

    public final void attach(PhoneInspector host) {
        this.myHost = host;
        doAttach();
    }

    public final void detach() {
        doDetach();
    }

    public void doAttach() {
    }

    public void doDetach() {
    }

    public abstract DisplayObject getView();

    public void onSchemeChange() {
    }

    public void update() {
    }
}
