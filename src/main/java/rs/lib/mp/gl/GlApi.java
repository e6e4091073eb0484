/*
 * Wraps OpenGL ES 2.0 GLES20 calls behind one shared instance, so rendering code can compile and
 * link shaders, set uniforms, bind textures and clear buffers through it, and can read GL
 * constants through getters. checkError is the diagnostic step callers run after GL work: it logs
 * instead of throwing when no EGL context is current or when GL reports an error. createRenderer
 * is the one method that builds an object rather than forwarding a call.
 */
package rs.lib.mp.gl;

import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.opengl.GLU;
import android.os.Build;

import kotlin.jvm.internal.Intrinsics;

import app.framebuffer.GlFramebuffer;
import rs.lib.mp.Logger;
import rs.lib.mp.shader.TextureRenderer;
import rs.lib.mp.display.Renderer;

/**
 * GL API calls wrapper.
 */
public final class GlApi {

    public static final GlApi INSTANCE = new GlApi();

    private GlApi() {
    }

    /**
     * Only logs; execution continues either way. The EGL context check runs only on API level 17
     * and above, where EGL14 exists.
     */
    public static final void checkError(String text) {
        Intrinsics.checkNotNullParameter(text, "text");
        if (Build.VERSION.SDK_INT >= 17) {
            EGLContext eglContext = EGL14.eglGetCurrentContext();
            if (eglContext == EGL14.EGL_NO_CONTEXT) {
                Logger.logSevere("".concat(text + " No EGL context"));
            }
        }

        // glGetError returns and clears a single error flag, so one call reports at most one
        // pending error.
        int glError = GLES20.glGetError();
        if (glError != GLES20.GL_NO_ERROR) {
            String s = "".concat(text + ", glError " + INSTANCE.errorString(glError));
            Logger.logSevere(s);
        }
    }

    /**
     * Produces the numeric code followed by the GLU description in double quotes, or the bare code
     * when GLU returns null or an empty string.
     */
    private final String errorString(int error) {
        String result = String.valueOf(error);

        String errByUtil = GLU.gluErrorString(error);
        if (errByUtil != null && !Intrinsics.areEqual("", errByUtil)) {
            result += " \"" + errByUtil + "\"";
        }
        return result;
    }

    /**
     * The Kotlin null check throws if GL hands back null instead of a log string.
     */
    public final String getShaderInfoLog(int shader) {
        String log = GLES20.glGetShaderInfoLog(shader);
        Intrinsics.checkNotNullExpressionValue(log, "glGetShaderInfoLog(shader)");
        return log;
    }

    /**
     * Writes the queried value into params at offset; pair it with getCompileStatus to test
     * compilation.
     */
    public final void getShaderParameter(int shader, int pname, int[] params, int offset) {
        Intrinsics.checkNotNullParameter(params, "params");
        GLES20.glGetShaderiv(shader, pname, params, offset);
    }

    /**
     * GL returns -1 when the name is not an active uniform of the linked program.
     */
    public final int getUniformLocation(int program, String name) {
        Intrinsics.checkNotNullParameter(name, "name");
        return GLES20.glGetUniformLocation(program, name);
    }

    /**
     * Success is read back through getProgramParameter with getLinkStatus, and details through
     * getProgramInfoLog.
     */
    public final void linkProgram(int program) {
        GLES20.glLinkProgram(program);
    }

    public final void setShaderSource(int shader, String string) {
        Intrinsics.checkNotNullParameter(string, "string");
        GLES20.glShaderSource(shader, string);
    }

    /**
     * @param location A location value, assigned by glGetUniformLocation. The location indicates where the
     *                 data should be stored.
     * @param v0       specify the value of the uniform variable for the current program object.
     */
    public final void uniform1f(int location, float v0) {
        GLES20.glUniform1f(location, v0);
    }

    public final void uniform1i(int location, int value) {
        // Also sets sampler uniforms, whose value is a texture unit index.
        GLES20.glUniform1i(location, value);
    }

    /**
     * Set uniform value for vector
     *
     * @param loc    A location value, assigned by glGetUniformLocation. The location indicates where the
     *               data should be stored.
     * @param count  specify the number of elements that are to be modified. This should be 1 if the
     *               targeted uniform variable is not an array, and 1 or more if it is an array.
     * @param value  Points to an array of count size two components vector of floats.
     * @param offset specifies an offset into the array specified in value.
     */
    public final void uniform2fv(int loc, int count, float[] value, int offset) {
        GLES20.glUniform2fv(loc, count, value, offset);
    }

