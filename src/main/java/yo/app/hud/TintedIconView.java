/*
 * Draws a round background sprite with a centred foreground icon, each tinted from the stage's
 * UiManager colours and alphas. Both sprites must be assigned before init, since doInit adds them,
 * sizes the view to the background and pivots it on its centre. While on a stage it listens to the
 * UiManager's change events and reapplies the colours on each change.
 */
package yo.app.hud;

import app.ui.button.UiControl;
import rs.lib.mp.display.TextureSprite;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;
import rs.lib.mp.gl.ui.UiManager;

public class TintedIconView extends UiControl {
	public TextureSprite background;
	public TextureSprite foreground;
	private LibEventListener colorListener = (LibEventListener<LibEvent>) e -> onColorChange();

	private void onColorChange() {
		updateColor();
	}

	private void updateColor() {
		UiManager uiManager = getStage().getUiManager();

		int color = uiManager.getColor("backgroundColor");
		float alpha = uiManager.getFloat("backgroundAlpha");
		background.setColor(color);
		background.setAlpha(alpha);

		color = uiManager.getColor("color");
		alpha = uiManager.getFloat("alpha");
		foreground.setColor(color);
		foreground.setAlpha(alpha);
	}

	@Override
	protected void doInit() {
		background.setFiltering(2);
		addChild(background);
		setSize(background.getWidth(), background.getHeight());
		setPivotX(background.getWidth() / 2);
		setPivotY(background.getHeight() / 2);

		foreground.setFiltering(2);
		addChild(foreground);
		// Centres the icon on the background, for example a 48 px background and 24 px icon give
		// an offset of 12.
		foreground.setX(background.getWidth() / 2 - foreground.getWidth() / 2);
		foreground.setY(background.getHeight() / 2 - foreground.getHeight() / 2);
	}

	@Override
	protected void doStageAdded() {
		super.doStageAdded();
		getStage().getUiManager().getChangeEvents().add(colorListener);
		// Applies the current values at once, since the listener only covers later changes.
		updateColor();
	}

	@Override
	protected void doStageRemoved() {
		super.doStageRemoved();
		getStage().getUiManager().getChangeEvents().remove(colorListener);
	}
}
