/*
 * Request for a set of permissions, active from construction. The request code, host, tag, texts,
 * rationale and callback keep Java defaults until assigned.
 */
package yo.host.ui.landscape.menu.action;

import yo.host.Host;
import yo.app.PermissionCallback;

public final class PermissionRequestEvent {
    public boolean active;
    public String[] permissions;
    public int requestCode;
    public Host host;
    public String tag;
    public String title;
    public String message;
    public boolean showRationale;
    public String rationaleMessage;
    public PermissionCallback callback;

    public PermissionRequestEvent(String[] permissions) {
        this.permissions = permissions;
        this.active = true;
    }
}
