/*
 * Keeps a Groupie adapter of threaded comment rows in step with a CommentsViewModel, and runs the
 * comment input box and its sign-in flow. Every top-level comment is a CommentToggleListener group
 * added directly to commentsAdapter. A reply is a CommentItemDelegate placed in its parent's
 * group, and is wrapped in a group of its own only when it has replies, so inserts, deletes and
 * restores must choose between group and delegate the same way. Deleting a row detaches it at once
 * and shows a snackbar: undo restores the row, otherwise UndoCallback confirms the delete, and the
 * cancelled flag decides between the two. Load-more results come back through LoadMoreCallback,
 * which regroups the row through the static accessors in the middle of the class.
 */
package app.comments;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import app.comments.model.SignInViewModel;
import app.view.animation.fade.SplashHelper;

import lib.android.ui.toast.DurationMapper;

import rs.lib.mp.event.CallbackAdapter;

import yo.host.Host;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import com.xwray.groupie.ExpandableGroup;
import com.xwray.groupie.Group;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import app.comments.model.Comment;
import app.comments.model.CommentsViewModel;

import rs.lib.mp.locale.ErrorStrings;

import rs.lib.mp.Logger;

import yo.app.R;
import yo.comments.api.commento.model.Commenter;
import yo.host.ui.landscape.menu.action.FooterState;

/**
 * Fragment that builds the threaded comment list from a CommentsViewModel shared through the
 * parent fragment. It turns list changes, replies, deletes with undo, and the per-row menu into
 * changes on commentsAdapter. bindAdapter must run before any callback or menu action, since those
 * read commentsAdapter and viewModel directly. bindViews wires the comment input (editor, send
 * button, avatar) and the sign-in model of the activity.
 */
public final class CommentsFragment extends Fragment {
    /**
     * Shared creator; create puts the landscape id and the optional reply target into the new
     * fragment's arguments, where getShortId and getHex read them back.
     */
    public static final Factory factory = new Factory(null);

    /**
     * Set only in bindAdapter; every list-building method and callback below reads it without a
     * further check.
     */
    private CommentsListAdapter commentsAdapter;
    /**
     * Assigned in onCreate and again in bindAdapter, both times from the parent fragment's
     * ViewModelProvider, so both reads yield the one instance that the parent and its other
     * children also see.
     */
    private CommentsViewModel viewModel;
    private View rootView;
    private ImageView avatarImage;
    private View send;
    private EditText editor;
    private boolean editorEnabled = true;
    /**
     * Scoped to the activity rather than the parent fragment, so sign-in state outlives this
     * fragment and is shared with other fragments of the same activity.
     */
    private SignInViewModel signInViewModel;

    /**
     * Registered on the loading value in bindViews and removed in onDestroyView; a non-null value
     * is passed to setInputEnabled unchanged, and null values are ignored.
     */
    private final Function1<Boolean, Unit> enabledObserver = it -> {
        if (it != null) {
            setInputEnabled(it);
        }
        return Unit.INSTANCE;
    };
    /**
     * One flag for the most recent delete: DeleteActionHandler resets it to false when the
     * snackbar is shown, undoClickListener sets it to true, and UndoCallback reads it on dismissal
     * to decide whether to confirm the delete.
     */
    private boolean cancelled;

    public static final class Factory {
        private Factory() {
        }

        /**
         * Only shortId is required; when hex is null no "hex" key is written, so getHex later
         * returns null and the view model gets a null reply target.
         */
        public final CommentsFragment create(String shortId, String hex) {
            Intrinsics.checkNotNullParameter(shortId, "shortLandscapeId");
            CommentsFragment fragment = new CommentsFragment();
            Bundle args = new Bundle();
            args.putString("shortId", shortId);
            if (hex != null) {
                args.putString("hex", hex);
            }
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * Public constructor taking the Kotlin marker; it only delegates to the private one and is
         * how the static factory instance is built with null.
         */
        public Factory(DefaultConstructorMarker marker) {
            this();
        }
    }

