package yo.host.ui.landscape.menu.action;

import yo.app.AppHost;

public final class PermissionRequestEvent {
    public boolean active;
    public String[] permissions;
    public int requestCode;
    public AppHost host;
    public String tag;

    /**
     * Starts active. requestCode stays 0 and host and tag stay null until set.
     */
    public PermissionRequestEvent(String[] permissions) {
        this.permissions = permissions;
        this.active = true;
    }
}
