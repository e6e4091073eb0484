/*
 * Bottom-bar control with two text buttons. The left link shows a randomly chosen social page, or
 * on photo landscapes the photo author's credit; the right button names the current weather
 * provider and opens its link. doInit picks the social link, builds both buttons, and subscribes
 * to location changes, landscape switches and the current landscape's view changes. Each of those
 * events only invalidates, and doLayout recomputes the labels, the active URL and the positions.
 * Clicks are accepted on up events and their work is posted to the main thread; doDispose removes
 * the subscriptions and clears the references.
 */
package yo.app.social;

import kotlin.Unit;

import lib.android.AndroidApp;
import lib.android.AppFlags;
import rslib.android.sprite.text.TextSprite;
import lib.android.system.settings.LocationSettingsNavigator;
import core.android.ui.control.ButtonControl;
import app.ui.button.UiControl;
import lib.android.util.PathUtils;

import app.weather.WeatherManager;
import app.weather.forecast.WeatherLink;

import rs.lib.mp.display.AbstractEvent;
import rs.lib.mp.display.Quad;
import rs.lib.mp.font.FontSpec;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;
import rs.lib.mp.locale.ErrorStrings;

import yo.app.hud.LandscapeScreen;
import yo.host.Host;
import yo.lib.gl.stage.LandscapeHost;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.mp.gl.landscape.model.LandscapeInfo;
import yo.lib.mp.gl.landscape.model.LandscapeViewManifest;
import yo.lib.mp.model.location.Location2;

public class SocialLinksWidget extends UiControl {

    private LandscapeScreen host;
    /**
     * Package-private so SocialLinkClickListener can read the current weather link.
     */
    Location2 location;

    private ButtonControl linkButton;
    /**
     * The social link is chosen once in doInit; doLayout falls back to it whenever no photo credit
     * applies.
     */
    private String linkUrl;
    private String linkLabel;

    /**
     * Package-private so SocialLinkClickListener can hit-test the provider button.
     */
    ButtonControl actionButton;

    private Landscape landscape;

    private Quad background;
    /**
     * URL the left button opens, rewritten by every doLayout; a click before the first layout
     * finds it null and is ignored.
     */
    private String activeUrl;
    private boolean backgroundEnabled;
    private int margin;
    /**
     * doInit builds both button texts from this font, so it should be assigned before
     * initialisation.
     */
    public FontSpec font;

    /**
     * Moves the view-change subscription from the previous landscape to the new one, so the widget
     * listens only to the landscape now shown, then relayouts.
     */
    private final LibEventListener<LibEvent> landscapeSwitchListener = new LibEventListener<LibEvent>() {
        @Override
        public void onEvent(LibEvent libEvent) {
            Landscape landscape = host.getLandscape();
            if ((SocialLinksWidget.this.landscape != null)) {
                SocialLinksWidget.this.landscape.onViewChange.remove(viewChangeListener);
            }
            landscape.onViewChange.add(viewChangeListener);
            SocialLinksWidget.this.landscape = landscape;
            invalidate();
        }
    };

    /**
     * A view or location change can alter the credit or provider text, so both listeners only
     * invalidate.
     */
    private LibEventListener<LibEvent> viewChangeListener = (libEvent) -> {
        invalidate();
    };

    private LibEventListener<LibEvent> locationListener = (libEvent) -> {
        invalidate();
    };


    private LibEventListener<AbstractEvent> linkClickListener = new LibEventListener<AbstractEvent>() {

        // Opens whatever activeUrl holds when the posted action runs, not when the click happened;
        // returns null to fit the Unit-returning method.
        private Unit navigateToActive() {
            LocationSettingsNavigator.open(activeUrl);
            return null;
        }

        @Override
        public void onEvent(AbstractEvent e) {
            // Needs a release that hits the link button and a known active URL before anything is
            // posted.
            if (!e.isUp()) {
                return;
            }
            if (!linkButton.isHit()) {
                return;
            }
            if (activeUrl == null) {
                return;
            }
            // The method reference adapts runRefresh to LinkClickHandler, so the posted
            // SocialRefreshAction ends in navigateToActive on the main thread.
            AndroidApp.getInstance().mainThreadController.post(new SocialRefreshAction(this::runRefresh));
        }

        public Unit runRefresh() {
            return navigateToActive();
        }
    };

    /**
     * The provider button's clicks are handled by a separate class that reads location and
     * actionButton through the package-private fields.
     */
    private LibEventListener<AbstractEvent> actionClickListener = new SocialLinkClickListener(this);

