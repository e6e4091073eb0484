/*
 * Runs a "Restore view" button that is shown while the landscape is being transformed, while the
 * button is held down, and for 10 seconds after a transform ends, all only in view mode 0.
 * Clicking it animates the landscape back to its default transform and clears the stored transform
 * for the current orientation. The constructor builds the button and subscribes to locale,
 * transform, click and state signals, and dispose removes them again. updateVisibility alone
 * decides shown: it re-lays out the host, tracks landscape switches only while shown, and slides
 * the button to landscapeX when shown or to portraitX when hidden. The countdown timer and the x
 * tween are created lazily.
 */
package yo.app.hud;

import app.landscape.LandscapeView;
import app.core.textures.CoreView;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import rs.lib.mp.Logger;
import app.core.render.text.TextLabel;
import app.timeline.tween.TweenFactory;
import app.ui.button.ButtonWidget;
import rs.lib.mp.PlatformKt;
import rs.lib.mp.Task;
import rs.lib.mp.animator.Animation2;
import rs.lib.mp.animator.Animator;
import rs.lib.mp.animator.ObjectAnimator;
import rs.lib.mp.display.Stage;
import rs.lib.mp.display.TextureSprite;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;
import rs.lib.mp.gl.ui.UiTheme;
import rs.lib.mp.gl.ui.UiManager;
import rs.lib.mp.locale.ErrorStrings;
import rs.lib.mp.time.Timer;

import yo.lib.gl.stage.LandscapeHost;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.mp.gl.landscape.model.LandscapeInfo;
import yo.lib.mp.gl.landscape.model.LandscapeTransform;

public final class UndoButtonController {
   public static final UndoButtonController.Companion Companion;
   private Animator.AnimationListener animationListener;
   private ObjectAnimator animator;
   private final LandscapeScreen host;
   /**
    * Holds the last target passed to animateTo; it starts as NaN so the first call never matches
    * and always positions the button.
    */
   private float currentX;
   private int landscapeX;
   private int portraitX;
   /**
    * Set by requestVisibilityUpdate; the next change of shown then snaps visibility instead of
    * sliding. The flag stays set while shown does not change.
    */
   private boolean pendingVisibility;
   private boolean shown;
   /**
    * A single 10-second countdown, created at the first transform end while shown and reused
    * afterwards.
    */
   private Timer timer;
   private final LibEventListener<LibEvent> timerListener;
   private final ButtonWidget view;

   // Kept as fields so that the same instances can be removed again later
   private final Function1<LibEvent, Unit> actionListener = e -> {
      onAction(e);
      return Unit.INSTANCE;
   };
   private final Function1<LibEvent, Unit> stateListener = e -> {
      onStateChange(e);
      return Unit.INSTANCE;
   };
   private final Function1<LibEvent, Unit> localeListener = e -> {
      onLocaleChange(e);
      return Unit.INSTANCE;
   };
   private final Function1<Object, Unit> transformingListener = value -> {
      onLandscapeTransformingChange(value);
      return Unit.INSTANCE;
   };
   private final Function1<LibEvent, Unit> landscapeChangeListener = e -> {
      onLandscapeChange(e);
      return Unit.INSTANCE;
   };

   static {
      Companion = new UndoButtonController.Companion();
   }

   public UndoButtonController(LandscapeScreen host) {
      super();
      this.currentX = Float.NaN;
      Stage stage = host.getStage();
      if (stage == null) {
         throw new IllegalStateException("Required value was null.");
      } else {
         UiManager uiManager = stage.getUiManager();
         this.host = host;
         ErrorStrings.onLocaleChange.add(this.localeListener);
         host.getLandscapeHostTouchController().onLandscapeTransformingChange.add(this.transformingListener);
         ButtonWidget button = new ButtonWidget();
         button.propagateTouch = true;
         button.init();
         UiTheme fonts = uiManager.getFonts();
         if (fonts == null) {
            throw new IllegalStateException("Required value was null.");
         } else {
            button.ensureLabel().setFontStyle(fonts.getSmallFontStyle());
            button.setHudReadConflict(host.getHudReadConflict());
            TextureSprite texture = CoreView.Companion.getInstance().getUiAtlas().getTexture("undo");
            button.setAlignment(ButtonWidget.ALIGN_LEFT);
            button.setContent(texture);
            button.clickSignal.add(this.actionListener);
            button.stateSignal.add(this.stateListener);
            button.ensureLabel().setText(ErrorStrings.get("Restore view"));
            this.view = button;
            // Computes the starting shown state; no slide starts unless the button already has a
            // parent.
            this.updateVisibility();
            this.animationListener = new Animator.AnimationListener() {
               @Override
               public void onAnimationCancel(Animation2 animation) {
               }

               @Override
               public void onAnimationEnd(Animation2 animation) {
                  // Start makes the button visible so a slide-out is seen; end sets visibility to
                  // shown, which completes hiding after the slide to portraitX.
                  UndoButtonController.this.getView().setVisible(UndoButtonController.this.isShown());
               }

               @Override
               public void onAnimationRepeat(Animation2 animation) {
               }

               @Override
               public void onAnimationStart(Animation2 animation) {
                  UndoButtonController.this.getView().setVisible(true);
               }
            };
            this.timerListener = new LibEventListener<LibEvent>() {
               @Override
               public void onEvent(LibEvent e) {
                  // Re-evaluates when the countdown fires; once the timer is no longer running,
                  // only a transform in progress or a held button keeps the button shown.
                  UndoButtonController.this.updateVisibility();
               }
            };
         }
      }
   }