    /**
     * The parent fragment must exist, or this throws IllegalStateException. Every observer and
     * listener is attached before refresh is called at the end, so whatever the refresh produces
     * finds them in place.
     */
    public final void bindAdapter(CommentsListAdapter commentsAdapter) {
        Intrinsics.checkNotNullParameter(commentsAdapter, "commentsAdapter");
        this.commentsAdapter = commentsAdapter;
        Fragment parent = getParentFragment();
        if (parent == null) {
            throw new IllegalStateException("Required value was null.");
        }
        // The same parent owner as in onCreate, so this returns the instance already stored there.
        CommentsViewModel sharedViewModel = ViewModelProviders.of(parent).get(CommentsViewModel.class);
        Intrinsics.checkNotNullExpressionValue(sharedViewModel, "of(checkNotNull(parentFragment)).get(CommentsViewModel::class.java)");
        this.viewModel = sharedViewModel;
        if (sharedViewModel == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewModel");
            throw null;
        }
        // The landscape id comes from the "shortId" argument; getShortId throws if create was
        // bypassed and that argument is missing.
        sharedViewModel.setLandscapeId(getShortId());
        CommentsViewModel commentsViewModel = this.viewModel;
        if (commentsViewModel == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewModel");
            throw null;
        }
        // Status values are forwarded through itemObserver to whatever callback
        // setItemSelectedCallback installed.
        commentsViewModel.getStatus().observe(this.itemObserver);
        CommentsViewModel commentsViewModel2 = this.viewModel;
        if (commentsViewModel2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewModel");
            throw null;
        }
        // Posting values reach readOnlyObserver, which disables input on a child edit fragment
        // while posting is true.
        commentsViewModel2.getPosting().observe(this.readOnlyObserver);

        CommentsViewModel commentViewModel = this.viewModel;
        if (commentViewModel == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewModel");
            throw null;
        }
        // This loaded callback appends rows every time it fires, while the comments observer below
        // fills the adapter only while it is still empty.
        commentViewModel.setOnCommentsLoaded(new ItemsObserver());
        CommentsViewModel commentsViewModel3 = this.viewModel;
        if (commentsViewModel3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewModel");
            throw null;
        }
        commentsViewModel3.getComments().observe(this.commentsObserver);
        CommentsViewModel commentsViewModel4 = this.viewModel;
        if (commentsViewModel4 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewModel");
            throw null;
        }
        commentsViewModel4.setOnCommentPostedListener(new CommentChangedHandler());
        CommentsViewModel commentsViewModel5 = this.viewModel;
        if (commentsViewModel5 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewModel");
            throw null;
        }
        commentsViewModel5.setOnReplyListener(new CommentInsertedHandler());
        CommentsViewModel commentsViewModel6 = this.viewModel;
        if (commentsViewModel6 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewModel");
            throw null;
        }
        // Any sign-in change rebinds every row so that per-row state is redrawn; the boolean
        // itself is not used.
        commentsViewModel6.getSignInSuccess().observe(this, isSignedIn -> notifyDataChanged(commentsAdapter, isSignedIn));
        CommentsViewModel commentsViewModel7 = this.viewModel;
        if (commentsViewModel7 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewModel");
            throw null;
        }
        commentsViewModel7.setOnShareListener(new SendMailHandler());
        CommentsViewModel commentsViewModel8 = this.viewModel;
        if (commentsViewModel8 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewModel");
            throw null;
        }
        // Null when the fragment was created without a hex argument.
        commentsViewModel8.setReplyToCommentId(getHex());
        CommentsViewModel commentsViewModel9 = this.viewModel;
        if (commentsViewModel9 != null) {
            commentsViewModel9.refresh();
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("viewModel");
            throw null;
        }
    }

    /**
     * Detaches the row at position and returns its delegate, which is kept for undo. What is
     * removed matches how the row was added: top-level comments as a group, replies that have
     * their own replies through their toggle listener, and leaf replies as the bare delegate.
     */
    private final CommentItemDelegate detachItem(int position) {
        CommentItemDelegate adapterItem = (CommentItemDelegate) commentsAdapter.getItem(position);
        if (adapterItem.getOwner() == null) {
            // A top-level row is removed together with its whole group, so all of its visible
            // replies leave the list with it.
            Group parent = commentsAdapter.getGroupAtAdapterPosition(position);
            Intrinsics.checkNotNullExpressionValue(parent, "commentsAdapter.getGroupAtAdapterPosition(position)");
            commentsAdapter.remove(parent);
        } else if (!adapterItem.getItem().getReplies().isEmpty()) {
            // A reply with replies of its own was added as its group, so that group is what gets
            // removed; if the group is unset, nothing is removed but the delegate is still
            // returned.
            ExpandableGroup toggleListener = adapterItem.getToggleListener();
            if (toggleListener != null) {
                adapterItem.getOwner().remove(toggleListener);
            }
        } else {
            adapterItem.getOwner().remove(adapterItem);
        }
        return adapterItem;
    }

    /**
     * Returns null when there are no arguments or no "hex" key.
     */
    private final String getHex() {
        Bundle arguments = getArguments();
        String hex = null;
        if (arguments != null) {
            hex = arguments.getString("hex");
        }
        return hex;
    }

    /**
     * Looks up the child fragment tagged "CommentEditFragment" and returns it cast to this class,
     * or null when no such child exists.
     */
    private final CommentsFragment findEditFragment() {
        Fragment fragment = getChildFragmentManager().findFragmentByTag("CommentEditFragment");
        if (fragment == null) {
            return null;
        }
        return (CommentsFragment) fragment;
    }

    /**
     * Unlike getHex, a missing "shortId" is treated as a programming error and throws.
     */
    private final String getShortId() {
        Bundle arguments = getArguments();
        String string = arguments == null ? null : arguments.getString("shortId");
        if (string != null) {
            return string;
        }
        throw new IllegalStateException("Required value was null.");
    }

    /**
     * Turns a leaf reply into a group in place, so that loaded replies can hang under it. The row
     * must have an owner, otherwise this throws.
     */
    private final CommentToggleListener collapseItem(CommentItemDelegate item) {
        CommentToggleListener owner = item.getOwner();
        if (owner == null) {
            throw new IllegalStateException("Required value was null.");
        }
        // The position is read before the item is removed, and the new group goes to that saved
        // position.
        int localPos = owner.getPosition(item);
        owner.remove(item);
        return addItemAt(item, owner, localPos);
    }

