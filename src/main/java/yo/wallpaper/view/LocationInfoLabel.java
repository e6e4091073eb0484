/*
 * Shows the wallpaper location's name in a vertically laid-out label when it changes, then hides
 * the label when a timer ticks. The location listener sets the text, color and visibility and
 * restarts the timer, and the tick listener hides the label. doDispose detaches both listeners and
 * disposes the timer.
 */
package yo.wallpaper.view;

import app.core.render.text.TextLabel;
import app.core.ui.widget.UiContainer;
import lib.base.ui.control.layout.Layout;
import rs.lib.gl.ui.layout.VerticalLayout;
import lib.android.util.PathUtils;

import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;
import rs.lib.mp.gl.ui.UiManager;
import rs.lib.mp.time.Timer;

import yo.lib.mp.model.location.Location2;

public class LocationInfoLabel extends UiContainer {

	public TextLabel label;
	private Timer hideTimer;
	private WallpaperViewBase viewController;

	public LocationInfoLabel (WallpaperViewBase viewController) {
		super(createLabelStyle());
		this.viewController = viewController;
		this.label = new TextLabel(viewController.getStage().getUiManager().getFontManager().getMediumFontStyle());
		this.label.setText("");
		addChild(label);
		// The timer is reset and restarted on each name change, so the hide delay is counted from
		// the latest change.
		this.hideTimer = new Timer(2000, 1);
		this.hideTimer.onTick.add(hideListener);
		this.viewController.engine.getModel().getLocation().onChange.add(locationListener);
	}

	private static Layout createLabelStyle() {
		return new VerticalLayout();
	}

	private LibEventListener hideListener = new LibEventListener<LibEvent>() {
		@Override
		public void onEvent(LibEvent e) {
			label.setVisible(false);
		}
	};

	private LibEventListener locationListener = new LibEventListener<LibEvent>() {
		@Override
		public void onEvent(LibEvent e) {
			Location2 location = viewController.engine.getModel().getLocation();
			location.getId();
			// Events that arrive after the stage renderer is disposed are ignored. A location
			// without info throws, and the message carries the id and resolved id.
			if (getStage().getRenderer().isDisposed()) return;
			if (location.getInfo() == null) {
				throw new RuntimeException("locataion.getInfo() is null, id=" + location.getId() + ", resolvedId=" + location.getResolvedId());
			}
			String locationString = location.getInfo().getName();
			// Only a changed name re-shows the label and restarts the timer, but the view
			// controller is invalidated either way.
			if (!PathUtils.areEqual(label.getText(), locationString)) {
				label.setText(locationString);
				label.setVisible(true);
				updateColor();
				invalidate();
				hideTimer.reset();
				hideTimer.start();
			}
			viewController.invalidate();
		}
	};

	private void updateColor()
	{
		// Color and alpha come from the stage's UI manager, so nothing is applied while the label
		// is off the stage.
		if (getStage() == null) return;
		UiManager uiManager = getStage().getUiManager();
		int color = uiManager.getColor("color");
		float alpha = uiManager.getFloat("alpha");
		label.setColor(color);
		label.setAlpha(alpha);
	}

	@Override
	protected void doDispose() {
		viewController.engine.getModel().getLocation().onChange.remove(locationListener);
		hideTimer.onTick.remove(hideListener);
		hideTimer.dispose();
		hideTimer = null;
	}

}
