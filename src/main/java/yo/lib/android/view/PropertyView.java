/*
 * Builds the row in code with no layout file: a clickable vertical LinearLayout with a 16sp title
 * TextView above a summary TextView. Callers set text through the setters, or style the views
 * through the getters.
 */
package yo.lib.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A clickable settings row: a title line with a summary line under it.
 */
public class PropertyView extends LinearLayout {
    private final TextView title;
    private final TextView summary;

    public PropertyView(Context context) {
        this(context, null);
    }

    public PropertyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setClickable(true);
        // Converts 16 dp to pixels, so at density 2.0 the row gets 32 px at the sides and 16 px at
        // the top and bottom.
        int padding = Math.round(16 * context.getResources().getDisplayMetrics().density);
        setPadding(padding, padding / 2, padding, padding / 2);
        this.title = new TextView(context);
        this.title.setTextSize(16);
        addView(this.title);
        this.summary = new TextView(context);
        addView(this.summary);
    }

    public final TextView getTitle() {
        return this.title;
    }

    public final TextView getSummary() {
        return this.summary;
    }

    public final void setTitle(CharSequence text) {
        this.title.setText(text);
    }

    public final void setSummary(CharSequence text) {
        this.summary.setText(text);
    }
}