    /**
     * The new group is inserted at localPos - 1, or appended when localPos exceeds the parent's
     * item count. For example, localPos 3 with an item count of 5 inserts at child index 2. It is
     * then expanded so its children show at once.
     */
    private final CommentToggleListener addItemAt(CommentItemDelegate item, CommentToggleListener parent, int localPos) {
        ExpandableGroup toggle = new CommentToggleListener(item);
        item.setToggleListener(toggle);
        if (localPos > parent.getItemCount()) {
            parent.add(toggle);
        } else {
            parent.add(localPos - 1, toggle);
        }
        ((CommentToggleListener) toggle).setExpanded(true);
        return (CommentToggleListener) toggle;
    }

    /**
     * pos is an adapter position. A top-level comment gets a new group at pos, or at the end when
     * pos is at or past the group count. A reply's parent must be the row at pos - 1, and its
     * depth argument is the parent's reply count plus one, while top-level rows use 1.
     */
    private final void insertComment(int pos, Comment item) {
        if (item.getParentHex() == null) {
            CommentItemDelegate adapterItem = new CommentItemDelegate(null, item, 1, this.itemListener, null);
            ExpandableGroup group = new CommentToggleListener(adapterItem);
            adapterItem.setToggleListener(group);
            if (pos >= commentsAdapter.getGroupCount())
                commentsAdapter.add(group);
            else
                commentsAdapter.add(pos, group);
            ((CommentToggleListener) group).setExpanded(true);
            return;
        }

        CommentItemDelegate parent = (CommentItemDelegate) commentsAdapter.getItem(pos - 1);
        Group group;
        // A reply without replies is added as a bare delegate; one with replies is wrapped in its
        // own group, matching what detachItem and DeleteActionHandler expect.
        if (item.getReplies().isEmpty()) {
            group = new CommentItemDelegate(parent.getItem(), item, parent.getReplyCount() + 1, this.itemListener, parent.getOwner());
        } else {
            CommentItemDelegate adapterItem = new CommentItemDelegate(parent.getItem(), item, parent.getReplyCount() + 1, this.itemListener, parent.getOwner());
            group = new CommentToggleListener(adapterItem);
            adapterItem.setToggleListener((ExpandableGroup) group);
        }

        // The reply goes into the parent's group at its index in the parent's replies list. For
        // example, for replies [a, b, c], b lands at child index 1, or at the end if the group has
        // at most one child. If the reply is not in that list, or the parent has no group, nothing
        // is added.
        int localPos = parent.getItem().getReplies().indexOf(item);
        if (localPos == -1) {
            return;
        }

        ExpandableGroup parentGroup = parent.getToggleListener();
        if (parentGroup == null) {
            return;
        }
        if (localPos >= parentGroup.getGroupCount()) {
            parentGroup.add(group);
        } else {
            parentGroup.add(localPos, group);
        }

        if (group instanceof CommentToggleListener)
            ((CommentToggleListener) group).setExpanded(true);
    }

    /**
     * pos -1 adds the comment as a new top-level row at index 0, in its group like every top-level
     * row, so replies to it can hang under it.
     */
    private final void updateComment(int pos, Comment item) {
        if (pos == -1) {
            insertComment(0, item);
        } else {
            // When the comment has more than one reply or the row already has a group, a new child
            // row for item is appended to that group, provided it is a CommentToggleListener.
            // Otherwise the row at pos is wrapped in a fresh group at the same place, in the same
            // way as collapseItem.
            CommentItemDelegate adapterItem = (CommentItemDelegate) commentsAdapter.getItem(pos);
            if (item.getReplies().size() > 1 || adapterItem.getToggleListener() != null) {
                ExpandableGroup toggle = adapterItem.getToggleListener();
                if (toggle != null && (toggle instanceof CommentToggleListener)) {
                    toggle.add(new CommentItemDelegate(adapterItem.getItem(), item, adapterItem.getReplyCount() + 1, this.itemListener, (CommentToggleListener) toggle));
                }
            } else {
                CommentToggleListener toggle = adapterItem.getOwner();
                if (toggle == null) {
                    return;
                }
                int localPos = toggle.getPosition(adapterItem);
                toggle.remove(adapterItem);
                ExpandableGroup group = new CommentToggleListener(adapterItem);
                adapterItem.setToggleListener(group);
                if (localPos > toggle.getItemCount()) {
                    toggle.add(group);
                } else {
                    toggle.add(localPos - 1, group);
                }
                ((CommentToggleListener) group).setExpanded(true);
            }
        }
    }

    /**
     * Appends one expanded top-level group per comment after whatever the adapter already holds,
     * so calling it twice with the same list duplicates the rows; the elapsed time is logged.
     */
    private final void populateComments(List<Comment> items) {
        long t = System.currentTimeMillis();
        for (Comment comment: items) {
            CommentItemDelegate adapterItem = new CommentItemDelegate(null, comment, 1, this.itemListener, null);
            ExpandableGroup toggle = new CommentToggleListener(adapterItem);
            adapterItem.setToggleListener(toggle);
            commentsAdapter.add(toggle);
            ((CommentToggleListener) toggle).setExpanded(true);
        }
        Logger.log("CommentsFragment", "populateComments: fininshed in " + (System.currentTimeMillis() - t) + " ms ");
    }

