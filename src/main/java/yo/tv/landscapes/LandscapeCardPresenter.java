/*
 * Turns LandscapeRowItem entries into leanback ImageCardViews. onCreateViewHolder builds an empty
 * focusable card, and onBindViewHolder fills it for one item and sends its thumbnail load and its
 * click to the shared LandscapeListener. onUnbindViewHolder clears both, so a recycled card keeps
 * no old image or handler.
 */
package yo.tv.landscapes;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.Presenter;

import lib.android.ui.util.UnitConverter;

import yo.host.ui.landscape.view.LandscapeListener;

/**
 * A landscape card in a category row: its thumbnail (loaded through the listener, 200 dp square)
 * and, where the item shows one, its title. Pressing the card is an item click for the listener.
 */
public final class LandscapeCardPresenter extends Presenter {
    private final LandscapeListener listener;

    public LandscapeCardPresenter(LandscapeListener listener) {
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        Context context = parent.getContext();
        ImageCardView card = new ImageCardView(context);
        // Focusable in touch mode as well, so the card can take focus and be pressed whatever the
        // input mode.
        card.setFocusable(true);
        card.setFocusableInTouchMode(true);
        int size = UnitConverter.dpToPx(context, 200);
        card.setMainImageDimensions(size, size);
        return new ViewHolder(card);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        // The cast assumes the row's adapter holds only LandscapeRowItem objects; any other item
        // throws ClassCastException here.
        final LandscapeRowItem rowItem = (LandscapeRowItem) item;
        ImageCardView card = (ImageCardView) viewHolder.view;
        card.setTitleText(rowItem.getLandscape().showTitle ? rowItem.getLandscape().title : null);
        listener.loadThumbnail(rowItem.getPosition(), rowItem.getLandscape(), card.getMainImageView());
        card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(rowItem.getPosition(), rowItem.getLandscape());
            }
        });
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        ImageCardView card = (ImageCardView) viewHolder.view;
        // Dropping the click listener keeps a recycled card from reporting the item it showed
        // before.
        card.setOnClickListener(null);
        card.setMainImage(null);
    }
}
