/*
 * Renders one comment as a Groupie row and forwards its taps to a CommentActionListener. bind
 * stores the holder, indents the row by reply depth, then fills the body, the debug info line, the
 * name line and, when not on TV, a clickable reply label appended to the message. The private
 * helpers read the stored holder and return early when none is bound. The name line marks
 * highlighted comments with a fixed brand label, and replies nested deeper than maxReplies get a
 * crumb naming the parent's author.
 */
package app.comments

import android.graphics.Color
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.AbsoluteSizeSpan
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.View
import androidx.core.content.ContextCompat
import app.comments.model.Comment
import androidx.core.view.ViewCompat
import com.xwray.groupie.ExpandableGroup
import com.xwray.groupie.ExpandableItem
import com.xwray.groupie.GroupieViewHolder
import com.xwray.groupie.Item
import lib.android.Platform
import lib.android.ui.util.UnitConverter
import lib.android.ui.view.util.ViewVisibilityUtils
import rs.lib.mp.locale.ErrorStrings
import yo.app.R
import yo.host.settings.DebugConfig
import java.util.Locale

class CommentItemDelegate(val parentItem: Comment?, val item: Comment, val replyCount: Int = 0, val actionListener: CommentActionListener? = null,
                          val owner: CommentToggleListener? = null) : Item<GroupieViewHolder>(), ExpandableItem {
    /**
     * When true the row shows its progress view, and bindBody leaves the More button as it is.
     */
    var expanded = false
    var toggleListener: ExpandableGroup? = null
    var boundHolder: GroupieViewHolder? = null
        private set
    val maxReplies = 3

    override fun getLayout(): Int {
        return R.layout.comment_item_view
    }

    private fun updateMoreButton(holder: GroupieViewHolder, comment: Comment) {
        // Offered only when the server reports more replies, none are loaded yet, and the comment
        // is approved.
        val visible = comment.hasMoreReplies && comment.replies.isEmpty() && comment.state == Comment.STATE_APPROVED
        ViewVisibilityUtils.setVisible(ItemViewsKt.getMoreButton(holder), visible)
        if (!visible) return
        ItemViewsKt.getMoreButton(holder).isEnabled = true
        ItemViewsKt.getMoreButton(holder).text = ErrorStrings.get("More") + "..."
        ItemViewsKt.getMoreButton(holder).setOnClickListener {
            // Disabling the button on tap stops it firing again until a later bind re-enables it.
            // bindingAdapterPosition is read at tap time, so it reflects the row's current place.
            ItemViewsKt.getMoreButton(holder).isEnabled = false
            actionListener?.onItemCollapsed(holder.bindingAdapterPosition, this)
        }
    }

    private fun bindReplyLink(holder: GroupieViewHolder, comment: Comment) {
        // Without LinkMovementMethod the ClickableSpan below would receive no taps.
        ItemViewsKt.getMessageView(holder).movementMethod = LinkMovementMethod.getInstance()
        val replyText = ErrorStrings.get("Reply")
        val sReplyText = replyText.uppercase((Locale.getDefault()))
        val s = SpannableStringBuilder()
        s.append(comment.text)
        s.append("      ")
        s.append(sReplyText)
        val replyLinkSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                actionListener?.onSpecSelected(holder.bindingAdapterPosition, comment)
            }

            // Not calling super drops the default link underline and link colour, so the grey
            // ForegroundColorSpan colours the label.
            override fun updateDrawState(ds: TextPaint) {
                ds.isUnderlineText = false
            }
        }
        // All four spans cover the last sReplyText.length characters. They are added before the
        // trailing space is appended, and EXCLUSIVE_EXCLUSIVE keeps that space outside them. For
        // example, text "Hi" plus six spaces plus "REPLY" gives length 13, so the spans cover
        // 8..13.
        s.setSpan(replyLinkSpan, s.length - sReplyText.length, s.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        s.setSpan(StyleSpan(Typeface.BOLD), s.length - sReplyText.length, s.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        s.setSpan(AbsoluteSizeSpan(11, true), s.length - sReplyText.length, s.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        s.setSpan(ForegroundColorSpan(Color.parseColor("#ff979797")), s.length - sReplyText.length, s.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        s.append(" ")
        ItemViewsKt.getMessageView(holder).text = s
    }

    private fun bindBody() {
        val holder = boundHolder ?: return
        ItemViewsKt.getMessageView(holder).text = item.text
        ItemViewsKt.getMessageView(holder).isClickable = true
        if (!expanded) {
            updateMoreButton(holder, item)
        }
    }

    private fun bindTitle(comment: Comment) {
        val holder = boundHolder ?: return
        val commenterName = comment.commenter.name
        val yowindowLabel = "YoWindow"
        // When DebugConfig is enabled, the commenter's own name follows the brand label in
        // parentheses.
        val you = if (DebugConfig.enabled) "$yowindowLabel(${commenterName})" else yowindowLabel
        val s = if (comment.isHighlighted) you else commenterName
        val t = SpannableStringBuilder()
        t.append(s)
        if (comment.isHighlighted) applyHighlight(t, 0, you.length)

        // Deeply nested replies show which comment they answer
        val parent = parentItem
        // The crumb appears only past the indent cap, for example at replyCount 4 with maxReplies
        // 3, where indentation alone no longer shows the parent.
        if (parent != null && replyCount > maxReplies) {
            var crumb = parent.commenter.name
            if (parent.isHighlighted) crumb = you
            // In RTL the crumb and arrow are placed in front, so a highlighted parent's label
            // spans 0..you.length. In LTR the crumb ends the text, so its span is the last
            // you.length characters.
            if (boundHolder!!.itemView.context.resources.getBoolean(R.bool.is_rtl)) {
                t.insert(0, " <- ")
                t.insert(0, crumb)
                if (parent.isHighlighted) applyHighlight(t, 0, you.length)
            } else {
                t.append(" -> ")
                t.append(crumb)
                if (parent.isHighlighted) applyHighlight(t, t.length - you.length, t.length)
            }
        }
        ItemViewsKt.getNameView(holder).text = t
    }

    private fun applyHighlight(t: SpannableStringBuilder, start: Int, end: Int) {
        val holder = this.boundHolder ?: return
        t.setSpan(StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        val highlightColor = ContextCompat.getColor(holder.itemView.context, R.color.yobrand_text_color)
        t.setSpan(ForegroundColorSpan(highlightColor), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    override fun setExpandableGroup(onToggleListener: ExpandableGroup) {
        // Throws ClassCastException unless the group is a CommentToggleListener.
        this.toggleListener = onToggleListener as CommentToggleListener
    }

    override fun bind(holder: GroupieViewHolder, position: Int) {
        boundHolder = holder
        val offset = UnitConverter.dpToPx(holder.itemView.context, 12)
        val margin = holder.itemView.context.resources.getDimensionPixelSize(R.dimen.base_content_margin)
        val largeMargin = holder.itemView.context.resources.getDimensionPixelSize(R.dimen.double_content_margin)
        // Indent by reply depth, capped at maxReplies levels
        val extraMargin = if (replyCount >= maxReplies) maxReplies * largeMargin else (replyCount - 1) * largeMargin
        // For example, replyCount 2 adds one largeMargin and replyCount 3 or more adds three, so a
        // reply at depth 5 is indented like one at depth 3.
        val startPadding = margin + offset + extraMargin
        val root = holder.root
        ViewCompat.setPaddingRelative(root, startPadding, root.paddingTop, margin, root.paddingBottom)
        ViewVisibilityUtils.setVisible(ItemViewsKt.getProgressView(holder), expanded)
        bindBody()
        val debug = DebugConfig.enabled
        ViewVisibilityUtils.setVisible(ItemViewsKt.getHexView(holder), debug)
        ItemViewsKt.getHexView(holder).text = item.info
        bindTitle(item)
        ViewVisibilityUtils.setVisible(ItemViewsKt.getButtonView(holder), !Platform.tv)
        ItemViewsKt.getButtonView(holder).setOnClickListener { view -> actionListener?.onItemRendered(view, holder.bindingAdapterPosition, item) }
        // Called on every bind, using the position passed to bind rather than the adapter
        // position.
        actionListener?.onItemExpanded(position, this)
        // On TV the reply link is not built, so the message keeps the plain text set by bindBody.
        if (Platform.tv) return
        bindReplyLink(holder, item)
    }

}
