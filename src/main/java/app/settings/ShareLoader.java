/*
 * Loads a per-symbol daily price file, records where each stock's data sits, and decodes records
 * into chart series or caller arrays. loadHistorical downloads and saves the file, stores the time
 * in Settings and calls reload, which refreshes the store cache and re-indexes. loadCommonData
 * walks the records once and stores byte offsets in each StockEntry.recordOffset. readSeries and
 * fillSeries seek the single shared reader to an offset and decode 16-byte records, discarding
 * data whose last date is more than 30 days from today; fillSeries also merges the store's live
 * quote into the last bar. Both decode under the instance lock because they move the same reader.
 */
package app.settings;

import com.selrivia.MainActivity;

import java.util.Vector;

import app.draravik.DraraVik;
import app.draravik.PriceRecord;
import app.model.StockEntry;
import app.stock.feed.StatusCallback;
import app.util.DataUtil;
import app.view.BinaryReader;
import app.view.BinaryWriter;
import app.view.FileStore;
import app.view.HttpTask;

public class ShareLoader 
{   
    
    /**
     * Created lazily and bound to the selected market on first use.
     */
    static ShareLoader instance = null;
    /**
     * Scratch series, replaced by every constructor; hasRecentData fills it.
     */
    static ShareData series = null;
    public DraraVik store = null;
    
    /**
     * Holds the whole file after loadCommonData. Every read rewinds and seeks it, so its position
     * is shared between readSeries and fillSeries.
     */
    BinaryReader reader = null;
    static byte[] symbolBuffer = new byte[12];
    String symbol;
    boolean loaded=false;
    int recordCount;
    int version;
    int bufferSize= 5000;
    ChartSettings context = null;
    int[] volumeBuffer = new int[bufferSize];
    int[] dateBuffer = new int[bufferSize];
    float[] highBuffer = new float[bufferSize];
    float[] lowBuffer = new float[bufferSize];
    float[] openBuffer = new float[bufferSize];
    float[] closeBuffer = new float[bufferSize];
    boolean loading=false;
            
    public ShareLoader(ChartSettings context) {
       this.context = context;
       series = new ShareData();
       series.allocateLocal(100);
    }
    
    public static ShareLoader getInstance() {
       if (instance == null) {
           instance = new ShareLoader (ChartSettings.peekInstance());
           instance.setSymbol(Settings.getSelectedMarket());
       }
        return instance;
    }    
    
    /**
     * True only when loadCommonData found a record for symbol, because it resets every offset to 0
     * before indexing.
     */
    public boolean hasData(String symbol) {
      if (store == null) return false;
      StockEntry entry = store.getRow(symbol);
      return (entry.recordOffset > 0);
    }    
    
