package rs.lib.android.loader;

import android.os.Bundle;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import kotlin.io.ByteStreamsKt;

import rs.lib.mp.AppContext;
import rs.lib.mp.RsError;
import rs.lib.mp.task.Task2;

/**
 * Reads a FlatBuffers file ("assets://" path from the assets, other paths from the file system)
 * and turns it into an object with the given parser; the object is the task's result. Extras carry
 * what the caller wants to keep with the task.
 */
public final class FlatBufferLoadTask extends Task2 {
	private final String path;
	private final Parser<?> parser;
	private final Bundle extras = new Bundle();
	private Object result;

	public interface Parser<T> {
		T parse(ByteBuffer byteBuffer);
	}

	public FlatBufferLoadTask(String path, Parser<?> parser) {
		this.path = path;
		this.parser = parser;
		setName("FlatBufferLoadTask, " + path);
	}

	public final String getPath() {
		return this.path;
	}

	public final Bundle getExtras() {
		return this.extras;
	}

	public final void setExtra(String key, float value) {
		this.extras.putFloat(key, value);
	}

	public final Object getResult() {
		return this.result;
	}

	private InputStream open() throws IOException {
		String path = this.path;
		if (path.startsWith("assets://")) {
			return AppContext.Companion.getContext().getAssets().open(path.substring("assets://".length()));
		}
		return new FileInputStream(path);
	}

	@Override
	protected void doStart() {
		byte[] bytes;
		try {
			InputStream stream = open();
			try {
				bytes = ByteStreamsKt.readBytes(stream);
			} finally {
				stream.close();
			}
		} catch (IOException e) {
			errorFinish(new RsError("error", "Can't read " + this.path + ", " + e.getMessage()));
			return;
		}
		this.result = this.parser.parse(ByteBuffer.wrap(bytes));
		done();
	}
}
