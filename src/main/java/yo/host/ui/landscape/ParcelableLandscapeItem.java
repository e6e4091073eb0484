/*
 * Wraps a landscape item and an optional id so they can travel in a Bundle, as under the
 * reply_to_comment_params key that LandscapeOrganizerParams reads. The item is written first and
 * the id second, and CREATOR reads them back in that order. A null parcel or a missing item throws
 * IllegalStateException.
 */
package yo.host.ui.landscape;

import android.os.Parcel;
import android.os.Parcelable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import yo.host.ui.landscape.view.LandscapeItem;

public final class ParcelableLandscapeItem implements Parcelable {
  public static final LandscapeItemCreator CREATOR = new LandscapeItemCreator();
  private final String id;

  private final LandscapeItem item;

  public ParcelableLandscapeItem(@Nullable String id, @NotNull LandscapeItem landscapeViewItem) {
    super();
    this.id = id;
    this.item = landscapeViewItem;
  }

  @Nullable
  public final String getId() {
    return this.id;
  }

  @NotNull
  public final LandscapeItem getItem() {
    return this.item;
  }

  public void writeToParcel (@Nullable Parcel parcel, int flag) {
    if (parcel != null) {
      // This order must match createFromParcel: parcelable item first, then string id.
      parcel.writeParcelable(this.item, 0);
      parcel.writeString(this.id);
    } else {
      throw new IllegalStateException("Required value was null.");
    }
  }

  public int describeContents() {
    return 0;
  }

  public static final class LandscapeItemCreator implements Creator<ParcelableLandscapeItem> {
    @Nullable
    public ParcelableLandscapeItem createFromParcel(@Nullable Parcel parcel) {
      if (parcel != null) {
        // The item's own class loader lets readParcelable find the app's item class.
        LandscapeItem landscapeItem = (LandscapeItem) parcel.readParcelable(LandscapeItem.class.getClassLoader());
        if (landscapeItem != null) {
          // A null id is read back as null, which the constructor accepts.
          return new ParcelableLandscapeItem(parcel.readString(), landscapeItem);
        }
        throw new IllegalStateException("Required value was null.");
      } else {
        throw new IllegalStateException("Required value was null.");
      }
    }

    @NotNull
    public ParcelableLandscapeItem[] newArray(int size) {
      // A negative size gives an empty array instead of an exception.
      return new ParcelableLandscapeItem[Math.max(0, size)];
    }

    private LandscapeItemCreator() {
      super();
    }
  }
}
