/*
 * A read-only view of one market entry; a missing id or name reads as the empty string.
 */
package app.settings;

import app.params.ParamMap;

/**
 * One market of the app's configuration: its code and its name.
 */
public class Market {
    final ParamMap entry;

    Market(ParamMap entry) {
        this.entry = entry;
    }

    public String getCode() {
        return entry.getString("id", "");
    }

    public String getName() {
        return entry.getString("name", "");
    }
}
