/*
 * Configures the header's menu button and reacts when it is added to the stage and when it is
 * clicked. layout() must run before either listener fires or dispose is called, since it fetches
 * the button from the header layout and attaches both listeners; dispose then clears the button.
 * On stage addition the button's alpha skin starts animating if the license is enabled,
 * notifications and sound are on, a discount exists and its sale tag is not yet seen. A click
 * stops that animation and defers opening the overflow menu.
 */
package yo.app.hud;

import lib.android.AndroidApp;
import app.ui.button.AlphaSkin;
import app.ui.button.ButtonWidget;
import rs.lib.mp.Flags;
import rs.lib.mp.Logger;
import rs.lib.mp.display.TextureAtlas;
import rs.lib.mp.display.TextureSprite;
import rs.lib.mp.event.LibEventListener;
import app.core.textures.CoreView;
import yo.activity.MainFragment;
import yo.host.Host;
import yo.host.remoteconfig.RemoteConfigController;
import yo.host.settings.DebugConfig;
import yo.host.prefs.HostPrefs;
import yo.host.prefs.OfferPrefs;

public class MenuButtonController {
	private HeaderController host;
	private boolean disposed;
	private ButtonWidget menuButton;
	private LibEventListener addedToStageListener = new LibEventListener() {

		@Override
		public void onEvent(Object e) {
			// Removes itself first, so the animation check runs only on the first addition to the
			// stage.
			menuButton.getOnAddedToStage().remove(addedToStageListener);
			RemoteConfigController remote = Host.getInstance().getWidgetPreferences();
			// True only when a discount exists and its sale tag was already seen; with no discount
			// it is false.
			boolean showDiscount = remote.hasDiscount() ? OfferPrefs.isFeatureSeen(remote.getDiscountSaleTag()) : false;
			boolean showSale = Host.getInstance().getModel().getLicenseModel().isEnabled()
					&& HostPrefs.isNotificationsEnabled()
					&& HostPrefs.isSoundEnabled()
					&& remote.hasDiscount()
					&& !showDiscount;
			if (showSale) {
				AlphaSkin skin = (AlphaSkin)menuButton.getDefaultSkin();
				skin.startAnimation();
			}
		}
	};

	private LibEventListener skinListener = new LibEventListener() {
		@Override
		public void onEvent(Object e) {
			AlphaSkin skin = (AlphaSkin)menuButton.getDefaultSkin();
			if (skin.isAnimating()) {
				skin.stopAnimation();
			}
			// The menu opens on a deferred post rather than inside the click handler, so doUpdate
			// rechecks disposed because dispose may run in between.
			AndroidApp.getInstance().threadController.postDeferred(new kotlin.jvm.functions.Function0<kotlin.Unit>() {
				@Override
				public kotlin.Unit invoke() {
					return update();
				}
			});
		}

		private kotlin.Unit doUpdate()
		{
			if (disposed) {
				return null;
			}
			MainFragment m = (MainFragment) host.getApp().getFragment();
			if (m == null) {
				// A missing fragment is raised as an error whose message includes the app's
				// disposing flag.
				throw new IllegalStateException("fragment is null, app.isDisposing()=" + host.getApp().isDisposingFlag());
			}

			m.getOverflowMenuController().open();

			RemoteConfigController remote = Host.getInstance().getWidgetPreferences();
			String saleTag = remote.getDiscountSaleTag();
			Host.getInstance().getModel();
			// Only debug builds mark an unseen discount tag as seen when the menu opens.
			boolean animate = DebugConfig.isDebug() && remote.hasDiscount() && !OfferPrefs.isFeatureSeen(saleTag);
			if (animate) {
				OfferPrefs.markFeatureSeen(saleTag);
			}
			return null;
		}

		public kotlin.Unit update() {
			doUpdate();
			return null;
		}
	};

	public MenuButtonController(HeaderController heade) {
		this.host = heade;
	}

	public void dispose() {
		this.disposed = true;
		// The skin is stopped only while the button is on a stage; a failure there is rethrown in
		// debug builds and logged otherwise.
		if (menuButton.getStage() != null) {
			AlphaSkin skin = (AlphaSkin)menuButton.getDefaultSkin();
			if (skin.isAnimating()) {
				try {
					skin.stopAnimation();
				} catch (Exception e) {
					String msg = "Unexpected crash, cause...\n" + Logger.stackTraceOf(e);
					if (Flags.debug) {
						throw new RuntimeException(msg);
					}
					rs.lib.mp.Logger.error(msg);
				}
			}
		}
		menuButton.clickSignal.remove(skinListener);
		menuButton.getOnAddedToStage().remove(addedToStageListener);
		// Cleared last, so dispose must be called once and only after layout().
		menuButton = null;
	}

	public void layout() {
		float scale = this.host.getApp().getView().landscapeHost.getStage().getUiManager().scale;
		TextureAtlas atlas = CoreView.getThreadInstance().uiAtlas;

		this.menuButton = host.getLayout().menuButton;
		// Role 2 hides the button, but it is still configured and wired.
		if (host.getApp().getRole() == 2) {
			menuButton.setVisible(false);
		}
		// Horizontal padding is the header margin times the UI scale, for example margin 8 at
		// scale 2 gives 16.
		menuButton.setPaddingLeft(this.host.margin*scale);
		menuButton.setPaddingRight(this.host.margin*scale);
		menuButton.setWidth(host.getLayout().width);
		menuButton.setContent(new TextureSprite(atlas.getTextureRegion("ic_more_vert_white_24dp")));
		menuButton.setAlphaKey("alpha");
		menuButton.clickSignal.add(skinListener);
		menuButton.getOnAddedToStage().add(addedToStageListener);
	}
}
