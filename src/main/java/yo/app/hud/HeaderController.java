package yo.app.hud;

import app.ui.button.ButtonWidget;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;
import yo.app.App;

/**
 * Builds the header bar on first request: the location button (a click is passed on as the
 * button's onAction, on which the main fragment opens location search) and the menu button.
 * dispose() releases both.
 */
public class HeaderController {
    /**
     * Horizontal margin of the header's buttons, in dp.
     */
    public float margin = 8;
    private final App app;
    private HeaderView view;
    private Layout layout;
    private LocationButtonController locationButtonController;
    private MenuButtonController menuButtonController;
    private final LibEventListener<Object> locationClickListener = e -> onLocationButtonClick();

    public HeaderController(App app) {
        this.app = app;
    }

    public App getApp() {
        return app;
    }

    public Layout getLayout() {
        return layout;
    }

    public LocationButton getLocationButton() {
        return locationButtonController.getButton();
    }

    public HeaderView requestView() {
        if (view == null) {
            createView();
        }
        return view;
    }

    private void createView() {
        float scale = app.getView().getStage().getUiManager().scale;
        view = new HeaderView(this);
        view.name = "header";
        locationButtonController = new LocationButtonController(app, view);
        locationButtonController.getOnChange().addListener(locationClickListener);
        view.addChild(locationButtonController.getButton());
        layout = new Layout(new ButtonWidget(), 48 * scale);
        layout.menuButton.name = "menu-button";
        view.addChild(layout.menuButton);
        menuButtonController = new MenuButtonController(this);
        menuButtonController.layout();
    }

    /**
     * Location search is an Android fragment, so it is opened on the main thread.
     */
    private void onLocationButtonClick() {
        getLocationButton().onAction.dispatch(new LibEvent("action"));
    }

    public void dispose() {
        if (view == null) {
            return;
        }
        menuButtonController.dispose();
        locationButtonController.getOnChange().removeListener(locationClickListener);
        locationButtonController.activate();
        view.dispose();
        view = null;
    }

    /**
     * The menu button and its width.
     */
    public static final class Layout {
        public final ButtonWidget menuButton;
        public final float width;

        public Layout(ButtonWidget menuButton, float width) {
            this.menuButton = menuButton;
            this.width = width;
        }
    }
}