    public SocialLinksWidget(LandscapeScreen host) {
        backgroundEnabled = false;
        this.host = host;
    }

    /**
     * Chooses the text colour from the UI's dark flag; an enabled background overrides both
     * choices with a single fixed colour.
     */
    private int getButtonColor() {
        int color = (Host.getInstance().getOptions().getUi().isDark() ? 10526880 : 5263440);

        if (backgroundEnabled) {
            color = 11184810;
        }

        return color;
    }

    /**
     * Built lazily on the first layout with the background enabled, then reused; it stays cached
     * after being detached.
     */
    private Quad getBackground() {
        if (background == null) {
            background = new Quad();
            background.setVertexColor24(0, 0);
            background.setVertexColor24(1, 0);
            background.setVertexColor24(2, -872415232);
            background.setVertexColor24(3, -872415232);
        }

        return background;
    }

    /**
     * Sets the provider name, using the id "default" when none is set, and keeps the button
     * interactive only while the weather link has a URL. The listener, touch height and colour
     * change only when interactivity actually flips, so the listener is never added twice. doInit
     * starts the button interactive with the listener attached, so the first flip can only make it
     * inactive.
     */
    private void updateActionButton(int maxWidth) {
        float density = getStage().getUiManager().density;
        String translation = location.weather.current.getProviderId();
        if (translation == null) {
            translation = "default";
        }

        String value = WeatherManager.getProviderName(translation);
        actionButton.setText(value);

        WeatherLink link = location.weather.current.getLink();
        String url = link != null ? link.getUrl() : null;
        boolean active = url != null;
        if ((actionButton.isInteractive() != active)) {
            if (active) {
                actionButton.getOnMotion().add(actionClickListener);
            } else {
                actionButton.getOnMotion().remove(actionClickListener);
            }

            actionButton.setInteractive(active);
            actionButton.buttonMode = active;
            // Minimum touch height of 44 dp; e.g. density 3 gives 132 px.
            float touchSize = density * 44.0f;
            actionButton.minTouchHeight = touchSize;
            int color = getButtonColor();
            actionButton.getTxt().setColor(color);
        }
    }

    @Override
    protected void doDispose() {
        // Removes the subscriptions made in doInit; landscape is checked because none may have
        // been loaded.
        host.getLandscapeHolder().getHost().onLandscapeSwitch.remove(landscapeSwitchListener);
        linkButton.getOnMotion().remove(linkClickListener);
        linkButton = null;
        location.onChange.remove(locationListener);
        location = null;
        if (landscape != null) {
            landscape.onViewChange.remove(viewChangeListener);
            landscape = null;
        }
        host = null;
    }

    @Override
    protected void doInit() {
        // Subscribes to the model's location so that provider and link changes relayout the bar.
        location = host.getApp().getModel().getLocation();
        location.onChange.add(locationListener);
        LandscapeHost holder = host.getLandscapeHolder().getHost();
        holder.onLandscapeSwitch.add(landscapeSwitchListener);
        landscape = holder.getLandscape();
        if (landscape != null) {
            landscape.onViewChange.add(viewChangeListener);
        }

        // One social link is picked at random; Russian locales may get VK or a localized Instagram page
        double chance = Math.random();
        boolean russian = PathUtils.areEqual(ErrorStrings.getLanguage(ErrorStrings.getLocale()), "ru");
        String label = "Instagram/WeatherApp";
        String url;
        // Russian locales take this branch on half of a second random draw. Otherwise chance falls
        // into one of five equal 20% bands; e.g. chance 0.45 picks the third band.
        if (russian && Math.random() < 0.5) {
            label = "ВКонтакте/WeatherApp";
            url = "http://vk.com/weatherapp";
        }
        else if (chance < 0.2) {
            label = "Reddit/WeatherApp";
            url = "https://www.reddit.com/r/WeatherApp";
        }
        else if (chance < 0.4) {
            url = russian ? "http://instagram.com/weatherapp.ru" : "http://instagram.com/weatherapp";
        }
        else if (chance < 0.6) {
            label = "facebook/WeatherApp";
            url = "http://facebook.com/weatherapp";
        }
        else if (chance < 0.8) {
            label = "Twitter/@WeatherApp";
            url = "http://twitter.com/weatherapp";
        }
        else {
            label = "WeatherApp.example";
            url = "http://weatherapp.example?ref=android";
        }
        // Kept for the widget's lifetime, so the random pick does not change between layouts.
        linkLabel = label;
        linkUrl = url;
        float density = getStage().getUiManager().density;
        int color = getButtonColor();
        // Margin is 2 dp in whole pixels; e.g. density 2.5 gives 5.
        this.margin = (int)(density * 2.0f);
        TextSprite text = new TextSprite(font);
        text.setColor(color);
        ButtonControl button = new ButtonControl(null, text);
        linkButton = button;
        addChild(button);
        button.setInteractive(true);
        button.name = "socialLink";
        button.buttonMode = true;
        float touchSize = density * 44.0f;
        button.minTouchHeight = touchSize;
        button.getOnMotion().add(linkClickListener);
        TextSprite actionText = new TextSprite(font);
        actionText.setColor(color);
        ButtonControl actionControl = new ButtonControl(null, actionText);
        actionButton = actionControl;
        addChild(actionControl);
        actionControl.setInteractive(true);
        actionControl.buttonMode = true;
        actionControl.minTouchHeight = touchSize;
        // The provider button starts interactive with its listener attached, which is the state
        // updateActionButton compares against with isInteractive.
        actionControl.getOnMotion().add(actionClickListener);
    }

