package yo.valdero.core.stream;

import java.io.IOException;
import java.io.InputStream;

/**
 * Source of a photo's bytes that can be opened again for each decoding pass.
 */
public interface ImageStreamProvider {
    /**
     * A new stream on each call; the caller closes it.
     */
    InputStream openStream() throws IOException;
}
