/*
 * Builds its own content in code: a vertical column holding a spinner and a text, centred in a
 * dimmed full-size frame; setText changes only the text.
 */
package yo.valdero.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import yo.app.R;

/**
 * Full-screen "please wait" overlay: an indeterminate spinner (id progress_bar) over a text
 * (id progress_text), centred on a dimmed background. Shown and hidden through its visibility.
 */
public class ProgressView extends FrameLayout {
    private final TextView textView;

    public ProgressView(Context context) {
        this(context, null);
    }

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Black at alpha 128 of 255 dims whatever lies behind the overlay by about half.
        setBackgroundColor(Color.argb(128, 0, 0, 0));
        // Clickable, so taps on the overlay are consumed here and don't reach the views beneath
        // while it is shown.
        setClickable(true);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setId(R.id.progress_bar);
        progressBar.setIndeterminate(true);
        column.addView(progressBar);
        this.textView = new TextView(context);
        this.textView.setId(R.id.progress_text);
        this.textView.setTextColor(Color.WHITE);
        this.textView.setGravity(Gravity.CENTER_HORIZONTAL);
        column.addView(this.textView);
        addView(column, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void setText(CharSequence text) {
        this.textView.setText(text);
    }
}
