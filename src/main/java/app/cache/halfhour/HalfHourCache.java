/*
 * Keeps a per-symbol file of half-hour prices on disk and turns one stock's part of it into chart
 * bars. loadHistorical downloads the file asynchronously, saves it, records the download time in
 * Settings and calls reload. loadCommonData then reads the header and walks every record once,
 * storing each stock's byte offset in its StockEntry. fillSeries uses that offset, or findIndex
 * when none is stored, to seek the one shared reader and append bars to a ShareData. Call
 * setSymbol first, because the file name, the time key and the store all come from the current
 * symbol.
 */
package app.cache.halfhour;

import com.selrivia.MainActivity;

import app.draravik.DraraVik;
import app.draravik.PriceRecord;
import app.model.StockEntry;
import app.settings.AppConfig;
import app.settings.BarRecord;
import app.settings.ChartSettings;
import app.settings.Constants;
import app.settings.Settings;
import app.settings.ShareData;
import app.stock.feed.StatusCallback;
import app.util.DataUtil;
import app.view.BinaryReader;
import app.view.BinaryWriter;
import app.view.FileStore;
import app.view.HttpTask;

public class HalfHourCache 
{   
    
    /**
     * Single instance, created lazily by getInstance.
     */
    static HalfHourCache instance = null;
    /**
     * Replaced every time a HalfHourCache is constructed; fillSeries fills the series passed to
     * it, not this one.
     */
    static ShareData series = null;
    /**
     * Board for the current symbol, looked up in setSymbol; fillSeries returns false while it is
     * null.
     */
    public DraraVik store = null;
    
    /**
     * Whole file contents, kept after loadCommonData. Every lookup rewinds and seeks this one
     * reader, so its position is shared state.
     */
    BinaryReader reader = null;
    /**
     * Scratch space for the 12-byte stored names compared in findIndex, shared by all instances.
     */
    static byte[] symbolBuffer = new byte[12];
    String symbol;
    /**
     * Set once the file has been indexed, so later loadCommonData calls return at once; setSymbol
     * and reload clear it.
     */
    boolean loaded=false;
    /**
     * Taken from the second header int; it bounds the record walks in loadCommonData and
     * findIndex.
     */
    int recordCount;
    int version;

    ChartSettings context = null;

    boolean loading=false;
            
    public HalfHourCache(ChartSettings context) {
       this.context = context;
       series = new ShareData();
       series.allocateLocal(100);
    }
    
    public static HalfHourCache getInstance() {
       if (instance == null) {
           instance = new HalfHourCache (ChartSettings.peekInstance());
       }
        return instance;
    }    

    /**
     * Starts the download and returns 1 at once. The outcome arrives later through callback, so
     * the return value says nothing about success.
     */
    public int loadHistorical(final StatusCallback callback) {
        DataUtil.logTrace("----loading historical");
        String url = AppConfig.getInstance().getHalfHourUrl(symbol);
        loading = true;
        final HttpTask task = new HttpTask(MainActivity.getInstance(), url, 
            new HttpTask.ResponseListener() {
                @Override
                public void onSuccess(HttpTask task, BinaryWriter result)
                {
                    DataUtil.logTrace("----loading historical done");
                    loading = false;
                    if (result == null) return;
                    BinaryReader sourceReader = result.toReader();
                    if (sourceReader != null) {
                        // Deleting first means the write starts from no file rather than over the
                        // previous download.
                        String filename = String.format("%s30m.db",  symbol);
                        FileStore.delete(Constants.dataDir, filename);
                        FileStore.writeBytes(sourceReader.getBytes(), 0, sourceReader.getLength(),Constants.dataDir, filename);
                        // The time is stored only after the file is written, so isExpired measures
                        // from this download. The key must match the one isExpired builds.
                        String timeKey = String.format("kcommon30m_time_%s", symbol);
                        Settings.putLong(System.currentTimeMillis(), timeKey);
                        Settings.save();
                        // Re-indexing is needed because the offsets stored in the entries point
                        // into the old file contents.
                        reload();
                    }
                    callback.onResult(true, null);
                }

                @Override
                public void onFailure(HttpTask task, String errorMsg) 
                {
                    loading = false;
                    callback.onResult(false, errorMsg);
                }       

                @Override
                public void onDownloadProgress(HttpTask task, int progress, int total)
                {                    
                }                
                
            }
        );
        task.executeAsync();
        return 1;
    }
    
    public void setSymbol(String symbol) {
        this.symbol = symbol;
        store = DraraVik.getBoard(symbol);
        loaded = false;
        reader = null;
    }

    /**
     * expires is in seconds, matching delta, which is the millisecond gap divided by 1000. A
     * missing file or a stored time of zero counts as expired. For example, a file saved 3600 s
     * ago is expired for expires 1800 but not for 7200.
     */
    public boolean isExpired(int expires) {
        String filename = String.format("%s30m.db",  symbol);
        if (!FileStore.exists(Constants.dataDir, filename)) {
          return true;
        }        
        String timeKey = String.format("kcommon30m_time_%s", symbol);
        long lastTime = Settings.getLong(timeKey);
        long delta = (System.currentTimeMillis() - lastTime) / 1000;
        return ((delta > expires) || (lastTime == 0));
    }
    
