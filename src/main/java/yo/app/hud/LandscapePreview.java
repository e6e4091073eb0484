/*
 * An overlay for previewing a landscape, with a title and Select and Cancel buttons, visible while
 * the landscape context's previewEnabled flag is set. Visibility is re-evaluated on every
 * landscape switch and whenever the overlay is added to the stage. Select stores the previewed
 * landscape in the current location's info on the app thread and then clears the flag on the
 * host's thread. Cancel clears the flag at once and reopens the landscape saved for the current
 * location.
 */
package yo.app.hud;

import lib.android.AndroidApp;
import app.ui.button.ButtonWidget;
import lib.android.ui.widget.Container;
import lib.android.ui.widget.layout.BoxLayout;
import lib.base.ui.control.layout.Layout;
import lib.android.ui.widget.layout.LinearLayout;
import lib.android.util.PathUtils;

import rs.lib.mp.Callback;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;
import rs.lib.mp.locale.ErrorStrings;

import yo.app.App;
import yo.host.Host;
import yo.lib.mp.model.location.Location2;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationManager;
import yo.lib.mp.model.location.LocationInfoCollection;

public class LandscapePreview extends Container {
    private LandscapeScreen host;
    
    /**
     * Builds the title and a row of Select and Cancel buttons 20 dp apart, then subscribes to
     * landscape switches on the holder's host so the overlay can show or hide itself.
     */
    public LandscapePreview(LandscapeScreen host) {
    	super(createLayout(host));
    	this.host = host;
    	
    	ButtonWidget title = new ButtonWidget();
    	title.setInteractive(false);
    	title.init();
    	title.setText(ErrorStrings.localize("Landscape") + " - " + ErrorStrings.localize("Preview"));
    	title.apply();
    	addChild(title);
    	
    	float scale = host.getStage().getUiManager().dpiScale;
    	LinearLayout layout = new LinearLayout();
    	layout.setGap(20 * scale);
    	layout.setAlignment(2);
    	Container buttonBox = new Container(layout);
    	addChild(buttonBox);
    	
    	ButtonWidget button = new ButtonWidget();
    	button.init();
    	button.setText(ErrorStrings.localize("Select"));
    	buttonBox.addChild(button);
    	button.clickSignal.add(this.selectListener);
    	
    	button = new ButtonWidget();
    	button.init();
    	button.setText(ErrorStrings.localize("Cancel"));
    	buttonBox.addChild(button);
    	button.clickSignal.add(this.cancelListener);
    
    	buttonBox.apply();
    	host.getLandscapeHolder().getHost().onLandscapeSwitch.add(this.landscapeChangeListener);
    }
    
	private static Layout createLayout(LandscapeScreen host) {
		float scale = host.getStage().getUiManager().dpiScale;
		BoxLayout rootLayout = new BoxLayout();
		rootLayout.setPadding(scale * 20);
		rootLayout.setAlignment(5);
		return rootLayout;
	}
	
    /**
     * Each landscape switch re-reads previewEnabled.
     */
    private LibEventListener landscapeChangeListener = e -> update();
    
    private void update() {
    	// Visibility depends only on the preview flag, not on which landscape is shown.
    	setVisible(this.host.getLandscapeContext().previewEnabled);
    	invalidate();
    	apply();
    }
    
    @Override
    public void doDispose() {
    	// The same holder host that was subscribed in the constructor is unsubscribed here.
    	host.getLandscapeHolder().getHost().onLandscapeSwitch.remove(this.landscapeChangeListener);
    	super.doDispose();
    }

	@Override
	protected void doStageAdded() {
		super.doStageAdded();
		update();
	}
	
	private LibEventListener selectListener = new LibEventListener<LibEvent>() {
		@Override
		public void onEvent(LibEvent e) {
			// The shown landscape's id and the current location are read on the calling thread;
			// the storage work then runs on the app's thread controller.
			String oldId = LandscapePreview.this.host.getLandscape().getInfo().getId();
			Location2 location = LandscapePreview.this.host.getApp().getModel().getCurrentLocation();
			String locationId = location.getId();
			AndroidApp.getInstance().threadController.enqueue(() -> doApplyLandscape(location, locationId, oldId));
		}

		private kotlin.Unit applyLandscape(Location2 location, String locationId, String oldId) {
			// The overlay may be disposed before the queued work runs, so that work is skipped.
			if(LandscapePreview.this.isDisposed()) return null;
			LocationManager locationManager = location.getLocationManager();
			LocationInfo info = LocationInfoCollection.requireInfo(locationManager.resolveId(locationId));
			String newLandscape = Host.getInstance().getDataStore().getSavedLandscape(locationId);
			// The location info is changed, saved and announced only when the saved landscape
			// differs from the shown one, so confirming an unchanged landscape writes nothing.
			if(!PathUtils.isEqual(newLandscape, oldId)) {
		    	info.setLandscape(oldId);
		    	info.apply();
		    	locationManager.save();
		    	locationManager.notifyChanged();
			}
			
			// The preview flag is cleared back on the host's thread, after the save, and the
			// overlay then hides itself.
			LandscapePreview.this.host.getThreadController().post(new Callback() {
				@Override
				public void run() {
					if(LandscapePreview.this.isDisposed()) return;
			    	LandscapePreview.this.host.getLandscapeContext().previewEnabled = false;
					LandscapePreview.this.update();
				}
			});

			return null;
		}

		public kotlin.Unit doApplyLandscape(Location2 location, String locationId, String oldId) {
			applyLandscape(location, locationId, oldId);
			return null;
		}
    };

    private LibEventListener cancelListener = new LibEventListener<LibEvent>() {
		@Override
		public void onEvent(LibEvent e) {
			App app = LandscapePreview.this.host.getApp();
			String currentInfoId = app.getModel().getCurrentLocation().getId();
			// The saved landscape for the location is looked up on the app thread, and opening it
			// is posted back to the overlay's thread. Each step returns early if the overlay has
			// been disposed.
			AndroidApp.getInstance().threadController.post(new Callback() {
				@Override
				public void run() {
					if(LandscapePreview.this.isDisposed()) return;
					String locationInfoId = Host.getInstance().getDataStore().getSavedLandscape(currentInfoId);
					LandscapePreview.this.getThreadController().post(new Callback() {
						@Override
						public void run() {
							if(LandscapePreview.this.isDisposed()) return;
							app.openLandscapeTask(locationInfoId, false);
						}
					});
				}
			});
	    	// The flag is cleared and the overlay hidden right away, before the saved landscape is
	    	// reopened.
	    	LandscapePreview.this.host.getLandscapeContext().previewEnabled = false;
			LandscapePreview.this.update();
		}
    };
}
