package lib.android.json

import org.json.JSONObject

/** org.json conversions and key access. */
object JsonHelper {
    @JvmStatic
    fun toJsonObject(text: String): JSONObject = JSONObject(text)

    @JvmStatic
    fun toJsonString(json: JSONObject?): String? = json?.toString()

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

    @JvmStatic
    fun remove(json: JSONObject?, key: String) {
        json?.remove(key)
    }
}
