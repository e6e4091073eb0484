/*
 * Drives the egg hunt badge: an egg sprite, a label with the unfound count and a hint bulb. The
 * egg model is read from the landscape context through getHuntController. While on stage,
 * EggFoundListener keeps unfoundCount current, and the timer shows the bulb when no egg is found
 * in time. Taps offer a restart once every egg is found, or otherwise give a hint. update keeps
 * the label in sync and dispatches a PromoItemEvent when the model's active flag flips, so the
 * panel can show or hide the badge.
 */
package yo.app.badge;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;

import java.util.HashMap;
import java.util.Map;

import kotlin.Unit;
import rs.lib.mp.Analytics;
import rs.lib.mp.device2.DeviceMetrics;
import rs.lib.mp.display.AbstractEvent;
import rs.lib.mp.display.TextureAtlas;
import rs.lib.mp.display.TextureSprite;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;
import rs.lib.mp.gl.ui.UiTheme;
import rs.lib.mp.locale.ErrorStrings;
import rs.lib.mp.time.Timer;
import lib.android.AndroidApp;
import lib.android.BuildFlags;
import app.timeline.FrameSpec;
import app.timeline.TapListener;
import rslib.android.sprite.text.TextSprite;
import lib.android.util.PathUtils;
import yo.app.App;
import yo.app.R;
import yo.app.hud.landscape.LandscapeTarget;
import yo.app.hud.landscape.OpenLandscapeAction;
import yo.host.Host;
import yo.lib.mp.gl.landscape.model.LandscapeInfoCollection;
import app.landscape.region.context.LandscapeContext;
import n.e.j.b.c.egg.Egg;
import n.e.j.b.c.egg.EggModel;
import app.core.textures.CoreView;

/**
 * HUD badge for the Easter egg hunt: shows how many eggs are left and offers hints.
 */
public class EggHunt extends PromoItem {

	/**
	 * Refreshes the badge whenever the moment model changes; registered in the constructor and
	 * removed in doDispose.
	 */
	private final LibEventListener<LibEvent> uiChangedListener = event -> update();
	private LibEventListener<LibEvent> eggCountListener = new EggFoundListener(this);
	private App host;
	private TapListener tapController;
	private TextureSprite eggImage;
	private TextSprite countLabel;
	IdeaBulb ideaBulb;
	/**
	 * Fires on the model's egg-added signal; when the current landscape has an egg whose package
	 * does not match its id, it offers to open the hinted landscape.
	 */
	private LibEventListener<LibEvent> landscapeChangedListener = new LibEventListener<LibEvent>() {
		@Override
		public void onEvent(LibEvent event) {
			String landscapeId = host.getView().screen.getLandscape().getInfo().getId();
			Egg egg = getHuntController().findEggByPackage(landscapeId);
			if (egg != null && !PathUtils.matches(egg.appPackage, landscapeId)) {
				openLandscape();
			}
		}
	};
	private LibEventListener<LibEvent> stageListener = event -> update();
	/**
	 * Last unfound count seen; EggFoundListener compares against it to drop repeated events, and
	 * zero marks the hunt complete for taps and for the label.
	 */
	int unfoundCount;
	/**
	 * Hint timer; restartTimer gives it a 30000 ms delay and its tick shows the bulb, so the bulb
	 * appears after 30 seconds without a find.
	 */
	Timer timer;
	private final LibEventListener<LibEvent> showBulbListener = new LibEventListener<LibEvent>() {
		@Override
		public void onEvent(LibEvent event) {
			ideaBulb.setShown(true);
		}
	};
	private final TapListener.TapHandler tapHandler = new TapListener.TapHandler() {
		@Override
		public void handle(AbstractEvent abstractEvent) {
			// Zero unfound eggs means the hunt is complete, and a tap offers a restart instead of a
			// hint.
			if (unfoundCount == 0) {
				// No eggs left, offer to start the hunt over
				AndroidApp.getInstance().mainThreadController.post(() -> {
					showPlayAgainDialog();
					return null;
				});
				return;
			}
			// Same check as landscapeChangedListener: a matching egg elsewhere opens that
			// landscape with the hint, otherwise the hint is shown in an idea dialog.
			String landscapeId = host.getView().screen.getLandscape().getInfo().getId();
			Egg egg = getHuntController().findEggByPackage(landscapeId);
			if (egg != null && !PathUtils.matches(egg.appPackage, landscapeId)) {
				openLandscape();
			}
			else {
				showLandscapeSwitch();
			}
		}
	};
	/**
	 * Mirror of the model's active flag; isAvailable returns it, and update dispatches an event
	 * only when it changes.
	 */
	private boolean active;

