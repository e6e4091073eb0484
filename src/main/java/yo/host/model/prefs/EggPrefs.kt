package yo.host.model.prefs

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import n.e.j.b.c.egg.EggModel
import org.json.JSONArray
import rs.lib.mp.json.JsonUtils
import yo.lib.model.repository.Options

/**
 * The egg hunt's found eggs, kept in the options under "eggHunt": one entry per egg with its id
 * (the egg's index) and whether it was found. The caller saves the options.
 */
object EggPrefs {
    private const val KEY = "eggHunt"

    /** Loads the stored state into [model]; entries for unknown ids are skipped. */
    @JvmStatic
    fun setEgg(model: EggModel) {
        val stored = Options.read.json.optJSONArray(KEY) ?: return
        val array = Json.parseToJsonElement(stored.toString()).jsonArray
        for (item in array) {
            val json = item.jsonObject
            val id = JsonUtils.getInt(json, "id", -1)
            if (id < 0 || id >= model.eggs.size) continue
            model.getEgg(id).loadFromJson(json)
        }
    }

    @JvmStatic
    fun saveEgg(model: EggModel) {
        val list = model.eggs.map { egg ->
            val map = LinkedHashMap<String, JsonElement>()
            egg.saveToJson(map)
            JsonObject(map)
        }
        Options.write.json.put(KEY, JSONArray(JsonArray(list).toString()))
        Options.write.invalidate()
    }
}
