/*
 * Groupie adapter that reports stable ids taken from each row's comment hash code.
 */
package app.comments;

import com.xwray.groupie.GroupAdapter;
import com.xwray.groupie.GroupieViewHolder;

public final class CommentsListAdapter extends GroupAdapter<GroupieViewHolder> {
    public CommentsListAdapter() {
        super();
        setHasStableIds(true);
    }

    @Override
    public long getItemId(int position) {
        // Every item must be a CommentItemDelegate; any other item type throws ClassCastException.
        return ((CommentItemDelegate) getItem(position)).getItem().hashCode();
    }

}
