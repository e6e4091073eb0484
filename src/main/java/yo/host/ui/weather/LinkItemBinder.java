/*
 * Binds a link row: the item's text is shown underlined, and a click reports the row's position to
 * the adapter's link listener. That listener is read at click time and skipped when unset. invoke
 * unboxes the position and casts the item and view before calling bind.
 */
package yo.host.ui.weather;

import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.TextView;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Lambda;

import yo.host.ui.weather.settings.WeatherListItem;

final class LinkItemBinder extends Lambda implements Function3 {
    final View itemView;
    final ProviderAdapter adapter;

    private static final void onLinkClick(ProviderAdapter adapter, int pos, View it) {
        Function1<Integer, Unit> onLinkClick = adapter.getLinkListener();
        if (onLinkClick != null) {
            onLinkClick.invoke(pos);
        }
    }

    public final void bind(int pos,WeatherListItem item,View view) {
        final View itemView = this.itemView;
        TextView linkView = (TextView) itemView.findViewById(yo.app.R.id.link);
        CharSequence link = item.getText();
        SpannableString content = new SpannableString(link);
        UnderlineSpan underlineSpan = new UnderlineSpan();
        content.setSpan(underlineSpan, 0, content.length(), 0);
        linkView.setText(content);
        // The position is captured when the row is bound, so the listener gets the index this view
        // had at its last bind.
        linkView.setOnClickListener(v->onLinkClick(adapter, pos, v));
    }

    LinkItemBinder(View view, ProviderAdapter adapter) {
        super(3);
        this.itemView = view;
        this.adapter = adapter;
    }

    @Override
    public Object invoke(Object position, Object item, Object view) {
        this.bind(((Number) position).intValue(), (WeatherListItem)(item), (View)(view));
        return Unit.INSTANCE;
    }
}
