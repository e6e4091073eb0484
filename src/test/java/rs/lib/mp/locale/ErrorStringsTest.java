/*
 * Loads json string tables into ErrorStrings with loadLocale, switches the current locale and
 * checks lookups through get and format. A second test writes an RsError through RsErrorJson and
 * reads it back. The current locale is shared static state, so the After hook sets it back to
 * English after each test.
 */
package rs.lib.mp.locale;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import org.junit.After;
import org.junit.Test;

import rs.lib.mp.RsError;
import rs.lib.mp.RsErrorJson;

/**
 * Text lookup as the locale load leaves it: the current locale's table, then English, then the key
 * itself; {0}, {1} filled in by format.
 */
public class ErrorStringsTest {
    /**
     * Turns the json into UTF-8 bytes, which loadLocale reads as the table for localeId.
     */
    private static void load(String json, String localeId) {
        ErrorStrings.loadLocale(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)), localeId);
    }

    @After
    public void backToEnglish() {
        ErrorStrings.setLocale("en");
    }

    @Test
    public void lookupFallsBackFromTheLocaleToEnglishToTheKey() {
        load("{\"Done\":\"Done\",\"{0} of {1}\":\"{0} of {1}\"}", "en");
        load("{\"Done\":\"Pronto\"}", "pt_br");
        // The English table loaded first is the fallback, and pt_br holds only "Done".
        // makeLocaleId("pt", "BR") has to give the id the table was loaded under, or "Done" would
        // come from English.
        ErrorStrings.setLocale(ErrorStrings.makeLocaleId("pt", "BR"));

        assertEquals("Pronto", ErrorStrings.get("Done"));
        // This key is not in pt_br, so the English entry is formatted: {0} becomes 3 and {1}
        // becomes 7.
        assertEquals("3 of 7", ErrorStrings.format("{0} of {1}", 3, 7));
        // The key is in neither table, so it comes back unchanged.
        assertEquals("Nowhere", ErrorStrings.get("Nowhere"));
    }

    @Test
    public void errorJsonReadsBackTheMessageItWrote() {
        Map<String, JsonElement> map = new LinkedHashMap<>();
        RsErrorJson.INSTANCE.writeError(new RsError("io", "Disk full", null), map);
        assertEquals("Disk full", RsErrorJson.INSTANCE.toError(new JsonObject(map)).getErrorMessage());
    }
}
