/*
 * Supplies a photo's bytes from a content or file Uri through the Context's content resolver,
 * opening it anew on each call.
 */
package yo.valdero.core.stream;

import android.content.Context;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Photo behind a content or file Uri, read through the content resolver.
 */
public final class UriImageStream implements ImageStreamProvider {
    private final Context context;
    private final Uri uri;

    public UriImageStream(Context context, Uri uri) {
        this.context = context;
        this.uri = uri;
    }

    @Override
    public InputStream openStream() throws IOException {
        InputStream stream = this.context.getContentResolver().openInputStream(this.uri);
        // The resolver can return null instead of throwing, so this turns that case into an
        // IOException and callers never receive null.
        if (stream == null) {
            throw new FileNotFoundException("Can't open " + this.uri);
        }
        return stream;
    }
}
