/*
 * Static getters over org.json that return the caller's default instead of throwing on a missing
 * member.
 */
package app.parse;

import org.json.JSONObject;

/**
 * Reads a member of a JSON object, or the given default when it is missing or of another type.
 */
public class JsonUtil {
    public static String getString(JSONObject json, String key, String def) {
        // The has and isNull checks make a JSON null give def instead of being turned into text.
        return json.has(key) && !json.isNull(key) ? json.optString(key, def) : def;
    }

    public static float getFloat(JSONObject json, String key, float def) {
        return (float) json.optDouble(key, def);
    }

    public static long getLong(JSONObject json, String key, long def) {
        return json.optLong(key, def);
    }

    public static double getDouble(JSONObject json, String key, double def) {
        return json.optDouble(key, def);
    }
}
