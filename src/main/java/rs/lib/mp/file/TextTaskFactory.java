/*
 * Single shared factory that turns a path into a TextDiskLoadTask, or a path and text into a
 * TextFileSaver. Load paths must use the assets or cache scheme, or construction throws.
 */
package rs.lib.mp.file;

public final class TextTaskFactory {
    public static final TextTaskFactory instance = new TextTaskFactory();

    private TextTaskFactory() {
    }

    public TextLoadTaskBase createLoadTask(String path) {
        return new TextDiskLoadTask(path);
    }

    public TextTask createTextTask(String path, String text) {
        return new TextFileSaver(path, text);
    }
}
