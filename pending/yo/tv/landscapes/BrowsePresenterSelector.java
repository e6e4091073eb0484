package yo.tv.landscapes;

import androidx.leanback.widget.v0;
import androidx.leanback.widget.w0;

import kotlin.c0.d.q;

/**
 * Every row gets the same header presenter, whatever the object passed in.
 */
public final class BrowsePresenterSelector extends w0 {
    BrowsePresenterSelector() {
    }

    @Override
    public v0 a(Object o) {
        q.f(o, "o");
        return new CategoryHeaderPresenter();
    }
}
