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
import c.h.k.x
import d.e.a.b_2
import d.e.a.c_2
import d.e.a.h_2
import d.e.a.i_2
import lib.android.Platform
import lib.android.ui.util.UnitConverter
import lib.android.ui.view.util.ViewVisibilityUtils
import rs.lib.mp.locale.ErrorStrings
import yo.app.R
import yo.host.settings.DebugConfig
import java.util.Locale

/**
 * Renders one comment row; parentItem is the comment this one answers, and replyCount is used as
 * the nesting depth for indentation and for the reply crumb in the title.
 */
class CommentItemDelegate(val parentItem: Comment?, val item: Comment, val replyCount: Int = 0, val actionListener: CommentActionListener? = null,
                          val owner: CommentToggleListener? = null) : i_2<h_2>(), c_2 {
    var expanded = false
    var toggleListener: b_2? = null
        private set
    var boundHolder: h_2? = null
        private set
    val maxReplies = 3

    override fun j(): Int {
        return R.layout.comment_item_view
    }

    private fun updateMoreButton(holder: h_2, comment: Comment) {
        // Offered only when the server reports more replies, none are loaded yet, and the comment
        // is in state 3.
        val visible = comment.hasMoreReplies && comment.replies.isEmpty() && comment.state == 3
        ViewVisibilityUtils.setVisible(moreView(holder), visible)
        if (!visible) return
        moreView(holder).isEnabled = true
        moreView(holder).text = ErrorStrings.get("More") + "..."
        moreView(holder).setOnClickListener {
            // Disabled until the next bind so repeated taps cannot request the same page twice.
            moreView(holder).isEnabled = false
            actionListener?.onMoreClicked(holder.bindingAdapterPosition, this)
        }
    }

    private fun bindReplyLink(holder: h_2, comment: Comment) {
        // LinkMovementMethod is required for the ClickableSpan below to receive taps.
        bodyView(holder).movementMethod = LinkMovementMethod.getInstance()
        val replyText = ErrorStrings.get("Reply")
        val sReplyText = replyText.uppercase((Locale.getDefault()))
        val s = SpannableStringBuilder()
        s.append(comment.text)
        s.append("      ")
        s.append(sReplyText)
        val replyLinkSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                actionListener?.onReplyClicked(holder.bindingAdapterPosition, comment)
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.isUnderlineText = false
            }
        }
        // All four spans cover only the trailing reply label, counted back from the end before the
        // final space is appended.
        s.setSpan(replyLinkSpan, s.length - sReplyText.length, s.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        s.setSpan(StyleSpan(Typeface.BOLD), s.length - sReplyText.length, s.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        s.setSpan(AbsoluteSizeSpan(11, true), s.length - sReplyText.length, s.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        s.setSpan(ForegroundColorSpan(Color.parseColor("#ff979797")), s.length - sReplyText.length, s.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        // The trailing space sits outside the spans, so taps past the label do not trigger a
        // reply.
        s.append(" ")
        bodyView(holder).text = s
    }

    private fun bindBody() {
        val holder = boundHolder ?: return
        bodyView(holder).text = item.text
        bodyView(holder).isClickable = true
        if (!expanded) {
            updateMoreButton(holder, item)
        }
    }

    private fun bindTitle(comment: Comment) {
        val holder = boundHolder ?: return
        val commenterName = comment.commenter.name
        val yowindowLabel = "YoWindow"
        val you = if (DebugConfig.enabled) "$yowindowLabel(${commenterName})" else yowindowLabel
        val s = if (comment.isHighlighted) you else commenterName
        val t = SpannableStringBuilder()
        t.append(s)
        if (comment.isHighlighted) applyHighlight(t, 0, you.length)

        // Deeply nested replies show which comment they answer
        val parent = parentItem
        // The crumb to the parent appears only once depth exceeds maxReplies, where indentation no
        // longer grows.
        if (parent != null && replyCount > maxReplies) {
            var crumb = parent.commenter.name
            if (parent.isHighlighted) crumb = you
            // In right-to-left layouts the crumb is prepended, so the highlight range starts at 0;
            // otherwise it covers the last you.length characters.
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
        titleView(holder).text = t
    }

    private fun applyHighlight(t: SpannableStringBuilder, start: Int, end: Int) {
        val holder = this.boundHolder ?: return
        t.setSpan(StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        val highlightColor = ContextCompat.getColor(holder.itemView.context, R.color.yobrand_text_color)
        t.setSpan(ForegroundColorSpan(highlightColor), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    override fun b(onToggleListener: b_2) {
        // Throws ClassCastException if the listener is not a CommentToggleListener.
        this.toggleListener = onToggleListener as CommentToggleListener
    }

    override fun c(holder: h_2, position: Int) {
        // Stored first because bindBody, bindTitle and applyHighlight read boundHolder and do
        // nothing without it.
        boundHolder = holder
        val offset = UnitConverter.dpToPx(holder.itemView.context, 12)
        val margin = holder.itemView.context.resources.getDimensionPixelSize(R.dimen.base_content_margin)
        val largeMargin = holder.itemView.context.resources.getDimensionPixelSize(R.dimen.double_content_margin)
        // Indent by reply depth, capped at maxReplies levels
        val extraMargin = if (replyCount >= maxReplies) maxReplies * largeMargin else (replyCount - 1) * largeMargin
        val startPadding = margin + offset + extraMargin
        val root = holder.f()
        x.E0(root, startPadding, root.paddingTop, margin, root.paddingBottom)
        ViewVisibilityUtils.setVisible(expandView(holder), expanded)
        bindBody()
        val debug = DebugConfig.enabled
        ViewVisibilityUtils.setVisible(debugView(holder), debug)
        debugView(holder).text = item.info
        bindTitle(item)
        ViewVisibilityUtils.setVisible(actionView(holder), !Platform.tv)
        actionView(holder).setOnClickListener { view -> actionListener?.onItemClicked(view, holder.bindingAdapterPosition, item) }
        actionListener?.onBind(position, this)
        // TV builds keep the plain body text with no tappable reply label and no action button.
        if (Platform.tv) return
        bindReplyLink(holder, item)
    }

}
