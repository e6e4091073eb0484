/*
 * Splits slash- or backslash-separated paths and URLs into file name, extension and parent
 * directory, and returns null for null input. fileName and getParentDir drop any query from the
 * first "?" onward before searching for separators. getExtension works on fileName's result.
 * lastSegment stands apart: it splits on "/" only and keeps any query.
 */
package rs.lib.mp.strings

import kotlin.math.max

object PathUtils {
    /**
     * Extracts extension from the given path.
     * @param path path to get extension from
     * @return String extension (without dot)
     */
    @JvmStatic
    fun getExtension(path: String?): String? {
        path ?: return null
        val fileName = fileName(path) ?: return null
        var result: String? = null
        // Only the last dot counts: "a.tar.gz" gives "gz", "name." gives "", and a name without a
        // dot gives null.
        val dotIndex = fileName.lastIndexOf(".")
        if (dotIndex != -1) {
            result = fileName.substring(dotIndex + 1)
        }
        return result
    }

    @JvmStatic
    fun lastSegment(path: String?): String? {
        path ?: return null
        var result = path
        // Splits on "/" only and keeps any query string, unlike fileName.
        val slashIndex = result.lastIndexOf("/")
        if (slashIndex != -1) {
            result = result.substring(slashIndex + 1)
        }
        return result
    }

    @JvmStatic
    fun getParentDir(path: String?): String? {
        path ?: return null
        var result: String? = null
        var tmp = path
        val questionIndex = tmp.indexOf("?")
        if (questionIndex != -1) {
            tmp = tmp.substring(0, questionIndex)
        }
        var slashIndex = max(tmp.lastIndexOf("/"), tmp.lastIndexOf("\\"))
        // A single trailing separator is dropped first, so "a/b/" yields "a" rather than "a/b".
        if (slashIndex == tmp.length - 1) {
            tmp = tmp.substring(0, slashIndex)
            slashIndex = max(tmp.lastIndexOf("/"), tmp.lastIndexOf("\\"))
        }
        // A path with no separator yields null, and "/x" yields "".
        if (slashIndex != -1) {
            result = tmp.substring(0, slashIndex)
        }
        return result
    }

    fun fileName(path: String?): String? {
        path ?: return null
        var result = path
        val questionIndex = result.indexOf("?")
        if (questionIndex != -1) {
            result = result.substring(0, questionIndex)
        }
        // A path ending in a separator gives "", and "dir\f.txt?v=1" gives "f.txt".
        val slashIndex = max(result.lastIndexOf("/"), result.lastIndexOf("\\"))
        if (slashIndex != -1) {
            result = result.substring(slashIndex + 1)
        }
        return result
    }
}
