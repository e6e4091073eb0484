/*
 * Drives a pull-to-refresh icon from the landscape touch controller's vertical swipe events. While
 * dragging, the pull distance in dp sets the icon's alpha and rotation and moves it down from the
 * base position given by onDrag. On release the icon returns to that base, tweened when visible,
 * and a pull longer than 60 dp posts a deferred refresh that logs an analytics event and refreshes
 * the location store. During the return tween a thread-controller event listener keeps alpha and
 * rotation in step with the icon's y. getView must be called before any swipe or onDrag, as those
 * paths use the view it creates.
 */
package yo.app.hud;

import android.util.DisplayMetrics;

import app.core.textures.CoreView;
import rs.lib.mp.display.TextureAtlas;
import rs.lib.mp.display.TextureSprite;

import java.util.HashMap;
import java.util.Map;

import lib.android.AnalyticsEvents;
import lib.android.AndroidApp;
import rs.lib.mp.Logger;
import app.timeline.tween.TweenFactory;
import app.ui.button.UiControl;
import rs.lib.mp.Analytics;
import rs.lib.mp.animator.Animation2;
import rs.lib.mp.animator.AnimationAdapter;
import rs.lib.mp.animator.ObjectAnimator;
import rs.lib.mp.display.AbstractEvent;
import rs.lib.mp.display.PointF;
import rs.lib.mp.event.EventFlow;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;
import rs.lib.mp.strings.MathUtil;
import yo.lib.gl.stage.LandscapeHostTouchController;

public class PullRefreshController {
	private LandscapeScreen host;
	private TintedIconView view;
	private ObjectAnimator animator;
	/**
	 * Once the return tween ends, stops the per-event tracking that applyPosition started.
	 */
	private Animation2.AnimationListener offsetAnimationListener = new AnimationAdapter() {
		@Override
		public void onAnimationEnd(Animation2 animation) {
			host.getApp().getThreadController().getEvents().remove(positionListener);
		}
	};

	private LibEventListener positionListener = new LibEventListener() {
		@Override
		public void onEvent(Object e) {
			if (Float.isNaN(view.getY())) {
				return;
			}
			// Converts the pixel offset below baseY into dp, clamped at 0, for example 120 px at
			// density 2 gives 60 dp.
			float offset = Math.max(0, view.getY() - baseY) / host.getApp().getContext().getResources().getDisplayMetrics().density;
			applyPull(offset);
		}
	};

	private LibEventListener swipeStartListener = (LibEventListener<LibEvent>) e -> onVerticalSwipeStart();

	private void onVerticalSwipeStart() {
		Logger.info("onVerticalSwipeStart()");
	}

	private LibEventListener swipeEndListener = new LibEventListener() {
		@Override
		public void onEvent(Object e) {
			Logger.info("onVerticalSwipeEnd()");
			swipeY = 0;
			applyPosition();
			// Uses the distance from the last progress event; if no progress arrived it is still
			// NaN, which is never greater than 60, so no refresh is sent.
			if (swipeDistance > 60) {
				notifyRefresh();
			}
		}
	};

	private LibEventListener dragListener = new LibEventListener() {
		@Override
		public void onEvent(Object e) {
			AbstractEvent event = (AbstractEvent)e;
			PointF touch = getController().getDragTouchPoint();
			// Drag distance in pixels from the touch start point, clamped so an upward drag counts
			// as 0.
			float y = Math.max(0, event.getGlobalY() - touch.y);
			DisplayMetrics m = host.getApp().getContext().getResources().getDisplayMetrics();
			float dp = m.density;
			swipeDistance = y / dp;
			applyPull(swipeDistance);
			swipeY = y;
			applyPosition();
		}
	};

	/**
	 * NaN starting values never compare equal, so the first applyPosition call is never skipped.
	 */
	private float lastY = Float.NaN;
	private float lastX = Float.NaN;
	private float swipeX = Float.NaN;
	private float baseY = Float.NaN;
	private float swipeY = Float.NaN;
	private float swipeDistance = Float.NaN;

	public PullRefreshController(LandscapeScreen host) {
		this.host = host;
		LandscapeHostTouchController touchController = getController();
		touchController.onVerticalSwipeStart.addListener(swipeStartListener);
		touchController.onVerticalSwipeProgress.addListener(dragListener);
		touchController.onVerticalSwipeEnd.addListener(swipeEndListener);
	}

