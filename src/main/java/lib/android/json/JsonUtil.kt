package lib.android.json

import org.json.JSONArray
import org.json.JSONObject

/**
 * org.json helpers for the options tree. Paths use "/" between keys ("ui/hud"); with `create`
 * missing objects on the way are added, otherwise a missing one gives null. Getters take a
 * nullable object and return the default when it or the key is missing.
 */
object JsonUtil {
    @JvmStatic
    fun getChild(json: JSONObject?, path: String, create: Boolean): JSONObject? {
        var node = json ?: return null
        for (key in path.split("/")) {
            if (key.isEmpty()) continue
            var child = node.optJSONObject(key)
            if (child == null) {
                if (!create) return null
                child = JSONObject()
                node.put(key, child)
            }
            node = child
        }
        return node
    }

    @JvmStatic
    fun getObject(json: JSONObject?, path: String, create: Boolean): JSONObject? = getChild(json, path, create)

    @JvmStatic
    fun ensureObject(json: JSONObject?, path: String, create: Boolean): JSONObject? = getChild(json, path, create)

    @JvmStatic
    fun getArray(json: JSONObject?, key: String): JSONArray? = json?.optJSONArray(key)

    @JvmStatic
    fun getBoolean(json: JSONObject?, key: String, defaultValue: Boolean): Boolean {
        if (json == null || !json.has(key)) return defaultValue
        return json.optBoolean(key, defaultValue)
    }

    @JvmStatic
    fun setBoolean(json: JSONObject, key: String, value: Boolean) {
        json.put(key, value)
    }

    @JvmStatic
    @JvmOverloads
    fun getString(json: JSONObject?, key: String, defaultValue: String? = null): String? {
        if (json == null || !json.has(key) || json.isNull(key)) return defaultValue
        return json.optString(key)
    }

    /** A null value removes the key. */
    @JvmStatic
    fun setString(json: JSONObject, key: String, value: String?) {
        if (value == null) json.remove(key) else json.put(key, value)
    }

    @JvmStatic
    fun getLong(json: JSONObject?, key: String, defaultValue: Long): Long {
        if (json == null || !json.has(key)) return defaultValue
        return json.optLong(key, defaultValue)
    }

    @JvmStatic
    fun setLong(json: JSONObject, key: String, value: Long) {
        json.put(key, value)
    }

    @JvmStatic
    fun getInt(json: JSONObject?, key: String, defaultValue: Int): Int {
        if (json == null || !json.has(key)) return defaultValue
        return json.optInt(key, defaultValue)
    }

    @JvmStatic
    fun getFloat(json: JSONObject?, key: String, defaultValue: Float): Float {
        if (json == null || !json.has(key)) return defaultValue
        return json.optDouble(key, defaultValue.toDouble()).toFloat()
    }

    @JvmStatic
    fun setFloat(json: JSONObject, key: String, value: Float) {
        json.put(key, value.toDouble())
    }

    @JvmStatic
    fun removeKey(json: JSONObject?, key: String) {
        json?.remove(key)
    }

    /** The array at a "/" path: the last key names the array, the keys before it objects on the way. */
    @JvmStatic
    fun getArrayOrNull(json: JSONObject?, path: String): JSONArray? {
        val keys = path.split("/")
        return getChild(json, keys.dropLast(1).joinToString("/"), false)?.optJSONArray(keys.last())
    }

    @JvmStatic
    fun getObjectOrNull(json: JSONObject?, path: String): JSONObject? = getChild(json, path, false)

    /** Removes the value at a "/" path; nothing happens when an object on the way is missing. */
    @JvmStatic
    fun remove(json: JSONObject?, path: String) {
        val keys = path.split("/")
        getChild(json, keys.dropLast(1).joinToString("/"), false)?.remove(keys.last())
    }

    @JvmStatic
    fun toJsonString(json: JSONObject?): String? = json?.toString()

    /** Indented with 2 spaces; "null" for a null object. */
    @JvmStatic
    fun toPrettyString(json: JSONObject?): String = json?.toString(2) ?: "null"

    @JvmStatic
    fun toJsonObject(text: String): JSONObject = JSONObject(text)

    /** The value under [key], or null when missing (JSON null gives null too). */
    @JvmStatic
    fun optValue(json: JSONObject?, key: String): Any? {
        if (json == null || json.isNull(key)) return null
        return json.opt(key)
    }

    @JvmStatic
    fun get(json: JSONObject?, key: String): Any? = optValue(json, key)

    /** The value as a string: a string as is, a JSON object or array as its JSON text. */
    @JvmStatic
    fun asString(value: Any?): String? = value?.toString()

    @JvmStatic
    fun set(json: JSONObject, key: String, value: Any?) {
        json.put(key, value)
    }

    @JvmStatic
    fun put(json: JSONObject, key: String, value: Any?) {
        json.put(key, value)
    }
}
