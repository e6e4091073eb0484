package yo.valdero.core;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import yo.lib.mp.gl.landscape.model.LandscapeInfo;
import yo.lib.mp.gl.landscape.model.LandscapeManifest;

/**
 * The photo being made into a photo landscape in the editor: its landscape info (manifest), the
 * photo and sky mask bitmaps (reduced by scale), the photo's source and the edit it replaced
 * (previous, for undo). A new landscape has an id starting with "#" until it is saved.
 */
public final class Landscape2 implements Parcelable {
    /**
     * Photo data written into saved state, by key. A parcel holds only the key and the manifest,
     * so a data restored in the same process gets its bitmaps back.
     */
    private static final Map<String, Landscape2> backups = new HashMap<>();
    private static int backupCounter;

    public LandscapeInfo landscapeInfo;
    public Landscape2 previous;
    public Bitmap photo;
    public Bitmap mask;
    public PhotoInfo photoInfo;
    public int originX;
    public int originY;
    /**
     * Sample size the photo and mask were decoded with: full-size pixels = photo pixels * scale.
     */
    public int scale = 1;
    public boolean backedUp;
    /**
     * The picture the landscape is made from (gallery, camera, shared image); null when the photo
     * is read from the saved landscape ("photo.jpg" in its archive).
     */
    public Uri photoUri;

    /**
     * Size and rotation of the source photo as stored, before sampling.
     */
    public static final class PhotoInfo {
        public int width;
        public int height;
        public int rotation;

        public PhotoInfo(int width, int height, int rotation) {
            this.width = width;
            this.height = height;
            this.rotation = rotation;
        }
    }

    public Landscape2(LandscapeInfo landscape, Landscape2 previous) {
        this.landscapeInfo = landscape;
        this.previous = previous;
    }

    public final LandscapeInfo getLandscape() {
        return this.landscapeInfo;
    }

    /**
     * The photo and mask are at full size (not sampled down).
     */
    public final boolean isFullSizeAvailable() {
        return this.scale == 1;
    }

    public final Bitmap getBitmap() {
        return this.photo;
    }

    public final boolean isNewLandscape() {
        return this.landscapeInfo.getId().startsWith("#");
    }

    /**
     * The saved landscape this edit comes from: this one or the nearest previous edit that has a
     * landscape file; the own info when none has.
     */
    public final LandscapeInfo getSource() {
        Landscape2 data = this;
        while (data != null) {
            if (!data.isNewLandscape()) {
                return data.landscapeInfo;
            }
            data = data.previous;
        }
        return this.landscapeInfo;
    }

    /**
     * Points the source landscape at its new file (after the landscapes were moved to another
     * storage); the manifest is kept.
     */
    public final void setUri(Uri uri) {
        Landscape2 data = this;
        while (data != null && data.isNewLandscape()) {
            data = data.previous;
        }
        if (data == null) {
            data = this;
        }
        LandscapeInfo info = new LandscapeInfo(uri.toString());
        info.setManifest(data.landscapeInfo.getManifest());
        data.landscapeInfo = info;
    }

    /**
     * Nothing to edit: no picture and no saved landscape to read one from.
     */
    public final boolean isEmpty() {
        return this.photoUri == null && getSource().getId().startsWith("#");
    }

    public final boolean hasSky() {
        return this.landscapeInfo.getDefaultView().getManifest().getWantSky();
    }

    public final void resetMask() {
        if (this.mask != null && !this.mask.isRecycled()) {
            this.mask.recycle();
        }
        this.mask = null;
    }

    /**
     * Cuts the link to the previous edit.
     */
    public final void detach() {
        this.previous = null;
    }

    public final void dispose() {
        if (this.photo != null && !this.photo.isRecycled()) {
            this.photo.recycle();
        }
        this.photo = null;
        resetMask();
        backups.values().removeAll(Collections.singleton(this));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        String key = String.valueOf(++backupCounter);
        backups.values().removeAll(Collections.singleton(this));
        backups.put(key, this);
        dest.writeString(key);
        dest.writeString(this.landscapeInfo.getId());
        dest.writeString(this.landscapeInfo.getManifest().serializeToString());
        dest.writeParcelable(this.photoUri, flags);
        dest.writeInt(this.scale);
        dest.writeInt(this.originX);
        dest.writeInt(this.originY);
    }

    public static final Creator<Landscape2> CREATOR = new Creator<Landscape2>() {
        @Override
        public Landscape2 createFromParcel(Parcel in) {
            String key = in.readString();
            Landscape2 live = backups.remove(key);
            if (live != null) {
                in.readString();
                in.readString();
                in.readParcelable(Uri.class.getClassLoader());
                in.readInt();
                in.readInt();
                in.readInt();
                return live;
            }
            LandscapeInfo info = new LandscapeInfo(in.readString());
            LandscapeManifest manifest = new LandscapeManifest();
            manifest.deserialize(in.readString());
            info.setManifest(manifest);
            Landscape2 data = new Landscape2(info, null);
            data.photoUri = in.readParcelable(Uri.class.getClassLoader());
            data.scale = in.readInt();
            data.originX = in.readInt();
            data.originY = in.readInt();
            return data;
        }

        @Override
        public Landscape2[] newArray(int size) {
            return new Landscape2[size];
        }
    };
}
