package rs.lib.mp.gl.shader;

import java.util.HashMap;
import java.util.Set;
import java.util.TreeSet;

import rs.lib.mp.display.Renderer;
import rs.lib.mp.shader.ShaderProgram;

/**
 * Shader programs of a renderer, shared by file path and macro set and counted by their users.
 * A program is released when its last user lets it go.
 */
public final class ShaderState {
    private final HashMap<String, Entry> entries = new HashMap<>();

    private static final class Entry {
        final ShaderProgram program;
        int users;

        Entry(ShaderProgram program) {
            this.program = program;
        }
    }

    private static String keyOf(String path, Set<String> macros) {
        return path + "|" + new TreeSet<>(macros);
    }

    /**
     * The program for the file and macros, compiled on the first request.
     */
    public final ShaderProgram loadShader(Renderer renderer, String path, Set<String> macros) {
        String key = keyOf(path, macros);
        Entry entry = entries.get(key);
        if (entry == null) {
            entry = new Entry(new ShaderProgram(renderer, path, macros));
            entries.put(key, entry);
        }
        entry.users++;
        return entry.program;
    }

    public final ShaderProgram createProgram(Renderer renderer, String path, Set<String> macros) {
        return loadShader(renderer, path, macros);
    }

    public final ShaderProgram load(Renderer renderer, String path, Set<String> macros) {
        return loadShader(renderer, path, macros);
    }

    public final ShaderProgram requestShader(Renderer renderer, String path, Set<String> macros) {
        return loadShader(renderer, path, macros);
    }

    /**
     * One user lets the program go; with dispose set, the program is released once nobody uses it.
     */
    public final void releaseShader(ShaderProgram program, boolean dispose) {
        if (program == null) return;
        String key = keyOf(program.getFilePath(), program.getMacros());
        Entry entry = entries.get(key);
        if (entry == null || entry.program != program) return;
        entry.users--;
        if (entry.users <= 0 && dispose) {
            entries.remove(key);
            program.release();
        }
    }

    public final void releaseShader(ShaderProgram program) {
        releaseShader(program, true);
    }

    public final void releaseProgram(ShaderProgram program, boolean dispose) {
        releaseShader(program, dispose);
    }

    public final void disposeShader(ShaderProgram program) {
        releaseShader(program, true);
    }

    /**
     * Forgets all programs, e.g. when the GL context was lost with them.
     */
    public final void reset() {
        entries.clear();
    }
}
