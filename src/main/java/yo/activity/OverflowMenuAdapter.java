/*
 * Builds each menu row in code and reuses recycled views. getItemViewType keeps separators and
 * item rows in separate view types, so the list only passes back a convertView of the matching
 * kind. getView relies on that when it casts convertView to LinearLayout and finds its children by
 * index.
 */
package yo.activity;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * Rows of the overflow menu. An item shows its icon (the drawable id kept in position, -1 for
 * none), its label with the subtitle after it, and its tag as a small second line; kind 1 items
 * are thin separator lines.
 */
class OverflowMenuAdapter extends ArrayAdapter<MenuItem2> {
    OverflowMenuAdapter(Context context, List<MenuItem2> items) {
        super(context, 0, items);
    }

    @Override
    public int getViewTypeCount() {
        // Two view types: 0 for item rows and 1 for separators. This count must cover every value
        // getItemViewType returns.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Any kind other than 1 is drawn as an ordinary item row.
        return getItem(position).kind == 1 ? 1 : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MenuItem2 item = getItem(position);
        if (item.kind == 1) {
            // A recycled separator is a plain View, so its size and color are simply set again.
            View separator = convertView != null ? convertView : new View(getContext());
            separator.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)));
            separator.setBackgroundColor(Color.LTGRAY);
            return separator;
        }
        // This cast holds because separators have their own view type and never reach this branch.
        LinearLayout row = (LinearLayout) convertView;
        if (row == null) {
            row = new LinearLayout(getContext());
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(16), dp(12), dp(16), dp(12));
            ImageView icon = new ImageView(getContext());
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(24), dp(24));
            iconParams.setMarginEnd(dp(16));
            row.addView(icon, iconParams);
            LinearLayout texts = new LinearLayout(getContext());
            texts.setOrientation(LinearLayout.VERTICAL);
            TextView label = new TextView(getContext());
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            texts.addView(label);
            TextView tag = new TextView(getContext());
            tag.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            texts.addView(tag);
            row.addView(texts);
        }
        // Children are found by index: icon at 0, the texts column at 1, and inside it the label
        // then the tag. Changing the build order above breaks these lookups.
        ImageView icon = (ImageView) row.getChildAt(0);
        LinearLayout texts = (LinearLayout) row.getChildAt(1);
        TextView label = (TextView) texts.getChildAt(0);
        TextView tag = (TextView) texts.getChildAt(1);
        // GONE also drops the icon's end margin, so the text starts at the row padding.
        if (item.position != -1) {
            icon.setImageResource(item.position);
            icon.setVisibility(View.VISIBLE);
        } else {
            icon.setVisibility(View.GONE);
        }
        // For example, label "A" and subtitle "B" show as "A  B".
        label.setText(item.subtitle != null ? item.label + "  " + item.subtitle : item.label);
        tag.setText(item.tag);
        // Set on every bind because a recycled row may have shown a tag before.
        tag.setVisibility(item.tag != null ? View.VISIBLE : View.GONE);
        return row;
    }

    private int dp(int value) {
        // Converts dp to pixels for the screen density and truncates, so at density 2.0, dp(12)
        // gives 24.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getContext().getResources().getDisplayMetrics());
    }
}
