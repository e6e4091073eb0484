/*
 * Deletes a landscape's data, either a local file or a content-uri document. On success it removes
 * the landscape from the app's landscape list, deletes the thumbnail file and evicts that
 * thumbnail from Picasso's cache. deleteItem tries the local path first and falls back to the
 * content uri.
 */
package yo.host.ui.landscape.storage;

import android.content.Context;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import com.squareup.picasso.Picasso;

import java.io.File;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import yo.host.ui.landscape.view.LandscapeItem;
import yo.lib.mp.gl.landscape.model.LandscapeInfo;
import app.session.AppGlobals;

/**
 The class to remove landscapes from the storage and invalidate corresponding thumbnails
 */
public final class LandscapeRemover {
    private final Picasso getPicasso() {
        Picasso picasso = Picasso.get();
        Intrinsics.checkNotNullExpressionValue(picasso, "get()");
        return picasso;
    }

    /**
     * Returns true only when the data file or document was deleted. A failed or missing local-path
     * delete falls through to the content-uri attempt; if neither applies, nothing is removed and
     * false is returned. The item must carry its LandscapeInfo.
     */
    public final boolean deleteItem(Context context, LandscapeItem item) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(item, "item");

        LandscapeInfo landscape = item.landscapeInfo;
        if (landscape == null) throw new IllegalStateException("Required value was null.");

        String localPath = landscape.getLocalPath();
        if (localPath != null) {
            File file = new File(localPath);
            if (file.delete()) {
                AppGlobals.instance.getLandscapes().removeLandscape(item.landscapeId);

                // invalidate thumbnail
                String fileUri = item.thumbnailUrl;
                // A null thumbnail url throws after the data has already been deleted and
                // unregistered.
                if (fileUri == null) throw new IllegalStateException("Required value was null.");

                File thumbnailFile = new File(StringsKt.replace(fileUri, "file://", "", false));
                thumbnailFile.delete();
                getPicasso().invalidate(thumbnailFile);
                return true;
            }
        }

        if (landscape.isContentUri()) {
            // For content landscapes the id is the document uri itself.
            DocumentFile dataFile = DocumentFile.fromSingleUri(context, Uri.parse(landscape.getId()));
            if (dataFile == null) return false;

            if (dataFile.delete()) {
                AppGlobals.instance.getLandscapes().removeLandscape(item.landscapeId);

                String fileUri = item.thumbnailUrl;
                if (fileUri == null) throw new IllegalStateException("Required value was null.");

                File thumbnailFile = new File(StringsKt.replace(fileUri, "file://", "", false));
                thumbnailFile.delete();
                getPicasso().invalidate(thumbnailFile);
                return true;
            }
        }

        return false;
    }
}
