package lib.android.json

import org.json.JSONArray
import org.json.JSONObject

/**
 * org.json reads by "/"-separated path ("locations/location"): the last key names the value,
 * the keys before it objects on the way.
 */
object JsonStore {
    private fun parentOf(json: JSONObject?, path: String): Pair<JSONObject, String>? {
        val keys = path.split("/")
        val parent = JsonUtil.getChild(json, keys.dropLast(1).joinToString("/"), false) ?: return null
        return parent to keys.last()
    }

    @JvmStatic
    fun getArrayOrNull(json: JSONObject?, path: String): JSONArray? {
        val (parent, key) = parentOf(json, path) ?: return null
        return parent.optJSONArray(key)
    }

    @JvmStatic
    fun getObjectOrNull(json: JSONObject?, path: String): JSONObject? = JsonUtil.getChild(json, path, false)

    @JvmStatic
    fun getObject(json: JSONObject?, path: String, create: Boolean): JSONObject? = JsonUtil.getChild(json, path, create)

    @JvmStatic
    fun getString(json: JSONObject?, key: String): String? = JsonUtil.getString(json, key)

    @JvmStatic
    fun remove(json: JSONObject?, path: String) {
        val (parent, key) = parentOf(json, path) ?: return
        parent.remove(key)
    }

    @JvmStatic
    fun toJsonString(json: JSONObject?): String? = json?.toString()
}
