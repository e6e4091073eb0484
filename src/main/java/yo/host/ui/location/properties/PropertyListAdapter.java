package yo.host.ui.location.properties;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import l.a.ui.PropertyItem;
import yo.app.R;

/**
 * List adapter for property rows. Each row shows the item's title and summary and carries the
 * item as its tag, so click handlers read the item from the row view.
 */
public final class PropertyListAdapter extends ArrayAdapter<PropertyItem> {
    private final int layoutId;

    public PropertyListAdapter(Context context, int layoutId, List<PropertyItem> items) {
        super(context, layoutId, items);
        this.layoutId = layoutId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(this.layoutId, parent, false);
        }
        PropertyItem item = getItem(position);
        view.setTag(item);
        ((TextView) view.findViewById(R.id.title)).setText(item.title);
        TextView summaryView = (TextView) view.findViewById(R.id.summary);
        summaryView.setText(item.summary);
        summaryView.setVisibility(TextUtils.isEmpty(item.summary) ? View.GONE : View.VISIBLE);
        return view;
    }
}
