package app.obrorio.thumbnail;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import rs.lib.mp.Logger;
import yo.lib.mp.gl.landscape.model.LandscapeInfo;
import yo.lib.mp.gl.landscape.model.LandscapeManifest;
import yo.valdero.core.io.ContentStreamOpener;

/**
 * Reads a landscape archive (a .yla zip) into a LandscapeInfo whose manifest comes from the
 * archive's "landscape.ywlj" entry. Null when the archive can't be opened or read, or has no
 * manifest.
 */
public final class LandscapeInfoReader {

    /**
     * An archive behind a content Uri; the Uri string becomes the landscape id.
     */
    public final LandscapeInfo read(ContentStreamOpener opener, Uri uri) {
        InputStream input = opener.open(uri);
        if (input == null) {
            return null;
        }
        return readArchive(uri.toString(), input);
    }

    /**
     * An archive on disk, by its "file://" landscape id; the file's path becomes the local path.
     */
    public final LandscapeInfo load(String landscapeId) {
        String path = LandscapeInfo.normalizeId(landscapeId);
        InputStream input;
        try {
            input = new FileInputStream(path);
        } catch (IOException e) {
            Logger.logError("LandscapeInfoReader", "load: can't open " + path);
            return null;
        }
        LandscapeInfo info = readArchive(landscapeId, input);
        if (info != null) {
            info.setLocalPath(path);
        }
        return info;
    }

    private LandscapeInfo readArchive(String landscapeId, InputStream input) {
        try (ZipInputStream zis = new ZipInputStream(input)) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                if (!LandscapeInfo.MANIFEST_FILE_NAME.equals(entry.getName())) {
                    continue;
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = zis.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                LandscapeManifest manifest = new LandscapeManifest();
                manifest.deserialize(new String(out.toByteArray(), StandardCharsets.UTF_8));
                LandscapeInfo info = new LandscapeInfo(landscapeId);
                info.setManifest(manifest);
                return info;
            }
        } catch (IOException e) {
            Logger.logError("LandscapeInfoReader", "read: " + landscapeId + ", " + e);
        }
        return null;
    }
}
