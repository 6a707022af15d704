/*
 * Parsing walks a JSONObject and turns every nested object into a ParamMap, while other values are
 * kept as org.json returns them; toJson walks back the same way. All getters go through number()
 * or the raw value and fall back to the caller's default, so a missing key, a nested map or
 * non-numeric text never throws.
 */
package app.params;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

/**
 * A string-keyed map of numbers, strings and nested maps. Puts take the value first, then the key.
 * Numbers are read back in whatever type the caller asks for, so a value stored as an int can be
 * read as a float or a double and the other way round. serialize and parse turn it into JSON text
 * and back.
 */
public class ParamMap {
    /**
     * Keys are unique; a second put under a key replaces the first value, whatever its type.
     */
    final HashMap<String, Object> values = new HashMap<String, Object>();

    /**
     * Null, empty or unreadable text gives an empty map.
     */
    public static ParamMap parse(String text) {
        ParamMap map = new ParamMap();
        try {
            map.read(new JSONObject(text));
        } catch (Throwable ex) {
        }
        return map;
    }

    void read(JSONObject json) throws Exception {
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = json.get(key);
            if (value instanceof JSONObject) {
                ParamMap map = new ParamMap();
                map.read((JSONObject) value);
                value = map;
            }
            // Arrays and JSON null are stored as the org.json objects themselves; only objects are
            // converted.
            values.put(key, value);
        }
    }

    public String serialize() {
        return toJson().toString();
    }

    JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            for (String key : values.keySet()) {
                Object value = values.get(key);
                // Nested maps are turned back into JSON objects recursively; a put that throws
                // ends the loop, and the keys written until then are returned.
                json.put(key, value instanceof ParamMap ? ((ParamMap) value).toJson() : value);
            }
        } catch (Exception ex) {
        }
        return json;
    }

    public void put(int value, String key) {
        values.put(key, value);
    }

    public void put(float value, String key) {
        values.put(key, value);
    }

    public void put(long value, String key) {
        values.put(key, value);
    }

    public void put(String value, String key) {
        values.put(key, value);
    }

    public void put(ParamMap value, String key) {
        values.put(key, value);
    }

    Number number(String key) {
        Object value = values.get(key);
        if (value instanceof Number) {
            return (Number) value;
        }
        if (value instanceof String) {
            try {
                // Numeric text such as "3.7" is read as a Double, so getInt gives 3 for it.
                return Double.valueOf((String) value);
            } catch (NumberFormatException ex) {
            }
        }
        return null;
    }

    public int getInt(String key, int def) {
        Number n = number(key);
        // intValue truncates: a stored 2.9f reads back as 2.
        return n == null ? def : n.intValue();
    }

    public long getLong(String key, long def) {
        Number n = number(key);
        return n == null ? def : n.longValue();
    }

    public float getFloat(String key, float def) {
        Number n = number(key);
        return n == null ? def : n.floatValue();
    }

    public double getDouble(String key, double def) {
        Number n = number(key);
        return n == null ? def : n.doubleValue();
    }

    public String getString(String key, String def) {
        Object value = values.get(key);
        // Numbers come back as their toString, such as "5" for a stored int 5; a nested map gives
        // def.
        return value == null || value instanceof ParamMap ? def : value.toString();
    }

    /**
     * The stored map itself, so changes made to it are kept; null when the key holds no map.
     */
    public ParamMap getMap(String key) {
        Object value = values.get(key);
        return value instanceof ParamMap ? (ParamMap) value : null;
    }
}
