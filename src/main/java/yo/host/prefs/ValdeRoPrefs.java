/*
 * Keeps a set of named flags as true booleans under the "valdeRo" node of Options, and converts
 * them to and from an Android Bundle. toBundle puts each enabled key as true. fromBundle only
 * turns keys on, so it never clears a flag that is already set.
 */
package yo.host.prefs;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

import lib.android.json.JsonUtil;
import yo.lib.model.repository.Options;

/**
 * Keys under "valdeRo" map to booleans; only keys set to true count as enabled.
 */
public class ValdeRoPrefs {
    private static JSONObject getValdeRoJson(boolean write) {
        JSONObject o = JsonUtil.getChild(Options.geti(write).getJson(), "valdeRo", write);
       if(write) Options.getWrite().invalidate();
        return o;
    }

    /**
     * Opens the JSON for writing, so calling this can create an empty "valdeRo" object.
     */
    public List<String> getEnabledKeys() {
        JSONObject json = getValdeRoJson(true);
        List<String> result = new ArrayList<>();
        // Keys holding false, or values not read as true, fall back to the default false and are
        // left out.
        Iterator<String> keys = json.keys();
        while(keys.hasNext()) {
            String key = keys.next();
            if(JsonUtil.getBoolean(json, key, false)) {
                result.add(key);
            }
        }
        return result;
    }

    public Bundle toBundle() {
        List<String> enabledKeys = getEnabledKeys();
        Bundle result = new Bundle();
        for (String key : enabledKeys) {
            result.putBoolean(key, true);
        }
        return result;
    }

    public void fromBundle(Bundle bundle) {
        Set<String> keys = bundle.keySet();
        for (String key : keys) {
            // Keys that are missing or false in the bundle are skipped, not disabled.
            if(bundle.getBoolean(key, false)) {
                enable(key);
            }
        }
    }

    public void enable(String key) {
        JSONObject json = getValdeRoJson(true);
        // Each call writes true for the key, so enabling the same key twice leaves one entry.
        JsonUtil.setBoolean(json, key, true);
        Options.getWrite().invalidate();
    }

}
