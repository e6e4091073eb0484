/*
 * Handles the result of loading more replies for one row. State 1 keeps the row expanded and
 * redraws it at the position captured with the request. Any other state marks the row collapsed,
 * finds it again by identity, since rows may have moved while the request ran, and redraws it.
 * Then a row without a group is wrapped through replaceItem, and a row with a group is rebuilt
 * through refreshItem.
 */
package app.comments;

import androidx.recyclerview.widget.RecyclerView;

import com.xwray.groupie.ExpandableGroup;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import app.comments.model.Comment;

import rs.lib.mp.Logger;

import yo.host.ui.landscape.category2.Resource;

final class LoadMoreCallback extends Lambda<Unit> implements Function1<Resource<List<Comment>>, Unit> {
    final CommentItemDelegate item;
    final CommentsFragment fragment;
    final int position;
    @Override
    public Unit invoke(Resource<List<Comment>> resource) {
        handleResource(resource);
        return Unit.INSTANCE;
    }

    private final void handleResource(Resource<List<Comment>> resource) {
        Intrinsics.checkNotNullParameter(resource, "resource");

        Logger.log("CommentsFragment", Intrinsics.stringPlus("onLoadMore: ", resource));

        // In this branch the stored position is used as is, without checking that the row is still
        // there.
        if (resource.getState() == 1) {
            item.setExpanded(true);
            final RecyclerView.Adapter recyclerAdapter = CommentsFragment.getCommentsAdapter(fragment);
            if (recyclerAdapter == null) {
                Intrinsics.throwUninitializedPropertyAccessException("commentsAdapter");
                throw null;
            }
            recyclerAdapter.notifyItemChanged(position);
            return;
        }

        item.setExpanded(false);
        RecyclerView.Adapter recyclerAdapter = CommentsFragment.getCommentsAdapter(fragment);
        if (recyclerAdapter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("commentsAdapter");
            throw null;
        }
        // Returns -1 when the row has left the adapter, for example after a delete, and then
        // nothing further is done.
        int currentPosition = findCurrentPosition();
        if (currentPosition < 0) {
            return;
        }
        recyclerAdapter.notifyItemChanged(currentPosition);
        CommentsListAdapter commentsAdapter = CommentsFragment.getCommentsAdapter(fragment);
        if (commentsAdapter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("commentsAdapter");
            throw null;
        }
        // The row is read again from the adapter at its current position rather than taken from
        // item.
        CommentItemDelegate commentItem = (CommentItemDelegate) commentsAdapter.getItem(currentPosition);
        ExpandableGroup toggleItem = commentItem.getToggleListener();
        if (toggleItem == null) {
            CommentsFragment.replaceItem(fragment, commentItem);
        } else {
            CommentsFragment.refreshItem(fragment, commentItem);
        }
    }

    private int findCurrentPosition() {
        CommentsListAdapter adapter = CommentsFragment.getCommentsAdapter(fragment);
        // Compares by reference across every adapter position, so the cost grows linearly with the
        // list length.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItem(i) == item) {
                return i;
            }
        }
        return -1;
    }

    LoadMoreCallback(CommentItemDelegate item, CommentsFragment commentsFragment, int position) {
        super(1);
        this.item = item;
        this.fragment = commentsFragment;
        this.position = position;
    }
}
