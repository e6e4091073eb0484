/*
 * Holds the list of placed widgets plus the look they share, and converts both to and from a JSON
 * node. Listeners on changed hear of each add, each actual remove and each load; plain field
 * writes and setters dispatch nothing. clone gives the configuration screen a copy whose widget
 * list and entries are its own, so edits to the copy leave this store's widgets alone.
 */
package yo.widget;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rs.lib.mp.event.EventFlow;

/**
 * The placed widgets and the look they share (colours, transparency, icon set, corners, font,
 * controls). Saved under the "widgets" node of the options. The configuration screen edits a
 * clone and copies the result back.
 */
public class WidgetInstanceStore implements Cloneable {
    /**
     * Icon sets a widget can use; the configurator's focused part is the one picked.
     */
    public static final List<String> PART_TAGS = Arrays.asList("color", "colorBright", "shape");

    public final EventFlow<Object> changed = new EventFlow<>();

    private List<WidgetInfo> widgets = new ArrayList<>();
    /**
     * The default look is a black background with white text at alpha 0.6, the same values the
     * dark theme sets.
     */
    public int backgroundColor = 0x000000;
    public int foregroundColor = 0xffffff;
    public int alarmIconColor = 0xffffff;
    public int theme;
    public boolean roundedCorners = true;
    public boolean boldFont;
    public boolean showControls = true;
    private float alpha = 0.6f;
    private String background;
    private String focusedPart;

    public List<WidgetInfo> getWidgets() {
        return widgets;
    }

    public WidgetInfo getWidgetInfo(int appWidgetId) {
        for (WidgetInfo info : widgets) {
            if (info.appWidgetId == appWidgetId) {
                return info;
            }
        }
        return null;
    }

    public WidgetInfo getInfo(int appWidgetId) {
        return getWidgetInfo(appWidgetId);
    }

    public WidgetInfo findWidget(int appWidgetId) {
        return getWidgetInfo(appWidgetId);
    }

    /**
     * Replaces a widget with the same id.
     */
    public void addWidgetInfo(WidgetInfo info) {
        // Removing before appending keeps one entry per id; a replaced widget moves to the end of
        // the list.
        WidgetInfo existing = getWidgetInfo(info.appWidgetId);
        if (existing != null) {
            widgets.remove(existing);
        }
        widgets.add(info);
        changed.dispatch(null);
    }

    public void removeWidgetInfo(int appWidgetId) {
        WidgetInfo existing = getWidgetInfo(appWidgetId);
        // An unknown id does nothing and dispatches no change.
        if (existing == null) {
            return;
        }
        widgets.remove(existing);
        changed.dispatch(null);
    }

    public float getAlpha() {
        return alpha;
    }

    public void setAlpha(float value) {
        alpha = value;
    }

    public String getBackground() {
        return background;
    }

    public void setBackground(String value) {
        background = value;
    }

    public boolean hasFocusedPart() {
        return focusedPart != null;
    }

    public String getFocusedPart() {
        return focusedPart;
    }

    public void setFocusedPart(String value) {
        focusedPart = value;
    }

    public List<String> getPartTags() {
        return PART_TAGS;
    }

    public String getIconSetId() {
        // With no part focused, the icon set is "color", the first entry of PART_TAGS.
        return focusedPart != null ? focusedPart : "color";
    }

    @Override
    public Object clone() {
        try {
            WidgetInstanceStore copy = (WidgetInstanceStore) super.clone();
            // super.clone copies fields shallowly, so without a fresh list the copy and this store
            // would share one widget list and its WidgetInfo objects.
            copy.widgets = new ArrayList<>();
            for (WidgetInfo info : widgets) {
                copy.widgets.add(info.copy());
            }
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A null node (nothing saved yet) keeps the defaults.
     */
    public void load(JSONObject node) throws JSONException {
        // Cleared before the null check, so a null node empties the widget list but leaves the
        // shared-look fields at their current values.
        widgets.clear();
        if (node == null) {
            return;
        }
        JSONArray list = node.optJSONArray("list");
        if (list != null) {
            for (int i = 0; i < list.length(); i++) {
                // Entries are appended in the order read; unlike addWidgetInfo, load does not drop
                // duplicate ids.
                widgets.add(WidgetInfo.fromJson(list.getJSONObject(i)));
            }
        }
        // Each opt call falls back to the field's current value, so a key missing from the node
        // keeps what the store already had.
        backgroundColor = node.optInt("backgroundColor", backgroundColor);
        foregroundColor = node.optInt("foregroundColor", foregroundColor);
        alarmIconColor = node.optInt("alarmIconColor", alarmIconColor);
        theme = node.optInt("theme", theme);
        roundedCorners = node.optBoolean("roundedCorners", roundedCorners);
        boldFont = node.optBoolean("boldFont", boldFont);
        showControls = node.optBoolean("showControls", showControls);
        alpha = (float) node.optDouble("alpha", alpha);
        // Unlike the fields above, background and the icon set reset to null when their key is
        // absent. This matches save, which writes them only when they are set.
        background = node.has("background") ? node.getString("background") : null;
        focusedPart = node.has("iconSet") ? node.getString("iconSet") : null;
        changed.dispatch(null);
    }

    public void save(JSONObject node) throws JSONException {
        JSONArray list = new JSONArray();
        for (WidgetInfo info : widgets) {
            list.put(info.toJson());
        }
        node.put("list", list);
        node.put("backgroundColor", backgroundColor);
        node.put("foregroundColor", foregroundColor);
        node.put("alarmIconColor", alarmIconColor);
        node.put("theme", theme);
        node.put("roundedCorners", roundedCorners);
        node.put("boldFont", boldFont);
        node.put("showControls", showControls);
        // Widened to double for JSON; load narrows it back with a float cast.
        node.put("alpha", (double) alpha);
        if (background != null) {
            node.put("background", background);
        }
        if (focusedPart != null) {
            node.put("iconSet", focusedPart);
        }
    }
}
