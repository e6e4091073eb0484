package yo.host.ui.options;

/**
 * Function wrapper that refreshes the notification settings fragment when invoked. It always
 * returns null.
 */
public final class NotificationRefreshAction implements kotlin.c0.c.a {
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
