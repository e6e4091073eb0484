/*
 * Holds one organizer row's landscape data in mutable public fields and carries it through
 * Android's Parcel. writeToParcel and the Parcel constructor use one fixed order: category, id,
 * four strings, downloads, size, lastModified, the 27-entry boolean array from flags(), then
 * serverType. flags() also feeds equals and hashCode, so a new flag needs the same index in
 * flags(), the reading constructor, equals and hashCode. deepCopy reuses this write-and-read round
 * trip to build a second, separate item.
 */
package yo.host.ui.landscape.view;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

import yo.lib.mp.gl.landscape.model.LandscapeInfo;

/**
 * One landscape in an organizer category: which landscape (id; landscapeId holds the same value)
 * in which category, what the row shows (title, thumbnail, badges) and what it allows. Repositories
 * fill the fields; view holders only read them. Two items are equal when all fields are, so a
 * changed field means a rebind. The LandscapeInfo is not written to a Parcel.
 */
public class LandscapeItem implements Parcelable {
    /**
     * Rebuilds items with the Parcel constructor, so whatever subclass was written, reading gives
     * back a LandscapeItem with the same fields.
     */
    public static final Creator<LandscapeItem> CREATOR = new Creator<LandscapeItem>() {
        @Override
        public LandscapeItem createFromParcel(Parcel parcel) {
            return new LandscapeItem(parcel);
        }

        @Override
        public LandscapeItem[] newArray(int size) {
            return new LandscapeItem[size];
        }
    };

    /**
     * category and id are set once by the constructor and never change; everything else may be
     * reassigned after creation.
     */
    public final String category;
    public final String id;
    public final String landscapeId;
    public String shortId;
    public String title;
    public boolean showTitle;
    public String thumbnailUrl;
    public LandscapeInfo landscapeInfo;
    public boolean selected;
    public boolean selectable;
    /**
     * enabled is the only flag that starts true; an item is enabled unless a repository clears it.
     */
    public boolean enabled = true;
    public boolean isPending;
    public boolean isNew;
    public boolean premium;
    public boolean unlocked;
    public boolean trial;
    public boolean locked;
    public boolean activated;
    public boolean pinned;
    public boolean highlighted;
    public boolean hasNightView;
    public int downloads;
    public boolean removable;
    public boolean editable;
    public boolean isReadOnly;
    public boolean isLocal;
    public boolean isFile;
    public boolean isInfoLoaded;
    public boolean ready;
    public boolean showHidden;
    public boolean showSelection;
    public String debugText;
    public boolean showDebugText;
    public boolean bottomRightIconVisible;
    public boolean footerVisible;
    public long size;
    public boolean trialExpired;
    public String serverType;
    /**
     * Private behind final accessors, unlike the other fields, so subclasses cannot change how it
     * is read or written.
     */
    private long lastModified;

    public LandscapeItem(String category, String id) {
        this.category = category;
        this.id = id;
        this.landscapeId = id;
    }

    /** When the landscape file changed last, in ms; newer files list first. */
    public final long getLastModified() {
        return lastModified;
    }

    public final void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    /**
     * Reads in exactly the order writeToParcel writes; the first two strings go through the public
     * constructor, so landscapeId again equals id, while landscapeInfo stays null.
     */
    protected LandscapeItem(Parcel parcel) {
        this(parcel.readString(), parcel.readString());
        shortId = parcel.readString();
        title = parcel.readString();
        thumbnailUrl = parcel.readString();
        debugText = parcel.readString();
        downloads = parcel.readInt();
        size = parcel.readLong();
        lastModified = parcel.readLong();
        // The array length must match what flags() wrote: Android's readBooleanArray fills the
        // given array only when the stored length matches and throws otherwise.
        boolean[] flags = new boolean[27];
        parcel.readBooleanArray(flags);
        int i = 0;
        showTitle = flags[i++];
        selected = flags[i++];
        selectable = flags[i++];
        enabled = flags[i++];
        isPending = flags[i++];
        isNew = flags[i++];
        premium = flags[i++];
        unlocked = flags[i++];
        trial = flags[i++];
        locked = flags[i++];
        activated = flags[i++];
        pinned = flags[i++];
        highlighted = flags[i++];
        hasNightView = flags[i++];
        removable = flags[i++];
        editable = flags[i++];
        isReadOnly = flags[i++];
        isLocal = flags[i++];
        isFile = flags[i++];
        isInfoLoaded = flags[i++];
        ready = flags[i++];
        showHidden = flags[i++];
        showSelection = flags[i++];
        showDebugText = flags[i++];
        bottomRightIconVisible = flags[i++];
        footerVisible = flags[i++];
        // Index 26, the last of the 27, so i is not advanced.
        trialExpired = flags[i];
        // serverType comes after the flag array because writeToParcel writes it last.
        serverType = parcel.readString();
    }

