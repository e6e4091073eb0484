/*
 * doStart gets the manifest text from readManifestText, which chooses a reader by URI scheme, then
 * deserialises it into a new LandscapeManifest. Three outcomes end the task with errorFinish: an
 * IOException while reading, a null text meaning no manifest was found, and a RuntimeException
 * thrown while parsing. result is set just before done() and stays null on every failure.
 */
package yo.lib.gl.stage.landscape;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import kotlin.jvm.internal.Intrinsics;

import rs.lib.mp.AppContext;
import rs.lib.mp.RsError;
import rs.lib.mp.task.Task2;

import yo.lib.mp.gl.landscape.model.LandscapeInfo;
import yo.lib.mp.gl.landscape.model.LandscapeManifest;

/**
 * Reads the manifest (landscape.ywlj) of a landscape from its folder: "file://dir" and
 * "assets://dir" point at the folder, "content://..." at a landscape document (.yla, a zip that
 * holds the manifest). The manifest is parsed on the task's thread, which then owns it.
 */
public final class LandscapeManifestDiskLoadTask extends Task2 {
    private final Uri url;
    private LandscapeManifest result;

    public LandscapeManifestDiskLoadTask(Uri url) {
        // A null url fails here at construction, not later when the task starts.
        Intrinsics.checkNotNullParameter(url, "url");
        this.url = url;
        setName("LandscapeManifestDiskLoadTask, url=" + url);
    }

    public final Uri getUrl() {
        return this.url;
    }

    public final LandscapeManifest getResult() {
        return this.result;
    }

    @Override
    protected void doStart() {
        String text;
        try {
            text = readManifestText();
        } catch (IOException e) {
            errorFinish(new RsError(e, "Landscape manifest can't be read, url=" + this.url));
            return;
        }
        // Null means the source had no manifest, which is reported apart from read errors.
        if (text == null) {
            errorFinish(new RsError("error", "Landscape manifest not found, url=" + this.url));
            return;
        }
        LandscapeManifest manifest = new LandscapeManifest();
        try {
            manifest.deserialize(text);
        } catch (RuntimeException e) {
            errorFinish(new RsError(e, "Landscape manifest is broken, url=" + this.url));
            return;
        }
        this.result = manifest;
        done();
    }

    private String readManifestText() throws IOException {
        String scheme = this.url.getScheme();
        String fileName = LandscapeInfo.MANIFEST_FILE_NAME;
        // Entries are scanned in order and the first with exactly the manifest name is read; the
        // finally block closes the zip, and with it the resolver stream, whether a match is found
        // or not.
        if ("content".equalsIgnoreCase(scheme)) {
            Context context = AppContext.context;
            InputStream in = context.getContentResolver().openInputStream(this.url);
            if (in == null) {
                return null;
            }
            ZipInputStream zip = new ZipInputStream(in);
            try {
                ZipEntry entry;
                while ((entry = zip.getNextEntry()) != null) {
                    if (fileName.equals(entry.getName())) {
                        // Reading the ZipInputStream now yields only the current entry's bytes.
                        return readAll(zip);
                    }
                }
                return null;
            } finally {
                zip.close();
            }
        }
        String path = this.url.toString();
        if ("assets".equalsIgnoreCase(scheme)) {
            path = path.substring("assets://".length());
            InputStream in = AppContext.context.getAssets().open(path + "/" + fileName);
            try {
                return readAll(in);
            } finally {
                in.close();
            }
        }
        if ("file".equalsIgnoreCase(scheme)) {
            // getPath drops the scheme and decodes the path, unlike the toString form used
            // otherwise.
            path = this.url.getPath();
            // A landscape file (.yla) is a zip that holds the manifest.
            if (new File(path).isFile()) {
                ZipFile zip = new ZipFile(path);
                try {
                    ZipEntry entry = zip.getEntry(fileName);
                    return entry == null ? null : readAll(zip.getInputStream(entry));
                } finally {
                    zip.close();
                }
            }
        }
        // Reached by file URLs that name a folder and by any other scheme; for the latter the
        // whole URL string serves as the folder path.
        File file = new File(path, fileName);
        // A missing file yields null, so the task reports "not found" and not an I/O error.
        if (!file.exists()) {
            return null;
        }
        InputStream in = new FileInputStream(file);
        try {
            return readAll(in);
        } finally {
            in.close();
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        // The whole stream is buffered in memory, then decoded as UTF-8.
        return new String(out.toByteArray(), "UTF-8");
    }
}
