package lib.android.ui;

/**
 * One option of a choice dialog, identified by its index as text.
 */
public class ChoiceItem extends CheckedProperty {
    public ChoiceItem(String id, String title) {
        super(id, title);
    }
}
