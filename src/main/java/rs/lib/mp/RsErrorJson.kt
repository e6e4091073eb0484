/*
 * Converts an RsError to and from JSON using the "id" and "message" keys; toError reads them back
 * and leaves the third constructor argument null.
 */
package rs.lib.mp

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtils

object RsErrorJson {
    fun toError(json: JsonObject): RsError {
        return RsError(
            JsonUtils.getString(json, "id") as String,
            JsonUtils.getString(json, "message"),
            null
        )
    }

    fun writeError(error: RsError, map: MutableMap<String, JsonElement>) {
        JsonUtils.put(map, "id", error.id)
        JsonUtils.put(map, "message", error.errorMessage)
    }
}
