/*
 * Builds an expandable group of comment rows for one comment and all its nested replies. It adds
 * one row delegate per direct reply. A reply that has replies of its own gets its own nested
 * group, built by calling this constructor recursively. The recursion stops at replies whose reply
 * list is empty.
 */
package app.comments;

import java.util.HashMap;

import app.comments.model.Comment;

import com.xwray.groupie.ExpandableGroup;

public final class CommentToggleListener extends ExpandableGroup {
    public CommentToggleListener(final CommentItemDelegate item) {
        super(item);
        new HashMap<>().put(item.getItem().getId(), item);

        // Each child receives the parent's comment, the reply, the parent's reply count plus one,
        // and the same action listener.
        for (final Comment reply : item.getItem().getReplies()) {
            if (reply.getReplies().isEmpty()) {
                CommentItemDelegate subItem = new CommentItemDelegate(item.getItem(), reply, item.getReplyCount() + 1, item.getActionListener(), this);
                add(subItem);
            } else {
                CommentItemDelegate subItem = new CommentItemDelegate(item.getItem(), reply, item.getReplyCount() + 1, item.getActionListener(), this);
                CommentToggleListener toggle = new CommentToggleListener(subItem);
                // The nested group is linked back into its delegate and starts expanded. The
                // outermost group's expansion is not set here.
                subItem.setExpandableGroup(toggle);
                add(toggle);
                toggle.setExpanded(true);
            }
        }
    }
}
