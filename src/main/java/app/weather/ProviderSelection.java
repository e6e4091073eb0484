/*
 * Records which provider id is chosen for each weather request kind, stored under current and
 * forecast, together with a required first home id. fromJson builds an instance and then has
 * restoreFrom fill in the provider ids. setProviderId changes one id and tells the host
 * WeatherManager through notifyChanged, but only when the value really changes. writeTo writes the
 * same three JSON keys that fromJson reads, so its output can be read back.
 */
package app.weather;

import java.util.HashMap;
import java.util.Map;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import rs.lib.mp.CrashReporter;
import rs.lib.mp.json.JsonUtils;

public final class ProviderSelection {
    public static final ProviderSelectionFactory Companion = new ProviderSelectionFactory(null);
    private final String firstHomeId;
    private final WeatherManager host;
    private final HashMap<String, String> providerIds;

    public final static class ProviderSelectionFactory {
        private ProviderSelectionFactory() {}

        /**
         * Null JSON gives null. A missing firstHomeId also gives null instead of throwing, and it
         * is reported to the crash reporter with the whole JSON attached as a string key.
         */
        public final ProviderSelection fromJson(WeatherManager host, JsonObject json) {
            Intrinsics.checkNotNullParameter(host, "host");
            if (json == null) {
                return null;
            }
            String firstHomeId = JsonUtils.getString(json, "firstHomeId");
            if (firstHomeId == null) {
                CrashReporter.Companion.setStringKey("json", JsonUtils.stringify(json));
                CrashReporter.Companion.logException(new IllegalStateException("firstHomeId missing"));
                return null;
            }
            ProviderSelection providerSelection = new ProviderSelection(host, firstHomeId);
            ProviderSelection.restoreFrom(providerSelection, json);
            return providerSelection;
        }

        public ProviderSelectionFactory(DefaultConstructorMarker marker) {
            this();
        }
    }

    /**
     * The map is created before the null check, but the exception leaves no usable instance.
     */
    public ProviderSelection(WeatherManager host, String firstHomeId) {
        Intrinsics.checkNotNullParameter(host, "host");
        this.providerIds = new HashMap<>();
        if (firstHomeId == null) {
            throw new IllegalStateException("firstHomeId is null");
        }
        this.host = host;
        this.firstHomeId = firstHomeId;
    }

    public static final void restoreFrom(ProviderSelection providerSelection, JsonObject jsonObject) {
        providerSelection.readProviderIds(jsonObject);
    }

    private final void requestUpdate() {
        this.host.notifyChanged();
    }

    private final void readProviderIds(JsonObject jsonObject) {
        // Missing keys store null values, so getProviderId returns null for them.
        this.providerIds.put("current", JsonUtils.getString(jsonObject, "currentProviderId"));
        this.providerIds.put("forecast", JsonUtils.getString(jsonObject, "forecastProviderId"));
    }

    public final String getFirstHomeId() {
        return this.firstHomeId;
    }

    public final String getProviderId(String requestId) {
        Intrinsics.checkNotNullParameter(requestId, "requestId");
        // Only ids listed in WeatherRequest.REQUEST_IDS are accepted; any other id throws, both
        // here and in setProviderId.
        if (!WeatherRequest.REQUEST_IDS.contains(requestId)) {
            throw new IllegalStateException(("Unexpected requestId=" + requestId).toString());
        }
        return this.providerIds.get(requestId);
    }

    public final void setProviderId(String requestId, String providerId) {
        Intrinsics.checkNotNullParameter(requestId, "requestId");
        if (!WeatherRequest.REQUEST_IDS.contains(requestId)) {
            throw new IllegalStateException(("Unexpected requestId=" + requestId).toString());
        }
        // Setting the value already held, including null over null, returns early and sends no
        // notification.
        if (Intrinsics.areEqual(getProviderId(requestId), providerId)) {
            return;
        }
        this.providerIds.put(requestId, providerId);
        requestUpdate();
    }

    public final void writeTo(Map<String, JsonElement> map) {
        Intrinsics.checkNotNullParameter(map, "map");
        String firstHomeId = this.firstHomeId;
        if (firstHomeId == null) {
            throw new IllegalStateException("myFirstHomeId is null");
        }
        JsonUtils.putString(map, "firstHomeId", firstHomeId);
        JsonUtils.putString(map, "currentProviderId", this.providerIds.get("current"));
        JsonUtils.putString(map, "forecastProviderId", this.providerIds.get("forecast"));
    }
}
