/*
 * View holder for banner rows that passes each bound banner to a shared native banner controller.
 * bind casts the item to BannerItem, keeps its ad id and asks the controller to bind that id into
 * the row view; stop later tells the controller to stop the same id. The holder is enabled on
 * construction, keeps its checked flag only as a field, and throws if asked to drag.
 */
package yo.host.ui.location.organizer.view;

import android.view.View;

import rs.lib.mp.Logger;

import yo.app.view.ads.NativeBannerViewController;

public final class BannerItemViewHolder extends OrganizerViewHolder<ListItem> {
	public static final Companion companion = new Companion();
	/**
	 * Static, so this one switch turns the debug log on or off for every banner holder at once.
	 */
	private static boolean logEnabled = true;
	private boolean checked;
	private String bannerAdId;
	private final NativeBannerViewController bannerViewController;

	public BannerItemViewHolder(View itemView, NativeBannerViewController bannerViewController) {
		super(itemView);
		this.bannerViewController = bannerViewController;
		this.enabled = true;
	}

	private final void logMessage(String str) {
		if (logEnabled) {
			Logger.debug("BannerItemViewHolder", this + " : " + str);
		}
	}

	@Override 
	public void bind(int position, ListItem item) {
		// An item that is not a BannerItem fails here with ClassCastException.
		bindBannerItem(position, (BannerItem) item);
	}

	@Override 
	public boolean isChecked() {
		return this.checked;
	}

	@Override 
	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	@Override 
	public void setDragging(boolean dragging) {
		// Throws, so this holder must never get drag or swipe movement; with checked and swipeable
		// left false, the touch callback gives it no movement flags.
		throw new IllegalStateException("Not available");
	}

	public final void bindBannerItem(int position, BannerItem bannerItem) {
		String adId = bannerItem.getBannerAdId();
		// A banner item without an ad id is a hard error rather than an empty row.
		if (adId == null) {
			throw new IllegalStateException("Required value was null.");
		}
		// Kept so that stop can name the same ad this view was last bound to.
		this.bannerAdId = adId;
		NativeBannerViewController nativeBannerViewController = this.bannerViewController;
		View view = this.itemView;
		nativeBannerViewController.bindView(adId, view);
	}

	public final void stop() {
		logMessage("stop");
		NativeBannerViewController nativeBannerViewController = this.bannerViewController;
		String currentAdId = this.bannerAdId;
		nativeBannerViewController.stop(currentAdId);
	}

	public static final class Companion {
		private Companion() {
		}
	}
}
