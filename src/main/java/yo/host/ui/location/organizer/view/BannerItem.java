/*
 * List entry that holds only the ad id a banner row binds to its view.
 */
package yo.host.ui.location.organizer.view;

public final class BannerItem extends ListItem {
	private final String bannerAdId;

	public BannerItem(String bannerAdId) {
		super();
		this.bannerAdId = bannerAdId;
	}

	public final String getBannerAdId() {
		return this.bannerAdId;
	}
}
