/*
 * Builds a two-column button group holding one localized "LIVE" button and slides it between a
 * visible and a hidden horizontal offset. The constructor subscribes to the moment's change
 * signal, so each change re-runs updateFocusState. That method shows the button only when the
 * moment is not live, locations are not loading, the view mode is not 2 and live info is not
 * hidden. The show or hide itself is done by animateX tweening the container's x. onShow and
 * onHide register and unregister a listener that reloads the label on string changes, and dispose
 * detaches the click and moment listeners.
 */
package yo.app.hud;

import lib.android.AndroidApp;
import lib.android.AppFlags;
import app.timeline.tween.TweenFactory;
import lib.android.gl.ui.ButtonGroup;
import app.ui.button.ButtonWidget;
import app.ui.button.UiControl;
import app.core.ui.widget.layout.ContainerLayout;
import rs.lib.mp.Flags;
import rs.lib.mp.animator.Animation2;
import rs.lib.mp.animator.ObjectAnimator;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;
import rs.lib.mp.locale.ErrorStrings;
import yo.activity.MainFragment;
import yo.app.model.MomentModelHolder;

public class LiveButtonController {
	private final LibEventListener rebuildListener = new LibEventListener() {
		@Override
		public void onEvent(Object e) {
			AndroidApp.getInstance().threadController.post(new kotlin.jvm.functions.Function0<kotlin.Unit>() {
				@Override
				public kotlin.Unit invoke() {
					((MainFragment)host.getApp().getFragment()).showSendWeatherDialog();
					return null;
				}
			});
		}
	};
	private LandscapeScreen host;
	private ButtonWidget liveButton;
	/**
	 * Forwards every moment change to updateFocusState through onHostChanged; the event itself is
	 * ignored.
	 */
	private LibEventListener liveEventListener = (LibEventListener<LibEvent>) e -> onHostChanged(e);
	private boolean focusAllowed;
	private ButtonGroup container;
	/**
	 * Instead of touching the label inside the signal callback, posts the reload to the host's
	 * thread controller, where updateLabel resets the text and invalidates the button.
	 */
	private final LibEventListener threadTickListener = new LibEventListener<LibEvent>() {
		private kotlin.Unit doUpdate() {
			updateLabel();
			return null;
		}

		@Override
		public void onEvent(LibEvent e) {
			host.getThreadController().post(new kotlin.jvm.functions.Function0<kotlin.Unit>() {
				@Override
				public kotlin.Unit invoke() {
					return update();
				}
			});
		}

		public kotlin.Unit update() {
			doUpdate();
			return null;
		}
	};

	/**
	 * This adds threadTickListener to changeSignal, so the label follows string changes while
	 * shown.
	 */
	private void registerTick() {
		ErrorStrings.changeSignal.add(threadTickListener);
	}

	/**
	 * This removes threadTickListener from changeSignal, so while hidden the label gets no
	 * string-change updates.
	 */
	private void unregisterTick() {
		ErrorStrings.changeSignal.remove(threadTickListener);
	}

	private ObjectAnimator slideAnimator;
	private int visibleOffset = 0;
	private int hiddenOffset = 0;
	/**
	 * Starts as NaN, which never compares equal, so the first animateX call always proceeds.
	 */
	private float xPosition = Float.NaN;
	private boolean skipNextFocus;
	private boolean disposed = false;
	/**
	 * In debug builds the button is made visible while a slide runs and afterwards stays visible
	 * only if focusAllowed; the container is invalidated at both ends so it redraws.
	 */
	Animation2.AnimationListener animatorListener = new Animation2.AnimationListener() {
		@Override
		public void onAnimationStart(Animation2 animation) {
			if (AppFlags.debug) liveButton.setVisible(true);
			container.invalidate();
		}

		@Override
		public void onAnimationRepeat(Animation2 animation) {
		}

		@Override
		public void onAnimationEnd(Animation2 animation) {
			if (AppFlags.debug) liveButton.setVisible(focusAllowed);
			container.invalidate();
		}

		@Override
		public void onAnimationCancel(Animation2 animation) {
		}
	};

	/**
	 * On click, stops the landscape touch controller and refreshes the location store; in debug
	 * builds a focused live button hands focus to the forecast panel's focus target.
	 */
	private LibEventListener stageListener = new LibEventListener() {
		@Override
		public void onEvent(Object e) {
			host.getApp().getView().landscapeHost.getTouchController().stop();
			host.getApp().getLocationStore().refresh();
			if (AppFlags.debug && liveButton.isFocused()) host.getForecastPanelController().getFocusTarget().setFocused(true);
		}
	};

