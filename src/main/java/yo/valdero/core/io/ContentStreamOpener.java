package yo.valdero.core.io;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/**
 * Opens streams behind content Uris through the content resolver. The static open reports a Uri
 * that can't be opened as an IOException; the instance's open gives null instead.
 */
public final class ContentStreamOpener {
    private final Context context;

    public ContentStreamOpener(Context context) {
        this.context = context;
    }

    public final InputStream open(Uri uri) {
        try {
            return open(this.context, uri);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Null only when the provider gives no stream.
     */
    public static InputStream open(Context context, Uri uri) throws IOException {
        return context.getContentResolver().openInputStream(uri);
    }
}
