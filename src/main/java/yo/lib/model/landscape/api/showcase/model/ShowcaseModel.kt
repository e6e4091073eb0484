package yo.lib.model.landscape.api.showcase.model

import app.db.GroupEntity
import app.db.ShowcaseEntity
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.longOrNull
import rs.lib.mp.time.Clock

/**
 * The landscape showcase: groups of landscapes as the server lists them ([ServerGroupModel]),
 * each with the app's own state for the group ([LocalGroupModel]). The server's showcase JSON is
 * kept whole in [serverJsonString]; local states are stored per group.
 */
class ShowcaseModel {
    var id: Long = 0
    /** GMT time the server gave the showcase. */
    var timestamp: Long = 0
    var versionCheckTimestamp: Long = 0
    var serverJsonString: String? = null
    val groups = ArrayList<GroupModel>()
    var isLoaded = false

    val groupCount: Long
        get() = groups.size.toLong()

    /**
     * Reads the server's showcase JSON ({"id", "timestamp", "groups": [{"id", "name", "premium",
     * "landscapes": [{"id", "name", "downloads", "premium", "views"}]}]}). Groups already known
     * keep their local state; [newLocalModel] gives the state of the others.
     */
    fun readServerJson(text: String, newLocalModel: (Long) -> LocalGroupModel) {
        val json = Json.parseToJsonElement(text).jsonObject
        val old = groups.associateBy { it.groupId }
        id = json["id"]!!.jsonPrimitive.long
        timestamp = Clock.parseTime(json["timestamp"]?.jsonPrimitive?.contentOrNull)
        serverJsonString = text
        groups.clear()
        for (element in json["groups"]?.jsonArray ?: JsonArray(emptyList())) {
            val server = ServerGroupModel.fromJson(element.jsonObject)
            val local = old[server.groupId]?.localModel ?: newLocalModel(server.groupId)
            groups.add(GroupModel(server.groupId, server, local))
        }
        isLoaded = true
    }

    /**
     * Rebuilds the model from stored rows; a malformed stored JSON throws a serialization
     * exception.
     */
    fun read(entity: ShowcaseEntity, groupEntities: List<GroupEntity>) {
        val text = entity.serverJson ?: throw kotlinx.serialization.SerializationException("showcase serverJson missing")
        val locals = HashMap<Long, LocalGroupModel>()
        for (g in groupEntities) {
            locals[g.groupId] = LocalGroupModel.fromJson(Json.parseToJsonElement(g.localModelJson).jsonObject)
        }
        groups.clear()
        readServerJson(text) { locals[it] ?: LocalGroupModel() }
        id = entity.id
        versionCheckTimestamp = entity.versionCheckTimestamp
    }
}

class GroupModel(val groupId: Long, @JvmField var serverModel: ServerGroupModel, val localModel: LocalGroupModel) {
    fun getServerModel(): ServerGroupModel = serverModel
}

/** A group as the server lists it. */
class ServerGroupModel(
    val groupId: Long,
    @JvmField val name: String,
    val isPremium: Boolean,
    @JvmField val landscapes: List<ShowcaseLandscapeModel>
) {
    companion object {
        fun fromJson(json: JsonObject): ServerGroupModel {
            val landscapes = json["landscapes"]?.jsonArray?.map { ShowcaseLandscapeModel.fromJson(it.jsonObject) } ?: emptyList()
            return ServerGroupModel(
                json["id"]!!.jsonPrimitive.long,
                json["name"]?.jsonPrimitive?.contentOrNull ?: "",
                json["premium"]?.jsonPrimitive?.booleanOrNull ?: false,
                landscapes
            )
        }
    }
}

/** A landscape of a showcase group; [isPremium] null means the group decides. */
class ShowcaseLandscapeModel(
    @JvmField val id: Int,
    val name: String,
    val downloads: Int,
    val isPremium: Boolean?,
    private val views: List<String>
) {
    fun hasView(viewId: String): Boolean = views.contains(viewId)

    companion object {
        fun fromJson(json: JsonObject): ShowcaseLandscapeModel = ShowcaseLandscapeModel(
            json["id"]!!.jsonPrimitive.int,
            json["name"]?.jsonPrimitive?.contentOrNull ?: "",
            json["downloads"]?.jsonPrimitive?.intOrNull ?: 0,
            (json["premium"] as? JsonPrimitive)?.booleanOrNull,
            json["views"]?.jsonArray?.mapNotNull { it.jsonPrimitive.contentOrNull } ?: emptyList()
        )
    }
}

/** The app's own state of a group: new since when, and whether the user was told. */
class LocalGroupModel {
    @JvmField
    var isNew = false

    @JvmField
    var isNotified = false

    var timestamp: Long = 0

    fun toJson(): JsonObject = JsonObject(
        mapOf<String, JsonElement>(
            "isNew" to JsonPrimitive(isNew),
            "isNotified" to JsonPrimitive(isNotified),
            "timestamp" to JsonPrimitive(timestamp)
        )
    )

    companion object {
        fun fromJson(json: JsonObject): LocalGroupModel {
            val m = LocalGroupModel()
            m.isNew = json["isNew"]?.jsonPrimitive?.booleanOrNull ?: false
            m.isNotified = json["isNotified"]?.jsonPrimitive?.booleanOrNull ?: false
            m.timestamp = json["timestamp"]?.jsonPrimitive?.longOrNull ?: 0L
            return m
        }
    }
}
