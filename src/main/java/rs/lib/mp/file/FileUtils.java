/*
 * Static helpers for copying files, deleting recursively, checking images by extension or MIME
 * type, and reading or writing text, JSON and raw bytes. copyFiles drives the private
 * copyRecursive, which walks directories depth-first and hands each regular file to copyFile's
 * channel transfer. Many failures come back as false or null and are logged or sent to
 * CrashReporter, though the asset, file and stream reads can still throw IOException.
 */
package rs.lib.mp.file;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.Locale;

import kotlin.text.Charsets;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonElementKt;
import kotlinx.serialization.json.JsonObject;

import rs.lib.mp.AppContext;
import rs.lib.mp.CrashReporter;
import rs.lib.mp.Logger;
import rs.lib.mp.json.JsonUtils;

public final class FileUtils {
	public static final FileUtils instance = new FileUtils();

	private FileUtils() {
	}

	/**
	 * Returns false as soon as a directory cannot be created or any child fails. For a regular
	 * file, the result is whether copyFile returned a destination. mkdirs returns false when dest
	 * already exists, so copying a directory onto an existing one yields false.
	 */
	private final boolean copyRecursive(File source, File dest) throws IOException {
		boolean result;
		if (source.isDirectory()) {
			if (!dest.mkdirs()) {
				result = false;
				return result;
			}

			// A null listing is treated like an empty directory, so the result is still true.
			File[] children = source.listFiles();
			if (children != null) {
				int lastIndex = children.length - 1;
				if (lastIndex >= 0) {
					int i = 0;

					// Visits indexes 0..lastIndex in turn. With three children it copies 0, 1 and
					// 2, then breaks when next reaches 3.
					while (true) {
						int next = i + 1;
						File childSourceFile = children[i];
						File childDestFile = new File(dest, children[i].getName());
						if (!copyRecursive(childSourceFile, childDestFile)) {
							return false;
						}

						if (next > lastIndex) {
							break;
						}

						i = next;
					}
				}
			}

			result = true;
		} else {
			result = copyFile(source, dest) != null;
		}

        return result;
    }

    /**
     * Copies srcDir/path to dstDir/path for each relative path, first creating the destination's
     * parent directories. A missing source or a failed recursive copy returns false at once. A
     * failed parent creation only marks the result false and moves on to the next path. Exceptions
     * are reported and also mark it false. Example: {"a/b.txt"} makes dstDir/a, then copies
     * srcDir/a/b.txt there.
     */
    public static final boolean copyFiles(File srcDir, File dstDir, String[] relativePaths) {
        boolean success = true;
        for (String relativePath : relativePaths) {
            File srcFile = new File(srcDir.getAbsolutePath(), relativePath);
            File dstFile = new File(dstDir.getAbsolutePath(), relativePath);
            boolean created = false;
            if (!srcFile.exists()) {
                return false;
            }

            try {
                File dir = dstFile.getParentFile();
                if (dir == null) {
                    throw (new IllegalStateException("Required value was null."));
                } else {
                    if (!dir.exists()) {
                        created = dir.mkdirs();
                        success = success && created;
                        if (!created) {
                            continue;
                        }
                    }
                    // An IOException thrown from copyFile during transfer lands in the catch
                    // below, not in this false return.
                    if (!instance.copyRecursive(srcFile, dstFile)) {
                        return false;
                    }
                }
            } catch (Exception e) {
                CrashReporter.Companion.report(e);
                success = false;
            }
        }

        return success;
    }

    /**
     * Copies the bytes by transferring the input channel into an output channel opened on the
     * destination path, which creates or truncates that file. Returns null after logging when
     * either stream cannot be opened; other I/O errors propagate. The finally block closes both
     * channels even if the transfer throws.
     */
    public final File copyFile(File file, File dst) throws IOException {
        File destFile = new File(dst.getPath());
        FileChannel inChannel;
        FileChannel outChannel;

        try {
            inChannel = new FileInputStream(file).getChannel();
            outChannel = new FileOutputStream(destFile).getChannel();
        } catch (FileNotFoundException e) {
            Logger.logThrowable(e);
            return null;
        }

        try {
            inChannel.transferTo(0L, inChannel.size(), outChannel);
        } finally {
            inChannel.close();
            if (outChannel != null) {
                outChannel.close();
            }

        }

        return destFile;
    }

