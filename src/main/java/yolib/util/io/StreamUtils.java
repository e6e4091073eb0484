package yolib.util.io;

import android.content.Context;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream and file helpers. Streams passed in are not closed unless a method says so.
 */
public final class StreamUtils {
	private static final int BUFFER_SIZE = 8192;

	private StreamUtils() {
	}

	/**
	 * Copies everything from in to out and flushes out.
	 */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		out.flush();
	}

	public static byte[] readBytes(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copy(in, out);
		return out.toByteArray();
	}

	/**
	 * @param close when true, in is closed afterwards, also on failure
	 */
	public static byte[] readBytes(InputStream in, boolean close) throws IOException {
		try {
			return readBytes(in);
		} finally {
			if (close) in.close();
		}
	}

	/**
	 * Writes in to dir/name, creating dir when missing; an empty directory standing at that path
	 * is replaced by the file. in is not closed.
	 *
	 * @return false when the file could not be written
	 */
	public static boolean saveStream(InputStream in, File dir, String name) {
		File file = new File(dir, name);
		if (file.isDirectory()) file.delete();
		dir.mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			copy(in, out);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Deletes dir with everything inside.
	 *
	 * @return true when dir no longer exists
	 */
	public static boolean deleteDirectory(File dir) {
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				if (child.isDirectory()) deleteDirectory(child);
				else child.delete();
			}
		}
		return dir.delete() || !dir.exists();
	}

	/**
	 * Creates a new empty file named prefix + unique part + suffix in the app's pictures
	 * directory.
	 *
	 * @return the file, or null when it could not be created
	 */
	public static File createFile(Context context, String prefix, String suffix) {
		try {
			File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
			if (dir == null) dir = context.getFilesDir();
			dir.mkdirs();
			return File.createTempFile(prefix, suffix, dir);
		} catch (IOException e) {
			return null;
		}
	}
}
