/*
 * Wraps kotlinx JSON trees for callers that want nulls and defaults instead of exceptions. Most
 * public functions are aliases that lead to a few cores: parseOrNull for text, findValue and
 * primitive for reading, and set for writing. A change to a core therefore changes every alias
 * built on it. getOrPutMap is the way to edit a nested object: it puts a new JsonObject, built
 * from a fresh map, under the parent key and hands that map back.
 */
package rs.lib.mp.json

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Reading and writing kotlinx JSON trees. Getters take any element (a non-object or a missing key
 * gives null, NaN or the default); writers fill a mutable map that becomes a [JsonObject], and a
 * null value removes the key. A primitive given as a string is read as a number or boolean where
 * one is asked for.
 */
object JsonUtils {
    /**
     * Used only by prettyString, which indents nested values on separate lines.
     */
    private val pretty = Json { prettyPrint = true }
    /**
     * Lenient parsing accepts text that strict parsing rejects, such as unquoted keys; only parse
     * and trimJson use it, and both let a parse error throw.
     */
    private val lenientJson = Json { isLenient = true }

    // -- parsing and printing

    @JvmStatic
    fun parse(text: String): JsonElement = lenientJson.parseToJsonElement(text)

    /**
     * The object in [text], or null for null, blank, unreadable or non-object text.
     */
    @JvmStatic
    fun parseJson(text: String?): JsonObject? = parseOrNull(text) as? JsonObject

    /**
     * The same lookup as parseJson under another name.
     */
    @JvmStatic
    fun parseObject(text: String?): JsonObject? = parseJson(text)

    @JvmStatic
    fun parseArrayOrNull(text: String?): JsonArray? = parseOrNull(text) as? JsonArray