    /**
     * Moves the item's existing group back through addItemAt at the group's position in the owner,
     * with a fresh CommentToggleListener; a top-level row (no owner) gets a fresh group in the
     * adapter. The group must be set, or this throws.
     */
    private final void refreshReply(CommentItemDelegate item) {
        CommentToggleListener owner = item.getOwner();
        ExpandableGroup group = item.getToggleListener();
        if (group == null) {
            throw new IllegalStateException("Required value was null.");
        }
        if (owner == null) {
            // A top-level row's group sits in the adapter, at its comment's index in the list: a
            // fresh group there shows the loaded replies.
            commentsAdapter.remove(group);
            // Uses the comment's index in the view model's current list as the adapter position,
            // so this assumes the list and the adapter groups are in the same order.
            insertComment(viewModel.getComments().getValue().indexOf(item.getItem()), item.getItem());
            return;
        }
        // The position must be read while the group is still in the owner; addItemAt then inserts
        // the new group at groupPos - 1.
        int groupPos = owner.getPosition(group);
        owner.remove(group);
        addItemAt(item, owner, groupPos);
    }

    /**
     * Undo of a delete. pos is the adapter position the row was removed from, or for a reply its
     * child index in the owner group.
     */
    private final void restoreItem(int pos, CommentItemDelegate item) {
        // A reply goes back into its owner group. A row that had a group is given a fresh one,
        // which is needed because detachItem removed the old group from that owner; a leaf row is
        // added back as the bare delegate.
        CommentToggleListener parent = item.getOwner();
        if (parent != null) {
            Group group = item;
            if (item.getToggleListener() != null) {
                group = new CommentToggleListener(item);
                item.setToggleListener((ExpandableGroup) group);
            }
            // pos is a child index, produced by DeleteActionHandler as the owner position minus
            // one; values past the end are appended.
            if (pos >= parent.getGroupCount()) {
                parent.add(group);
            } else {
                parent.add(pos, group);
            }
            if (group instanceof CommentToggleListener) {
                ((CommentToggleListener) group).setExpanded(true);
            }
        } else if (pos != -1) {
            Comment parentItem = item.getItem();
            ExpandableGroup group = new CommentToggleListener(item);
            item.setToggleListener(group);
            List<Comment> items = viewModel.getComments().getValue();
            if (items == null) {
                return;
            }
            int remoteIndex = items.indexOf(parentItem);
            if (remoteIndex == -1) {
                return;
            }

            if (remoteIndex >= commentsAdapter.getGroupCount()) {
                commentsAdapter.add(group);
                ((CommentToggleListener) group).setExpanded(true);
            } else {
                commentsAdapter.add(remoteIndex, group);
                ((CommentToggleListener) group).setExpanded(true);
            }
        }
    }

    /**
     * Builds a mailto SENDTO intent to a fixed recipient with the given subject and body, and
     * shows the system chooser; when no activity can handle it, a short toast is shown instead.
     */
    private final void sendEmail(String subject, CharSequence message) {
        Intent intent = new Intent("android.intent.action.SENDTO");
        intent.setType("message/rfc822");
        intent.setData(Uri.parse("mailto:"));
        String[] to = {"abuse@comments.example"};
        intent.putExtra("android.intent.extra.EMAIL", to);
        intent.putExtra("android.intent.extra.SUBJECT", subject);
        intent.putExtra("android.intent.extra.TEXT", message);

        try {
            startActivity(Intent.createChooser(intent, "Send mail..."));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(
                    getActivity(),
                    "There are no email clients installed.",
                    Toast.LENGTH_SHORT).show();
        }
    }

    @SuppressLint("RestrictedApi")
    private final void showMenu(View anchor, int position, Comment item) {
        PopupMenu popupMenu;

        // In right-to-left layouts the popup is built on a context themed with the RTL menu style;
        // in this branch a null activity is not checked before use.
        if (getResources().getBoolean(R.bool.is_rtl)) {
            final FragmentActivity activity = getActivity();
            final int rtlMenuStyle = R.style.rtlMenuStyle;
            androidx.appcompat.view.ContextThemeWrapper context = new androidx.appcompat.view.ContextThemeWrapper(activity, rtlMenuStyle);
            popupMenu = new PopupMenu(context, anchor);
        } else {
            final FragmentActivity activity = getActivity();
            if (activity == null) {
                throw new IllegalStateException("Required value was null.");
            }
            popupMenu = new PopupMenu(activity, anchor);
        }
        popupMenu.inflate(R.menu.comment_menu);
        // One slot is reused for the three entries, which are taken by index, so the menu resource
        // must keep the order reply, delete, report.
        MenuItem[] menuItem = new MenuItem[1];
        Menu menu = popupMenu.getMenu();
        Intrinsics.checkNotNullExpressionValue(menu, "popupMenu.menu");

        final CommentsViewModel commentsViewModel = this.viewModel;
        if (commentsViewModel == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewModel");
            throw null;
        }
        final Commenter commenter = commentsViewModel.getCommenter().getValue();
        // True whenever the view model holds a commenter, and false when it has none.
        final boolean isGuest = commenter != null;

        menuItem[0] = menu.getItem(0);
        menuItem[0].setTitle(ErrorStrings.get("Reply"));
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            throw new IllegalStateException("Required value was null.");
        }
        menuItem[0].setIcon(ContextCompat.getDrawable(activity, R.drawable.ic_baseline_reply_24_v));
        menuItem[0].setVisible(true);

