package rs.lib.mp.fb;

/**
 * One frame of a flat-buffer texture atlas; values come as the native strings.
 */
public interface FbFrame {
    String getSourceX();

    String getSourceY();

    String getSourceWidth();

    String getSourceHeight();

    String getIndex();

    String getAlias();

    String name();
}
