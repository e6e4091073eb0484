/*
 * Immutable value for one card in a browse row: the landscape, its category and its index within
 * that category. equals and hashCode compare all three, so the same landscape at another position
 * or in another category counts as a different item.
 */
package yo.tv.landscapes;

import kotlin.jvm.internal.Intrinsics;

import yo.host.ui.landscape.view.CategoryViewItem;
import yo.host.ui.landscape.view.LandscapeItem;

public final class LandscapeRowItem {
    private final int position;
    private final CategoryViewItem category;
    private final LandscapeItem landscape;

    public LandscapeRowItem(int position, CategoryViewItem categoryItem, LandscapeItem landscapeItem) {
        Intrinsics.checkNotNullParameter(categoryItem, "categoryItem");
        Intrinsics.checkNotNullParameter(landscapeItem, "landscapeItem");
        this.position = position;
        this.category = categoryItem;
        this.landscape = landscapeItem;
    }

    public final CategoryViewItem getCategory() {
        return this.category;
    }

    public final LandscapeItem getLandscape() {
        return this.landscape;
    }

    public final int getPosition() {
        return this.position;
    }

    @Override
    public String toString() {
        // Uses the category id and the landscape id rather than the objects' own text.
        return "pos=" + this.position + ", cat=" + this.category.id + ", landscape=" + this.landscape.landscapeId;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else {
            if (other instanceof LandscapeRowItem) {
                LandscapeRowItem that = (LandscapeRowItem) other;
                if (this.position == that.position && Intrinsics.areEqual(this.category, that.category) && Intrinsics.areEqual(this.landscape, that.landscape)) {
                    return true;
                }
            }

            return false;
        }
    }

    @Override
    public int hashCode() {
        int result = this.position;
        // Combines the three fields with factor 31, matching equals; for position 2 the result is
        // (2 * 31 + category hash) * 31 + landscape hash, with int overflow wrapping.
        return (result * 31 + this.category.hashCode()) * 31 + this.landscape.hashCode();
    }
}
