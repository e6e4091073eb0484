/*
 * Binds one landscape thumbnail cell. Each bind reports the item as shown, loads the picture or a
 * placeholder and sets the lock and new badges. It then sets the title with an optional trial
 * icon, the selection and activation states and an optional size footer, and wires click and
 * long-click to the LandscapeListener. Clicks pass the holder's layout position at click time, not
 * the bind index. The drawable from setLockDrawable is used only for premium items that are still
 * locked.
 */
package yo.host.ui.landscape.view;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.squareup.picasso.Picasso;

import lib.android.DeviceInfo;
import rs.lib.mp.Logger;
import lib.android.ui.view.util.ViewVisibilityUtils;
import app.text.MemoryFormatter;

import yo.app.R;

public final class LandscapeItemViewHolder extends ItemViewHolder {
    private final LandscapeListener listener;

    private final TextView footerText;

    private final View footer;

    private final View properties;

    /**
     * Picture view.
     */
    private final ImageView pictureView;

    private final ViewGroup bottomRightIcon;

    private final ImageView trialIcon;

    private final ImageView lockedIcon;

    private final ImageView newIcon;

    private final ImageView newLockedIcon;

    private final TextView titleText;

    private final View titleContainer;

    /**
     * May stay null; a locked premium item then gets no image on its lock icon.
     */
    private Drawable lockDrawable;

    public LandscapeItemViewHolder(@NonNull View itemView, @NonNull LandscapeListener model) {
        super(itemView);
        this.listener = model;
        this.titleContainer = itemView.findViewById(R.id.title_container);
        // Looked up inside titleContainer because the footer also has a child with id text; a
        // lookup from itemView could return the other one.
        View textView = this.titleContainer.findViewById(R.id.text);
        this.titleText = (TextView) textView;
        View trialIv = this.titleContainer.findViewById(R.id.iv_trial);
        this.trialIcon = (ImageView) trialIv;

        View imageView = itemView.findViewById(R.id.picture);
        this.pictureView = (ImageView) imageView;

        View lockedIv = itemView.findViewById(R.id.iv_locked);
        this.lockedIcon = (ImageView) lockedIv;

        View newLockedIv = itemView.findViewById(R.id.iv_new_locked);
        this.newLockedIcon = (ImageView) newLockedIv;

        View newIv = itemView.findViewById(R.id.iv_new);
        this.newIcon = (ImageView) newIv;

        View ic = itemView.findViewById(R.id.bottom_right_icon);
        this.bottomRightIcon = (ViewGroup) ic;

        this.footer = itemView.findViewById(R.id.footer);
        this.properties = itemView.findViewById(R.id.properties);
        View footerText = this.footer.findViewById(R.id.text);
        this.footerText = (TextView) footerText;
    }

    private static final boolean onItemLongClickListener(LandscapeItemViewHolder holder, LandscapeItem item, View it) {
        // getLayoutPosition is read when the press happens, so the position stays current after
        // the list shifts. The listener's boolean tells Android whether the long press is
        // consumed.
        return holder.listener.onItemLongClick(holder.getLayoutPosition(), item);
    }

    private static final void onItemClickListener(LandscapeItem item, LandscapeItemViewHolder holder, View it) {
        Logger.logFormatted("LandscapeOrganizerFragment", "onItemClick %s -> %d", item.landscapeId, holder.getLayoutPosition());
        holder.listener.onItemClick(holder.getLayoutPosition(), item);
    }

    public final void setLockDrawable(@Nullable Drawable drawable) {
        this.lockDrawable = drawable;
    }

