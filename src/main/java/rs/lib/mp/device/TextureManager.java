/*
 * Texture store for a renderer that reloads every texture when the GL context is renewed, queues
 * region uploads to the GL thread, and starts path-based texture loads. invalidateTextures builds
 * a ParentTask of load tasks that clearTextures later drops, and restore, called once per drawn
 * frame, drives a periodic debug log of bitmap state.
 */
package rs.lib.mp.device;

import android.graphics.Bitmap;

import app.texture.BaseTexture;
import app.texture.BitmapTextureLoadTask;

import rs.lib.android.bitmap.BitmapManager;
import rs.lib.mp.Flags;
import rs.lib.mp.Logger;
import lib.android.Platform;
import rs.lib.mp.display.AbstractTexture;
import rs.lib.mp.display.Debug2;
import rs.lib.mp.display.Renderer;
import rs.lib.mp.display.TextureFactory;
import rs.lib.mp.display.TextureManagerBase;
import rs.lib.mp.display.BitmapDisplayObject;
import rs.lib.mp.event.EventFlow;
import rs.lib.mp.task.ParentTask;

public final class TextureManager extends TextureManagerBase {
	private ParentTask reloadTask;
	/**
	 * Static, so the 200-frame logging cadence is shared by all instances.
	 */
	private static int frameCounter;
	public final EventFlow<Object> reloadedSignal = new EventFlow<>();

	public TextureManager(Renderer renderer) {
		super(renderer);
	}


	/**
	 * Set by TexSubImageTask after its first reported GL error, so each manager reports at most
	 * one.
	 */
	private boolean glErrorReported;

	public static final boolean isGlErrorReported(TextureManager manager) {
		return manager.glErrorReported;
	}

	public static final void setGlErrorReported(TextureManager manager, boolean reported) {
		manager.glErrorReported = reported;
	}

	@Override
	public void clearTextures () {
		this.reloadTask = null;
		super.clearTextures();
	}

	/**
	 * Drops the GL ids of all textures and reloads them with their load task builders.
	 */
	@Override public void invalidateTextures() {
		if (Debug2.enabled) {
			Logger.logInfo("RELOAD TEXTURES, TextureManager.invalidateTextures(), textures.size()=" + getTextures().size() + ", name=" + getRenderer().name);
		}

		setCapacity(0);
		ParentTask reloadTask = new ParentTask();
		reloadTask.setName("TextureManager.ReloadTask");
		this.reloadTask = reloadTask;
		int size = getTextures().size();
		for (int i = 0; i < size; i++) {
			BaseTexture texture = (BaseTexture) getTextures().get(i);
			// Every texture gets id -1 so its old GL id is dropped; only those with a load task
			// builder are queued for reload, the rest keep -1.
			texture.setId(-1);
			BitmapDisplayObject.Factory f = texture.getLoadTaskBuilder();
			if (f != null) {
				reloadTask.add(f.create(), true);
			}
		}

		// Listeners get reloadedSignal before the reload task starts, while the textures still
		// have no ids.
		reloadedSignal.dispatch(null);

		reloadTask.start();
	}


	@Override
	public void restore() {
		boolean bl = Flags.debug;
		if (bl && BitmapManager.instance.isLogEnabled()) {
			int count = frameCounter;
			// Posts on counts 0, 200, 400 and so on; the counter only advances while debug and
			// bitmap logging are on.
			if (count % 200 == 0) {
				Platform.getMainThread().post(BitmapInfoLogger.instance);
			}
			frameCounter = count + 1;
		}
	}

	public final ParentTask getReloadTask() {
		return this.reloadTask;
	}

	public final BitmapTextureLoadTask loadTexture(String path, int filter) {
		return this.createTexture(getRenderer(), path, filter);
	}

	/**
	 * Starts the loader before returning it and casts the factory's result, which throws
	 * ClassCastException if it is not a BitmapTextureLoadTask.
	 */
	public final BitmapTextureLoadTask createTexture(Renderer renderer, String path, int filter) {
		AbstractTexture loader = TextureFactory.INSTANCE.createFromPath(renderer, path);
		loader.setFilter(filter);
		loader.start();
		return (BitmapTextureLoadTask)loader;
	}

	/**
	 * Updates a region of an existing texture on the GL thread.
	 *
	 * @param texture
	 * @param x
	 * @param y
	 * @param bitmap
	 */
	public final void updateTexSubImage(BaseTexture texture, int x, int y, Bitmap bitmap) {
		// Only textures registered here may be updated; the upload itself goes to the renderer's
		// post tasks, which onDrawFrame runs before ticking and drawing.
		if(!getTextures().contains(texture)) {
			throw new IllegalStateException("TextureManager.texSubImage2D(), texture is missing in textures, name=" + texture
				.getName());
		}
		getRenderer().addPostTask(new TexSubImageTask(texture, x, y, bitmap, this));
	}

	public static final class Companion {
		private Companion() {
		}
	}

	public static final Companion Companion = new Companion();
}
