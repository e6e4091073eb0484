/*
 * Shows a report-weather HUD button, and pressing it logs an analytics event, marks the feature
 * seen and opens the send-weather dialog. The button is available only when the selected location
 * is "#home", the app role is neither 2 nor 3, user prefs allow the report button, and neither the
 * UGC flag nor the report flag is set. Visibility is decided in two steps: refreshAvailability
 * stores that result in available, and applyVisibility adds the host screen's view mode and swipe
 * state. Location and option listeners are attached when the button joins the stage and detached
 * when it leaves, both through posts to the app's thread controller.
 */
package yo.app.hud;

import java.util.Objects;

import app.core.textures.CoreView;
import kotlin.Unit;
import lib.android.AndroidApp;
import lib.android.Device;
import app.ui.button.ButtonWidget;
import yo.activity.MainFragment;
import yo.app.App;
import yo.host.Host;
import yo.host.prefs.OfferPrefs;
import yo.host.prefs.UserWeatherPrefs;
import yo.lib.model.repository.Options;

import rs.lib.mp.Analytics;
import rs.lib.mp.Flags;
import rs.lib.mp.PlatformKt;
import rs.lib.mp.display.Stage;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;

public final class AntennaButton extends ButtonWidget {
   /**
    * Cached result of refreshAvailability; it stays false until the first refresh posted from
    * doStageAdded runs.
    */
   private boolean available;
   private final App app;
   private final LibEventListener<LibEvent> updateListener;
   private final LibEventListener<LibEvent> optionsListener;

   public AntennaButton(App app) {
      super();
      this.app = app;
      this.setInteractive(true);
      this.propagateTouch = true;
      this.setContent(CoreView.Companion.getInstance().getUiAtlas().getTexture("antenna"));
      this.setHudReadConflict(app.getView().getHostScreen().getHudReadConflict());
      // Both listeners only recompute availability; they are kept as fields so doStageRemoved can
      // detach the same instances.
      this.updateListener = new LibEventListener<LibEvent>() {
         @Override
         public void onEvent(LibEvent e) {
            AntennaButton.this.refreshAvailability();
         }
      };
      this.optionsListener = new LibEventListener<LibEvent>() {
         @Override
         public void onEvent(LibEvent e) {
            AntennaButton.this.refreshAvailability();
         }
      };
   }

   public final App getApp() {
      return this.app;
   }

   public final LibEventListener<LibEvent> getUpdateListener() {
      return this.updateListener;
   }

   private final void refreshAvailability() {
      // Objects.equals makes a null selected id count as not home instead of throwing.
      boolean isHome = Objects.equals(Host.getInstance().getModel().getLocationManager().getSelectedId(), "#home");
      this.available = this.app.getRole() != 3
            && this.app.getRole() != 2
            && UserWeatherPrefs.instance.canShowReportButton()
            && isHome
            && !Flags.ugcDisabled
            && !Flags.reportDisabled;
      // Visibility is applied later on the widget's thread controller; the disposed check skips it
      // if the button was disposed before the post ran.
      this.getThreadController().post(() -> {
         if (!AntennaButton.this.isDisposed()) {
            AntennaButton.this.applyVisibility();
         }
         return Unit.INSTANCE;
      });
   }

   /**
    * Re-applies visibility from the cached flag without recomputing availability.
    */
   public final void invalidateVisibility() {
      this.applyVisibility();
   }

   private final void applyVisibility() {
      LandscapeScreen hostScreen = this.app.getView().getHostScreen();
      boolean swiping = this.app.getView().getHostScreen().getHud().getSwipeController().getState() == 1;
      boolean wasVisible = this.isVisible();
      this.setVisible(this.available && hostScreen.getViewMode() == 0 && !swiping);
      // The HUD lays its right column out again, so a shown button takes its place below the
      // rain chance instead of the place it had when it was last laid out.
      if (wasVisible != this.isVisible()) {
         hostScreen.invalidate();
      }
   }

   /**
    * The square minimum size is 40 units on tablets or 26 units otherwise, times the UI scale,
    * truncated to whole pixels; a phone at scale 1.7 gets 26 × 1.7 = 44.2, so 44. A missing stage
    * throws.
    */
   @Override
   protected void doInit() {
      Stage stage = this.getStage();
      if (stage != null) {
         float scale = stage.getUiManager().getScale();
         float size;
         if (Device.isTablet) {
            size = (float)((int)(scale * 40.0F));
         } else {
            size = (float)((int)(26.0F * scale));
         }

         this.setMinWidth(size);
         this.setMinHeight(size);
      } else {
         throw new IllegalStateException("Required value was null.");
      }
   }

   @Override
   public void doStageAdded() {
      super.doStageAdded();
      // The button refreshes before subscribing, so it is correct even if no change event follows;
      // nothing is registered if the button was disposed before the post ran.
      AndroidApp.Companion.getInstance().threadController.post(() -> {
         if (!AntennaButton.this.isDisposed()) {
            AntennaButton.this.refreshAvailability();
            Host.getInstance().getModel().getLocationManager().onChange.addListener(AntennaButton.this.getUpdateListener());
            Options.getRead().onChange.subscribe(AntennaButton.this.optionsListener);
         }
         return Unit.INSTANCE;
      });
   }

   @Override
   public void doStageRemoved() {
      super.doStageRemoved();
      // Detaching is not guarded by isDisposed, so it still runs for a disposed button.
      AndroidApp.Companion.getInstance().threadController.post(() -> {
         Host.getInstance().getModel().getLocationManager().onChange.removeListener(AntennaButton.this.getUpdateListener());
         Options.getRead().onChange.unsubscribe(AntennaButton.this.optionsListener);
         return Unit.INSTANCE;
      });
   }

   @Override
   protected void onPress() {
      PlatformKt.getPlatformFactoryAlt().post(() -> {
         Analytics.Companion.logEvent("ugc_weather_button_action", null);
         OfferPrefs.markFeatureSeen("reportWeatherButton");
         // A null fragment skips only the dialog; the analytics event and the seen mark are
         // already recorded.
         MainFragment fragment = (MainFragment)AntennaButton.this.getApp().getFragment();
         if (fragment != null) {
            fragment.showSendWeatherDialog();
         }
         return Unit.INSTANCE;
      });
   }
}
