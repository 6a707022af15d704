/*
 * Static front for the preference map: getters and putters go straight to prefs, and nothing
 * reaches the disk until save writes the whole map. Booleans are stored as 1 or 0, and market
 * lists as comma-joined text. The moving-average accessors instead read and write the arrays of
 * ChartSettings.peekInstance() and save those options at once. The registry is a separate map of
 * objects, kept by key and never saved.
 */
package app.settings;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import app.params.ParamMap;
import app.view.FileStore;

/**
 * The app's preferences: one ParamMap, kept between runs by save() as options2.dat in the data
 * folder, beside ChartSettings' two options files. Puts take the value first, then the key. Beside
 * it, a registry of objects shared for as long as the app runs.
 */
public class Settings {
    /**
     * init replaces this map, so code that kept the old reference no longer sees what later puts
     * write.
     */
    public static ParamMap prefs = new ParamMap();
    static final Settings instance = new Settings();
    final HashMap<String, Object> registry = new HashMap<String, Object>();

    /**
     * Loads the preferences that the last save() left; call it once Constants has the data folder.
     */
    public static void init(Context context) {
        // Text that ParamMap.parse cannot read leaves the preferences empty, so every getter falls
        // back to its default.
        prefs = ParamMap.parse(FileStore.read(Constants.dataDir, "options2.dat"));
    }

    public static void save() {
        // Nothing is written before Constants.init has set the data folder.
        if (Constants.dataDir != null) {
            FileStore.write(prefs.serialize(), Constants.dataDir, "options2.dat");
        }
    }

    public static Settings getInstance() {
        return instance;
    }

    public static ParamMap getPrefs() {
        return prefs;
    }

    public Object getValue(String key) {
        return registry.get(key);
    }

    public void setValue(Object value, String key) {
        registry.put(key, value);
    }

    public static int getInt(String key, int def) {
        return prefs.getInt(key, def);
    }

    public static void putInt(int value, String key) {
        prefs.put(value, key);
    }

    public static long getLong(String key) {
        return prefs.getLong(key, 0);
    }

    public static void putLong(long value, String key) {
        prefs.put(value, key);
    }

    public static float getFloat(String key, float def) {
        return prefs.getFloat(key, def);
    }

    public static void putFloat(float value, String key) {
        prefs.put(value, key);
    }

    public static boolean getBoolean(String key, boolean def) {
        // Any non-zero stored value reads as true; a missing key gives def through the 1 or 0 it
        // maps to.
        return prefs.getInt(key, def ? 1 : 0) != 0;
    }

    public static void putBoolean(boolean value, String key) {
        prefs.put(value ? 1 : 0, key);
    }

    public static String getString(String key, String def) {
        return prefs.getString(key, def);
    }

    public static void putString(String value, String key) {
        prefs.put(value, key);
    }

    public static void putMap(ParamMap value, String key) {
        prefs.put(value, key);
    }

    /**
     * The idx-th field of text such as "50/50/1.5", split by sepRegex; def when it is missing or no
     * whole number.
     */
    public static int getPartAsInt(int idx, String text, String sepRegex, int def) {
        try {
            // For "50/50/1.5" with "[/]", index 1 gives 50 and index 2 gives def, since 1.5 is not
            // a whole number; an index past the last field also gives def.
            return Integer.parseInt(text.split(sepRegex)[idx].trim());
        } catch (Exception ex) {
            return def;
        }
    }

    public static boolean isDarkTheme() {
        return getBoolean("theme", true);
    }

    /**
     * Works before init, from the screen alone.
     */
    public static boolean isTablet() {
        return Resources.getSystem().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * On a tablet the chart opens in the panel beside the tabs.
     */
    public static boolean isChartEmbedded() {
        return isTablet();
    }

    // The moving averages of the price chart are ChartSettings' bar settings.
    public static int getMaPeriod(int i) {
        return (int) ChartSettings.peekInstance().maPeriods[i];
    }

    public static int getMaColor(int i) {
        return ChartSettings.peekInstance().maColors[i];
    }

    public static boolean isMaEnabled(int i) {
        return ChartSettings.peekInstance().maEnabled[i];
    }

    public static void setMaEnabled(int i, boolean enabled) {
        ChartSettings.peekInstance().maEnabled[i] = enabled;
        // Unlike the preference puts, these changes are written at once by saveOptions, with no
        // save() needed.
        ChartSettings.peekInstance().saveOptions();
    }

    public static void setMaValue(int i, int period) {
        ChartSettings.peekInstance().maPeriods[i] = period;
        ChartSettings.peekInstance().saveOptions();
    }

    public static String getSelectedMarket() {
        return getString("common_market_id", null);
    }

    public static void setSelectedMarket(String market) {
        putString(market, "common_market_id");
    }

    /**
     * The markets ticked in the market picker, or null before it was first shown.
     */
    public static ArrayList<String> getSelectedMarkets() {
        String list = getString("selected_markets", null);
        // An empty stored text, left when the last market was removed, gives an empty list rather
        // than null.
        if (list == null) return null;
        ArrayList<String> markets = new ArrayList<String>();
        if (list.length() > 0) markets.addAll(Arrays.asList(list.split(",")));
        return markets;
    }

    static void setSelectedMarkets(ArrayList<String> markets) {
        // Codes are joined with commas, so a code that contains a comma would read back as two
        // codes.
        putString(android.text.TextUtils.join(",", markets), "selected_markets");
    }

    public static void addSelectedMarket(String market) {
        ArrayList<String> markets = getSelectedMarkets();
        if (markets == null) markets = new ArrayList<String>();
        // A market already in the list is not added twice.
        if (!markets.contains(market)) markets.add(market);
        setSelectedMarkets(markets);
    }

    public static void removeSelectedMarket(String market) {
        ArrayList<String> markets = getSelectedMarkets();
        if (markets == null) markets = new ArrayList<String>();
        markets.remove(market);
        setSelectedMarkets(markets);
    }
}
