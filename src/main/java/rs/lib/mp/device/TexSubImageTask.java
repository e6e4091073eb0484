/*
 * Deferred upload of a bitmap into a region of an existing texture, queued by
 * TextureManager.updateTexSubImage as a renderer post task and run on the GL thread; in debug mode
 * it checks GL errors before and after the upload.
 */
package rs.lib.mp.device;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import app.texture.BaseTexture;

import rs.lib.mp.CrashReporter;
import rs.lib.mp.Flags;
import rs.lib.mp.gl.GlApi;

final class TexSubImageTask extends Lambda implements Function0 {
	public final void invokeTask () {
		if (Flags.debug) {
			GlApi.checkError("before texSubImage2D()");
		}
		// A texture disposed after the task was queued is skipped.
		if (texture.isDisposed()) {
			return;
		}
		// Binds on unit 0 so texSubImage2D targets this texture.
		texture.bind(0);
		GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, x, y, bitmap, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE);
		if (Flags.debug) {
			GlApi.checkError("glTexSubImage2D, x=" + x + ", y=" + y + ", bitmap.width=" + bitmap.getWidth() + ", bitmap.height=" + bitmap.getHeight() + ", baseTexture.width=" + texture.getWidth() + ", baseTexture.height=" + texture.getHeight());

			int glError = GLES20.glGetError();
			// Reported once per TextureManager: the flag set below stops later errors on the same
			// manager from being reported again.
			if (glError != 0 && !TextureManager.isGlErrorReported(manager)) {
				CrashReporter.Companion.reportError(new IllegalStateException("glTexSubImage2D, GLES20 error=" + glError));
				TextureManager.setGlErrorReported(manager, true);
			}
		}
	}

	@Override public Object invoke () {
		invokeTask();
		return Unit.INSTANCE;
	}

	final BaseTexture texture;

	final int x;

	final int y;

	final Bitmap bitmap;

	final TextureManager manager;

	TexSubImageTask(BaseTexture baseTexture, int x, int y, Bitmap bitmap, TextureManager textureManager) {
		super(0);
		this.texture = baseTexture;
		this.x = x;
		this.y = y;
		this.bitmap = bitmap;
		this.manager = textureManager;
	}

}