	public EggHunt(App app) {
		active = false;
		this.host = app;
		TextureAtlas textureAtlas = CoreView.getThreadInstance().uiAtlas;
		// The touch area is at least 48 density-scaled units each way, whatever the sprite size.
		minTouchWidth = minTouchHeight = DeviceMetrics.getScreenDensity() * 48.0f;
		TextureSprite textureSprite = new TextureSprite(textureAtlas.getTextureRegion("egg"));
		float eggScale = 0.5f;
		if (BuildFlags.isLargeScreen) {
			eggScale = (float) (0.5f * 1.5d);
		}
		textureSprite.setScaleX(eggScale);
		textureSprite.setScaleY(eggScale);
		eggImage = textureSprite;
		addChild(eggImage);
		UiTheme styles = app.getView().getRenderer().getUiManager().getStyles();
		TextSprite textSprite = new TextSprite(styles.getTimeFontStyle());
		textSprite.setText("?");
		textSprite.alignment = 0;
		FrameSpec frameSpec = new FrameSpec(8947848, 0.8f);
		frameSpec.heightScale = 2.0f;
		frameSpec.widthScale = 2.0f;
		textSprite.setShadow(frameSpec);
		addChild(textSprite);
		this.countLabel = textSprite;
		LandscapeContext landscapeContext = app.getView().screen.getLandscapeView().getContext();
		IdeaBulb ideaBulb = new IdeaBulb(landscapeContext.timeline);
		this.ideaBulb = ideaBulb;
		addChild(ideaBulb.bulbImage);
		// The bulb takes the egg's scale so it can sit exactly over the egg in doLayout.
		float scale = eggImage.getScale();
		this.ideaBulb.bulbImage.setScaleX(scale);
		this.ideaBulb.bulbImage.setScaleY(scale);
		// IdeaBulb starts out visible, so this call really hides the bulb and stops its pulsing.
		this.ideaBulb.setShown(false);
		this.timer = new Timer(16L, 1);
		this.timer.onTick.add(showBulbListener);
		setInteractive(true);
		this.tapController = new TapListener();
		this.tapController.attach(this, tapHandler);
		// Subscriptions made here last for the whole object and are undone in doDispose, unlike
		// the egg model signals bound in doStageAdded.
		app.getModel().getMomentModel().moment.onChange.add(uiChangedListener);
		getHuntController().activeSignal.add(stageListener);
	}

	final void showCompletionDialog() {
		String title = ErrorStrings.get("You have found all the eggs!");
		String praise = ErrorStrings.get("Good job.") + "\n";
		// The reward line is added only while the reward reports itself available; otherwise the
		// description is just the praise.
		String description = Host.getInstance().getModel().getEggHuntReward().isAvailable()
				? praise + "\n" + ErrorStrings.get("Your reward") + " - " + ErrorStrings.format("No advertising for {0} days", "7") : praise;
		AlertDialog.Builder builder = new AlertDialog.Builder(this.host.getContext());
		View dialogView = LayoutInflater.from(this.host.getContext()).inflate(R.layout.top_image_dialog_layout, null);
		((TextView) dialogView.findViewById(R.id.title)).setText(title);
		((TextView) dialogView.findViewById(R.id.description)).setText(description);
		builder.setView(dialogView).setCancelable(true);
		final Dialog dialog = builder.create();
		((Button) dialogView.findViewById(R.id.button)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		ImageView imageView = (ImageView) dialogView.findViewById(R.id.image);
		imageView.setImageDrawable(ResourcesCompat.getDrawable(this.host.getFragment().getResources(), R.drawable.egg_hunt_512, null));
		imageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		// The image is hidden on tablets in any orientation other than portrait, and shown
		// everywhere else.
		imageView.setVisibility(this.host.getFragment().getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT && BuildFlags.isTablet ? View.GONE : View.VISIBLE);
		// Tapping outside does not close the dialog; the button or the image dismisses it, and
		// back still cancels it because the builder is cancelable.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	private void openLandscape() {
		String hintText = getHintText();
		LandscapeTarget landscapeTarget = this.host.getView().screen.getController().getLandscapeTarget();
		OpenLandscapeAction action = new OpenLandscapeAction(landscapeTarget, null);
		action.setMessage(hintText);
		action.show();
	}

	private void showLandscapeSwitch() {
		String hintText = getHintText();
		// The hint text is computed now, on the calling thread, and only the dialog is posted to
		// the main thread controller.
		AndroidApp.getInstance().mainThreadController.post(() -> onIdeaRequest(hintText));
	}

	private void showPlayAgainDialog() {
		String title = ErrorStrings.get("Easter egg hunt");
		String message = ErrorStrings.get("Play again?");
		AlertDialog.Builder builder = new AlertDialog.Builder(this.host.getContext());
		builder.setTitle(title).setMessage(message).setCancelable(true);
		builder.setPositiveButton(ErrorStrings.get("Yes"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
				onRestartConfirmed(dialogInterface, i);
			}
		});
		builder.create().show();
	}

	/**
	 * Called when the badge is added to the stage and after each find while eggs remain; restarts
	 * the hint countdown with a 30000 ms delay.
	 */
	final void restartTimer() {
		this.timer.reset();
		this.timer.setDelay(30000L);
		this.timer.start();
	}