	public LiveButtonController(LandscapeScreen hostScreen) {
		this.host = hostScreen;
		MomentModelHolder model = hostScreen.getApp().getModel();
		int densityLevel = hostScreen.getStage().getUiManager().getDensityLevel();
		ContainerLayout layout = new ContainerLayout();
		layout.setColumns(2);
		// Spacing grows with screen density, for example density level 2 gives a spacing of 8.
		layout.setSpacing(densityLevel * 4);
		ButtonGroup container = new ButtonGroup(layout);
		this.container = container;
		ButtonWidget liveButton = new ButtonWidget();
		// Debug builds start with the button hidden until the first slide begins.
		if (AppFlags.debug) liveButton.setVisible(false);
		liveButton.name = "yo-live-button";
		liveButton.propagateTouch = true;
		liveButton.init();
		liveButton.setHudReadConflict(hostScreen.getHudReadConflict());
		liveButton.clickSignal.add(this.stageListener);
		liveButton.getLabel().setText(ErrorStrings.get("LIVE"));
		container.addChild(liveButton);
		this.liveButton = liveButton;
		model.getMomentModel().moment.onChange.add(liveEventListener);
		AndroidApp.getInstance().threadController.post(new ShowLiveButtonTask(this));
	}

	private void onHostChanged(LibEvent e) {
		updateFocusState();
	}

	/**
	 * The first call creates the 500 ms x tween and places the container at x directly, without
	 * animating; later calls retarget the tween, cancel a running one and restart it. For example,
	 * offsets 0 then -100 put the container at 0 at once and then tween it to -100.
	 */
	private void animateX(float x) {
		// Repeating the current target returns early, so a running slide is not restarted for
		// nothing.
		if (xPosition == x) {
			return;
		}
		xPosition = x;
		if (slideAnimator == null) {
			slideAnimator = TweenFactory.xTween(container);
			slideAnimator.setDuration(500);
			container.setX(x);
			slideAnimator.addListener(animatorListener);
			return;
		}
		slideAnimator.setFloatValues(x);
		if (slideAnimator.isRunning()) {
			slideAnimator.cancel();
		}
		slideAnimator.start();
	}

	private void updateLabel() {
		getLiveButton().getLabel().setText(ErrorStrings.get("LIVE"));
		getLiveButton().invalidate();
	}

	/**
	 * Detaches the click and moment listeners and strips the tween's listeners so later animation
	 * events no longer reach animatorListener; the string-change listener is removed only by
	 * onHide.
	 */
	public void dispose() {
		this.disposed = true;
		AndroidApp.getInstance().threadController.post(new DisposeLiveButtonTask(this));
		liveButton.clickSignal.remove(this.stageListener);
		host.getApp().getModel().getMomentModel().moment.onChange.remove(liveEventListener);
		if (slideAnimator != null) {
			slideAnimator.removeAllListeners();
		}
	}

	public UiControl getContainer() {
		return container;
	}

	public ButtonWidget getLiveButton() {
		return liveButton;
	}

	/**
	 * Makes the next change of focusAllowed update the flag and invalidate the host but skip the
	 * focusable and slide step; the flag is cleared when used.
	 */
	public void onSkipFocus() {
		skipNextFocus = true;
		updateFocusState();
	}

	/**
	 * The new offset is animated to at once only while the button is hidden; otherwise it is
	 * stored for the next hide.
	 */
	public void setHiddenOffset(int hiddenOffset) {
		if (this.hiddenOffset == hiddenOffset) {
			return;
		}
		this.hiddenOffset = hiddenOffset;
		if (!this.focusAllowed) {
			this.animateX(hiddenOffset);
		}
	}

	/**
	 * The new offset is animated to at once only while the button is shown; otherwise it is stored
	 * for the next show.
	 */
	public void setVisibleOffset(int visibleOffset) {
		if (this.visibleOffset == visibleOffset) {
			return;
		}
		this.visibleOffset = visibleOffset;
		if (this.focusAllowed) {
			this.animateX(visibleOffset);
		}
	}

	/**
	 * Acts only when the computed visibility differs from focusAllowed, so repeated events with no
	 * change neither invalidate nor slide.
	 */
	public void updateFocusState() {
		if (liveButton == null) {
			host.invalidate();
			return;
		}
		// Visible only if the moment is not live, locations are not loading, the view mode is not
		// 2 and the hideLiveInfo flag is off.
		boolean hudVisible = !host.getApp().getModel().getMomentModel().moment.isLive() && !host.getApp().getLocationStore().isLoading() && host.getViewMode() != 2 && !Flags.hideLiveInfo;
		if (this.focusAllowed == hudVisible) {
			return;
		}
		this.focusAllowed = hudVisible;
		host.invalidate();
		if (skipNextFocus) {
			skipNextFocus = false;
			return;
		}
		if (hudVisible) {
			liveButton.setFocusable(true);
			// Before the button has a parent it becomes focusable but the container is not slid.
			if (liveButton.parent != null) {
				this.animateX(this.visibleOffset);
			}
			return;
		}
		liveButton.setFocusable(false);
		this.animateX(this.hiddenOffset);
	}

	/**
	 * Returns null typed as Unit so it can serve as a Kotlin callback; onHide follows the same
	 * pattern.
	 */
	public kotlin.Unit onShow() {
		registerTick();
		return null;
	}

	public kotlin.Unit onHide() {
		unregisterTick();
		return null;
	}
}