    @Override
    public void bindItem(int index, @NonNull CategoryViewItem categoryViewItem, @NonNull LandscapeItem item) {
        // Runs on every bind, including rebinds of the same item, so onItemShown can fire more
        // than once per item.
        listener.onItemShown(item);

        ViewVisibilityUtils.setVisible(this.properties, item.selected);
        String url = item.thumbnailUrl;
        // A disabled category or an empty URL gets the placeholder even when a thumbnail exists.
        boolean haveThumbnail = categoryViewItem.enabled && !TextUtils.isEmpty(url);
        if (!haveThumbnail) {
            // Routing the placeholder through Picasso replaces any request still bound to this
            // recycled ImageView, so an earlier thumbnail cannot land later.
            Picasso.get().load("file:///sdcard/nofileatall.jpg").placeholder(R.drawable.landscape_thumb_placeholder).into(this.pictureView);
        } else {
            listener.loadThumbnail(index, item, this.pictureView);
        }
        if (item.premium) {
            boolean isNew = item.isNew;
            boolean unlocked = item.unlocked;

            // For premium items, the lock shows whenever the item is not unlocked. For example,
            // isNew true and unlocked false shows both the lock and the new-locked badge, while
            // new and unlocked shows only the new badge.
            this.lockedIcon.setVisibility(unlocked ? View.GONE : View.VISIBLE);
            if (!unlocked) {
                this.lockedIcon.setImageDrawable(this.lockDrawable);
            }

            ViewVisibilityUtils.setVisible(this.newLockedIcon, isNew && !unlocked);
            ViewVisibilityUtils.setVisible(this.newIcon, isNew && unlocked);
        } else {
            // Other items go by locked and show at most one badge: new alone, locked alone, or
            // new-locked when both hold.
            boolean isNew = item.isNew;
            boolean isLocked = item.locked;

            ViewVisibilityUtils.setVisible(this.newIcon, isNew && !isLocked);
            ViewVisibilityUtils.setVisible(this.lockedIcon, !isNew && isLocked);
            ViewVisibilityUtils.setVisible(this.newLockedIcon, isNew && isLocked);
        }

        boolean isTitleActive = item.showTitle;
        ViewVisibilityUtils.setVisible(this.titleContainer, isTitleActive);
        if (isTitleActive) {
            String title = item.title;
            // An empty title hides only the text and keeps the container, so the trial icon can
            // still show.
            this.titleText.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
            this.titleText.setText(title);
            int padding = this.itemView.getContext().getResources().getDimensionPixelSize(R.dimen.half_content_margin);
            boolean isTrial = item.trial;
            // With the trial icon shown, the text's left padding drops to zero; otherwise it is
            // half_content_margin. The other sides keep their current padding.
            if (isTrial) {
                padding = 0;
            }
            ViewVisibilityUtils.setVisible(this.trialIcon, isTrial);
            this.titleText.setPadding(padding, this.titleText.getPaddingTop(), this.titleText.getPaddingRight(), this.titleText.getPaddingBottom());
        }
        // Clears listeners left by an earlier bind of this recycled holder; the focus-change
        // listener is not set again here.
        this.itemView.setOnLongClickListener(null);
        this.itemView.setOnFocusChangeListener(null);
        this.itemView.setOnClickListener(null);

        this.itemView.setSelected(item.selected);
        // On TV, the selected cell also requests focus.
        if (DeviceInfo.isTv) {
            if (item.selected) {
                this.itemView.setSelected(true);
                this.itemView.requestFocus();
            }
        }

        this.itemView.setActivated(item.activated);

        this.itemView.setOnLongClickListener(view -> onItemLongClickListener(LandscapeItemViewHolder.this, item, view));
        this.itemView.setOnClickListener(view -> onItemClickListener(item, LandscapeItemViewHolder.this, view));
        // setClipToOutline exists only from API 21.
        if (Build.VERSION.SDK_INT >= 21) {
            this.pictureView.setClipToOutline(true);
        }

        ViewVisibilityUtils.setVisible(this.bottomRightIcon, item.bottomRightIconVisible);

        ViewVisibilityUtils.setVisible(this.footer, item.footerVisible);
        // The size text is formatted only when the footer is visible.
        if (item.footerVisible) {
            this.footerText.setText(MemoryFormatter.INSTANCE.format(item.size));
        }
    }
}
