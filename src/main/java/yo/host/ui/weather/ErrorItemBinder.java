/*
 * Binds an error row: it shows the item's message and a retry button whose click calls the
 * adapter's retry listener. The adapter passes it to ItemViewHolder.Companion.create as a
 * three-argument function. invoke unboxes the position and casts the item and view before calling
 * bind.
 */
package yo.host.ui.weather;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Lambda;

import yo.app.R;
import yo.host.ui.weather.settings.ErrorListItem;
import yo.host.ui.weather.settings.WeatherListItem;

final class ErrorItemBinder extends Lambda implements Function3 {
    final View itemView;
    final ProviderAdapter adapter;

    private static final void onButtonClick(ProviderAdapter adapter, View view) {
        // The listener is read when the click happens, so a retry listener set after binding still
        // takes effect; with none set, the click does nothing.
        Function0<Unit> onRetryClick = adapter.getRetryListener();
        if (onRetryClick != null) {
            onRetryClick.invoke();
        }
    }

    public final void bind(int position, WeatherListItem item, View boundView) {
            // Only ErrorListItem rows are accepted, because the button text comes from that
            // subtype.
            if (!(item instanceof ErrorListItem)) {
                throw new IllegalArgumentException("Failed requirement.");
            }

            final View errorView = this.itemView;
            Button button = (Button) errorView.findViewById(yo.app.R.id.button);
            button.setOnClickListener(v -> onButtonClick(adapter, v));
            button.setText(((ErrorListItem)item).getButtonText());

            TextView messageView = (TextView) errorView.findViewById(R.id.message);
            messageView.setText(item.getText());
    }

    ErrorItemBinder(View view, ProviderAdapter adapter) {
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
