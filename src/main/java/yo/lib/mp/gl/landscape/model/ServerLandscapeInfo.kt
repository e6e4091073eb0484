package yo.lib.mp.gl.landscape.model

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtils

/**
 * What the landscape server tells about a landscape: its like and download counts. Kept in the
 * landscape record as the JSON of [toJsonString].
 */
class ServerLandscapeInfo {
    var likesCount = 0
    var downloadsCount = 0

    fun toJsonString(): String {
        val map = LinkedHashMap<String, JsonElement>()
        JsonUtils.putInt(map, "likesCount", likesCount)
        JsonUtils.putInt(map, "downloadsCount", downloadsCount)
        return JsonUtils.toJsonString(JsonObject(map))
    }

    override fun toString(): String = toJsonString()

    companion object {
        /**
         * Null for null or unreadable text; missing counts read as 0.
         */
        @JvmStatic
        fun fromJsonStringOrNull(text: String?): ServerLandscapeInfo? {
            val json = JsonUtils.parseJson(text) ?: return null
            val result = ServerLandscapeInfo()
            result.likesCount = JsonUtils.getInt(json, "likesCount", 0)
            result.downloadsCount = JsonUtils.getInt(json, "downloadsCount", 0)
            return result
        }
    }
}
