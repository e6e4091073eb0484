/*
 * Holds a provider link as a url and a text, read from and written to one json object. readFrom
 * replaces both fields, so a null object clears them.
 */
package app.weather.forecast;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import rs.lib.mp.json.JsonUtils;

/**
 * Link to the provider's page for the weather shown. Json: {"url":"...","text":"..."}.
 */
public final class WeatherLink {
    private String url;
    private String text;

    public final String getUrl() {
        return this.url;
    }

    public final String getText() {
        return this.text;
    }

    public final void readFrom(JsonObject json) {
        this.url = json != null ? JsonUtils.getString(json, "url") : null;
        this.text = json != null ? JsonUtils.getString(json, "text") : null;
    }

    public final JsonObject toJsonObject() {
        // A LinkedHashMap keeps "url" before "text" in the written json.
        Map<String, JsonElement> map = new LinkedHashMap<>();
        JsonUtils.setString(map, "url", this.url);
        JsonUtils.setString(map, "text", this.text);
        return new JsonObject(map);
    }

    /**
     * Returns the same object as toJsonObject, typed as JsonElement.
     */
    public final JsonElement toJsonElement() {
        return toJsonObject();
    }

    @Override
    public String toString() {
        // Only the url is printed; the text is left out.
        return "url=" + this.url;
    }
}
