/*
 * Stores a string-to-string map as one JSON string under the key PSJSON in the preferences named
 * setting, decoding it with Gson on each read and encoding the whole map on each write.
 */
package app.settings;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

public final class SettingStore extends StringPrefs {
    public static final SettingStore instance = new SettingStore();
    
    private SettingStore() {
        super("setting");
    }

    public final Map<String, String> getMap() {
        String json = getString("PSJSON", "");
        Gson gson = (new GsonBuilder()).create();
        Type type = (new MapTypeToken()).getType();
        Map<String, String> map = gson.fromJson(json, type);
        // Gson returns null for the empty default, so a store that was never written yields a new,
        // empty, mutable map.
        if (map == null) {
            map = new LinkedHashMap<>();
        }

        return map;
    }

    public final void setMap(Map<String, String> map) {
        Intrinsics.checkNotNullParameter(map, "map");
        putString("PSJSON", (new GsonBuilder()).create().toJson(map));
    }
}
