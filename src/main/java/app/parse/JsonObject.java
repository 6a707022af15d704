/*
 * A thin reader over org.json's JSONObject whose getters fall back to 0 or "" for missing keys;
 * parse is the only member that fails on text that is not a JSON object.
 */
package app.parse;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A JSON object read with org.json; missing numbers read as 0 and missing texts as "".
 */
public class JsonObject {
    final JSONObject json;

    JsonObject(JSONObject json) {
        this.json = json;
    }

    public static JsonObject parse(String text) throws Exception {
        return new JsonObject(new JSONObject(text));
    }

    /**
     * The objects of an array member; empty when there is none.
     */
    public ArrayList<JsonObject> getArray(String key) {
        ArrayList<JsonObject> list = new ArrayList<JsonObject>();
        JSONArray array = json.optJSONArray(key);
        // A missing key, or a value that is not an array, gives no iterations and so an empty
        // list.
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(new JsonObject(array.optJSONObject(i)));
        }
        return list;
    }

    public String getString(String key) {
        return json.optString(key, "");
    }

    public float getFloat(String key) {
        return (float) json.optDouble(key, 0);
    }

    public double getDouble(String key) {
        return json.optDouble(key, 0);
    }
}
