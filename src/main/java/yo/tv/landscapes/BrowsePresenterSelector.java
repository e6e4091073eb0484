/*
 * Gives every browse-row header a new CategoryHeaderPresenter, whatever the row object is; a null
 * object fails the parameter check.
 */
package yo.tv.landscapes;

import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.PresenterSelector;

import kotlin.jvm.internal.Intrinsics;

public final class BrowsePresenterSelector extends PresenterSelector {
    BrowsePresenterSelector() {
    }

    @Override
    public Presenter getPresenter(Object o) {
        Intrinsics.checkNotNullParameter(o, "o");
        return new CategoryHeaderPresenter();
    }
}
