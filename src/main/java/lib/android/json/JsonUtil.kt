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
}