        menuItem[0] = menu.getItem(1);
        menuItem[0].setTitle(ErrorStrings.get("Delete"));
        final FragmentActivity activity2 = getActivity();
        if (activity2 == null) {
            throw new IllegalStateException("Required value was null.");
        }
        menuItem[0].setIcon(ContextCompat.getDrawable(activity2, R.drawable.ic_baseline_delete_24));

        // Delete shows only when a commenter is present and the user is a moderator or wrote this
        // comment. For example, a moderator on someone else's comment sees both delete and report,
        // while a user with no commenter sees report but not delete. The non-short-circuit & and |
        // give the same results here because neither side has effects.
        final boolean isOwn = commenter != null && Intrinsics.areEqual(item.getCommenter().getCommenterHex(), commenter.getCommenterHex());
        menuItem[0].setVisible(
                isGuest & (commentsViewModel.getCommentSettings().isModerator() || isOwn));

        menuItem[0] = menu.getItem(2);
        menuItem[0].setTitle(ErrorStrings.get("Report"));
        final FragmentActivity activity3 = getActivity();
        if (activity3 == null) {
            throw new IllegalStateException("Required value was null.");
        }
        menuItem[0].setIcon(ContextCompat.getDrawable(activity3, R.drawable.ic_baseline_report_problem_24_v));
        menuItem[0].setVisible(!isOwn | !isGuest);

        // Each entry only forwards the row position to the view model; delete does not touch the
        // list here.
        popupMenu.setOnMenuItemClickListener(
                clickedItem -> {
                    switch (clickedItem.getItemId()) {
                        case R.id.delete: {
                            CommentsViewModel commentsViewModel1 = CommentsFragment.this.viewModel;
                            if (commentsViewModel1 != null) {
                                commentsViewModel1.onPageChanged(position);
                                return true;
                            } else {
                                Intrinsics.throwUninitializedPropertyAccessException("viewModel");
                                throw null;
                            }
                        }
                        case R.id.report: {
                            CommentsViewModel commentsViewModel2 = CommentsFragment.this.viewModel;
                            if (commentsViewModel2 != null) {
                                commentsViewModel2.shareComment(position);
                                return true;
                            } else {
                                Intrinsics.throwUninitializedPropertyAccessException("viewModel");
                                throw null;
                            }
                        }
                        case R.id.reply: {
                            CommentsViewModel commentsViewModel3 = CommentsFragment.this.viewModel;
                            if (commentsViewModel3 != null) {
                                commentsViewModel3.onItemClick(position);
                                return true;
                            } else {
                                Intrinsics.throwUninitializedPropertyAccessException("viewModel");
                                throw null;
                            }
                        }
                    }
                    return true;
                });
        CommentsViewModel commentsViewModel4 = this.viewModel;
        if (commentsViewModel4 != null) {
            // Each opening registers a new DeleteActionHandler carrying this row's anchor,
            // position and comment; the snackbar and the undo use these values.
            commentsViewModel4.setOnPageChangedListener(new DeleteActionHandler(anchor, position, item));
            final FragmentActivity activity4 = getActivity();
            if (activity4 == null) {
                throw new IllegalStateException("Required value was null.");
            }
            // The popup is shown through MenuPopupHelper so that setForceShowIcon can display the
            // icons; that helper is restricted API, hence the lint suppression on the method.
            MenuPopupHelper helper = new MenuPopupHelper(activity4, (MenuBuilder) popupMenu.getMenu(), anchor);
            helper.setForceShowIcon(true);
            helper.show();
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("viewModel");
            throw null;
        }
    }

    /**
     * Static accessors through which LoadMoreCallback and UndoCallback, which live outside this
     * class, reach its private members.
     */
    public static final CommentToggleListener replaceItem(CommentsFragment fragment, CommentItemDelegate item) {
        return fragment.collapseItem(item);
    }

    public static final CommentsListAdapter getCommentsAdapter(CommentsFragment fragment) {
        return fragment.commentsAdapter;
    }

    public static final boolean isCancelled(CommentsFragment fragment) {
        return fragment.cancelled;
    }

    public static final CommentsViewModel getViewModel(CommentsFragment fragment) {
        return fragment.viewModel;
    }

    public static final void refreshItem(CommentsFragment fragment, CommentItemDelegate item) {
        fragment.refreshReply(item);
    }

/*    ------------------------------------------------------------------------------------------
  Subscribers and callbacks
  ------------------------------------------------------------------------------------------*/

    private final Function1<FooterState, Unit> itemObserver = new ItemSelectionHandler();

    final class ItemSelectionHandler extends Lambda<Unit> implements Function1<FooterState, Unit> {
        @Override
        public Unit invoke(FooterState itemState) {
            onSelected(itemState);
            return Unit.INSTANCE;
        }

        /**
         * Null status values are dropped, and nothing happens when no callback has been installed.
         */
        private final void onSelected(FooterState itemState) {
            if (itemState == null) {
                return;
            }
            final Function1<FooterState, Unit> callback = CommentsFragment.this.getItemCallback();
            if (callback != null) {
                callback.invoke(itemState);
            }
            return;
        }

        ItemSelectionHandler() {
            super(1);
        }
    }

    private final Function1<List<Comment>, Unit> commentsObserver = (Function1<List<Comment>, Unit>) new CommentsListObserver();

    final class CommentsListObserver extends Lambda<Unit> implements Function1<List<Comment>, Unit> {
        @Override
        public Unit invoke(List<Comment> itemState) {
            onCommentsLoaded(itemState);
            return Unit.INSTANCE;
        }