    /**
     * The shared core of parseJson and parseArrayOrNull: blank text is rejected before parsing and
     * any parse exception is swallowed, so malformed text and valid JSON of the wrong kind both
     * end as null.
     */
    private fun parseOrNull(text: String?): JsonElement? {
        if (text.isNullOrBlank()) {
            return null
        }
        return try {
            // This is the strict default parser, unlike parse, so text that parse accepts can
            // still give null from parseJson.
            Json.parseToJsonElement(text)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * A null element prints as the literal null instead of failing; toJsonString delegates here.
     */
    @JvmStatic
    fun stringify(json: JsonElement?): String = json?.toString() ?: "null"

    @JvmStatic
    fun toJsonString(json: JsonElement?): String = stringify(json)

    /**
     * The same null handling as stringify, with indented output.
     */
    @JvmStatic
    fun prettyString(json: JsonElement?): String =
        if (json == null) "null" else pretty.encodeToString(JsonElement.serializer(), json)

    @JvmStatic
    fun toPrettyString(json: JsonElement?): String = prettyString(json)

    /**
     * The same JSON without the white space between tokens.
     */
    @JvmStatic
    fun trimJson(text: String): String = parse(text).toString()

    // -- reading

    @JvmStatic
    fun hasData(json: JsonElement?): Boolean = json is JsonObject && json.isNotEmpty()

    /**
     * True even when the key holds JSON null, while findValue gives null for it.
     */
    @JvmStatic
    fun hasKey(json: JsonElement?, key: String): Boolean = json is JsonObject && json.containsKey(key)

    @JvmStatic
    fun findValue(json: JsonElement?, key: String): JsonElement? {
        // The safe cast lets any element, or null, be passed as the container.
        val value = (json as? JsonObject)?.get(key)
        // Explicit JSON null counts as absent: {"a":null} and {} both give null for "a", and the
        // getters below then return their default.
        return if (value is JsonNull) null else value
    }

    /**
     * findElement, getElement and getElementOrNull are the same lookup under other names.
     */
    @JvmStatic
    fun findElement(json: JsonElement?, key: String): JsonElement? = findValue(json, key)

    @JvmStatic
    fun getElement(json: JsonElement?, key: String): JsonElement? = findValue(json, key)

    @JvmStatic
    fun getElementOrNull(json: JsonElement?, key: String): JsonElement? = findValue(json, key)

    @JvmStatic
    fun findObject(json: JsonElement?, key: String): JsonObject? = findValue(json, key) as? JsonObject

    @JvmStatic
    fun getObject(json: JsonElement?, key: String): JsonObject? = findObject(json, key)

    @JvmStatic
    fun getObjectOrNull(json: JsonElement?, key: String): JsonObject? = findObject(json, key)

    @JvmStatic
    fun getJsonObject(json: JsonElement?, key: String): JsonObject? = findObject(json, key)

    @JvmStatic
    fun getJsonObjectOrNull(json: JsonElement?, key: String): JsonObject? = findObject(json, key)

    @JvmStatic
    fun getArray(json: JsonElement?, key: String): JsonArray? = findValue(json, key) as? JsonArray

    @JvmStatic
    fun getArrayOrNull(json: JsonElement?, key: String): JsonArray? = getArray(json, key)

    /**
     * An array or object under the key gives null here, so the typed getters return their default
     * for it rather than its text.
     */
    private fun primitive(json: JsonElement?, key: String): JsonPrimitive? = findValue(json, key) as? JsonPrimitive

    /**
     * The text of a primitive value; null when missing or not a primitive.
     */
    @JvmStatic
    fun findString(json: JsonElement?, key: String): String? = primitive(json, key)?.content

    /**
     * The string getters and optString(JsonElement) that follow all end in findString.
     */
    @JvmStatic
    fun getString(json: JsonElement?, key: String): String? = findString(json, key)

    @JvmStatic
    fun getString(json: JsonElement?, key: String, defaultValue: String?): String? = findString(json, key) ?: defaultValue

    @JvmStatic
    fun getStringOrNull(json: JsonElement?, key: String): String? = findString(json, key)

    @JvmStatic
    fun getStringOrDefault(json: JsonElement?, key: String, defaultValue: String?): String? = getString(json, key, defaultValue)

    @JvmStatic
    fun getAttributeOrNull(json: JsonElement?, key: String): String? = findString(json, key)

    @JvmStatic
    fun optString(json: JsonElement?, key: String): String? = findString(json, key)

    /**
     * The overload for org.json objects: a missing key and a JSON null both give null, otherwise
     * org.json's optString turns the value into text.
     */
    @JvmStatic
    fun optString(json: org.json.JSONObject?, key: String): String? =
        if (json == null || !json.has(key) || json.isNull(key)) null else json.optString(key)

    @JvmStatic
    fun getBoolean(json: JsonElement?, key: String, defaultValue: Boolean): Boolean {
        val p = primitive(json, key) ?: return defaultValue
        // toBooleanStrictOrNull takes only exact "true" or "false", so "TRUE" or "yes" give
        // defaultValue.
        return p.booleanOrNull ?: p.content.toBooleanStrictOrNull() ?: defaultValue
    }

    @JvmStatic
    fun getInt(json: JsonElement?, key: String, defaultValue: Int): Int {
        val p = primitive(json, key) ?: return defaultValue
        // Tries an exact int, then the content as int text, then a decimal truncated toward zero:
        // 3.9 gives 3 and -2.5 gives -2.
        return p.intOrNull ?: p.content.toIntOrNull() ?: p.doubleOrNull?.toInt() ?: defaultValue
    }

    /**
     * The same as getInt.
     */
    @JvmStatic
    fun getIntOrDefault(json: JsonElement?, key: String, defaultValue: Int): Int = getInt(json, key, defaultValue)

    @JvmStatic
    fun getLong(json: JsonElement?, key: String, defaultValue: Long): Long {
        val p = primitive(json, key) ?: return defaultValue
        // The same chain as getInt in Long range; 7.8 gives 7.
        return p.longOrNull ?: p.content.toLongOrNull() ?: p.doubleOrNull?.toLong() ?: defaultValue
    }

    /**
     * NaN when missing or not a number.
     */
    @JvmStatic
    fun getFloat(json: JsonElement?, key: String): Float = getFloat(json, key, Float.NaN)

    @JvmStatic
    fun getFloat(json: JsonElement?, key: String, defaultValue: Float): Float {
        val p = primitive(json, key) ?: return defaultValue
        // floatOrNull also takes integer text, so 5 gives 5.0; a non-numeric string gives
        // defaultValue, which is NaN in the two-argument form.
        return p.floatOrNull ?: p.content.toFloatOrNull() ?: defaultValue
    }

    /**
     * NaN when missing or not a number.
     */
    @JvmStatic
    fun getDouble(json: JsonElement?, key: String): Double {
        // There is no default parameter, so a miss can only be told apart by isNaN.
        val p = primitive(json, key) ?: return Double.NaN
        return p.doubleOrNull ?: p.content.toDoubleOrNull() ?: Double.NaN
    }

    // -- writing

    private fun set(map: MutableMap<String, JsonElement>, key: String, value: JsonElement?) {
        // Removing instead of storing JsonNull keeps reads consistent with writes: a value written
        // as null reads back as missing.
        if (value == null) {
            map.remove(key)
        } else {
            map[key] = value
        }
    }

    @JvmStatic
    fun put(map: MutableMap<String, JsonElement>, key: String, value: String?) = set(map, key, value?.let { JsonPrimitive(it) })

    @JvmStatic
    fun put(map: MutableMap<String, JsonElement>, key: String, value: Number?) = set(map, key, value?.let { JsonPrimitive(it) })

    @JvmStatic
    fun put(map: MutableMap<String, JsonElement>, key: String, value: Boolean?) = set(map, key, value?.let { JsonPrimitive(it) })

    @JvmStatic
    fun put(map: MutableMap<String, JsonElement>, key: String, value: JsonElement?) = set(map, key, value)

    @JvmStatic
    fun putString(map: MutableMap<String, JsonElement>, key: String, value: String?) = put(map, key, value)

    @JvmStatic
    fun setString(map: MutableMap<String, JsonElement>, key: String, value: String?) = put(map, key, value)

    @JvmStatic
    fun setAttribute(map: MutableMap<String, JsonElement>, key: String, value: String?) = put(map, key, value)

    /**
     * The Int matches the Number overload of put.
     */
    @JvmStatic
    fun putInt(map: MutableMap<String, JsonElement>, key: String, value: Int) = put(map, key, value)

    @JvmStatic
    fun setInt(map: MutableMap<String, JsonElement>, key: String, value: Int) = put(map, key, value)

    @JvmStatic
    fun putLong(map: MutableMap<String, JsonElement>, key: String, value: Long) = put(map, key, value)

    /**
     * A NaN value removes the key.
     */
    @JvmStatic
    fun putFloat(map: MutableMap<String, JsonElement>, key: String, value: Float) =
        put(map, key, if (value.isNaN()) null else value)

    @JvmStatic
    fun setFloat(map: MutableMap<String, JsonElement>, key: String, value: Float) = putFloat(map, key, value)

    @JvmStatic
    fun putNumber(map: MutableMap<String, JsonElement>, key: String, value: Number?) = put(map, key, value)

    /**
     * Writes the value only when it differs from [defaultValue]; otherwise removes the key.
     */
    @JvmStatic
    fun putBoolean(map: MutableMap<String, JsonElement>, key: String, value: Boolean, defaultValue: Boolean) =
        put(map, key, if (value == defaultValue) null else value)

    @JvmStatic
    fun setBoolean(map: MutableMap<String, JsonElement>, key: String, value: Boolean, defaultValue: Boolean) =
        putBoolean(map, key, value, defaultValue)

    @JvmStatic
    fun putObject(map: MutableMap<String, JsonElement>, key: String, value: JsonElement?) = set(map, key, value)

    @JvmStatic
    fun putJsonObject(map: MutableMap<String, JsonElement>, key: String, value: JsonElement?) = set(map, key, value)

    @JvmStatic
    fun setJsonObject(map: MutableMap<String, JsonElement>, key: String, value: JsonElement?) = set(map, key, value)

    @JvmStatic
    fun setObject(map: MutableMap<String, JsonElement>, key: String, value: JsonElement?) = set(map, key, value)

    @JvmStatic
    fun putArray(map: MutableMap<String, JsonElement>, key: String, value: JsonArray?) = set(map, key, value)

    @JvmStatic
    fun setArray(map: MutableMap<String, JsonElement>, key: String, value: JsonArray?) = set(map, key, value)

    /**
     * The map behind the child object [key], created (or copied from an existing object) so that
     * what is written to it shows in [map].
     */
    @JvmStatic
    fun getOrPutMap(map: MutableMap<String, JsonElement>, key: String): MutableMap<String, JsonElement> {
        // A fresh map is needed because JsonObject is read-only. The entries of an existing child
        // object are copied in, and a non-object value under the key is dropped.
        val child = LinkedHashMap<String, JsonElement>()
        (map[key] as? JsonObject)?.let { child.putAll(it) }
        // The entry is replaced before returning, so the key holds an object even when the caller
        // writes nothing into the map.
        map[key] = JsonObject(child)
        return child
    }
}
