/*
 * Captures Map<String, String> as a runtime Type for Gson to deserialize into.
 */
package app.settings;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

public final class MapTypeToken extends TypeToken<Map<String, String>> {

    MapTypeToken() {
    }
}
