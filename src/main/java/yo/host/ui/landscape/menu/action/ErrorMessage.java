/*
 * Error message text paired with a persistent flag, both set at construction.
 */
package yo.host.ui.landscape.menu.action;

public final class ErrorMessage {
    public String message;
    public boolean persistent;

    public ErrorMessage(String message, boolean persistent) {
        this.message = message;
        this.persistent = persistent;
    }
}