    /**
     * Deletes children depth-first first, because File.delete only removes empty directories.
     * Results for the children are ignored. The return value only says whether the top-level entry
     * itself was deleted, so it is false when that entry did not exist. For a plain file,
     * listFiles gives null and only the final delete runs.
     */
    public static final boolean deleteRecursively(File directory) {
        if (directory.exists()) {
            File[] files = directory.listFiles();
            if (files != null) {
                int topIndex = files.length - 1;
                if (topIndex >= 0) {
                    int i = 0;

                    do {
                        if (files[i].isDirectory()) {
                            File child = files[i];
                            deleteRecursively(child);
                        } else {
                            files[i].delete();
                        }

                        int next = i + 1;
                        if (i == topIndex) {
                            break;
                        }

                        i = next;
                    } while (true);
                }
            }
        }

        return directory.delete();
    }

    /**
     * Judges by the last path segment, lowercased with the ROOT locale so the device language does
     * not affect it. "IMG.PNG" matches, while "photo.jpeg", a null Uri and a null segment do not.
     */
    public static final boolean isImageUri(Uri uri) {
        if (uri == null) {
            return false;
        } else {
            String path = uri.getLastPathSegment();
            if (path == null) {
                return false;
            } else {
                Locale locale = Locale.ROOT;
                String lowerPath = path.toLowerCase(locale);
                boolean isImage;
                if (!lowerPath.endsWith(".png") && !lowerPath.endsWith(".jpg")) {
                    isImage = false;
                } else {
                    isImage = true;
                }

                return isImage;
            }
        }
    }

    /**
     * Unlike isImageUri, this compares case-sensitively against the whole string, so "a.PNG" and a
     * URL ending in a query string do not match.
     */
    public static final boolean isImageUrl(String url) {
        return url.endsWith(".png") || url.endsWith(".jpg");
    }

    public static final boolean isImageMimeType(String mimeType) {
        boolean isImage;
        if (mimeType != null && (mimeType.startsWith("image") && (mimeType.contains("jpeg") || mimeType.contains("png")) || "image/*".equals(mimeType))) {
            isImage = true;
        } else {
            isImage = false;
        }

        return isImage;
    }

    public static final boolean hasUrlScheme(String url) {
        boolean hasScheme;
        if (url != null && url.indexOf("://") != -1) {
            hasScheme = true;
        } else {
            hasScheme = false;
        }

        return hasScheme;
    }

    /**
     * Reads all lines of the stream and joins them without separators; returns null on error or empty content.
     */
    public final String readStreamText(InputStream inputStream) {
        StringBuilder builder = new StringBuilder();

        String text;
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, Charsets.UTF_8));

            while (true) {
                // readLine strips each terminator, so "a\r\nb\n" yields "ab".
                String line = reader.readLine();
                if (line == null) {
                    reader.close();
                    break;
                }

                builder.append(line);
            }
        } catch (UnsupportedEncodingException e) {
            CrashReporter.Companion.report(e);
            text = null;
            return text;
        } catch (IOException e) {
            CrashReporter.Companion.report(e);
            text = null;
            return text;
        } catch (Exception e) {
            CrashReporter.Companion.report(e);
            text = null;
            return text;
        }

        text = builder.toString();
        return !"".equals(text) ? text : null;
    }

    /**
     * Throws FileNotFoundException before any reading if the file cannot be opened. After that,
     * readStreamText's null rules apply.
     */
    public final String readFileText(File file) throws FileNotFoundException {
        return readStreamText(new FileInputStream(file));
    }

    /**
     * The writer is flushed but not closed, so out stays open and remains the caller's to close.
     */
    public final void writeText(OutputStream out, String text) {
        PrintWriter writer = new PrintWriter(out);
        writer.write(text);
        writer.flush();
    }

    /**
     * Parses the whole asset as UTF-8 JSON and returns the top-level object. getJsonObject throws
     * if the top-level element is something else, such as an array. A failure while closing is
     * reported but does not change the result.
     */
    public static final JsonObject readJsonAsset(String path) throws IOException {
        InputStream inputStream = AppContext.Companion.getContext().getAssets().open(path);
        byte[] buffer = kotlin.io.ByteStreamsKt.readBytes(inputStream);
        Charset charset = Charsets.UTF_8;
        JsonElement element = JsonUtils.parse(new String(buffer, charset));

        try {
            inputStream.close();
        } catch (IOException e) {
            CrashReporter.Companion.report(e);
        }

        return JsonElementKt.getJsonObject(element);
    }

    /**
     * Reads at most 1024 bytes per call until read returns -1. A 2500-byte stream might arrive as
     * 1024, 1024 and 452 bytes before the end marker. The stream is left open.
     */
    public static final byte[] readAllBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];

        while (true) {
            int read = inputStream.read(buffer);
            if (-1 == read) {
                break;
            }

            output.write(buffer, 0, read);
        }

        return output.toByteArray();
    }
}
