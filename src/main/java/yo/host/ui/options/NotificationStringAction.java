/*
 * Wraps a call that hands a stored string to the notification settings fragment's applyText, as a
 * no-argument Kotlin callback.
 */
package yo.host.ui.options;

public final class NotificationStringAction implements kotlin.jvm.functions.Function0 {
    public final NotificationSettingsActivity.SettingsFragment notificationHost;
    public final String text;

    public NotificationStringAction(NotificationSettingsActivity.SettingsFragment fragment, String text) {
        this.notificationHost = fragment;
        this.text = text;
    }

    @Override
    public final Object invoke() {
        this.notificationHost.applyText(this.text);
        return null;
    }
}
