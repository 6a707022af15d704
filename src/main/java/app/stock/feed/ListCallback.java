/*
 * Receives search outcomes: a success flag and the matched stock entries.
 */
package app.stock.feed;

import java.util.ArrayList;

import app.model.StockEntry;

public interface ListCallback {
    void onListResult(boolean success, ArrayList<StockEntry> items);
}
