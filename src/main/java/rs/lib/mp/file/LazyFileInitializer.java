/*
 * Zero-argument function that builds a File from the stored absolute path. LazyDirectory hands it
 * to lazy, so the File is made once on first access.
 */
package rs.lib.mp.file;

import java.io.File;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class LazyFileInitializer extends Lambda<File> implements Function0<File> {
    final String absolutePath;

    LazyFileInitializer(String absolutePath) {
        super(0);
        this.absolutePath = absolutePath;
    }

    @Override
    public final File invoke() {
        return new File(this.absolutePath);
    }
}
