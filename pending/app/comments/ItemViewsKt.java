package app.comments;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import d.e.a.h_2;

import yo.app.R;

/**
 * Lookups run findViewById on every call and nothing is cached. A missing id yields null, and a
 * view of another type throws ClassCastException at the cast.
 */
public final class ItemViewsKt {
    public static final TextView getNameView(h_2 holder) { return findNameView(holder); };
    public static final View getButtonView(h_2 holder) { return findButtonView(holder); };
    public static final TextView getHexView(h_2 holder) { return findHexView(holder); };
    public static final TextView getMessageView(h_2 holder) { return findMessageView(holder); };
    /**
     * Unlike getButtonView, this one is typed as Button, so the view with id more must be one.
     */
    public static final Button getMoreButton(h_2 holder) { return findMoreButton(holder); };
    public static final View getProgressView(h_2 holder) { return findProgressView(holder); };

    private static TextView findNameView(h_2 holder) {
        View nameView = holder.itemView.findViewById(R.id.name);
        return (TextView) nameView;
    }

    private static View findButtonView(h_2 holder) {
        View view = holder.itemView.findViewById(R.id.button);
        return view;
    }

    private static TextView findHexView(h_2 holder) {
        View hexView = holder.itemView.findViewById(R.id.hex);
        return (TextView) hexView;
    }

    private static TextView findMessageView(h_2 holder) {
        View message = holder.itemView.findViewById(R.id.message);
        return (TextView) message;
    }

    private static Button findMoreButton(h_2 holder) {
        View moreView = holder.itemView.findViewById(R.id.more);
        return (Button) moreView;
    }

    /**
     * Untyped, so any view class is accepted.
     */
    private static View findProgressView(h_2 holder) {
        View progress = holder.itemView.findViewById(R.id.progress);
        return progress;
    }
}
