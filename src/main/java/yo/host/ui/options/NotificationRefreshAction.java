/*
 * Wraps a call to the notification settings fragment's refresh as a no-argument Kotlin callback
 * that returns null.
 */
package yo.host.ui.options;

public final class NotificationRefreshAction implements kotlin.jvm.functions.Function0 {
    public final NotificationSettingsActivity.SettingsFragment notificationHost;

    public NotificationRefreshAction(NotificationSettingsActivity.SettingsFragment fragment) {
        this.notificationHost = fragment;
    }

    @Override
    public final Object invoke() {
        this.notificationHost.refresh();
        return null;
    }
}
