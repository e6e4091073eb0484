package lib.android.ui;

/**
 * A row of a single-choice list: id, title, optional description (shown as the summary) and
 * whether it is the selected one (the "checked" row).
 */
public class CheckedProperty {
    public String id;
    public String title;
    public String description;
    public boolean selected;

    public CheckedProperty(String id, String title) {
        this.id = id;
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public CharSequence getSummary() {
        return description;
    }

    public boolean getChecked() {
        return selected;
    }

    public void setChecked(boolean checked) {
        this.selected = checked;
    }
}