   private final void onAction(LibEvent event) {
      Logger.log("action");
      Landscape landscape = this.host.getApp().getView().getHostScreen().getLandscape();
      LandscapeView landscapeView = landscape.getView();
      LandscapeTransform defaultTransform = landscapeView.defaultTransform;
      // Without a default transform the click does nothing, and the timer keeps counting.
      if (defaultTransform == null) {
         return;
      }

      landscapeView.animateTransform(defaultTransform, 0.001F);
      Stage stage = landscape.getStage();
      if (stage != null) {
         int orientation = stage.getOrientation();
         LandscapeInfo info = landscape.getInfo();
         if (info == null) {
            throw new IllegalStateException("Required value was null.");
         } else {
            LandscapeInfo mainInfo = info.getMainInfo();
            // The orientation and main info are read now, so the submitted task clears the
            // transform for the orientation current at click time and then re-applies the
            // landscape info.
            PlatformKt.getPlatformFactoryAlt().submit(() -> {
               mainInfo.getOrientationInfo(orientation).transform = null;
               mainInfo.invalidateAll();
               mainInfo.apply();
               return Unit.INSTANCE;
            });
            Timer timer = this.timer;
            if (timer != null) {
               timer.stop();
            }

            // Stopping the timer first lets this hide the button at once, unless a transform is
            // still in progress or the button is held.
            this.updateVisibility();
         }
      } else {
         throw new IllegalStateException("Required value was null.");
      }
   }

   private final void onLandscapeTransformingChange(Object value) {
      boolean transforming = this.host.getLandscapeHostTouchController().isLandscapeTransforming();
      // Only the end of a transform while shown starts the countdown. Each such end restarts it
      // from the full 10 seconds, so two gestures 6 seconds apart keep the button up until 10
      // seconds after the second.
      if (!transforming && this.shown) {
         Timer timer = this.timer;
         if (timer == null) {
            timer = new Timer(10000L, 1);
            timer.timerSignal.addListener(this.timerListener);
            this.timer = timer;
         }

         timer.start();
         timer.restart();
      }

      Logger.log("onLandscapeTransformingChange, b=" + transforming);
      this.updateVisibility();
   }

   private final void onLocaleChange(LibEvent event) {
      this.host.getThreadController().execute(new Task() {
         @Override
         public void run() {
            UndoButtonController.this.restoreView();
         }
      });
   }

   private final void onStateChange(LibEvent event) {
      // Only a release re-evaluates: a held button keeps itself shown, and releasing lets it hide
      // if the countdown has already ended.
      if (this.view.getState() == ButtonWidget.STATE_UP) {
         this.updateVisibility();
      }

   }

   /**
    * This listener is attached only while shown; a landscape switch cancels the countdown, so the
    * button hides unless a transform is in progress or it is held.
    */
   private final void onLandscapeChange(LibEvent event) {
      Timer timer = this.timer;
      if (timer != null) {
         timer.stop();
      }

      this.updateVisibility();
   }

   private final void animateTo(float targetX) {
      // Repeated calls with the same target are ignored, so an unchanged layout never restarts the
      // tween.
      if (this.currentX == targetX) {
         return;
      }

      this.currentX = targetX;
      ObjectAnimator animator = this.animator;
      if (animator == null) {
         animator = TweenFactory.INSTANCE.xTween(this.view);
         animator.setDuration(500L);
         this.animator = animator;
         // The first call only creates the tween and places the button directly at the target,
         // without animating.
         this.view.setX(targetX);
         animator.addListener(this.animationListener);
      } else {
         animator.setFloatValues(targetX);
         if (animator.isRunning()) {
            animator.cancel();
         }

         animator.start();
      }

   }

