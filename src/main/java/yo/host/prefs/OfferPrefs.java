/*
 * Keeps offer, feature-seen and rate-prompt state as flat keys at the root of the Options JSON,
 * reached through the single instance. Each setter writes through the write Options and then
 * invalidates it, and each getter reads with a default. shouldShowRate combines the stored
 * rate-seen time with the HostPrefs launch time to decide whether a year has passed.
 */
package yo.host.prefs;

import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;
import lib.android.json.JsonUtil;
import rs.lib.mp.time.Clock;
import yo.lib.model.repository.Options;

public final class OfferPrefs {
	public static final OfferPrefs instance;

	static {
		instance = new OfferPrefs();
	}

	private OfferPrefs() {}

	/**
	 * write selects which Options (read or write) supplies the root JSON; the not-null check
	 * throws if that JSON is missing.
	 */
	private JSONObject getJson2(boolean write) {
		JSONObject json = Options.geti(write).getJson();
		Intrinsics.checkNotNullExpressionValue(json, "geti(write).json");
		return json;
	}

	public static boolean isRandomLandscapeOfferSeen() {
		return JsonUtil.getBoolean(instance.getJson2(false), "randomLandscapeOfferSeen", false);
	}

	public static void setRandomLandscapeOfferSeen(boolean random) {
		JsonUtil.setBoolean(instance.getJson2(true), "randomLandscapeOfferSeen", random);
		Options.getWrite().invalidate();
	}

	public static long getLastSaleDate() {
		// The date is kept as a string: Clock.formatTime writes it and Clock.parseTime reads it
		// back here.
		return Clock.parseTime(JsonUtil.getString(instance.getJson2(false), "lastSaleDate"));
	}

	public static void setLastSaleDate(long moment) {
		String date = Clock.formatTime(moment);
		JsonUtil.setString(instance.getJson2(true), "lastSaleDate", date);
		Options.getWrite().invalidate();
	}

	public static boolean isFeatureSeen(String id) {
		if (id == null) {
			throw new RuntimeException("featureId is null");
		}

		// Each flag is stored as "featureSeen_" plus the id, so id "map" reads key
		// "featureSeen_map", which stays false until markFeatureSeen runs.
		return JsonUtil.getBoolean(instance.getJson2(false), Intrinsics.stringPlus("featureSeen_", id), false);
	}

	public static void markFeatureSeen(String id) {
		if (id == null) {
			throw new RuntimeException("featureId is null");
		}

		JsonUtil.setBoolean(instance.getJson2(true), Intrinsics.stringPlus("featureSeen_", id), true);
		Options.getWrite().invalidate();
	}


	/**
	 * Launch delta used when none is stored: 10 for "photoLandscape", 2 for every other id.
	 */
	private long getOfferDefaultDelta(String offerId) {
		if(Intrinsics.areEqual(offerId, "photoLandscape")) {
			return 10;
		}
		return 2;
	}
	public static long getOfferLaunchDelta(String id) {
		Intrinsics.checkNotNullParameter(id, "id");
		// The key is the id plus "OfferLaunchDelta", for example "photoLandscapeOfferLaunchDelta";
		// with nothing stored it returns 10 for that id.
		return JsonUtil.getLong(instance.getJson2(false), Intrinsics.stringPlus(id,"OfferLaunchDelta"), instance.getOfferDefaultDelta(id));
	}

	public static void setOfferLaunchDelta(String id, long delta) {
		Intrinsics.checkNotNullParameter(id, "id");
		JsonUtil.setLong(instance.getJson2(true), Intrinsics.stringPlus(id,"OfferLaunchDelta"), delta);
		Options.getWrite().invalidate();
	}

	public static long getOfferLaunchCount(String id) {
		Intrinsics.checkNotNullParameter(id, "id");
		return JsonUtil.getLong(instance.getJson2(false), Intrinsics.stringPlus(id,"OfferLaunchCount"), instance.getOfferDefaultDelta(id));
	}

	public static void resetOffer(String id) {
		Intrinsics.checkNotNullParameter(id, "id");
		// Restores the default delta and zeroes the count; each setter invalidates Options on its
		// own.
		OfferPrefs.setOfferLaunchDelta(id, instance.getOfferDefaultDelta(id));
		OfferPrefs.setOfferLaunchCount(id, 0L);
	}

	public static void setOfferLaunchCount(String id, long count) {
		Intrinsics.checkNotNullParameter(id, "id");
		JsonUtil.setLong(instance.getJson2(true), Intrinsics.stringPlus(id,"OfferLaunchCount"), count);
		Options.getWrite().invalidate();
	}

	private long getRateSeenGmt() {
		return Clock.parseTime(JsonUtil.getString(this.getJson2(false), "rateSeenGmt", null));
	}
	
	public static boolean shouldShowRate() {
		long gmt = OfferPrefs.instance.getRateSeenGmt();
		
		if (Clock.isUndefined(gmt)) {
			// no rate-seen time stored yet, fall back to the launch time
			gmt = HostPrefs.getLaunchTime();
		}
		
		// Neither a rate-seen time nor a launch time is known, so the prompt is allowed at once.
		if (Clock.isUndefined(gmt)) {
			return true;
		}
		
		// one year in milliseconds
		return gmt + 31536000000L < Clock.now();
	}
	
	
	/**
	 * An instance method, so callers go through OfferPrefs.instance; it stores the current time,
	 * which makes shouldShowRate return false for the next year.
	 */
	public void markRateSeen() {
		String date = Clock.formatTime(Clock.now());
		JsonUtil.setString(this.getJson2(true), "rateSeenGmt", date);
		Options.getWrite().invalidate();
	}
}
