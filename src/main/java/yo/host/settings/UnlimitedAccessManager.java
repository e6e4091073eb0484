/*
 * Tracks whether unlimited access is active and answers license questions from it, the license
 * type and the configured store vendor. updateUnlimited takes the value from
 * DebugConfig.licenseOverride or, when a BillingState exists, from its runner's readiness, and
 * dispatches changed only when the value flips. startListening subscribes to Options changes and
 * runs one update. Trial checks use the first-launch time that recordFirstLaunch stores in
 * LaunchPrefs.
 */
package yo.host.settings;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import rs.lib.mp.time.Clock;
import rs.lib.mp.event.EventFlow;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;

import app.session.AppGlobals;
import app.session.Config;
import yo.host.billing.BillingState;
import yo.host.settings.prefs.LaunchPrefs;
import yo.lib.model.repository.Options;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.LocationManager;

public final class UnlimitedAccessManager extends Config {
	public static final Companion Companion = new Companion(null);

	/**
	 * onChange refers to the same EventFlow as changed, so listeners on either receive the same
	 * dispatches.
	 */
	public EventFlow<Object> changed = new EventFlow<Object>(false, 1, null);

	public EventFlow<Object> onChange = changed;

	private boolean unlimited;

	private DebugConfig.LicenseType licenseType = DebugConfig.LicenseType.FREE;

	/**
	 * Dispatches changed after every Options change. When the unlimited value also flips, one
	 * Options change produces two dispatches.
	 */
	private final LibEventListener<LibEvent> optionsListener = new LibEventListener<LibEvent>() {
		@Override
		public void onEvent(LibEvent e) {

			UnlimitedAccessManager.this.updateUnlimited();
			UnlimitedAccessManager.this.changed.dispatch(null);
		}
	};

	private final long daysSinceFirstLaunch() {
		long firstLaunchTime = LaunchPrefs.getFirstLaunchTime();
		// A stored time of 0 means no first launch was recorded; -1 makes isInTrialPeriod report
		// no trial.
		if (firstLaunchTime == 0) return -1;
		long now = Clock.now();
		return Clock.diff(now, firstLaunchTime);
	}

	public final boolean isLocationDataOutdated() {
		// The selected location id is resolved first, and isSeasonDay is checked at that
		// location's local time, with its time offset applied.
		LocationManager locationManager = AppGlobals.instance.getLocation();
		LocationInfo info = LocationInfoCollection.requireInfo(locationManager.resolveId(locationManager.getSelectedLocationId()));
		boolean outdated = info.isSeasonDay(Clock.getLocalTime(info.getTimeOffset()), 4);
		return outdated;
	}

	public final int getStatus() {
		getUnlimited();
		return -1;
	}

	public final boolean isLimited() {
		return !getUnlimited();
	}

	public final boolean isFreeStoreVersion() {
		// True only for the free license type on one of the three listed store vendors.
		return this.licenseType == DebugConfig.LicenseType.FREE && (PurchaseConfig.store == DebugConfig.StoreVendor.PLAY_STORE || PurchaseConfig.store == DebugConfig.StoreVendor.BETA || PurchaseConfig.store == DebugConfig.StoreVendor.HUAWEI);
	}

	public final boolean isInTrialPeriod() {
		// Example: days 0 through 7 give 7 - days >= 0, so true; day 8 gives -1, so false.
		long days = daysSinceFirstLaunch();
		if (days < 0) {
			return false;
		}
		// Trial lasts 7 days from the first launch
		return 7 - days >= 0;
	}

	public boolean getUnlimited() {
		return this.unlimited;
	}

	public final boolean isUnlimited() {
		return getUnlimited();
	}

	/** The free edition (no paid license type); unlimited access may still be bought. */
	public final boolean isFree() {
		return this.licenseType == DebugConfig.LicenseType.FREE;
	}

	public final boolean isLicensed() {
		// Licensed means either a non-free license type or active unlimited access.
		return !isFree() || getUnlimited();
	}

	public final boolean isSubscribed() {
		return DebugConfig.isSubscriptionEnabled() && getUnlimited();
	}

	public final boolean isAdsAllowed() {
		return isFree();
	}

	public final boolean isAdFree() {
		return getUnlimited();
	}

	public final void recordFirstLaunch() {
		LaunchPrefs.setFirstLaunchTime(Clock.now());
	}

	public final void setLicenseType(DebugConfig.LicenseType licenseType) {
		Intrinsics.checkNotNullParameter(licenseType, "<set-?>");
		this.licenseType = licenseType;
	}

	/**
	 * Only stores the value; updateUnlimited is the caller that also dispatches the change.
	 */
	protected void setUnlimited(boolean unlimited) {
		this.unlimited = unlimited;
	}

	public final void startListening() {
		Options.getRead().onChange.add(this.optionsListener);
		updateUnlimited();
	}

	public final void updateUnlimited() {
		// The override forces unlimited regardless of billing state.
		boolean unlimited = DebugConfig.licenseOverride == DebugConfig.LicenseType.UNLIMITED;
		// Without store billing (no billing state made) nothing is bought.
		if (!unlimited && BillingState.getInstance() != null) {
			unlimited = BillingState.getInstance().getRunner().isReady();
		}
		// An unchanged value returns without dispatching, so repeated updates stay silent.
		if (getUnlimited() == unlimited) {
			return;
		}
		setUnlimited(unlimited);
		this.changed.dispatch(null);
	}
	public static final class Companion {

		private Companion() {
		}

		public Companion(DefaultConstructorMarker marker) {
			this();
		}
	}
}