    public final void uniform3fv(int loc, int count, float[] value, int offset) {
        GLES20.glUniform3fv(loc, count, value, offset);
    }

    public final void uniform4fv(int loc, int count, float[] value, int offset) {
        GLES20.glUniform4fv(loc, count, value, offset);
    }

    /**
     * In OpenGL ES 2.0, transpose must be false for all three matrix uploads.
     */
    public final void uniformMatrix2fv(int loc, int count, boolean transpose, float[] value, int offset) {
        GLES20.glUniformMatrix2fv(loc, count, transpose, value, offset);
    }

    public final void uniformMatrix3fv(int loc, int count, boolean transpose, float[] value, int offset) {
        GLES20.glUniformMatrix3fv(loc, count, transpose, value, offset);
    }

    public final void uniformMatrix4fv(int loc, int count, boolean transpose, float[] value, int offset) {
        GLES20.glUniformMatrix4fv(loc, count, transpose, value, offset);
    }

    public final void useProgram(int program) {
        GLES20.glUseProgram(program);
    }

    /**
     * Returns a GlFramebuffer that renders the given renderer into a texture of at least the given
     * size.
     */
    public final TextureRenderer createRenderer(Renderer renderer, int minWidth, int minHeight) {
        Intrinsics.checkNotNullParameter(renderer, "renderer");
        return new GlFramebuffer(renderer, minWidth, minHeight);
    }

    /**
     * Takes GL_TEXTURE0 plus the unit number; getTexture0() + 1 selects unit 1.
     */
    public final void activeTexture(int value) {
        GLES20.glActiveTexture(value);
    }

    public final void attachShader(int program, int shader) {
        GLES20.glAttachShader(program, shader);
    }

    /**
     * The binding takes effect only at the next linkProgram.
     */
    public final void bindAttribLocation(int program, int index, String name) {
        Intrinsics.checkNotNullParameter(name, "name");
        GLES20.glBindAttribLocation(program, index, name);
    }

    public final void bindTexture(int target, int texture) {
        GLES20.glBindTexture(target, texture);
    }

    public final void clear(int mask) {
        GLES20.glClear(mask);
    }

    public final void clearColor(float red, float green, float blue, float alpha) {
        GLES20.glClearColor(red, green, blue, alpha);
    }

    public final void compileShader(int shader) {
        GLES20.glCompileShader(shader);
    }

    public final int createProgram() {
        return GLES20.glCreateProgram();
    }

    public final int createShader(int value) {
        return GLES20.glCreateShader(value);
    }

    public final void deleteProgram(int program) {
        GLES20.glDeleteProgram(program);
    }

    public final void deleteShader(int shader) {
        GLES20.glDeleteShader(shader);
    }

    public final void generateMipmap(int value) {
        GLES20.glGenerateMipmap(value);
    }

    public final String getProgramInfoLog(int program) {
        String log = GLES20.glGetProgramInfoLog(program);
        Intrinsics.checkNotNullExpressionValue(log, "glGetProgramInfoLog(program)");
        return log;
    }

    public final void getProgramParameter(int program, int pname, int[] params, int offset) {
        Intrinsics.checkNotNullParameter(params, "params");
        GLES20.glGetProgramiv(program, pname, params, offset);
    }

    /**
     * These getters expose GLES20 constants, so callers pass GL enums without referencing GLES20.
     */
    public final int getColorBufferBit() {
        return GLES20.GL_COLOR_BUFFER_BIT;
    }

    public final int getCompileStatus() {
        return GLES20.GL_COMPILE_STATUS;
    }

    public final int getFragmentShaderType() {
        return GLES20.GL_FRAGMENT_SHADER;
    }

    public final int getLinkStatus() {
        return GLES20.GL_LINK_STATUS;
    }

    public final int getTexture0() {
        return GLES20.GL_TEXTURE0;
    }

    public final int getTexture2d() {
        return GLES20.GL_TEXTURE_2D;
    }

    public final int getGlTrue() {
        return GLES20.GL_TRUE;
    }

    public final int getUnsignedByteType() {
        return GLES20.GL_UNSIGNED_BYTE;
    }

    public final int getVertexShaderType() {
        return GLES20.GL_VERTEX_SHADER;
    }
}