    /**
     * Does nothing after a successful load. When the file is missing, loaded stays false and
     * reader is left as it was, so callers check reader themselves.
     */
    public void loadCommonData() {
        if (loaded) return;
        String filename = String.format("%s30m.db",  symbol);
        BinaryReader src = FileStore.readFile(Constants.dataDir, filename);
        StockEntry entry = null;
        if (src != null) {
            reader = src;
            // first header field is not used
            src.readInt();
            recordCount = src.readInt();
            version = src.readInt();
            loaded = true;
            // Returns to the first record, just past the three-int, 12-byte header.
            reader.rewind();
            reader.skip(12);
            // Clearing every offset first means stocks absent from this file keep 0, which
            // fillSeries treats as not yet located.
            for (StockEntry row : store.getRows()) row.halfHourOffset = 0;
            for (int i=0;i<recordCount;i++) {
                // The leading int is used as the number of bytes to skip after the name and
                // padding to reach the next record.
                int count = reader.readInt();
                String symbol = src.readFixedString(12);
                entry = store.getRow(symbol);
                reader.skipPadding(12);
                // The stored offset is the position just after the name and padding, the same
                // point that findIndex returns.
                entry.halfHourOffset = reader.getPosition();
                reader.skip(count);
            }        
        }
    DataUtil.logTrace("common db loaded OK");
    }
    
    /**
     * Resets series and appends one bar for each non-zero price in its symbol's record. Returns
     * false when there is no store, no loaded file, no entry, no record or no bars.
     */
    public boolean fillSeries(ShareData series) {
        if (store == null) return false;
        loadCommonData();                
        series.resetState();
        if (reader == null) return false;
        StockEntry entry = store.getRow(series.getSymbol());
        if (entry == null) {
            return false;
        }
        int offset = entry.halfHourOffset;
        // Zero or less means not located, so the record is searched by name. A failed search
        // stores -1, which makes this call return false and repeats the search on the next call.
        if (offset <= 0) {
            offset = findIndex(series.getSymbol());
            entry.halfHourOffset = offset;
        }
        if (offset >= 0) {
            BinaryReader src = reader;
            src.rewind();
            src.skip(offset);
            // Twelve bytes between the stored offset and the price count are skipped unread.
            src.skip(12);
            int count = src.readInt();
            int minute = 0;
            int hour = 0;
            for (int i=0;i<count;i++) {
              float price = src.readFloat();
              // a zero price resets the clock to 9:00
              if (price == 0) {
                  minute = 0;
                  hour = 9;
                  continue;
              }
              // Each bar advances 30 minutes. After a reset, the first bar is 9:30 and the second
              // is 10:00, when minute reaches 60 and rolls into the hour.
              minute+=30;
              if (minute == 60) {
                  hour++;
                  minute = 0;
              }
              // i counts zero entries too, so i = 31 gives day 1, slot 1. Day, slot, hour and
              // minute fill the four bytes of the packed time, from high byte to low.
              int dayIndex = i / 30;
              int slotIndex = i % 30;
              int shortDate = dayIndex << 24 | slotIndex << 16 | hour << 8 | minute;
              // All four prices are the same value and the volume is fixed at 1000.
              series.appendBar(price, price, price, price, 1000, shortDate);
            }
            if (series.getCandleCount() == 0) {
                return false;
            }   
            PriceRecord lastRecord = store.getRecord(series.getSymbol());
            int lastIndex = series.getCandleCount() -1;
            // When the live record has volume, the last bar is overwritten with its high price and
            // the series' selected time.
            if ((lastRecord != null) && (lastRecord.getVolume() > 0) &&
                    (series.getCandleCount() > 0)) {
                BarRecord bar = new BarRecord();
                float price = lastRecord.getHighPrice();
                bar.high = price;
                bar.open = price;
                bar.low = price;
                bar.close = price;
                bar.volume = 1000;
                bar.time = series.getSelectedTime();
                series.setBar(lastIndex, bar);
            }                   
            series.setTimeRange(series.getTimeRange());
            return true;
        }   
        return false;
    }

    /**
     * Forces a reread of the file under the instance lock. Any error is swallowed, leaving loaded
     * as loadCommonData set it.
     */
    public void reload()
    {
        synchronized(this) {
            loaded=false;
            try {
                loadCommonData();                
            } 
            catch(Throwable ex) {
            }
        }
    }
    
    /**
     * Searches linearly from the first record for a stored name equal to symbol. Returns the
     * position just past that record's name and padding, matching loadCommonData's offsets, or -1
     * for an empty symbol or no match.
     */
    int findIndex(String symbol) {
        if (symbol.length() == 0) return -1;
        reader.rewind();
        reader.skip(12);
        byte[] nameBytes = symbolBuffer;
        // Converts the symbol with the platform default charset, byte for byte against the stored
        // names.
        byte[] symbolBytes = symbol.getBytes();
        for(int i=0;i<recordCount;i++) {
              int len = reader.readInt();
              reader.readBytes(nameBytes, 0, 12);
              int length;
              // length is capped at 12. A name can only match when the symbol is shorter than 12
              // bytes, because the byte after it must exist and be zero.
              if (symbolBytes.length < 12) {
                 length = symbolBytes.length;
              } else {
                 length = 12;
              }
              // the stored name must end right after the symbol's bytes
              boolean isFound = false;
              if (length < 12 && nameBytes[length] == 0) {
                  isFound = true;
                  for (int b1 = 0; b1 < length; b1++) {
                     if (nameBytes[b1] != symbolBytes[b1]) {
                        isFound = false;
                        break;
                     }
                  }
              }
              reader.skipPadding(12);
              if (isFound) {
                  return reader.getPosition();
              }
              // Skips the rest of a record that did not match, using the length read at its start.
              reader.skip(len);
        }
        return -1;
    }    
    
}
