/*
 * Turns an RsError into json fields and back. write adds three fields to a map the caller owns,
 * and read builds a new error from them.
 */
package rs.lib.mp

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtils

/**
 * RsError as json: {"id": .., "message": .., "internalMessage": ..}.
 */
object ErrorSerializer {
    fun write(error: RsError, map: MutableMap<String, JsonElement>) {
        // These keys must match the ones read() looks up.
        JsonUtils.putString(map, "id", error.id)
        JsonUtils.putString(map, "message", error.errorMessage)
        JsonUtils.putString(map, "internalMessage", error.internalMessage)
    }

    /**
     * A missing id reads as "error".
     */
    fun read(json: JsonObject): RsError {
        val error = RsError(JsonUtils.getString(json, "id") ?: "error", JsonUtils.getString(json, "message"), JsonUtils.getString(json, "internalMessage"))
        return error
    }
}
