package rs.lib.mp.gl.ui;

import java.util.HashMap;
import java.util.Map;

import lib.android.ScreenInfo;
import rs.lib.mp.DpiScale;
import rs.lib.mp.display.Stage;
import rs.lib.mp.event.EventFlow;
import rs.lib.mp.ui.manager.UiSubscription;

/**
 * User interface settings of a stage: the dpi scale, the theme and skin with their font styles,
 * the focus manager and named values (colors, alphas) that the UI is painted with. Values are
 * staged with {@link #setValues(Map)} and take effect on {@link #commit()}, which notifies
 * {@link #getChangeEvents()}.
 */
public class UiManager {
    private final Stage stage;
    private final EventFlow<Object> changeEvents = new EventFlow<>();
    private final HashMap<String, Object> values = new HashMap<>();
    private final HashMap<String, Object> pendingValues = new HashMap<>();
    private int dpiId = 1;
    public float dpiScale = 1.0f;
    public float scale = 1.0f;
    public float dpScale = 1.0f;
    public float density = 1.0f;
    private UiTheme theme;
    private UiSkin skin;
    private UiSubscription focusManager;
    private ScreenInfo screenInfo;

    public UiManager(Stage stage) {
        this.stage = stage;
    }

    public final Stage getStage() {
        return this.stage;
    }

    /**
     * Index into {@link DpiScale}: the scale of every UI size follows it.
     */
    public final void setDpiId(int dpiId) {
        this.dpiId = dpiId;
        float s = DpiScale.INSTANCE.getScale(dpiId);
        this.dpiScale = s;
        this.scale = s;
        this.dpScale = s;
        this.density = s;
    }

    public final int getDpiId() {
        return this.dpiId;
    }

    public final int getDensityLevel() {
        return this.dpiId;
    }

    public final float getScale() {
        return this.scale;
    }

    /**
     * The theme, or the skin when no theme was set.
     */
    public final UiTheme getTheme() {
        UiTheme theme = this.theme;
        return theme != null ? theme : this.skin;
    }

    public final void setTheme(UiTheme theme) {
        this.theme = theme;
    }

    public final UiTheme getStyles() {
        return getTheme();
    }

    public final UiTheme getStyle() {
        return getTheme();
    }

    public final UiTheme getFontManager() {
        return getTheme();
    }

    public final UiTheme getFonts() {
        return getTheme();
    }

    public final ScreenInfo getScreenInfo() {
        return this.screenInfo;
    }

    public final void setScreenInfo(ScreenInfo screenInfo) {
        this.screenInfo = screenInfo;
    }

    public final UiSkin getSkin() {
        return this.skin;
    }

    public final void setSkin(UiSkin skin) {
        this.skin = skin;
    }

    public final UiSubscription getFocusManager() {
        return this.focusManager;
    }

    public final void setFocusManager(UiSubscription focusManager) {
        this.focusManager = focusManager;
    }

    public final UiSubscription getSubscription() {
        return this.focusManager;
    }

    public final EventFlow<Object> getChangeEvents() {
        return this.changeEvents;
    }

    /**
     * The change events for listeners of {@link rs.lib.mp.event.LibEvent}s (they get null).
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public final EventFlow<rs.lib.mp.event.LibEvent> getEvents() {
        return (EventFlow) this.changeEvents;
    }

    public final void setValues(Map<String, ?> values) {
        this.pendingValues.putAll(values);
    }

    /**
     * Applies the staged values and notifies the change listeners.
     */
    public final void commit() {
        this.values.putAll(this.pendingValues);
        this.pendingValues.clear();
        this.changeEvents.dispatch(null);
    }

    public final Object getValue(String key) {
        return this.values.get(key);
    }

    /**
     * -1 when the value is missing (no tint).
     */
    public final int getColor(String key) {
        Object value = this.values.get(key);
        return value instanceof Number ? ((Number) value).intValue() : -1;
    }

    /**
     * NaN when the value is missing, so callers keep their own alpha.
     */
    public final float getAlpha(String key) {
        Object value = this.values.get(key);
        return value instanceof Number ? ((Number) value).floatValue() : Float.NaN;
    }

    public final int getInt(String key) {
        return getColor(key);
    }

    /**
     * 1 when the value is missing, as for an alpha.
     */
    public final float getFloat(String key) {
        Object value = this.values.get(key);
        return value instanceof Number ? ((Number) value).floatValue() : 1.0f;
    }

    public void dispose() {
        this.changeEvents.removeAll();
    }
}
