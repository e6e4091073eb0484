/*
 * Base wallpaper service whose engine renders through a GLSurfaceView subclass that draws into the
 * engine's own surface holder. onCreate creates the view. Subclass engines then set the context
 * version and pause preservation before calling setRenderer. After a renderer is set, visibility
 * changes pause or resume GL rendering and call the onGlPaused and onGlResumed hooks. onDestroy
 * stops rendering through the view's detach callback.
 */
package app.wallpaper;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import kotlin.jvm.internal.Intrinsics;

public abstract class GlWallpaperService extends WallpaperService {
   public class GlEngine extends Engine {
      public EngineSurfaceView glSurfaceView;
      private boolean rendererSet;

      public GlEngine() {
         super();
      }

      /**
       * Throws Kotlin's uninitialized-property exception if called before onCreate has created the
       * view.
       */
      public final EngineSurfaceView getGlSurfaceView() {
         EngineSurfaceView view = this.glSurfaceView;
         if (view != null) {
            return view;
         } else {
            Intrinsics.throwUninitializedPropertyAccessException("glSurfaceView");
            throw null;
         }
      }

      /**
       * GLSurfaceView requires this to be called before setRenderer.
       */
      protected final void setContextVersion(int version) {
         this.getGlSurfaceView().setEGLContextClientVersion(version);
      }

      public final void setGlSurfaceView(EngineSurfaceView view) {
         Intrinsics.checkNotNullParameter(view, "<set-?>");
         this.glSurfaceView = view;
      }

      protected final void setPreserveContextOnPause(boolean preserve) {
         // setPreserveEGLContextOnPause exists only from API level 11.
         if (Build.VERSION.SDK_INT >= 11) {
            this.getGlSurfaceView().setPreserveEGLContextOnPause(preserve);
         }

      }

      protected final void setRenderer(GLSurfaceView.Renderer renderer) {
         EngineSurfaceView view = this.getGlSurfaceView();
         view.setRenderer(renderer);
         // Until this flag is set, visibility changes are ignored, because GLSurfaceView's onPause
         // and onResume act on the render thread that setRenderer starts.
         this.rendererSet = true;
      }

      @Override
      public void onCreate(SurfaceHolder surfaceHolder) {
         Intrinsics.checkNotNullParameter(surfaceHolder, "surfaceHolder");
         super.onCreate(surfaceHolder);
         // The service itself serves as the view's Context.
         this.setGlSurfaceView(new EngineSurfaceView(GlWallpaperService.this));
      }

      @Override
      public void onDestroy() {
         super.onDestroy();
         // The view is never attached to a window, so the detach callback is called directly to
         // stop its render thread.
         this.getGlSurfaceView().detachFromWindow();
      }

      protected void onGlPaused() {
      }

      protected void onGlResumed() {
      }

      @Override
      public void onVisibilityChanged(boolean visible) {
         super.onVisibilityChanged(visible);
         if (this.rendererSet) {
            if (visible) {
               this.getGlSurfaceView().onResume();
               this.onGlResumed();
            } else {
               this.getGlSurfaceView().onPause();
               this.onGlPaused();
            }
         }

      }

      public final class EngineSurfaceView extends GLSurfaceView {

         public EngineSurfaceView(Context context) {
            super(context);
         }

         public final void detachFromWindow() {
            super.onDetachedFromWindow();
         }

         @Override
         public SurfaceHolder getHolder() {
            // Returning the engine's holder makes the view render into the wallpaper surface.
            SurfaceHolder holder = GlEngine.this.getSurfaceHolder();
            Intrinsics.checkNotNullExpressionValue(holder, "surfaceHolder");
            return holder;
         }
      }
   }
}
