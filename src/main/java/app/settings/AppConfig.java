/*
 * Reads config.json from the assets into one JSONObject that every getter reads, and passes itself
 * to a ResultListener after each load. getInstance keeps one shared copy until release; section
 * wraps a sub-object in a separate AppConfig. Server addresses are format strings that are filled
 * with a market code and then passed through resolve.
 */
package app.settings;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import app.params.ParamMap;
import app.view.BinaryReader;
import app.view.FileStore;

import com.welnonex.ResultListener;

/**
 * The app's configuration, shipped as config.json in the assets: the markets, the Forex/Crypto
 * markets, the quote-server keys, the data-server addresses and the market time zone. The setting
 * "server_url", when set, takes the place of the scheme, host and port of every server address.
 */
public class AppConfig {
    static AppConfig instance;
    /**
     * Never null: a missing section is replaced by an empty object, and a failed parse keeps the
     * previous one.
     */
    JSONObject data = new JSONObject();
    /**
     * The raw text of the last successful load; it is null until then, which makes the first load
     * report no change.
     */
    String text;

    AppConfig() {
    }

    AppConfig(JSONObject data) {
        this.data = data == null ? new JSONObject() : data;
    }

    public static AppConfig getInstance() {
        if (instance == null) {
            instance = new AppConfig();
        }
        return instance;
    }

    public static void release() {
        instance = null;
    }

    /**
     * Reads the configuration; true when it differs from what was loaded before.
     */
    boolean load() {
        BinaryReader reader = FileStore.openAsset("config.json");
        if (reader == null) return false;
        String loaded = new String(reader.getBytes(), 0, reader.getLength(), StandardCharsets.UTF_8);
        try {
            // On unreadable text, the previous data and text stay.
            data = new JSONObject(loaded);
        } catch (Exception ex) {
            return false;
        }
        // The comparison is on the raw text, so even a change in whitespace counts as a change.
        boolean changed = text != null && !text.equals(loaded);
        text = loaded;
        return changed;
    }

    /**
     * Loads the configuration and reports back, also when it could not be read.
     */
    public void start(ResultListener listener) {
        load();
        // The result of load is ignored: the listener always gets type 1.
        listener.onResult(1, this);
    }

    /**
     * Reloads the configuration: type 0 when it changed, so that the lists are refreshed, 1 when
     * not.
     */
    public void requestConfig(ResultListener listener) {
        listener.onResult(load() ? 0 : 1, this);
    }

    public AppConfig section(String name) {
        // A fresh AppConfig, not the shared instance; a missing section gives one whose getters
        // all return their defaults.
        return new AppConfig(data.optJSONObject(name));
    }

    /**
     * Null when the list is missing.
     */
    public ArrayList<String> getStringList(String key) {
        JSONArray array = data.optJSONArray(key);
        if (array == null) return null;
        ArrayList<String> list = new ArrayList<String>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.optString(i));
        }
        return list;
    }

    /**
     * The address with its scheme, host and port replaced by the "server_url" setting, when set.
     */
    public String resolve(String url) {
        String server = Settings.getString("server_url", "");
        if (server.length() == 0) return url;
        int pathStart = url.indexOf('/', url.indexOf("//") + 2);
        return server + (pathStart < 0 ? "" : url.substring(pathStart));
    }

    public String getDailyUrl(String market) {
        return resolve(String.format(data.optString("daily_url"), market));
    }

    public String getHalfHourUrl(String market) {
        return resolve(String.format(data.optString("halfhour_url"), market));
    }

    /**
     * The time zone of the markets, such as "America/New_York".
     */
    public String getTimeZone() {
        return data.optString("timezone", null);
    }

    /**
     * Each market as a map with "id", "name" and "intraday" (1 when it has intraday data).
     */
    public ArrayList<ParamMap> getMarkets() {
        ArrayList<ParamMap> markets = new ArrayList<ParamMap>();
        JSONArray array = data.optJSONArray("markets");
        for (int i = 0; array != null && i < array.length(); i++) {
            // Each entry is copied into a new ParamMap through its JSON text, so changes to the
            // result never reach the configuration.
            markets.add(ParamMap.parse(array.optJSONObject(i).toString()));
        }
        return markets;
    }

    ParamMap findEntry(String code) {
        for (ParamMap market : getMarkets()) {
            // Codes match without regard to case, and the first matching entry wins.
            if (market.getString("id", "").equalsIgnoreCase(code)) return market;
        }
        return null;
    }

    public Market findMarket(String code) {
        ParamMap entry = findEntry(code);
        return entry == null ? null : new Market(entry);
    }

    public boolean isAvailable(String market) {
        return market != null && findEntry(market) != null;
    }

    public boolean supportsIntraday(String market) {
        ParamMap entry = market == null ? null : findEntry(market);
        return entry != null && entry.getInt("intraday", 0) == 1;
    }
}
