/*
 * Selectable row that shows a weather type as an icon plus a text label taken from the
 * weather_type_view layout. Its child views are looked up by id on each access rather than held in
 * fields. Highlighting activates the selector child and switches the text to bold with a fixed
 * color and tints the icon. Un-highlighting restores the text color read from the layout when the
 * view was built. Focus changes on the whole view mark the selector child as selected. The text
 * view starts hidden, and setText does not make it visible again.
 */
package yo.host.ui.weather.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import lib.android.ui.view.util.ViewVisibilityUtils;

import yo.app.R;

public final class WeatherTypeView extends FrameLayout {
    /**
     * Captured from the inflated text view in the constructor, and restored by
     * applyHighlight(false).
     */
    private int defaultTextColor;
    private int iconResId;
    private CharSequence text;

    public WeatherTypeView(Context context, AttributeSet attributeSet, int defStyleAttr, int mask, DefaultConstructorMarker marker) {
        // Mask bit 2 replaces attributeSet with null and bit 4 replaces defStyleAttr with 0. The
        // two-argument constructor passes 4, so the style attribute is always 0 there.
        this(context, (mask & 2) != 0 ? null : attributeSet, (mask & 4) != 0 ? 0 : defStyleAttr);
    }

    private final void applyHighlight(boolean highlighted) {
        if (highlighted) {
            getTextView().setTextColor(-1);
            getTextView().setTypeface(Typeface.DEFAULT_BOLD);
            getIconView().setColorFilter(-1);
            return;
        }
        getTextView().setTextColor(this.defaultTextColor);
        getTextView().setTypeface(Typeface.DEFAULT);
        // A filter color of 0 undoes the tint applied while highlighted.
        getIconView().setColorFilter(0);
    }

    private static final void onSelectorFocusChanged(WeatherTypeView weatherTypeView, View view, boolean hasFocus) {
        Intrinsics.checkNotNullParameter(weatherTypeView, "weatherTypeView");
        // Focus maps to the selected state of the selector child, while setHighLighted drives its
        // activated state, so the two states stay independent.
        weatherTypeView.getSelector().setSelected(hasFocus);
    }

    @SuppressLint({"WrongViewCast"})
    private final TextView getTextView() {
        View findViewById = findViewById(R.id.text);
        Intrinsics.checkNotNullExpressionValue(findViewById, "findViewById(R.id.text)");
        return (TextView) findViewById;
    }

    @SuppressLint({"WrongViewCast"})
    private final View getSelector() {
        View findViewById = findViewById(R.id.selector);
        Intrinsics.checkNotNullExpressionValue(findViewById, "findViewById(R.id.selector)");
        return findViewById;
    }

    private final ImageView getIconView() {
        View findViewById = findViewById(R.id.icon);
        Intrinsics.checkNotNullExpressionValue(findViewById, "findViewById(R.id.icon)");
        return (ImageView) findViewById;
    }

    public WeatherTypeView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        Intrinsics.checkNotNullParameter(context, "context");
        this.text = "";
        // Inflation must come first, because the lookups below find the text, icon and selector
        // children by id.
        View.inflate(context, R.layout.weather_type_view, this);
        setOnFocusChangeListener((view, hasFocus) -> onSelectorFocusChanged(this, view, hasFocus));
        this.defaultTextColor = getTextView().getCurrentTextColor();
        // The text view is hidden from the start, so only the icon shows unless other code makes
        // the text visible.
        ViewVisibilityUtils.setVisible(getTextView(), false);
    }

    public final int getIconResId() {
        return this.iconResId;
    }

    public final CharSequence getText() {
        return this.text;
    }

    public final void setHighLighted(boolean highlighted) {
        getSelector().setActivated(highlighted);
        applyHighlight(highlighted);
    }

    public final void setIconResId(int iconResId) {
        getIconView().setImageResource(iconResId);
        // The id is cached only after the image is set, so getIconResId reports the last id that
        // was applied.
        this.iconResId = iconResId;
    }

    public final void setText(CharSequence charSequence) {
        Intrinsics.checkNotNullParameter(charSequence, "value");
        getTextView().setText(charSequence);
        this.text = charSequence;
    }

    public WeatherTypeView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0, 4, null);
    }
}
