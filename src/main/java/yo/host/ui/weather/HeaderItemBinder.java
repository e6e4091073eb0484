/*
 * Binds a section header row. The title is bold and brand-coloured. An underlined subtitle button
 * is shown only while the header is collapsed, and a click on it reports the header item to the
 * adapter's provider listener. Padding depends on the row position, so the first row gets less
 * space above it. Like the other binders, it is a three-argument function whose invoke unboxes the
 * position and casts the item and view before calling bind.
 */
package yo.host.ui.weather;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.widget.TextViewCompat;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Lambda;

import lib.android.ui.view.util.ViewVisibilityUtils;

import yo.app.R;
import yo.host.ui.weather.settings.HeaderListItem;
import yo.host.ui.weather.settings.WeatherListItem;

final class HeaderItemBinder extends Lambda implements Function3 {
    final View itemView;
    final ViewGroup parent;
    final ProviderAdapter adapter;

    private static final void onProviderClick(ProviderAdapter adapter, WeatherListItem item, View it) {
        Function1 onProviderClick = adapter.getProviderListener();
        if (onProviderClick != null) {
            onProviderClick.invoke(item);
        }
    }

    public final void bind(int pos, WeatherListItem item, View boundView) {
        final View itemView = this.itemView;

        // the first header gets a smaller top padding
        int topPadding;
        int doubleMargin = parent.getContext().getResources().getDimensionPixelSize(yo.app.R.dimen.double_content_margin);
        int baseMargin = parent.getContext().getResources().getDimensionPixelSize(R.dimen.base_content_margin);
        // Example: at position 0 the top padding is base_content_margin, and at position 3 it is
        // triple_content_margin; start padding is always double_content_margin, end padding
        // base_content_margin, bottom zero.
        topPadding = pos == 0 ? parent.getContext().getResources().getDimensionPixelSize(R.dimen.base_content_margin) : parent.getContext().getResources().getDimensionPixelSize(R.dimen.triple_content_margin);
        ViewCompat.setPaddingRelative(itemView, doubleMargin, topPadding, baseMargin, 0);
        TextView titleView = (TextView) itemView.findViewById(R.id.title);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);

        View itemView1 = this.itemView;
        titleView.setTextColor(ViewVisibilityUtils.getColor(itemView1, R.color.yobrand_text_color));
        // Non-header items throw IllegalStateException, and the HeaderListItem cast below relies
        // on this check.
        if (!(item instanceof HeaderListItem)) {
            throw new IllegalStateException("Check failed.");
        }

        titleView.setText(item.getText());

        TextView button = (TextView) itemView.findViewById(R.id.button);
        HeaderListItem listItem = (HeaderListItem) item;
        // The subtitle button is always filled in and given a listener, but it is visible only for
        // a collapsed header.
        ViewVisibilityUtils.setVisible(button, listItem.isCollapsed());
        CharSequence link = listItem.getSubtitle();
        SpannableString content = new SpannableString(link);
        UnderlineSpan underlineSpan = new UnderlineSpan();
        // An UnderlineSpan over the full length, with flags 0, makes the subtitle read as a link.
        content.setSpan(underlineSpan, 0, content.length(), 0);
        button.setText(content);
        // The click hands the bound header item itself to the provider listener, which is read
        // from the adapter at click time and skipped when null.
        button.setOnClickListener(v->onProviderClick(this.adapter, item, v));

        if (listItem.isCollapsed()) {
            // Only collapsed headers get the map icon at the start of the button, spaced by
            // base_content_margin and tinted with default_icon_color.
            Drawable icon = ContextCompat.getDrawable(itemView.getContext(), R.drawable.ic_map_grey600_24dp);
            TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(button, icon, null, null, null);
            button.setCompoundDrawablePadding(itemView.getContext().getResources().getDimensionPixelSize(R.dimen.base_content_margin));
            TextViewCompat.setCompoundDrawableTintList(button, ColorStateList.valueOf(ContextCompat.getColor(itemView.getContext(), R.color.default_icon_color)));
        }
    }

    HeaderItemBinder(View view,ViewGroup parent, ProviderAdapter adapter) {
        super(3);
        this.itemView = view;
        this.parent = parent;
        this.adapter = adapter;
    }

    @Override
    public Object invoke(Object position, Object item, Object view) {
        this.bind(((Number) position).intValue(), (WeatherListItem)(item), (View)(view));
        return Unit.INSTANCE;
    }
}
