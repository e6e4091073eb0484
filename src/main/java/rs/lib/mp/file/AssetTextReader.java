package rs.lib.mp.file;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import kotlin.NotImplementedError;
import kotlin.io.ByteStreamsKt;
import kotlin.text.Charsets;

import rs.lib.mp.AppContext;

public final class AssetTextReader {
	public static final AssetTextReader instance = new AssetTextReader();

	/**
	 * Reads an "assets://" path as UTF-8 text; returns null if reading or closing fails.
	 */
	public final String readAssetText(String path) throws IOException {
		if (!path.startsWith("assets://")) {
			throw (new NotImplementedError("An operation is not implemented: This path is not supported yet"));
		} else {
			String assetsPath = path.substring("assets://".length());
			InputStream stream = AppContext.Companion.getContext().getAssets().open(assetsPath);

			try {
				// readBytes reads to end of stream, so the result does not depend on available().
				byte[] buffer = ByteStreamsKt.readBytes(stream);
				Charset charset = Charsets.UTF_8;
				String text = new String(buffer, charset);
				stream.close();
				return text;
			} catch (IOException e) {
				return null;
			}
		}
	}


	private AssetTextReader() {
	}
}
