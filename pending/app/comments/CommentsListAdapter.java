package app.comments;

import d.e.a.e_2;
import d.e.a.h_2;

public final class CommentsListAdapter extends e_2<h_2> {
    public CommentsListAdapter() {
        super();
        setHasStableIds(true);
    }

    @Override
    public long getItemId(int position) {
        // The id is the wrapped item's hash, so equal items share an id.
        return ((CommentItemDelegate) m(position)).getItem().hashCode();
    }

}
