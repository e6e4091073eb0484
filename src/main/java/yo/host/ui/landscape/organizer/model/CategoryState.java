/*
 * Per-category UI flags; selectedIndex starts at -1, below any valid list index, and the other
 * fields start false.
 */
package yo.host.ui.landscape.organizer.model;

import androidx.annotation.NonNull;

public final class CategoryState {
    public String categoryId;

    public boolean expanded;

    public boolean checked;

    public int selectedIndex;

    public boolean isEmpty;

    public boolean isChanged;

    public CategoryState(@NonNull String categoryId) {
        this.categoryId = categoryId;
        selectedIndex = -1;
    }
}
