/*
 * Task2 base that carries a path and a text fixed at construction, readable only by subclasses.
 * TextTaskFactory returns a TextFileSaver through this type.
 */
package rs.lib.mp.file;

import rs.lib.mp.task.Task2;

public abstract class TextTask extends Task2 {
    private final String path;
    private final String text;

    public TextTask(String path, String text) {
        super();
        this.path = path;
        this.text = text;
    }

    protected final String getText() {
        return this.text;
    }

    protected final String getPath() {
        return this.path;
    }
}