   private final void updateVisibility() {
      // The button is visible when a transform is in progress, the countdown is running or the
      // button is held down, and only in view mode 0. Four seconds after a transform ended in view
      // mode 0 it is shown; in any other view mode it is hidden.
      boolean transforming = this.host.getLandscapeHostTouchController().isLandscapeTransforming();
      boolean visible = true;
      if (!transforming) {
         Timer timer = this.timer;
         boolean timerRunning = timer != null && timer.isRunning();
         if (!timerRunning && this.view.getState() != ButtonWidget.STATE_DOWN) {
            visible = false;
         }
      }

      if (visible && this.host.getViewMode() != 0) {
         visible = false;
      }

      // Returning on no change keeps the landscape-switch subscription balanced: it is added only
      // on a hidden-to-shown change and removed only on the reverse.
      if (this.shown == visible) {
         return;
      }

      this.shown = visible;
      this.host.invalidate();
      LandscapeHost landscapeHost = this.host.getApp().getView().getHostScreen().getLandscapeHolder().getHost();
      if (visible) {
         landscapeHost.onLandscapeSwitch.add(this.landscapeChangeListener);
      } else {
         landscapeHost.onLandscapeSwitch.remove(this.landscapeChangeListener);
      }

      // A pending request snaps visibility with no slide. Otherwise, showing slides to landscapeX
      // only if the button has a parent, and hiding slides to portraitX, with the animation end
      // hiding the button.
      if (this.pendingVisibility) {
         this.pendingVisibility = false;
         this.view.setVisible(visible);
      } else if (visible) {
         if (this.view.parent != null) {
            this.animateTo((float)this.landscapeX);
         }
      } else {
         this.animateTo((float)this.portraitX);
      }
   }

   private final void restoreView() {
      TextLabel label = this.view.getLabel();
      if (label == null) {
         throw new IllegalStateException("Required value was null.");
      } else {
         label.setText(ErrorStrings.get("Restore view"));
         this.view.invalidate();
      }
   }

   /**
    * This must be called to detach every listener the controller added; the landscape-switch
    * listener is removed only if it is still attached, because it is attached only while shown.
    */
   public final void dispose() {
      this.view.clickSignal.remove(this.actionListener);
      this.view.stateSignal.remove(this.stateListener);
      ErrorStrings.onLocaleChange.remove(this.localeListener);
      this.host.getLandscapeHostTouchController().onLandscapeTransformingChange.remove(this.transformingListener);
      LandscapeHost landscapeHost = this.host.getApp().getView().getHostScreen().getLandscapeHolder().getHost();
      if (landscapeHost.onLandscapeSwitch.has(this.landscapeChangeListener)) {
         landscapeHost.onLandscapeSwitch.remove(this.landscapeChangeListener);
      }

      Timer timer = this.timer;
      if (timer != null) {
         timer.timerSignal.removeListener(this.timerListener);
         if (timer.isRunning()) {
            timer.stop();
         }

         this.timer = null;
      }

      ObjectAnimator animator = this.animator;
      if (animator != null) {
         // Clearing the tween listeners keeps a running slide from setting the button's visibility
         // after disposal.
         animator.removeAllListeners();
      }

   }

   public final ButtonWidget getView() {
      return this.view;
   }

   public final boolean isShown() {
      return this.shown;
   }

   /**
    * Makes the next change of shown apply at once, without a slide; if shown does not change now,
    * the request waits for a later change.
    */
   public final void requestVisibilityUpdate() {
      this.pendingVisibility = true;
      this.updateVisibility();
   }

   /**
    * A new portrait position moves the button at once only while it is hidden; while shown, the
    * position is stored for the next hide.
    */
   public final void setPortraitX(int x) {
      if (this.portraitX == x) {
         return;
      }

      this.portraitX = x;
      if (!this.shown) {
         this.animateTo((float)x);
      }

   }

   /**
    * A new landscape position moves the button at once only while it is shown; while hidden, the
    * position is stored for the next show.
    */
   public final void setLandscapeX(int x) {
      if (this.landscapeX == x) {
         return;
      }

      this.landscapeX = x;
      if (this.shown) {
         this.animateTo((float)x);
      }

   }

   public static final class Companion {
      private Companion() {
      }
   }
}
