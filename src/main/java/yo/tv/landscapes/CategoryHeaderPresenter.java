package yo.tv.landscapes;

import androidx.leanback.widget.RowHeaderPresenter;

/**
 * Header of a category row in the TV landscape browser: the row's header title (the translated
 * category title), drawn by leanback's standard row header.
 */
public final class CategoryHeaderPresenter extends RowHeaderPresenter {
}
