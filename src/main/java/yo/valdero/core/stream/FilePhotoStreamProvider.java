/*
 * Supplies a photo's bytes from a local file, opening a fresh FileInputStream for each decoding
 * pass.
 */
package yo.valdero.core.stream;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Photo stored in a plain file.
 */
public final class FilePhotoStreamProvider implements ImageStreamProvider {
    private final File file;

    public FilePhotoStreamProvider(File file) {
        this.file = file;
    }

    @Override
    public InputStream openStream() throws IOException {
        // A missing or unreadable file fails here, when a pass opens it, not in the constructor.
        return new FileInputStream(this.file);
    }
}
