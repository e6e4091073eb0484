package rs.lib.mp.locale

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import rs.lib.mp.event.EventFlow
import rs.lib.mp.event.LibEvent
import java.io.InputStream
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * The app's localized texts. A text is looked up by its English wording: the table of the current
 * locale is tried first, then the English table, and the key itself is the last fallback.
 * Tables are loaded per locale id (for example "en", "pt_br") from JSON objects mapping the English
 * key to the text.
 */
object ErrorStrings {
    private const val ENGLISH = "en"

    private val tables = ConcurrentHashMap<String, Map<String, String>>()

    @Volatile
    private var locale: String = ENGLISH

    /** True while the current locale's language is written right to left. */
    @JvmField
    var isRtl = false

    @JvmField
    var isArabicSupported = true

    /** Dispatched when the texts or the locale change. */
    @JvmField
    val onLocaleChange = EventFlow<LibEvent>()

    @JvmField
    val changeSignal = onLocaleChange

    @JvmStatic
    val rtlEnabled: Boolean
        get() = isRtl

    /** Reads the JSON table in [input] as the texts of [localeId]. */
    @JvmStatic
    fun loadLocale(input: InputStream, localeId: String) {
        val text = input.bufferedReader(Charsets.UTF_8).use { it.readText() }
        val json = Json.parseToJsonElement(text) as JsonObject
        val map = HashMap<String, String>(json.size * 2)
        for ((key, value) in json) {
            if (value is JsonPrimitive && value.isString) {
                map[key] = value.content
            }
        }
        tables[localeId] = map
    }

    /** Makes [localeId] the current locale. */
    @JvmStatic
    fun releaseLocale(localeId: String) {
        setLocale(localeId)
    }

    /** Announces that the texts of [localeId] are loaded. */
    @JvmStatic
    fun releaseStrings(localeId: String) {
        if (localeId == locale || getLanguage(localeId) == getLanguage(locale)) {
            onLocaleChange.dispatch(LibEvent(LibEvent.CHANGE))
        }
    }

    @JvmStatic
    fun setLocale(localeId: String) {
        val id = localeId.lowercase(Locale.ROOT)
        locale = id
        val language = getLanguage(id)
        isRtl = language == "ar" || language == "he" || language == "iw" || language == "fa" || language == "ur"
        onLocaleChange.dispatch(LibEvent(LibEvent.CHANGE))
    }

    @JvmStatic
    fun getLocale(): String = locale

    /** "pt" and "BR" give "pt_br"; an empty country gives the language alone. */
    @JvmStatic
    fun makeLocaleId(language: String, country: String): String {
        val l = language.lowercase(Locale.ROOT)
        return if (country.isEmpty()) l else l + "_" + country.lowercase(Locale.ROOT)
    }

    /** The language part of [localeId], e.g. "pt" for "pt_br". */
    @JvmStatic
    fun getLanguage(localeId: String): String {
        val i = localeId.indexOfAny(charArrayOf('_', '-'))
        return (if (i == -1) localeId else localeId.substring(0, i)).lowercase(Locale.ROOT)
    }

    @JvmStatic
    fun getLangCode(localeId: String): String = getLanguage(localeId)

    @JvmStatic
    fun isRussian(): Boolean = getLanguage(locale) == "ru"

    /**
     * The pattern for a date of weekday {0}, month {1} and day {2} in [localeId]: "{0}, {1} {2}"
     * where the month goes before the day (English), "{0}, {2} {1}" elsewhere.
     */
    @JvmStatic
    fun getDateFormat(localeId: String): String =
        if (getLanguage(localeId) == ENGLISH) "{0}, {1} {2}" else "{0}, {2} {1}"

    /** The text for [key] in the current locale or English, or null when no table has it. */
    @JvmStatic
    fun find(key: String): String? {
        val current = tables[locale] ?: tables[getLanguage(locale)]
        return current?.get(key) ?: tables[ENGLISH]?.get(key)
    }

    @JvmStatic
    fun get(key: String): String = find(key) ?: key

    @JvmStatic
    fun translate(key: String): String = get(key)

    @JvmStatic
    fun localize(key: String): String = get(key)

    @JvmStatic
    fun getString(key: String): String = get(key)

    /** The text for [key] with {0}, {1}, ... replaced by [args]. */
    @JvmStatic
    fun format(key: String, vararg args: Any?): String {
        var s = get(key)
        for (i in args.indices) {
            s = s.replace("{$i}", args[i].toString())
        }
        return s
    }

    @JvmStatic
    fun localizeFormat(key: String, args: Array<out Any?>): String = format(key, *args)

    @JvmStatic
    fun done(): String = get("Done")

    @JvmStatic
    fun settingsTitle(): String = get("Settings")

    @JvmStatic
    fun appName(): String = get("YoWindow")
}

/** [key] localized (see [ErrorStrings.get]). */
fun localize(key: String): String = ErrorStrings.get(key)
