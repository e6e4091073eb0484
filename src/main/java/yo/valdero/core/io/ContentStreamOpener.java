package yo.valdero.core.io;

import android.content.Context;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Opens streams behind content Uris through the content resolver; null when the Uri can't be
 * opened.
 */
public final class ContentStreamOpener {
    private final Context context;

    public ContentStreamOpener(Context context) {
        this.context = context;
    }

    public final InputStream open(Uri uri) {
        return open(this.context, uri);
    }

    public static InputStream open(Context context, Uri uri) {
        try {
            return context.getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException e) {
            return null;
        }
    }
}
