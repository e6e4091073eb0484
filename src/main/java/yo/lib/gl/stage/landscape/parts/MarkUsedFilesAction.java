/*
 * Wraps one season book and one relative file path into an action that Kotlin code can call
 * through invoke or an executor can run through run; both routes end in the book's
 * runMarkUsedFiles with that path.
 */
package yo.lib.gl.stage.landscape.parts;

import kotlin.jvm.functions.Function0;

public final class MarkUsedFilesAction implements Function0, Runnable {
    public final SpriteTreeSeasonBook seasonBook;
    public final String filePath;

    public MarkUsedFilesAction(SpriteTreeSeasonBook seasonBook, String filePath) {
        this.seasonBook = seasonBook;
        this.filePath = filePath;
    }

    @Override
    public final Object invoke() {
        this.seasonBook.runMarkUsedFiles(this.filePath);
        return null;
    }

    @Override
    public final void run() {
        invoke();
    }
}
