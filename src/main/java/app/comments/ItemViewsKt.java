/*
 * Static lookups for the child views of a comment row. Each public getter forwards to a private
 * finder that resolves an id against the holder's itemView on every call. The casts assume a fixed
 * layout: name, hex and message must be TextViews and more must be a Button, or a
 * ClassCastException follows. A missing id yields null.
 */
package app.comments;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.xwray.groupie.GroupieViewHolder;

import yo.app.R;

public final class ItemViewsKt {
    public static final TextView getNameView(GroupieViewHolder holder) { return findNameView(holder); };
    public static final View getButtonView(GroupieViewHolder holder) { return findButtonView(holder); };
    public static final TextView getHexView(GroupieViewHolder holder) { return findHexView(holder); };
    public static final TextView getMessageView(GroupieViewHolder holder) { return findMessageView(holder); };
    public static final Button getMoreButton(GroupieViewHolder holder) { return findMoreButton(holder); };
    public static final View getProgressView(GroupieViewHolder holder) { return findProgressView(holder); };

    private static TextView findNameView(GroupieViewHolder holder) {
        return (TextView) holder.itemView.findViewById(R.id.name);
    }

    private static View findButtonView(GroupieViewHolder holder) {
        return holder.itemView.findViewById(R.id.button);
    }

    private static TextView findHexView(GroupieViewHolder holder) {
        return (TextView) holder.itemView.findViewById(R.id.hex);
    }

    private static TextView findMessageView(GroupieViewHolder holder) {
        return (TextView) holder.itemView.findViewById(R.id.message);
    }

    private static Button findMoreButton(GroupieViewHolder holder) {
        return (Button) holder.itemView.findViewById(R.id.more);
    }

    private static View findProgressView(GroupieViewHolder holder) {
        return holder.itemView.findViewById(R.id.progress);
    }
}