        /**
         * A null list throws. Rows are built only while the adapter is empty, so later emissions
         * of the same list do not append duplicates.
         */
        private final void onCommentsLoaded(List<Comment> items) {
            if (items == null) {
                throw new IllegalStateException("Required value was null.");
            }
            CommentsListAdapter adapter = CommentsFragment.this.commentsAdapter;
            if (adapter == null) {
                Intrinsics.throwUninitializedPropertyAccessException("commentsAdapter");
                throw null;
            }
            if (adapter.getItemCount() == 0) {
                CommentsFragment.this.populateComments(items);
            }
        }

        CommentsListObserver() {
            super(1);
        }
    }

    private final Function1<Boolean, Unit> readOnlyObserver = new ReadOnlyObserver();

    final class ReadOnlyObserver extends Lambda<Unit> implements Function1<Boolean, Unit> {
        @Override
        public Unit invoke(Boolean itemState) {
            onReadOnlyChanged(itemState);
            return Unit.INSTANCE;
        }

        /**
         * True means a post is in progress, so input is disabled on the tagged child fragment if
         * one exists; false re-enables it.
         */
        public final void onReadOnlyChanged(Boolean itemState) {
            if (itemState == null) {
                throw new IllegalStateException("Required value was null.");
            }
            final CommentsFragment editFragment = CommentsFragment.this.findEditFragment();
            if (editFragment != null) {
                editFragment.setInputEnabled(!itemState);
            }
        }

        ReadOnlyObserver() {
            super(1);
        }
    }

    /**
     * Rebinds every row; isSignedIn is not consulted.
     */
    private final void notifyDataChanged(CommentsListAdapter commentsAdapter, final Boolean isSignedIn) {
        commentsAdapter.notifyDataSetChanged();
    }

    /**
     * Appends a group for each comment in the loaded list, with no check on what the adapter
     * already shows.
     */
    final class ItemsObserver extends Lambda<Unit> implements Function1<List<Comment>, Unit> {
        @Override
        public Unit invoke(List<Comment> items) {
            Intrinsics.checkNotNullParameter(items, "items");
            CommentsFragment.this.populateComments(items);
            return Unit.INSTANCE;
        }

        ItemsObserver() {
            super(1);
        }
    }

    final class CommentChangedHandler extends Lambda<Unit> implements Function2<Integer, Comment, Unit> {
        @Override
        public Unit invoke(Integer integer, Comment comment) {
            onCommentChanged(integer.intValue(), comment);
            return Unit.INSTANCE;
        }

        /**
         * position is an adapter position, or -1 for a new top-level comment; see updateComment.
         */
        private final void onCommentChanged(int position, Comment item) {
            Intrinsics.checkNotNullParameter(item, "item");
            CommentsFragment.this.updateComment(position, item);
        }

        CommentChangedHandler() {
            super(2);
        }
    }

    final class CommentInsertedHandler extends Lambda<Unit> implements Function2<Integer, Comment, Unit> {
        @Override
        public Unit invoke(Integer integer, Comment comment) {
            onCommentInserted(integer.intValue(), comment);
            return Unit.INSTANCE;
        }

        /**
         * position is an adapter position; for a reply it must be the row just after its parent.
         */
        private final void onCommentInserted(int position, Comment item) {
            Intrinsics.checkNotNullParameter(item, "item");
            CommentsFragment.this.insertComment(position, item);
        }

        CommentInsertedHandler() {
            super(2);
        }
    }

    final class SendMailHandler extends Lambda<Unit> implements Function2<String, CharSequence, Unit> {
        @Override
        public Unit invoke(String string, CharSequence charSequence) {
            onSendEmail(string, charSequence);
            return Unit.INSTANCE;
        }

        private final void onSendEmail(String subject, CharSequence message) {
            Intrinsics.checkNotNullParameter(subject, "subject");
            Intrinsics.checkNotNullParameter(message, "message");
            sendEmail(subject, message);
        }

        SendMailHandler() {
            super(2);
        }
    }

    final class DeleteActionHandler extends Lambda<Unit> implements Function1<Integer, Unit> {
        private final View anchor;
        private final int menuPosition;
        private final Comment comment;

        @Override
        public Unit invoke(Integer integer) {
            onDeleteRequested(integer.intValue());
            return Unit.INSTANCE;
        }

        /**
         * position is an adapter position. For a top-level row, undoPos stays that adapter
         * position, and restoreItem only tests it against -1. For a reply, undoPos is computed
         * before detaching, because getPosition needs the row still in its owner. For example,
         * getPosition 2 gives undoPos 1, the child index restoreItem inserts at.
         */
        private final void onDeleteRequested(int position) {
            CommentItemDelegate target = (CommentItemDelegate) CommentsFragment.this.commentsAdapter.getItem(position);
            CommentToggleListener targetOwner = target.getOwner();
            int undoPos = position;
            if (targetOwner != null) {
                // The group picked here must match what detachItem removes: the reply's own group
                // when it has replies and a group, otherwise the bare delegate.
                Group targetGroup = !target.getItem().getReplies().isEmpty() && target.getToggleListener() != null
                        ? (Group) target.getToggleListener() : (Group) target;
                undoPos = targetOwner.getPosition(targetGroup) - 1;
            }
            CommentItemDelegate commentsAdapterItem = CommentsFragment.this.detachItem(position);
            // Reset before the snackbar appears, so that an undo from an earlier delete cannot
            // suppress confirming this one.
            CommentsFragment.this.cancelled = false;
            Snackbar snackbar = Snackbar.make(anchor, ErrorStrings.get("Comment deleted"), Snackbar.LENGTH_SHORT);
            Intrinsics.checkNotNullExpressionValue(snackbar, "make(view,\n                RsLocale[\"Comment deleted\"],\n                Snackbar.LENGTH_SHORT)");
            snackbar.setAction(ErrorStrings.get("Undo"), new undoClickListener(CommentsFragment.this, undoPos, commentsAdapterItem));
            // The comment confirmed on dismissal is the one captured when the menu opened, not the
            // detached delegate's item.
            snackbar.addCallback(new UndoCallback(menuPosition, CommentsFragment.this, comment));
            snackbar.show();
        }

