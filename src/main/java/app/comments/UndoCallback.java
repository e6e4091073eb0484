/*
 * Runs when the delete snackbar closes. Unless undo set the fragment's cancelled flag, it confirms
 * deletion of the comment captured when the menu was opened. The position is used only in the log
 * line.
 */
package app.comments;

import com.google.android.material.snackbar.Snackbar;

import kotlin.jvm.internal.Intrinsics;

import app.comments.model.Comment;
import app.comments.model.CommentsViewModel;

import rs.lib.mp.Logger;

final public class UndoCallback extends Snackbar.Callback {
    final int position;
    final CommentsFragment fragment;
    final Comment comment;

    UndoCallback(int position, CommentsFragment fragment, Comment comment) {
        this.position = position;
        this.fragment = fragment;
        this.comment = comment;
    }

    @Override
    public void onDismissed(Snackbar transientBottomBar, int event) {
        Logger.log("CommentsFragment", "snackbar: dismissed, pos=" + position + ", cancelled=" + CommentsFragment.isCancelled(fragment));
        if (!CommentsFragment.isCancelled(fragment)) {
            CommentsViewModel viewModel = CommentsFragment.getViewModel(fragment);
            if (viewModel == null) {
                Intrinsics.throwUninitializedPropertyAccessException("viewModel");
                throw null;
            }
            viewModel.onDeleteConfirmed(comment);
        }
    }
}
