/*
 * Wraps a directory path and puts off creating its File until first use, through a Kotlin lazy
 * backed by LazyFileInitializer. ensureDirectory creates the directory and any missing parents,
 * ignoring what mkdirs returns.
 */
package rs.lib.mp.file;

import java.io.File;

import kotlin.Lazy;
import kotlin.LazyKt;

public final class LazyDirectory {
    private final String absolutePath;
    private final Lazy<File> lazyFile;

    public LazyDirectory(String absolutePath) {
        this.absolutePath = absolutePath;
        this.lazyFile = LazyKt.lazy(new LazyFileInitializer(absolutePath));
    }

    public final String getAbsolutePath() {
        return this.absolutePath;
    }

    public final File getFile() {
        return (File) this.lazyFile.getValue();
    }

    public final void ensureDirectory() {
        getFile().mkdirs();
    }
}