	private String getHintText() {
		return getHintFor(this.host.getView().screen.getLandscape().getInfo().getId());
	}

	/**
	 * The hunt model lives on the landscape controller's context and is looked up again on every
	 * call rather than cached.
	 */
	final EggModel getHuntController() {
		return this.host.getView().getLandscapeController().getContext().colorMapper;
	}

	private Unit showIdeaDialog(String hint) {
		String title = ErrorStrings.get("Idea");
		// getHintFor returns null when the landscape has no egg or the egg has no package; the
		// dialog then shows ":(".
		if (hint == null) {
			hint = ":(";
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this.host.getContext());
		builder.setTitle(title).setMessage(hint).setCancelable(true);
		builder.create().show();
		return null;
	}

	final void update() {
		this.host.getModel().getLocation();
		boolean isActive = this.host.getView().screen.getLandscapeContext().colorMapper.getActive();
		if (this.active != isActive) {
			this.active = isActive;
			// PromoPanel listens for this event and nests or removes the badge according to
			// isAvailable.
			events.dispatch(new PromoItemEvent(this));
		}
		// At zero the count is hidden rather than shown as 0, matching the tap handler's treatment
		// of zero as a finished hunt.
		boolean showCount = this.unfoundCount != 0;
		this.countLabel.setVisible(showCount);
		if (showCount) {
			this.countLabel.setText("" + this.unfoundCount);
		}
		invalidate();
	}

	private Unit refresh() {
		// Skipped after disposal because the posted call may run once the badge is gone.
		if (isDisposed()) {
			return null;
		}
		getHuntController().resetEggs();
		return null;
	}

	private void onRestartConfirmed(DialogInterface dialogInterface, int i) {
		Map<String, String> map = new HashMap<>();
		map.put("action", "restart");
		Analytics.logEvent("eggHunt", map);
		// The reset itself runs through the app's thread controller, after the analytics event has
		// been logged.
		this.host.getThreadController().post(() -> onRefreshRequest());
	}

	@Override
	public boolean isAvailable() {
		return this.active;
	}

	@Override
	protected void doDispose() {
		this.host.getModel().getMomentModel().moment.onChange.remove(this.uiChangedListener);
		getHuntController().activeSignal.remove(this.stageListener);
		this.tapController.detach();
		super.doDispose();
	}

	@Override
	protected void doLayout() {
		float dpScale = getStage().getUiManager().dpScale;
		this.eggImage.setX(0.0f);
		this.eggImage.setY(-2.5f * dpScale);
		float labelGap = dpScale * 0.0f;
		this.countLabel.setX(this.eggImage.getWidth() + labelGap);
		// Centres the label vertically on the egg: with the egg at y -2.5 and 40 high, and a label
		// 20 high, the label goes to y 7.5.
		this.countLabel.setY((this.eggImage.getY() + (this.eggImage.getHeight() / 2.0f)) - (this.countLabel.getHeight() / 2.0f));
		TextureSprite textureSprite = this.ideaBulb.bulbImage;
		textureSprite.setX(this.eggImage.getX());
		textureSprite.setY((this.eggImage.getY() + (this.eggImage.getHeight() / 2.0f)) - (textureSprite.getHeight() / 2.0f));
		// Width is egg plus label because the gap is zero; the bulb overlaps the egg and adds
		// nothing.
		setSize(this.eggImage.getWidth() + labelGap + this.countLabel.getWidth(), this.eggImage.getHeight());
		super.doLayout();
	}

	@Override
	protected void doStageAdded() {
		EggModel huntController = getHuntController();
		huntController.changedSignal.add(this.eggCountListener);
		huntController.eggAddedSignal.add(this.landscapeChangedListener);
		// Seeds the cached count from the model, so EggFoundListener ignores events that leave the
		// count unchanged and the timer runs only while eggs remain.
		this.unfoundCount = huntController.countUnfound();
		if (this.unfoundCount != 0) {
			restartTimer();
		}
		update();
	}

	@Override
	protected void doStageRemoved() {
		getHuntController().changedSignal.remove(this.eggCountListener);
		getHuntController().eggAddedSignal.remove(this.landscapeChangedListener);
		this.ideaBulb.setShown(false);
		this.timer.stop();
	}

	@Override
	public void start() {
		update();
	}

	/**
	 * Returns a hint naming the landscape of the egg found for the given id, or null when there is
	 * none.
	 */
	public String getHintFor(String landscapeId) {
		Egg egg = getHuntController().findEggByPackage(landscapeId);
		if (egg == null) {
			return null;
		}
		String appPackage = egg.appPackage;
		if (appPackage == null) {
			return null;
		}
		return ErrorStrings.format("Look for eggs in {0} landscape", ErrorStrings.get(LandscapeInfoCollection.get(appPackage).getManifest().getName()));
	}

	public Unit onIdeaRequest(String hintText) {
		showIdeaDialog(hintText);
		return null;
	}

	public Unit onRefreshRequest() {
		refresh();
		return null;
	}
}