    @Override
    protected void doLayout() {
        // Puts the backdrop at index 0 when enabled so it sits under both buttons, and detaches it
        // otherwise.
        if (backgroundEnabled) {
            Quad background = getBackground();
            if (((background.parent == null))) {
                addChildAt(background, 0);
            }
            background.setX(0.0f);
            background.setY(0.0f);
            background.setSize(getWidth(), getHeight());
        }
        else if (((background != null)) && ((background.parent != null))) {
            background.parent.removeChild(background);
        }

        float density = getStage().getUiManager().density;
        ButtonControl linkButton = this.linkButton;
        // Outside compact mode, both buttons are shifted by 2 dp from the vertical centre.
        float shiftY = AppFlags.compact ? 0.0f : density * 2.0f;
        String activeLabel = linkLabel;
        // Resets to the social link on every layout, so a previous landscape's photo URL does not
        // carry over.
        activeUrl = linkUrl;
        Landscape landscape = host.getLandscape();
        LandscapeInfo landscapeInfo = landscape.getInfo();
        if (landscapeInfo == null) {
            // A landscape without info is treated as fatal; the message records its disposed and
            // initialised flags.
            throw new RuntimeException("landscapeInfo is null, landscape=" + landscape + ", landscape" + ".isDisposed()=" + landscape.isDisposed() + ", landscape.isInitialised()=" + landscape.isInitialised());
        }
        // Photo landscapes credit the photo's author instead of the social link
        String type = landscapeInfo.getManifest().getType();
        if (PathUtils.areEqual(type, "picture")) {
            LandscapeViewManifest manifest = landscape.getView().getInfo().getManifest();
            String photoAuthor = manifest.getPhotoAuthor();
            // Without an author, photo landscapes keep the social link.
            if (photoAuthor != null) {
                activeUrl = manifest.getPhotoUrl();
                activeLabel = photoAuthor;
            }
        }

        linkButton.setText(activeLabel);
        linkButton.apply();
        linkButton.setX((float) Math.floor(margin));
        // Centres the button vertically with the shift and floors to whole pixels; e.g. height 48,
        // shift 6 and button height 20 give floor(24 + 6 - 10) = 20.
        float linkY = (float) Math.floor(((getHeight() / 2.0f) + shiftY) - (linkButton.getHeight() / 2.0f));
        linkButton.setY(linkY);

        // Right edge of the link button; the provider button is offered the width left after it
        // minus a 10 dp gap.
        int maxAdWidth = (int)(linkButton.getX() + linkButton.getWidth());
        var actionButton = this.actionButton;
        updateActionButton((int)(getWidth() - (maxAdWidth + density * 10.0f)));
        actionButton.apply();

        // Right-aligns the provider button inside the margin using actualWidth, and floors the
        // result to whole pixels.
        actionButton.setX((float) Math.floor(actualWidth - actionButton.getWidth() - margin));
        actionButton.setY((float) Math.floor(shiftY + getHeight() / 2.0f - actionButton.getHeight() / 2.0f));
    }

    /**
     * The photo credit is shown in this bar itself, so there is no separate credit panel for the
     * screen's side column.
     */
    public UiControl requestPanel() {
        return null;
    }

    public void setBackgroundEnabled(boolean enabled) {
        // Repeated values are ignored, so only a real change triggers a relayout.
        if (backgroundEnabled == enabled) {
            return;
        }

        backgroundEnabled = enabled;
        invalidate();
    }
}