	public kotlin.Unit onRefresh() {
		pullUpdateWeather();
		return null;
	}

	private void notifyRefresh() {
		AndroidApp.getInstance().threadController.postDeferred(new PullUpdateCallback(this));
	}

	/**
	 * Returns early if the app is disposing, since this runs on a deferred post that may arrive
	 * late.
	 */
	private kotlin.Unit pullUpdateWeather() {
		if (host.getApp().isDisposingFlag()) return null;
		Map<String, String> props = new HashMap<String, String>();
		props.put("name", "pull_update_weather");
		Analytics.logEvent(AnalyticsEvents.PULL_UPDATE_EVENT, props);
		host.getApp().getLocationStore().refresh();
		return null;
	}

	private LandscapeHostTouchController getController() {
		return host.getApp().getView().landscapeHost.getTouchController();
	}

	/**
	 * Targets y = baseY + swipeY and returns if neither x nor y changed.
	 */
	private void applyPosition() {
		float newX = swipeX;
		float newY = baseY + swipeY;
		if (lastX == newX && lastY == newY) {
			return;
		}
		lastX = newX;
		lastY = newY;
		// While a finger drags, or when the icon is fully transparent, the position is set
		// directly with no tween.
		if (getController().isVerticalDragged() || view.getAlpha() == 0) {
			view.setX(newX);
			view.setY(newY);
			return;
		}
		// Otherwise a 400 ms y tween is created once and reused, cancelled and restarted toward
		// the new y.
		if (animator == null) {
			animator = TweenFactory.yTween(view);
			animator.setDuration(400);
			animator.addListener(this.offsetAnimationListener);
		}
		this.animator.setFloatValues(newY);
		if (this.animator.isRunning()) {
			this.animator.cancel();
		}
		this.animator.start();

		host.getApp().getThreadController().getEvents().add(this.positionListener);
	}

	/**
	 * The tracking listener is only ever added after the animator exists, so it is removed only in
	 * that branch.
	 */
	public void dispose() {
		LandscapeHostTouchController touchController = getController();
		touchController.onVerticalSwipeStart.removeListener(swipeStartListener);
		touchController.onVerticalSwipeProgress.removeListener(dragListener);
		touchController.onVerticalSwipeEnd.removeListener(swipeEndListener);
		if (animator != null) {
			animator.removeAllListeners();
			animator.cancel();
			animator = null;
			EventFlow events = host.getApp().getThreadController().getEvents();
			if (events.has(positionListener)) {
				events.remove(positionListener);
			}
		}
	}

	/**
	 * Maps 5 to 60 dp onto view alpha 0 to 1 and icon alpha 0 to 0.7, jumping to 1 past 60 dp and
	 * scaled by the theme alpha; rotation grows by π per 60 dp. For example 30 dp gives view alpha
	 * about 0.45, icon alpha about 0.32 and rotation π/2.
	 */
	protected void applyPull(float distance) {
		float alpha = MathUtil.map(distance, 5, 60, 0, 1);
		view.setAlpha(alpha);
		alpha = MathUtil.map(distance, 5, 60, 0, 0.7f);
		if (distance > 60) {
			alpha = 1;
		}
		alpha *= view.getStage().getUiManager().getFloat("alpha");
		view.foreground.setAlpha(alpha);
		view.setRotation((float) (distance * Math.PI / 60));
	}

	/**
	 * Created on first call from the UI atlas textures and returned unchanged afterwards.
	 */
	public UiControl getView() {
		if (view == null) {
			view = new TintedIconView();
			// A reload arrow over a round plate, from the UI atlas.
			TextureAtlas atlas = CoreView.getThreadInstance().uiAtlas;
			view.background = new TextureSprite(atlas.getTextureRegion("round-rect"));
			view.foreground = new TextureSprite(atlas.getTextureRegion("reload"));
			view.init();
		}
		return view;
	}

	/**
	 * Records the icon's base position and repositions it; an unchanged pair returns early.
	 */
	public void onDrag(float x, float y) {
		if (this.swipeX == x && this.baseY == y) {
			return;
		}
		this.swipeX = x;
		this.baseY = y;
		applyPosition();
	}
}
