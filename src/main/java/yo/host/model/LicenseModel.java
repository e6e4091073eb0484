package yo.host.model;

import rs.lib.mp.event.EventFlow;
import rs.lib.mp.event.LibEvent;
import yo.host.settings.DebugConfig;

/**
 * The app's license as the screens see it: FREE or UNLIMITED ({@link #getState}), and whether
 * the edition shows ads. The state follows the unlimited-access check (purchase or debug
 * override) through {@link #setUnlimited}; {@link #onChange} fires on each change after
 * {@link #start}.
 */
public final class LicenseModel {
    public final EventFlow<LibEvent> onChange = new EventFlow<>();

    private DebugConfig.LicenseType state = DebugConfig.LicenseType.FREE;
    private boolean started;

    public void start() {
        started = true;
    }

    public DebugConfig.LicenseType getState() {
        return state;
    }

    public boolean isUnlimited() {
        return state == DebugConfig.LicenseType.UNLIMITED;
    }

    public void setUnlimited(boolean value) {
        DebugConfig.LicenseType newState = value ? DebugConfig.LicenseType.UNLIMITED : DebugConfig.LicenseType.FREE;
        if (state == newState) {
            return;
        }
        state = newState;
        if (started) {
            onChange.dispatch(new LibEvent(LibEvent.CHANGE));
        }
    }

    /** The free edition shows ads; paid editions never do. */
    public boolean isAdsAllowed() {
        return DebugConfig.edition == DebugConfig.Edition.FREE;
    }

    /** The store sells unlimited access as a subscription. */
    public boolean isSubscription() {
        return DebugConfig.isSubscriptionEnabled();
    }

    /** Unlimited access comes from a store subscription (where the store has subscriptions). */
    public boolean isSubscriptionPowered() {
        return DebugConfig.isSubscriptionEnabled() && isUnlimited();
    }

    /** Store offers (sales, discounts) are on: the store bills in-app and access is not bought yet. */
    public boolean isEnabled() {
        return DebugConfig.isBillingSupported() && !isUnlimited();
    }
}