        DeleteActionHandler(View anchor, int menuPosition, Comment comment) {
            super(1);
            this.anchor = anchor;
            this.menuPosition = menuPosition;
            this.comment = comment;
        }
    }
    /**
     * Set through setItemSelectedCallback and read by getItemCallback with an unchecked cast; it
     * may stay null.
     */
    private Function1<? super FooterState, Unit> itemSelectedCallback;

    final class undoClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            Logger.log("CommentsFragment", "snackbar: undo");
            // cancelled is set before restoring, so the UndoCallback fired when the snackbar then
            // dismisses skips confirming the delete.
            fragment.cancelled = true;
            fragment.restoreItem(pos, commentsAdapterItem);
        }
        final CommentsFragment fragment;
        final int pos;
        final CommentItemDelegate commentsAdapterItem;
        undoClickListener(CommentsFragment fragment, int pos, CommentItemDelegate commentsAdapterItem) {
            this.fragment = fragment;
            this.pos = pos;
            this.commentsAdapterItem = commentsAdapterItem;
        }

    }

    /**
     * Row callbacks use viewModel without a null check, so rows must only be bound after
     * bindAdapter or onCreate has set it.
     */
    private final CommentActionListener itemListener = new CommentActionListener() {
        @Override
        public void onItemExpanded(int position, CommentItemDelegate delegate) {
            Intrinsics.checkNotNullParameter(delegate, "item");
            CommentsFragment.this.viewModel.onCommentItemShown(delegate.getItem());
        }

        @Override
        public void onSpecSelected(int position, Comment item) {
            Intrinsics.checkNotNullParameter(item, "item");
            Logger.log("CommentsFragment", "onReply: pos=" + position + ", item=" + item);
            CommentsFragment.this.viewModel.onItemClick(position);
        }

        @Override
        public void onItemCollapsed(int position, CommentItemDelegate delegate) {
            Intrinsics.checkNotNullParameter(delegate, "item");
            Logger.log("CommentsFragment", "onShowMore: pos=" + position + ", item=" + delegate.getItem());
            // The row is marked expanded and redrawn at once while the request runs;
            // LoadMoreCallback corrects the flag and the grouping when the result arrives.
            delegate.setExpanded(true);
            RecyclerView.Adapter recyclerAdapter = CommentsFragment.this.commentsAdapter;
            if (recyclerAdapter == null) {
                Intrinsics.throwUninitializedPropertyAccessException("commentsAdapter");
                throw null;
            }
            recyclerAdapter.notifyItemChanged(position);
            // The callback captures the delegate and the position at request time; it finds the
            // row's current position again by identity.
            CommentsFragment.this.viewModel.loadMore(delegate.getItem(),
                    new LoadMoreCallback(delegate, CommentsFragment.this, position));
        }

        @Override
        public void onItemRendered(View view, int position, Comment comment) {
            Intrinsics.checkNotNullParameter(view, "view");
            Intrinsics.checkNotNullParameter(comment, "item");
            Logger.log("CommentsFragment", "onShowMenu: pos=" + position + ", item=" + comment);
            CommentsFragment.this.showMenu(view, position, comment);
        }
    };

    public final Function1<FooterState, Unit> getItemCallback() {
        return (Function1<FooterState, Unit>) itemSelectedCallback;
    }

    public final void setItemSelectedCallback(Function1<? super FooterState, Unit> callback) {
        itemSelectedCallback = callback;
    }

    /**
     * Requires a parent fragment and throws without one; the comments model is shared through the
     * parent, while the sign-in model is shared across the activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentActivity act = requireActivity();
        Fragment parent = getParentFragment();
        if (parent == null) {
            throw new IllegalStateException("Required value was null.");
        }
        viewModel = ViewModelProviders.of(parent).get(CommentsViewModel.class);
        signInViewModel = ViewModelProviders.of(act).get(SignInViewModel.class);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The sign-in model gets the first chance at every result, and a result it handles is not
        // passed on to the superclass.
        if (signInViewModel.handleActivityResult(requestCode, resultCode, data)) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroyView() {
        // Cancels any pending sign-in request and stops the loading observation that bindViews
        // added, so a new view needs bindViews again. This uses both models and expects onCreate
        // to have set them.
        signInViewModel.cancelRequest();
        viewModel.getLoading().removeObserver(enabledObserver);
        super.onDestroyView();
    }

    /**
     * Must run after onCreate, since it uses both models. Without an activity it returns after
     * finding the avatar only, leaving send and editor unset, so later input calls would fail.
     */
    public final void bindViews(View view) {
        this.rootView = view;
        avatarImage = (ImageView) rootView.findViewById(R.id.image);
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        signInViewModel.setAuthService(Host.getInstance().weatherCalculator.createAuthService(activity));
        signInViewModel.setErrorCallback((message, duration) -> {
            Toast.makeText(activity, message, duration).show();
            return Unit.INSTANCE;
        });
        // While a sign-in request is loading, the input is disabled; it is re-enabled when loading
        // ends.
        signInViewModel.setLoadingCallback(loading -> {
            setInputEnabled(!loading);
            return Unit.INSTANCE;
        });
        // A null token is ignored; a non-null token signs the user in on the comments model.
        signInViewModel.setTokenCallback(it -> {
            if (it != null) {
                viewModel.onSignInSuccess(it);
            }
            return Unit.INSTANCE;
        });
        signInViewModel.setSignOutCallback(() -> {
            viewModel.signOut();
            return Unit.INSTANCE;
        });
        // Launching with startActivityForResult makes the sign-in result arrive back in this
        // fragment's onActivityResult.
        signInViewModel.setSignInLauncher((intent, requestCode) -> {
            startActivityForResult(intent, requestCode);
            return Unit.INSTANCE;
        });
        viewModel.setOnSignInRequired(() -> {
            signInViewModel.startSignIn();
            return Unit.INSTANCE;
        });
        viewModel.setOnSignInDismissed(() -> {
            signInViewModel.signOut();
            return Unit.INSTANCE;
        });
        // PROGRESS disables the editor, and ERROR re-enables it with the typed text kept. Any
        // other status re-enables it, clears the text and drops focus.
        viewModel.setOnLoadStatusListener(status -> {
            if (status == FooterState.PROGRESS) {
                editor.setEnabled(false);
            } else if (status == FooterState.ERROR) {
                editor.setEnabled(true);
            } else {
                editor.setEnabled(true);
                editor.getText().clear();
                editor.clearFocus();
            }
            return Unit.INSTANCE;
        });
        viewModel.setOnErrorListener(state -> {
            // persistent errors are shown with a long toast and the others with a short one, after
            // DurationMapper has mapped the value.
            Toast.makeText(activity, state.message, DurationMapper.toToastDuration(state.persistent ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT)).show();
            return Unit.INSTANCE;
        });
        // Observed after the listeners are set but before send and editor are assigned below; an
        // emission delivered during this call would reach setInputEnabled while those fields are
        // still unset.
        viewModel.getLoading().observe(enabledObserver);

        send = rootView.findViewById(R.id.button);
        send.setOnClickListener(v -> handleSend());
        // Send starts disabled and is enabled by the watcher below only once the text is
        // non-blank.
        send.setEnabled(false);
        editor = rootView.findViewById(R.id.editor);
        editor.setHint(ErrorStrings.get("Add a comment"));
        editor.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
            }

            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                if (text == null) {
                    return;
                }
                // Whitespace-only text keeps send disabled; for example, "  " trims to length 0.
                send.setEnabled(text.toString().trim().length() != 0);
            }
        });
    }

    private final void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editor, 0);
    }

    private final void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editor.getWindowToken(), 0);
    }

    private final void handleSend() {
        // A hidden editor is revealed first; the comment is sent on a later click
        if (editor.getVisibility() == View.GONE) {
            // The animation disables send while it runs, then re-enables it, focuses the editor
            // and opens the keyboard when it ends.
            SplashHelper helper = new SplashHelper(editor);
            helper.startEvent.add(CallbackAdapter.create(it -> {
                send.setEnabled(false);
                return Unit.INSTANCE;
            }));
            helper.endEvent.add(CallbackAdapter.create(it -> {
                send.setEnabled(true);
                focusEditor();
                return Unit.INSTANCE;
            }));
            helper.start();
        } else {
            submitComment();
        }
    }

    /**
     * Blank text is ignored. The text stays in the editor here and is cleared by the load status
     * listener once a status other than PROGRESS or ERROR arrives.
     */
    private final void submitComment() {
        String comment = editor.getText().toString().trim();
        if (comment.length() != 0) {
            hideKeyboard();
            viewModel.sendMessage(comment);
        }
    }

    private final void focusEditor() {
        editor.requestFocus();
        showKeyboard();
        // The IME send action submits like the button; returning false leaves the keyboard's
        // default handling in place. The listener is installed only after the editor has been
        // revealed.
        editor.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                submitComment();
            }
            return false;
        });
    }

    /**
     * Send is enabled only when input is enabled and the text is non-blank. Both views must
     * already be set by bindViews.
     */
    public final void setInputEnabled(boolean enabled) {
        send.setEnabled(enabled && editor.getText().toString().trim().length() != 0);
        editor.setEnabled(enabled);
        editorEnabled = enabled;
    }

    @Override
    public void onDestroy() {
        // Removes the three observers that bindAdapter attached without a lifecycle owner; the
        // sign-in success observer is tied to this fragment's lifecycle instead.
        if (viewModel != null) {
            viewModel.getPosting().removeObserver(this.readOnlyObserver);
            viewModel.getComments().removeObserver(this.commentsObserver);
            viewModel.getStatus().removeObserver(this.itemObserver);
        }
        super.onDestroy();
    }
}
