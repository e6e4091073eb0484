package yo.valdero.core.stream;

import android.content.Context;
import android.net.Uri;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import yo.valdero.core.io.ContentStreamOpener;

/**
 * One entry (e.g. "photo.jpg") of a landscape archive at a content or file Uri. The archive is
 * scanned from its start on each open, so a content stream works too.
 */
public final class ZipEntryPhotoStream implements ImageStreamProvider {
    private final Context context;
    private final Uri uri;
    private final String entryName;

    public ZipEntryPhotoStream(Context context, Uri uri, String entryName) {
        this.context = context;
        this.uri = uri;
        this.entryName = entryName;
    }

    /**
     * The returned stream ends where the entry ends; closing it closes the archive.
     */
    @Override
    public InputStream openStream() throws IOException {
        InputStream input;
        if ("content".equals(this.uri.getScheme())) {
            input = ContentStreamOpener.open(this.context, this.uri);
            if (input == null) {
                throw new FileNotFoundException("Can't open " + this.uri);
            }
        } else {
            String path = this.uri.getPath();
            input = new FileInputStream(path != null ? path : this.uri.toString());
        }
        ZipInputStream zis = new ZipInputStream(input);
        ZipEntry entry;
        while ((entry = zis.getNextEntry()) != null) {
            if (this.entryName.equals(entry.getName())) {
                return zis;
            }
        }
        zis.close();
        throw new FileNotFoundException(this.entryName + " not found in " + this.uri);
    }
}
