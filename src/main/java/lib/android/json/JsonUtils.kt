package lib.android.json

import org.json.JSONObject

/** org.json string access and printing. */
object JsonUtils {
    /** The string under [key], or null when it is missing or JSON null. */
    @JvmStatic
    fun optString(json: JSONObject?, key: String): String? {
        if (json == null || !json.has(key) || json.isNull(key)) return null
        return json.optString(key)
    }

    @JvmStatic
    fun getString(json: JSONObject?, key: String): String? = optString(json, key)

    /** Indented with 2 spaces; "null" for a null object. */
    @JvmStatic
    fun toPrettyString(json: JSONObject?): String = json?.toString(2) ?: "null"
}
