/*
 * Creates the EGL rendering context for a GLSurfaceView and destroys it on request. It asks for an
 * OpenGL ES 3 context first. If EGL reports an error after that attempt, it asks again for ES 2
 * with the same display and config. The context it returns is checked for null before being handed
 * back.
 */
package yo.lib.gl.stage;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

import kotlin.jvm.internal.Intrinsics;

final class ContextFactory implements GLSurfaceView.EGLContextFactory {
  /**
   * Attribute key that is followed in the attribute list by the OpenGL ES major version being
   * requested.
   */
  private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

  public ContextFactory() {
  }

  @Override
  public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig) {
    Intrinsics.checkNotNullParameter(egl, "egl");
    Intrinsics.checkNotNullParameter(display, "display");
    Intrinsics.checkNotNullParameter(eglConfig, "eglConfig");
    // The attribute list is key/value pairs ending in EGL_NONE, so this one asks for client
    // version 3 and shares no objects with another context.
    EGLContext context = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, new int[]{
        EGL_CONTEXT_CLIENT_VERSION, 3,
        EGL10.EGL_NONE});
    // Fall back to an OpenGL ES 2 context when ES 3 could not be created
    if (egl.eglGetError() != EGL10.EGL_SUCCESS) {
      context = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, new int[]{
          EGL_CONTEXT_CLIENT_VERSION, 2,
          EGL10.EGL_NONE});
    }
    Intrinsics.checkNotNullExpressionValue(context, "context");
    return context;
  }

  @Override
  public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
    Intrinsics.checkNotNullParameter(egl, "egl");
    egl.eglDestroyContext(display, context);
  }
}
