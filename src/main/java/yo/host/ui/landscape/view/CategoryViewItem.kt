/*
 * Carries the display state of one landscape category (flags, counts, an optional image URL and
 * its landscape items) and converts it to and from a Parcel. writeToParcel and the Parcel
 * constructor must keep the same field order, since fields are read back by position. clone copies
 * fields shallowly, so the copy shares the items list; deepCopy replaces that list with copies of
 * each item.
 */
package yo.host.ui.landscape.view

import android.os.Parcel
import android.os.Parcelable

class CategoryViewItem(@JvmField var id: String, @JvmField var title: String) : Parcelable, Cloneable {
    @JvmField
    var enabled = true
    @JvmField
    var highlighted = false
    @JvmField
    var canSearch = false
    @JvmField
    var canAdd = false
    @JvmField
    var isNew = false
    @JvmField
    var locked = false
    @JvmField
    var sortOrder = 1
    @JvmField
    var online = false
    @JvmField
    var timestamp = 0L
    @JvmField
    var count = 0
    @JvmField
    var imageUrl: String? = null
    @JvmField
    var premium = false
    @JvmField
    var items: MutableList<LandscapeItem> = mutableListOf()
    @JvmField
    var checked = false
    @JvmField
    var active = true
    @JvmField
    var isLoading = false
    @JvmField
    var isExpandable = false

    /**
     * Maps five fixed ids to codes 0 to 4; any other id, for example "custom", yields 5.
     */
    val typeCode: Int
        get() =
            when (this.id) {
                "native" -> 0
                "create_landscape" -> 1
                "near" -> 2
                "author" -> 3
                "recent" -> 4
                else -> 5
        }

    /**
     * Reads in exactly the order writeToParcel writes; checkNotNull throws IllegalStateException
     * if id, title or the items array comes back null. Each boolean travels as one byte, and any
     * non-zero byte reads as true.
     */
    constructor(parcel: Parcel) : this(
            checkNotNull(parcel.readString()),
            checkNotNull(parcel.readString())) {
        enabled = parcel.readByte().toInt() != 0
        highlighted = parcel.readByte().toInt() != 0
        canSearch = parcel.readByte().toInt() != 0
        canAdd = parcel.readByte().toInt() != 0
        isNew = parcel.readByte().toInt() != 0
        locked = parcel.readByte().toInt() != 0
        sortOrder = parcel.readInt()
        online = parcel.readByte().toInt() != 0
        timestamp = parcel.readLong()
        count = parcel.readInt()
        imageUrl = parcel.readString()
        premium = parcel.readByte().toInt() != 0
        // Each array element is cast to LandscapeItem, and the result becomes a new mutable list.
        items = checkNotNull(parcel.readParcelableArray(LandscapeItem::class.java.classLoader)).map { it as LandscapeItem }.toMutableList()
        active = parcel.readByte().toInt() != 0
    }

    fun deepCopy(): CategoryViewItem {
        // Object.clone copies field values, so result.items still points at this item's list until
        // the next line replaces it.
        val result = clone() as CategoryViewItem
        result.items = items.map { it.deepCopy() }.toMutableList()
        return result
    }

    public override fun clone(): Any {
        return super.clone()
    }

    override fun toString(): String {
        return "CategoryViewItem: $id, $title"
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(title)
        parcel.writeByte(if (enabled) 1 else 0)
        parcel.writeByte(if (highlighted) 1 else 0)
        parcel.writeByte(if (canSearch) 1 else 0)
        parcel.writeByte(if (canAdd) 1 else 0)
        parcel.writeByte(if (isNew) 1 else 0)
        parcel.writeByte(if (locked) 1 else 0)
        parcel.writeInt(sortOrder)
        parcel.writeByte(if (online) 1 else 0)
        parcel.writeLong(timestamp)
        parcel.writeInt(count)
        parcel.writeString(imageUrl)
        parcel.writeByte(if (premium) 1 else 0)
        // Written as a Parcelable array to match readParcelableArray in the constructor.
        parcel.writeParcelableArray(items.toTypedArray(), 0)
        parcel.writeByte(if (active) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Named CREATOR so Android finds the Parcelable factory through that static field.
     */
    companion object CREATOR : Parcelable.Creator<CategoryViewItem> {
        override fun createFromParcel(parcel: Parcel): CategoryViewItem {
            return CategoryViewItem(parcel)
        }

        override fun newArray(size: Int): Array<CategoryViewItem?> {
            return arrayOfNulls(size)
        }
    }
}
