package app.comments;

import android.view.View;

import app.comments.model.Comment;

public interface CommentActionListener {
    /**
     * item view rendered
     * @param view item view
     * @param itemPosition in adapter
     */
    void onItemRendered(View view, int itemPosition, Comment comment);
    /**
     * Expand and collapse report the adapter position and the affected item delegate.
     */
    void onItemExpanded(int itemPosition, CommentItemDelegate item);
    void onItemCollapsed(int itemPosition, CommentItemDelegate item);
    /**
     * Receives the comment rather than its delegate.
     */
    void onSpecSelected(int itemPosition, Comment item);
}
