package yo.widget;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One placed home-screen widget: its app widget id, its kind (3 forecast, 4 inspector, 5 clock,
 * 6 clock with forecast ...) and the location it shows ("#home" follows the home location).
 * id, widgetId and appWidgetId are the same number.
 */
public class WidgetInfo {
    public final int id;
    public final int widgetId;
    public final int appWidgetId;
    /**
     * The app widget whose views this widget's controller updates; the widget itself unless it
     * is nested in another one.
     */
    public int targetId;
    public final int widgetType;
    public String locationId;
    private boolean showControls = true;

    public WidgetInfo(int appWidgetId, int widgetType, String locationId) {
        this.id = appWidgetId;
        this.widgetId = appWidgetId;
        this.appWidgetId = appWidgetId;
        this.targetId = appWidgetId;
        this.widgetType = widgetType;
        this.locationId = locationId;
    }

    public int getId() {
        return id;
    }

    public boolean isShowControls() {
        return showControls;
    }

    public void setShowControls(boolean value) {
        showControls = value;
    }

    public boolean showButtons() {
        return showControls;
    }

    public boolean areButtonsVisible() {
        return showControls;
    }

    public WidgetInfo copy() {
        WidgetInfo info = new WidgetInfo(appWidgetId, widgetType, locationId);
        info.targetId = targetId;
        info.showControls = showControls;
        return info;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", appWidgetId);
        json.put("type", widgetType);
        json.put("locationId", locationId);
        json.put("targetId", targetId);
        json.put("showControls", showControls);
        return json;
    }

    public static WidgetInfo fromJson(JSONObject json) throws JSONException {
        WidgetInfo info = new WidgetInfo(json.getInt("id"), json.getInt("type"), json.optString("locationId", "#home"));
        info.targetId = json.optInt("targetId", info.appWidgetId);
        info.showControls = json.optBoolean("showControls", true);
        return info;
    }

    @Override
    public String toString() {
        return "WidgetInfo(id=" + appWidgetId + ", type=" + widgetType + ", locationId=" + locationId + ")";
    }
}