    /**
     * The position of each flag here fixes its index in the Parcel and in equals and hashCode; the
     * reading constructor assumes the same order.
     */
    private boolean[] flags() {
        return new boolean[]{showTitle, selected, selectable, enabled, isPending, isNew, premium, unlocked, trial, locked,
                activated, pinned, highlighted, hasNightView, removable, editable, isReadOnly, isLocal, isFile, isInfoLoaded,
                ready, showHidden, showSelection, showDebugText, bottomRightIconVisible, footerVisible, trialExpired};
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(category);
        parcel.writeString(id);
        parcel.writeString(shortId);
        parcel.writeString(title);
        parcel.writeString(thumbnailUrl);
        parcel.writeString(debugText);
        parcel.writeInt(downloads);
        parcel.writeLong(size);
        parcel.writeLong(lastModified);
        parcel.writeBooleanArray(flags());
        parcel.writeString(serverType);
    }

    /**
     * A copy through a Parcel, so later changes to either item don't show in the other; the
     * LandscapeInfo is shared, not copied. A subclass comes back as a plain LandscapeItem.
     */
    public LandscapeItem deepCopy() {
        // Parcel.obtain takes a Parcel from Android's pool; recycle below hands it back once the
        // copy is read.
        Parcel parcel = Parcel.obtain();
        writeToParcel(parcel, 0);
        // The write left the position at the end; it is reset to 0 so the constructor reads from
        // the start.
        parcel.setDataPosition(0);
        LandscapeItem copy = new LandscapeItem(parcel);
        parcel.recycle();
        // Set after reading because the Parcel does not carry landscapeInfo.
        copy.landscapeInfo = landscapeInfo;
        return copy;
    }

    @Override
    public int describeContents() {
        // 0 means the Parcel carries no file descriptors.
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Classes must match exactly, so a LocationLandscapeItem never equals a LandscapeItem with
        // the same fields.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        LandscapeItem other = (LandscapeItem) o;
        // landscapeInfo is compared by reference: two distinct but similar info objects make the
        // items unequal.
        return java.util.Arrays.equals(flags(), other.flags())
                && downloads == other.downloads
                && size == other.size
                && lastModified == other.lastModified
                && Objects.equals(category, other.category)
                && Objects.equals(id, other.id)
                && Objects.equals(shortId, other.shortId)
                && Objects.equals(title, other.title)
                && Objects.equals(thumbnailUrl, other.thumbnailUrl)
                && Objects.equals(debugText, other.debugText)
                && Objects.equals(serverType, other.serverType)
                && landscapeInfo == other.landscapeInfo;
    }

    @Override
    public int hashCode() {
        // serverType and landscapeInfo are left out of the hash; since equals checks them as well,
        // equal items still hash alike.
        return Objects.hash(category, id, shortId, title, thumbnailUrl, debugText, downloads, size, lastModified, java.util.Arrays.hashCode(flags()));
    }

    @Override
    public String toString() {
        // Only four fields are shown, so two unequal items can print the same.
        return "LandscapeItem(category=" + category + ", id=" + id + ", title=" + title + ", selected=" + selected + ")";
    }
}