    /**
     * Returns 1 at once; success or failure is reported later through callback.
     */
    public int loadHistorical(final StatusCallback callback) {
        DataUtil.logTrace("----loading historical");
        String url = AppConfig.getInstance().getDailyUrl(symbol);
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
                        // The file name and time key differ from the half-hour cache's, so the two
                        // downloads expire independently.
                        String filename = String.format("%s.db",  symbol);
                        FileStore.delete(Constants.dataDir, filename);
                        FileStore.writeBytes(sourceReader.getBytes(), 0, sourceReader.getLength(),Constants.dataDir, filename);
                        String timeKey = String.format("kcommon_time_%s", symbol);
                        Settings.putLong(System.currentTimeMillis(), timeKey);
                        Settings.save();
                        // Besides re-indexing the new file, reload also refreshes the store's
                        // cache.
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
        
    /**
     * Requires setSymbol to have set store.
     */
    public StockEntry getEntry(String symbol) {
        return store.getRow(symbol);
    }
    
    /**
     * Adding to or removing from the returned Vector leaves the store's rows collection unchanged;
     * the entries themselves are shared. It is empty when no store is set.
     */
    public Vector<StockEntry> getEntries() {
        Vector<StockEntry> entries = new Vector<StockEntry>();
        if (store != null) {  
            entries.addAll(store.getRows());
        }
        return entries;
    }
    
    /**
     * Fills the shared static series with at most the last 40 bars and checks that the selected
     * time is within 20 days of today. fillSeries already rejects data more than 30 days old.
     */
    public boolean hasRecentData(String symbol) {
        series.setNames(symbol,null);
        fillSeries(series, 40);
        if (series.getCandleCount() == 0) return false;
        int time = series.getSelectedTime();
        int todayDate = DataUtil.todayPacked(null);
        int deltaDays = DataUtil.daysBetween(todayDate, time);
        return (deltaDays <= 20);
    }
    
    public void setSymbol(String symbol) {
        this.symbol = symbol;
        store = DraraVik.getBoard(symbol);
        loaded = false;
        reader = null;
    }
    
    /**
     * Same rule as the half-hour cache: a missing file, a zero stored time, or more than expires
     * seconds since the last download means expired.
     */
    public boolean isExpired(int expires) {
        String filename = String.format("%s.db",  symbol);
        if (!FileStore.exists(Constants.dataDir, filename)) {
          return true;
        }        
        String timeKey = String.format("kcommon_time_%s", symbol);
        long lastTime = Settings.getLong(timeKey);
        long delta = (System.currentTimeMillis() - lastTime) / 1000;
        return ((delta > expires) || (lastTime == 0));
    }
    
    /**
     * Returns at once once loaded. A missing file leaves loaded false and reader as it was.
     */
    public void loadCommonData() {
        if (loaded) return;
        String filename = String.format("%s.db",  symbol);
        BinaryReader src = FileStore.readFile(Constants.dataDir, filename);
        StockEntry entry = null;
        if (src != null) {
            reader = src;
            // first header field is not used
            src.readInt();
            recordCount = src.readInt();
            version = src.readInt();
            loaded = true;
            reader.rewind();
            reader.skip(12);
            DataUtil.logTrace("------loadCommonData: "+symbol);
            // Stocks absent from the file keep offset 0, which hasData reports as no data.
            for (StockEntry row : store.getRows()) row.recordOffset = 0;
            for (int i=0;i<recordCount;i++) {
                int count = reader.readInt();
                String symbol = src.readFixedString(12);
                entry = store.getRow(symbol);
                reader.skipPadding(12);
                // The offset points just past the name and padding; readers skip 12 more bytes
                // before the record count.
                entry.recordOffset = reader.getPosition();
                reader.skip(count);
            }        
        }
    DataUtil.logTrace("common db loaded OK");
    }
    
    /**
     * Copies at most maxRecords of code's last records into the six arrays, in file order, and
     * returns how many were filled. A maxRecords of zero or less, or one above the smallest array
     * length, is cut to that length. Returns 0 when the stock is unknown, no file is loaded, or
     * the last date is more than 30 days from today, even though the arrays were already written.
     */
    public int readSeries(String code, int maxRecords, float[] high,
            float[] low, float[] open, float[] close, int[] volume, int[] date) {
        synchronized(this) {
            loadCommonData();                    
            StockEntry entry = store.getRow(code);
            if (entry == null || reader == null) {
                return 0;
            }
            int offset = entry.recordOffset;
            // Offsets of zero or less are read from position 0.
            if (offset <= 0) offset = 0;
            if (offset >= 0) {
                BinaryReader src = reader;
                src.rewind();
                src.skip(offset);
                src.skip(12);
                int count = src.readInt();
                int capacity = Math.min(Math.min(Math.min(high.length, low.length),
                        Math.min(open.length, close.length)), Math.min(volume.length, date.length));
                // Example: count 300, maxRecords 100 and arrays of 5000 give limit 100 and skip
                // 200, so only the last 100 records are decoded.
                int limit = maxRecords;
                if ((limit <= 0) || (limit > capacity)) {
                    limit = capacity;
                }
                int skip = 0;
                if (limit < count) {
                    skip = count - limit;
                } 
                int filled = 0;
                for(int i=0;i<count;i++) {
                   if ((skip>0) && (i<skip)) {
                      // Each record is 16 bytes: a float price, three shorts, an int volume and a
                      // short date.
                      src.skip(16);
                      continue;
                   }
                   float price = src.readFloat();
                   // High, low and open are stored as differences from price, in thousandths.
                   // Price 10.5 with a stored -250 gives diffHigh -0.25 and high 10.75.
                   float diffHigh = src.readShort() / 1000f;
                   float diffLow = src.readShort() / 1000f;
                   float diffOpen = src.readShort() / 1000f;
                   int vol = src.readInt();
                   short shortDate = src.readShort();
                   // The short date packs year minus 2000 in bits 9 to 15, month in bits 5 to 8
                   // and day in bits 0 to 4. dayInt repacks them with the year in the upper 16
                   // bits, the month in the next byte and the day in the low byte.
                   int year = 2000 + ((shortDate >> 9) & 0x7f);
                   int month = (shortDate >> 5) & 0xf;
                   int day = shortDate & 0x1f;
                   int dayInt = (year << 16) | (month << 8) | day;
                   
                   high[filled] = price-diffHigh;
                   close[filled] = price;
                   low[filled] = price-diffLow;
                   open[filled] = price-diffOpen;
                   volume[filled] = vol;
                   date[filled] = dayInt;
                   filled++;
                }
                if (filled>0) {
                    int todayDate = DataUtil.todayPacked(null);                    
                    int deltaDays = DataUtil.daysBetween(todayDate, date[filled-1]);
                    if (deltaDays > 30) {
                        return 0;  
                    }
                }
                return filled;
            }
            return 0;
        }
    }    
    
    
    /**
     * Rebuilds series from its symbol's record, keeping only the last ticks records when ticks is
     * positive and smaller than the count, then merges the live quote. Returns false with an empty
     * series when there is no store, file, entry or bar, for a file shorter than 512 bytes, for a
     * count above 512, or when the last date is more than 30 days from today.
     */
    public boolean fillSeries(ShareData series, int ticks)   {
        if (store == null) return false;
        loadCommonData();
        series.resetState();
        StockEntry entry = store.getRow(series.getSymbol());
        if (entry == null || reader == null) {
            return false;
        }   
        // The shared reader is moved only inside the lock; loadCommonData above runs outside it.
        synchronized(this) {
            int offset = entry.recordOffset;
            if (offset <= 0) offset = 0;
            if (offset >= 0) {
                BinaryReader src = reader;
                src.rewind();
                src.skip(offset);
                src.skip(12);
                if (src.getLength() < 512) return false;
                int count = src.readInt();
                if (count > 512) return false;
                int skip = 0;
                if ((ticks>0) && (ticks < count)) {
                    skip = count - ticks;
                } 
                for(int i=0;i<count;i++) {
                   if ((skip>0) && (i<skip)) {
                      src.skip(16);
                      continue;
                   }
                   float price = src.readFloat();
                   float diffHigh = src.readShort() / 1000f;
                   float diffLow = src.readShort() / 1000f;
                   float diffOpen = src.readShort() / 1000f;
                   int vol = src.readInt();
                   short shortDate = src.readShort();
                   int year = 2000 + ((shortDate >> 9) & 0x7f);
                   int month = (shortDate >> 5) & 0xf;
                   int day = shortDate & 0x1f;
                   int dayInt = (year << 16) | (month << 8) | day;
                   series.appendBar(price-diffOpen, price, price-diffHigh, price-diffLow, vol, dayInt);
                }
                if (series.getCandleCount() == 0) {
                    return false;
                }   
                int todayDate = DataUtil.todayPacked(null);
                int deltaDays = DataUtil.daysBetween(todayDate, series.timeAt(series.getCandleCount()-1));
                if (deltaDays > 30) {
                    series.resetState();
                    return false;
                }   
                PriceRecord lastRecord = store.getRecord(series.getSymbol());
                int lastIndex = series.getCandleCount() -1;
                // The live quote is merged only when it has volume and that volume differs from
                // the last bar's, so an unchanged quote leaves the series as read.
                if ((lastRecord != null) && (lastRecord.getVolume() > 0) &&
                        (series.getCandleCount() > 0) &&
                        (lastRecord.getVolume() != series.volumeAt(lastIndex))) {
                   // The getShares value is compared with the last bar's packed time and becomes
                   // the new bar's time. A larger value appends a bar unless matchesLast reports
                   // the same prices; otherwise the last bar is updated in place.
                   if (lastRecord.getShares() > series.timeAt(lastIndex)) {
                       int candleCount = series.getCandleCount()-1;
                       if (!series.matchesLast(lastRecord.getLowPrice(), lastRecord.getHighPrice(),
                              lastRecord.getOpenPrice(), lastRecord.getLastPrice(), candleCount)) {
                           series.appendBar(
                             lastRecord.getLowPrice(), 
                             lastRecord.getHighPrice(),
                             lastRecord.getOpenPrice(),
                             lastRecord.getLastPrice(), 
                             lastRecord.getVolume(), 
                             lastRecord.getShares()
                           );                           
                           // A selection on the previous last bar moves to the appended one, so it
                           // keeps following the end of the series.
                           if (series.selectedIndex == series.getCandleCount()-2) {
                               series.selectedIndex = series.getCandleCount() - 1;
                           }
                       }
                   } else {
                    series.updateBar(lastIndex, 
                        lastRecord.getLowPrice(), 
                        lastRecord.getHighPrice(), 
                        lastRecord.getOpenPrice(),
                        lastRecord.getLastPrice(), 
                        lastRecord.getVolume(), 
                        lastRecord.getShares());
                   }
                }                   
                series.setTimeRange(series.getTimeRange());
                return true;
            }   
            return false;
        }    
    }

    
    /**
     * Refreshes the store's cache, then re-indexes the file under the lock. loaded is set true
     * afterwards even when no file was found, so later loadCommonData calls skip the reread until
     * setSymbol or reload. Any error is swallowed.
     */
    public void reload()
    {
        synchronized(this) {
            try {
                store.loadCache();
                loaded=false;
                loadCommonData();
                loaded=true;
            } 
            catch(Throwable ex) {
            }
        }
    }
    
}
