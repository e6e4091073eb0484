package yo.widget;

import android.app.Activity;
import android.widget.Button;

import rs.lib.mp.event.EventFlow;
import rs.lib.mp.locale.ErrorStrings;
import yo.app.R;

/**
 * The theme control of the widget configuration screen. The theme button steps through
 * dark (0), light (1) and custom (2); dark and light set the widget colours and transparency,
 * custom keeps the colours picked by the user. A theme change dispatches the theme on
 * {@link #themeChangeEvent} and the background id (the theme name) on
 * {@link #backgroundChangeEvent}.
 */
public class BackgroundHelper {
    public static final int THEME_DARK = 0;
    public static final int THEME_LIGHT = 1;
    public static final int THEME_CUSTOM = 2;
    private static final String[] THEME_IDS = {"dark", "light", "custom"};
    private static final String[] THEME_NAMES = {"Dark", "Light", "Custom"};

    public final EventFlow<String> backgroundChangeEvent = new EventFlow<>();
    public final EventFlow<Integer> themeChangeEvent = new EventFlow<>();

    private final Activity activity;
    private WidgetInstanceStore savedSettings;
    private WidgetInstanceStore settings;
    private Button themeButton;

    public BackgroundHelper(Activity activity) {
        this.activity = activity;
    }

    public void setSavedSettings(WidgetInstanceStore savedSettings) {
        this.savedSettings = savedSettings;
    }

    public void setSettings(WidgetInstanceStore settings) {
        this.settings = settings;
    }

    /**
     * Needs both settings; the saved theme is the first one shown.
     */
    public void setup() {
        this.settings.theme = this.savedSettings.theme;
        this.themeButton = (Button) this.activity.findViewById(R.id.background_color);
        this.themeButton.setOnClickListener(v -> selectTheme((this.settings.theme + 1) % THEME_IDS.length));
        updateThemeButton();
    }

    /**
     * Dark and light set the colours and transparency of the widget; custom keeps them.
     */
    public void selectTheme(int theme) {
        this.settings.theme = theme;
        if (theme == THEME_DARK) {
            this.settings.backgroundColor = 0x000000;
            this.settings.foregroundColor = 0xffffff;
            this.settings.setAlpha(0.6f);
        } else if (theme == THEME_LIGHT) {
            this.settings.backgroundColor = 0xffffff;
            this.settings.foregroundColor = 0x000000;
            this.settings.setAlpha(0.8f);
        }
        updateThemeButton();
        this.backgroundChangeEvent.dispatch(THEME_IDS[theme]);
        this.themeChangeEvent.dispatch(theme);
    }

    /**
     * A colour picked by the user makes the theme custom.
     */
    public void setBackgroundColor(int color) {
        this.settings.backgroundColor = color;
        this.settings.theme = THEME_CUSTOM;
        updateThemeButton();
    }

    public void setForegroundColor(int color) {
        this.settings.foregroundColor = color;
        this.settings.theme = THEME_CUSTOM;
        updateThemeButton();
    }

    /**
     * The icon set the widget uses ("color", "colorBright" or "shape").
     */
    public void setFocusedPart(String tag) {
        this.settings.setFocusedPart(tag);
    }

    public String getBackground() {
        return this.settings.getBackground();
    }

    private void updateThemeButton() {
        if (this.themeButton == null) {
            return;
        }
        this.themeButton.setText(ErrorStrings.translate(THEME_NAMES[this.settings.theme]));
    }

    public void dispose() {
        this.backgroundChangeEvent.removeAll();
        this.themeChangeEvent.removeAll();
        if (this.themeButton != null) {
            this.themeButton.setOnClickListener(null);
            this.themeButton = null;
        }
    }
}
