/*
 * Keeps one symbol's bars in six parallel arrays, of which the first count entries are in use with
 * times ascending, and computes indicators and screener rules from them. Bars arrive through
 * loadFromFile, addBar or appendBar. rebucketByHour, rebucketWeekly and rebucketMonthly join them
 * into longer bars in place. setTimeRange, moveCursor and the appends keep the view window,
 * viewStart to viewEnd, and the cursor selectedIndex inside the series. The compute methods read
 * their periods from ChartSettings.peekInstance() or Settings and use the static work1 to work4
 * and scratch arrays as temporaries, so one computation must finish before another starts, and a
 * helper's output must not be an array it uses as a temporary.
 */
package app.settings;

import app.draravik.DraraVik;
import app.filter.FilterCondition;
import app.params.ParamMap;
import app.draravik.PriceRecord;
import app.util.DataUtil;
import app.view.BinaryReader;
import app.view.BinaryWriter;
import app.view.FileStore;
import app.view.IntList;

/**
 * One share's series of bars, its view window and cursor, and the indicator maths that the charts
 * draw.
 * <p>
 * Bars are given in the order open, close, high, low. A BarRecord holds a bar in that order too:
 * open, then close in high, high in low and low in close, as the charts read it.
 * <p>
 * Periods are counted in minutes: 1 to 240 for intraday bars, 1440 for a day, then a week and a
 * month. The stored history of a symbol is kept per period type: daily, 30-minute or 1-minute
 * bars. A daily bar's time is its packed date (year << 16 | month << 8 | day); an intraday bar's
 * time is packBarKey of its date and its clock.
 * <p>
 * Every compute method writes its results into shared static arrays of maxCandles entries,
 * indexed by bar, which the charts read from viewStart on.
 */
public class ShareData {
    public static final int minutes1 = 1, minutes5 = 5, minutes10 = 10, minutes15 = 15, minutes30 = 30,
            minutes60 = 60, minutes120 = 120, minutes240 = 240;
    /**
     * A weekly period is 10080 minutes and a monthly one 43200; isWeeklyPeriod and isMonthlyPeriod
     * compare periodSetting with these values exactly.
     */
    public static final int defaultPeriodSetting = 1440, PERIOD_WEEKLY = 7 * 1440, PERIOD_MONTHLY = 30 * 1440;
    /**
     * These period types name the history file, so one symbol has up to three files, ending in
     * _1440, _30 and _1.
     */
    public static final int DAILY_PERIOD = defaultPeriodSetting, MIN30_PERIOD = minutes30, MIN1_PERIOD = minutes1;
    /**
     * Time ranges, in bars: a month, three and six months, one, two, five and ten years of days.
     */
    public static final int rangeScaleThreshold = 22, defaultRange = 66, range2x = 132, range3x = 250,
            range4x = 500, range5x = 1250, maxLoadCount = 2500;
    /**
     * Caps both the static output arrays and each series' capacity, since allocateLocal clamps to
     * it, so a valid bar index is always a valid index into the outputs.
     */
    public static final int maxCandles = 5000;

    /**
     * Filled by the compute methods at the same indices as the bars; entries from count onwards
     * keep whatever an earlier computation, or another share, left there.
     */
    public static float[] sma1, sma2, sma3, sma4, sma5, sma4Alt, accumLine, accumSignalA, accumSignalB, atrLine,
            plusDiLine, minusDiLine, adxLine, cciLine, bollingerUpper, bollingerLower, chaikinLine,
            chaikinSignal, mfiLine, mfiLine2, rsiLine, rsiLine2, rocLine, rocLine2, trixLine, trixSignal,
            nviLine, nviSignal, pviLine, pviSignal, pvtLine, pvtSignal, massIndexLine,
            envelopeMid, sarLine, vstopLine, rawStochPercent, smoothedStochK, stochSlowK, stochSlowD, stochK,
            stochD, williamsR, pvoHist, pvoLine, pvoSignalLine, rsLine, rsAverage, macdLine, macdSignal, macdHist,
            obvLine, tenkanLine, kijunLine, spanA, spanB, chikouLine, bankerLine, hotMoneyLine, scratch, scratchB,
            scratchC, scratchD, work1, work2, work3, work4;
    /**
     * True where the trend is rising; filled by parabolicSar and volatilityStop alongside their
     * lines.
     */
    public static boolean[] sarTrend, vstopTrend;

    String symbol = "";
    public String sectorCode = "";
    /**
     * Chooses the history file and whether loadFromFile joins intraday bars, while periodSetting
     * is the period actually shown.
     */
    int periodType = DAILY_PERIOD;
    public int periodSetting = defaultPeriodSetting;
    /**
     * Length of the bar arrays, from 1 to maxCandles.
     */
    int capacity;
    /**
     * The number of bars in use, from 0 to capacity; entries at count and beyond are stale.
     */
    int count;
    float[] open, close, high, low;
    public int[] volumes;
    /**
     * Ascending in use: addBar only appends a time past the last one, and indexOfTime relies on
     * that order.
     */
    int[] times;
    /**
     * Volumes are kept in thousands.
     */
    public int volumeDivisor = 1000;

    /**
     * A viewEnd or selectedIndex of -1 means no view and no cursor; setTimeRange treats a viewEnd
     * outside the bars as the last bar.
     */
    public int viewStart, viewEnd = -1, selectedIndex = -1;
    /**
     * Counted in trading days; the view's width in bars comes from barsInRange.
     */
    int timeRange = defaultRange;
    /**
     * computeStateHash stores its result in cachedHash, and resetFlags bumps timestampOffset.
     */
    public int cachedHash, timestampOffset;
    /**
     * Set by set 1 of computeChaikin, computeMfi, computeRsi and computeRoc; resetFlags clears
     * them all.
     */
    public boolean chaikinComputed, mfiComputed, stochRsiComputed, neverNo;
    public boolean extendedFlag, hasVolumeData;

    public ShareData() {
        allocateBuffers();
        // The static arrays are shared by every instance and made only once; each instance gets
        // its own bar arrays of maxCandles entries.
        allocateLocal(maxCandles);
    }

    static void allocateBuffers() {
        // scratch is assigned last, so a non-null scratch means every array exists; releaseBuffers
        // clears only scratch, which makes the next call allocate all of them again.
        if (scratch != null) return;
        sma1 = new float[maxCandles]; sma2 = new float[maxCandles]; sma3 = new float[maxCandles];
        sma4 = new float[maxCandles]; sma5 = new float[maxCandles]; sma4Alt = new float[maxCandles];
        accumLine = new float[maxCandles]; accumSignalA = new float[maxCandles]; accumSignalB = new float[maxCandles];
        atrLine = new float[maxCandles]; plusDiLine = new float[maxCandles]; minusDiLine = new float[maxCandles];
        adxLine = new float[maxCandles]; cciLine = new float[maxCandles];
        bollingerUpper = new float[maxCandles]; bollingerLower = new float[maxCandles];
        chaikinLine = new float[maxCandles]; chaikinSignal = new float[maxCandles];
        mfiLine = new float[maxCandles]; mfiLine2 = new float[maxCandles];
        rsiLine = new float[maxCandles]; rsiLine2 = new float[maxCandles];
        rocLine = new float[maxCandles]; rocLine2 = new float[maxCandles];
        trixLine = new float[maxCandles]; trixSignal = new float[maxCandles];
        nviLine = new float[maxCandles]; nviSignal = new float[maxCandles];
        pviLine = new float[maxCandles]; pviSignal = new float[maxCandles];
        pvtLine = new float[maxCandles]; pvtSignal = new float[maxCandles];
        massIndexLine = new float[maxCandles]; envelopeMid = new float[maxCandles];
        sarLine = new float[maxCandles]; vstopLine = new float[maxCandles];
        rawStochPercent = new float[maxCandles]; smoothedStochK = new float[maxCandles];
        stochSlowK = new float[maxCandles]; stochSlowD = new float[maxCandles];
        stochK = new float[maxCandles]; stochD = new float[maxCandles]; williamsR = new float[maxCandles];
        pvoHist = new float[maxCandles]; pvoLine = new float[maxCandles]; pvoSignalLine = new float[maxCandles];
        rsLine = new float[maxCandles]; rsAverage = new float[maxCandles];
        macdLine = new float[maxCandles]; macdSignal = new float[maxCandles]; macdHist = new float[maxCandles];
        obvLine = new float[maxCandles]; tenkanLine = new float[maxCandles]; kijunLine = new float[maxCandles];
        spanA = new float[maxCandles]; spanB = new float[maxCandles]; chikouLine = new float[maxCandles];
        bankerLine = new float[maxCandles]; hotMoneyLine = new float[maxCandles];
        scratchB = new float[maxCandles]; scratchC = new float[maxCandles]; scratchD = new float[maxCandles];
        work1 = new float[maxCandles]; work2 = new float[maxCandles]; work3 = new float[maxCandles];
        work4 = new float[maxCandles];
        sarTrend = new boolean[maxCandles]; vstopTrend = new boolean[maxCandles];
        scratch = new float[maxCandles];
    }

    /**
     * Frees the shared arrays; the next ShareData made allocates them again.
     */
    public static void releaseBuffers() {
        scratch = null;
    }

    /**
     * Room for n bars, all dropped.
     */
    public void allocateLocal(int n) {
        // Clamped to the range 1 to maxCandles: 0 gives 1, and 8000 gives 5000.
        capacity = Math.min(Math.max(n, 1), maxCandles);
        open = new float[capacity];
        close = new float[capacity];
        high = new float[capacity];
        low = new float[capacity];
        volumes = new int[capacity];
        times = new int[capacity];
        resetState();
    }

    public void setNames(String symbol, String market) {
        // Null becomes the empty string, so hashing and prefix checks on symbol never see null.
        this.symbol = symbol == null ? "" : symbol;
        this.sectorCode = market == null ? "" : market;
    }

    public String getSymbol() {
        return symbol;
    }

    public String getSectorCode() {
        return sectorCode;
    }

    public boolean isIndexSymbol() {
        return symbol.startsWith("^");
    }

    public void setPeriodType(int type) {
        periodType = type;
    }

    public int getPeriodType() {
        return periodType;
    }

    public void setPeriod(int period) {
        periodSetting = period;
    }

    public boolean isDailyPeriod() {
        return periodSetting == defaultPeriodSetting;
    }

    public boolean isWeeklyPeriod() {
        return periodSetting == PERIOD_WEEKLY;
    }

    public boolean isMonthlyPeriod() {
        return periodSetting == PERIOD_MONTHLY;
    }

    // ===== Bars =====

    public int getCandleCount() {
        return count;
    }

    public void resetState() {
        // Only the counters change; the bar arrays and the computed flags keep their contents.
        count = 0;
        viewStart = 0;
        viewEnd = -1;
        selectedIndex = -1;
    }

    /**
     * Adds a bar at the end; when the series is full the oldest bar is dropped. A cursor and a view
     * on the last bar follow it to the new one.
     */
    public void appendBar(float o, float c, float h, float l, int volume, int time) {
        // Both flags are taken before shift, which moves the cursor and the view back one place.
        // With count equal to a capacity of 5000 and the cursor on 4999, the shift moves the
        // cursor to 4998, the new bar lands in 4999, and the cursor is set back on it.
        boolean followCursor = selectedIndex == count - 1, followView = viewEnd == count - 1;
        if (count == capacity) {
            shift(1);
        }
        // The new bar goes at index count, one past the last, after any shift has made room.
        updateBar(count, o, c, h, l, volume, time);
        count++;
        if (followCursor) selectedIndex = count - 1;
        if (followView) {
            viewEnd = count - 1;
            // The view keeps its width of barsInRange bars and ends on the new bar.
            viewStart = Math.max(0, viewEnd - barsInRange() + 1);
        }
    }

    /**
     * n must lie between 0 and count. Indices that fall below the first bar are clamped: to -1 for
     * the cursor and the view end, and to 0 for the view start.
     */
    void shift(int n) {
        int keep = count - n;
        System.arraycopy(open, n, open, 0, keep);
        System.arraycopy(close, n, close, 0, keep);
        System.arraycopy(high, n, high, 0, keep);
        System.arraycopy(low, n, low, 0, keep);
        System.arraycopy(volumes, n, volumes, 0, keep);
        System.arraycopy(times, n, times, 0, keep);
        count = keep;
        selectedIndex = Math.max(-1, selectedIndex - n);
        viewStart = Math.max(0, viewStart - n);
        viewEnd = Math.max(-1, viewEnd - n);
    }

    /**
     * A downloaded bar: one with the last bar's time replaces it, a newer one is appended and an
     * older one is dropped.
     */
    public void addBar(float o, float c, float h, float l, int volume, int time) {
        // A time older than the last bar, even one that matches an earlier bar, is dropped, which
        // keeps times ascending.
        if (count > 0 && time == times[count - 1]) {
            updateBar(count - 1, o, c, h, l, volume, time);
        } else if (count == 0 || time > times[count - 1]) {
            appendBar(o, c, h, l, volume, time);
        }
    }

    public void updateBar(int i, float o, float c, float h, float l, int volume, int time) {
        open[i] = o;
        close[i] = c;
        high[i] = h;
        low[i] = l;
        volumes[i] = volume;
        times[i] = time;
    }

    public void setBar(int i, BarRecord bar) {
        updateBar(i, bar.open, bar.high, bar.low, bar.close, bar.volume, bar.time);
    }

    /**
     * The chart views read a bar with the close in high, the high in low and the low in close;
     * setBar takes it back the same way.
     */
    public void loadBar(int i, BarRecord bar) {
        bar.open = open[i];
        bar.high = close[i];
        bar.low = high[i];
        bar.close = low[i];
        bar.volume = volumes[i];
        bar.time = times[i];
    }

    /**
     * True when bar i has these prices.
     */
    public boolean matchesLast(float o, float c, float h, float l, int i) {
        // An exact float comparison; an index outside the series gives false instead of failing.
        return i >= 0 && i < count && open[i] == o && close[i] == c && high[i] == h && low[i] == l;
    }

    public float openAt(int i) {
        return open[i];
    }

    public float closeAt(int i) {
        return close[i];
    }

    public float highAt(int i) {
        return high[i];
    }

    public float lowAt(int i) {
        return low[i];
    }

    public int volumeAt(int i) {
        return volumes[i];
    }

    /**
     * -1 reads the last bar; an index outside the series gives 0.
     */
    public int timeAt(int i) {
        // With count 10, i = -1 reads times[9]; with count 0, it gives 0.
        if (i == -1) i = count - 1;
        return i >= 0 && i < count ? times[i] : 0;
    }

    public long lastVolume() {
        return count > 0 ? volumes[count - 1] : 0;
    }

    public int getLastTimeKey() {
        return timeAt(count - 1);
    }

    /**
     * The index of the bar with this time, or -1.
     */
    public int indexOfTime(int time) {
        int lo = 0, hi = count - 1;
        while (lo <= hi) {
            // A binary search over the ascending times. For times 10, 20, 30 and a time of 25, mid
            // 1 moves lo to 2, then mid 2 moves hi to 1, and the loop ends with -1.
            int mid = (lo + hi) >>> 1;
            if (times[mid] < time) lo = mid + 1;
            else if (times[mid] > time) hi = mid - 1;
            else return mid;
        }
        return -1;
    }

    // ===== Bar keys =====

    static final long day2000 = DataUtil.packedDateToDays((2000 << 16) | (1 << 8) | 1);

    /**
     * Packs a packed date and a packed clock (hour << 16 | minute << 8) into one intraday bar time:
     * the day since 2000 above, the hour and minute below, as the 30-minute cache writes them.
     */
    public static int packBarKey(int date, int clock) {
        // days must fit in the upper 16 bits; the hour comes from bits 16 to 23 of the clock and
        // the minute from bits 8 to 15. With days 1, hour 9 and minute 30, the key is 1 << 16 | 9
        // << 8 | 30 = 67870.
        int days = (int) (DataUtil.packedDateToDays(date) - day2000);
        return (days << 16) | (((clock >> 16) & 0xff) << 8) | ((clock >> 8) & 0xff);
    }

    public static int toDate(int key) {
        // The unsigned shift keeps the day count non-negative even when the key's top bit is set.
        return DataUtil.daysToPackedDate(day2000 + (key >>> 16));
    }

    /**
     * The clock of a bar time, as hour << 16 | minute << 8.
     */
    public static int toTime(int key) {
        // For key 67870, the hour byte is 9 and the minute byte 30, giving 9 << 16 | 30 << 8.
        return (((key >> 8) & 0xff) << 16) | ((key & 0xff) << 8);
    }

    // ===== View window and cursor =====

    int barsInRange() {
        // timeRange counts trading days: 66 gives 66 daily bars, 13 weekly ones (66 / 5), and 3
        // monthly ones, which is raised to the minimum of 5.
        int bars = timeRange;
        if (isWeeklyPeriod()) bars /= 5;
        if (isMonthlyPeriod()) bars /= 21;
        return Math.max(bars, 5);
    }

    /**
     * Shows range bars, counted in days for weekly and monthly bars, up to the current end of the
     * view; 0 keeps the current range.
     */
    public void setTimeRange(int range) {
        if (range > 0) timeRange = range;
        // A view end that is unset or past the last bar snaps to the last bar; with no bars, it
        // becomes -1 and viewStart becomes 0.
        if (viewEnd < 0 || viewEnd >= count) viewEnd = count - 1;
        viewStart = Math.max(0, viewEnd - barsInRange() + 1);
        // A cursor outside the new window moves to its end.
        if (selectedIndex > viewEnd || selectedIndex < viewStart) selectedIndex = viewEnd;
    }

    public int getTimeRange() {
        return timeRange;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int i) {
        selectedIndex = i;
    }

    public void selectCursor() {
        selectedIndex = count - 1;
    }

    /**
     * Whether the view can scroll n bars: back for a negative n, forward for a positive one.
     */
    public boolean hasMoreBars(int n) {
        // With count 100, viewStart 10 and viewEnd 75, n = -10 and n = 24 are allowed, but -11 and
        // 25 are not.
        return n < 0 ? viewStart + n >= 0 : viewEnd + n <= count - 1;
    }

    /**
     * Scrolls the view and its cursor by n bars.
     */
    public void moveCursor(int n) {
        if (!hasMoreBars(n)) return;
        viewStart += n;
        viewEnd += n;
        // The cursor moves with the view and is kept inside it.
        selectedIndex = Math.min(Math.max(selectedIndex + n, viewStart), viewEnd);
    }

    public int getSelectedTime() {
        return selectedIndex >= 0 && selectedIndex < count ? times[selectedIndex] : 0;
    }

    public float getCurrentClose() {
        // Needs the cursor on a bar; with selectedIndex -1, the array read throws.
        return close[selectedIndex];
    }

    public float getCurrentHigh() {
        float max = -Float.MAX_VALUE;
        for (int i = viewStart; i <= viewEnd; i++) max = Math.max(max, high[i]);
        // An empty view, with viewEnd below viewStart, gives 0 instead of the starting sentinel.
        return viewEnd < viewStart ? 0 : max;
    }

    public float getCurrentLow() {
        float min = Float.MAX_VALUE;
        for (int i = viewStart; i <= viewEnd; i++) min = Math.min(min, low[i]);
        return viewEnd < viewStart ? 0 : min;
    }

    /**
     * Changes with the bars, the view, the cursor, the period and timestampOffset.
     */
    public int computeStateHash() {
        // Mixes in the last bar's time and close, so a quote that changes the last bar changes the
        // hash even when count stays the same.
        int h = symbol.hashCode();
        h = h * 31 + count;
        h = h * 31 + viewStart;
        h = h * 31 + viewEnd;
        h = h * 31 + selectedIndex;
        h = h * 31 + periodSetting;
        h = h * 31 + timestampOffset;
        if (count > 0) {
            h = h * 31 + times[count - 1];
            h = h * 31 + Float.floatToIntBits(close[count - 1]);
        }
        cachedHash = h;
        return h;
    }

    /**
     * Clears the computed flags and changes the state hash, so every chart recomputes.
     */
    public void resetFlags() {
        chaikinComputed = mfiComputed = stochRsiComputed = neverNo = false;
        // timestampOffset is part of the state hash, so bumping it changes the hash without
        // touching the bars.
        timestampOffset++;
    }

    // ===== Volume =====

    /**
     * The average volume of the last n bars, in thousands.
     */
    public double getAverageVolume(int n) {
        // n is capped at count, so asking for 20 over 5 bars averages those 5; no bars gives 0.
        n = Math.min(n, count);
        if (n <= 0) return 0;
        double sum = 0;
        for (int i = count - n; i < count; i++) sum += volumes[i];
        return sum / n;
    }

    /**
     * The moving average of the volume, over the "vol_sma" setting's period, for bars from to to.
     */
    public void getVolumeAverage(int from, int to) {
        // A missing or zero vol_sma gives period 1, which copies each volume as it is. from is
        // inclusive and to is exclusive.
        int period = Math.max(1, Settings.getInt("vol_sma", 0));
        for (int i = from; i < to && i < count; i++) {
            double sum = 0;
            int start = Math.max(0, i - period + 1);
            // Each average is summed afresh over its window, so the cost grows with the period.
            for (int j = start; j <= i; j++) sum += volumes[j];
            sma4Alt[i] = (float) (sum / (i - start + 1));
        }
    }

    // ===== Periods =====

    /**
     * Joins the intraday bars of each stretch of periodSetting minutes of the clock into one bar.
     */
    public void rebucketByHour() {
        int n = 0;
        for (int i = 0; i < count; i++) {
            // Buckets are counted from midnight: with periodSetting 60, 9:30 is minute 570, in
            // bucket 9, and 10:00 is minute 600, in bucket 10, which starts a new bar.
            int bucket = clockMinutes(times[i]) / periodSetting;
            // Only the last kept bar is compared, and n never passes i, so writing bar n never
            // overwrites a bar not yet read.
            if (n > 0 && bucket == clockMinutes(times[n - 1]) / periodSetting) {
                merge(n - 1, i);
            } else {
                // A new bucket starts a new bar, copied down to index n.
                copyBar(i, n++);
            }
        }
        count = n;
        // setTimeRange(0) keeps the range but refits the view to the shorter series.
        setTimeRange(0);
        selectCursor();
    }

    static int clockMinutes(int key) {
        return ((key >> 8) & 0xff) * 60 + (key & 0xff);
    }

    void copyBar(int from, int to) {
        updateBar(to, open[from], close[from], high[from], low[from], volumes[from], times[from]);
    }

    void merge(int into, int from) {
        // The joined bar keeps its first bar's open and time, and takes the last close, the
        // highest high and the lowest low.
        close[into] = close[from];
        high[into] = Math.max(high[into], high[from]);
        low[into] = Math.min(low[into], low[from]);
        volumes[into] += volumes[from];
    }

    public void rebucketWeekly() {
        // Clearing viewEnd first makes setTimeRange put the view on the last joined bar.
        count = compressBars(low, high, close, open, times, volumes, count);
        viewEnd = -1;
        setTimeRange(0);
        selectCursor();
    }

    public void rebucketMonthly() {
        count = compressByMonth(low, high, close, open, times, volumes, count);
        viewEnd = -1;
        setTimeRange(0);
        selectCursor();
    }

    /**
     * Joins daily bars into weekly ones, in place; returns the new count.
     */
    public static int compressBars(float[] low, float[] high, float[] close, float[] open, int[] times, int[] volume, int n) {
        return compress(low, high, close, open, times, volume, n, false);
    }

    /**
     * Joins daily bars into monthly ones, in place; returns the new count.
     */
    public static int compressByMonth(float[] low, float[] high, float[] close, float[] open, int[] times, int[] volume, int n) {
        return compress(low, high, close, open, times, volume, n, true);
    }

    static int compress(float[] low, float[] high, float[] close, float[] open, int[] times, int[] volume, int n, boolean monthly) {
        // out never passes i, so the arrays can be rewritten in place as they are read.
        int out = 0;
        long lastBucket = Long.MIN_VALUE;
        for (int i = 0; i < n; i++) {
            // weeks run from Monday; 2000-01-03 was a Monday
            long bucket = monthly ? times[i] >> 8 : (DataUtil.packedDateToDays(times[i]) - day2000 + 5) / 7;
            // With d the day count after 2000-01-01, a Saturday, the weekly bucket is (d + 5) / 7.
            // Sunday, January 9 (d = 8) gives 1, like Monday, January 3 (d = 2), while Monday,
            // January 10 (d = 9) gives 2. A monthly bucket is the packed date shifted right by 8,
            // which leaves the year and month.
            if (out > 0 && bucket == lastBucket) {
                int k = out - 1;
                close[k] = close[i];
                high[k] = Math.max(high[k], high[i]);
                low[k] = Math.min(low[k], low[i]);
                volume[k] += volume[i];
                // A joined bar is dated by its last day, unlike in rebucketByHour, and keeps the
                // open of its first day.
                times[k] = times[i];
            } else {
                low[out] = low[i];
                high[out] = high[i];
                close[out] = close[i];
                open[out] = open[i];
                times[out] = times[i];
                volume[out] = volume[i];
                out++;
            }
            lastBucket = bucket;
        }
        return out;
    }

    // ===== Stored history =====

    static String historyFile(String symbol, int periodType) {
        // Symbol ABC with period type 1440 gives ABC_1440.his.
        return String.format("%s_%d.his", symbol, periodType);
    }

    /**
     * Loads the stored history of the symbol's period type, joined into the intraday period chosen,
     * and puts the cursor and the view on the last bar. latestOnly keeps the capacity and so only
     * the newest bars; otherwise the series grows to hold the whole file. False when there is no
     * file.
     */
    public boolean loadFromFile(boolean latestOnly) {
        // The series is emptied first, so a load that stops early leaves no bars.
        resetState();
        BinaryReader reader = FileStore.readFile(Constants.dataDir, historyFile(symbol, periodType));
        if (reader == null) return false;
        // The first int is a format marker, and only 1 is accepted.
        if (reader.readInt() != 1) return false;
        int n = reader.readInt();
        // allocateLocal still clamps to maxCandles, so a file with more bars keeps its newest
        // 5000, because appendBar drops the oldest.
        if (!latestOnly && n > capacity) allocateLocal(n);
        for (int i = 0; i < n; i++) {
            // Java evaluates the arguments left to right, so the reads follow the file's order:
            // open, close, high, low, volume, time.
            appendBar(reader.readFloat(), reader.readFloat(), reader.readFloat(), reader.readFloat(),
                    reader.readInt(), reader.readInt());
        }
        // Only intraday files shown at a period under a day are joined here; weekly and monthly
        // bars come from rebucketWeekly and rebucketMonthly.
        if (periodType != DAILY_PERIOD && periodSetting < DAILY_PERIOD) rebucketByHour();
        viewEnd = -1;
        setTimeRange(0);
        selectCursor();
        return true;
    }

    public void saveToFile() {
        // 8 bytes of header and 24 per bar (four floats and two ints), the layout that
        // loadFromFile reads.
        BinaryWriter writer = new BinaryWriter(8 + count * 24);
        writer.writeInt(1);
        writer.writeInt(count);
        for (int i = 0; i < count; i++) {
            writer.writeFloat(open[i]);
            writer.writeFloat(close[i]);
            writer.writeFloat(high[i]);
            writer.writeFloat(low[i]);
            writer.writeInt(volumes[i]);
            writer.writeInt(times[i]);
        }
        FileStore.writeFile(writer, Constants.dataDir, historyFile(symbol, periodType));
    }

    public static void deleteHistoryFile(String symbol, int periodType) {
        FileStore.delete(Constants.dataDir, historyFile(symbol, periodType));
    }

    public static void deleteHistoryFiles(String symbol) {
        deleteHistoryFile(symbol, DAILY_PERIOD);
        deleteHistoryFile(symbol, MIN30_PERIOD);
        // All three period types are deleted, whichever of them exist.
        deleteHistoryFile(symbol, MIN1_PERIOD);
    }

    /**
     * Today's quote from the price board as the last daily bar: a newer day is appended, the same
     * day replaces the last bar.
     */
    public void appendFromStore() {
        PriceRecord record = DraraVik.findRecord(symbol);
        // Only a daily series takes the quote, and only when the record has a positive volume.
        if (periodType != DAILY_PERIOD || record == null || record.getVolume() <= 0) return;
        int date = record.getShares();
        // A quote dated before the last bar is ignored.
        if (count > 0 && date < times[count - 1]) return;
        addBar(record.getLowPrice(), record.getHighPrice(), record.getOpenPrice(), record.getLastPrice(),
                record.getVolume(), date);
        // setTimeRange(0) refits the window to the series, which may now be one bar longer.
        setTimeRange(0);
    }

    // ===== Averages =====

    /**
     * Simple moving average; the first period - 1 values average the bars there are.
     */
    public static void rollingMean(float[] in, int n, int period, float[] out) {
        period = Math.max(period, 1);
        double sum = 0;
        for (int i = 0; i < n; i++) {
            sum += in[i];
            if (i >= period) sum -= in[i - period];
            // The sum is kept as a double; with period 3, inputs 1, 2, 3, 4 give 1, 1.5, 2, 3.
            out[i] = (float) (sum / Math.min(i + 1, period));
        }
    }

    /**
     * Exponential moving average, starting from the first value.
     */
    public static void smoothedAverage(float[] in, int n, int period, float[] out) {
        float k = 2f / (Math.max(period, 1) + 1);
        for (int i = 0; i < n; i++) {
            // With period 3, k is 0.5, and inputs 2, 4, 6 give 2, 3, 4.5; an n of 0 writes
            // nothing.
            out[i] = i == 0 ? in[0] : out[i - 1] + k * (in[i] - out[i - 1]);
        }
    }

    /**
     * Wilder's smoothing: the mean of the first period values, then a 1/period step.
     */
    static void wilder(float[] in, int n, int period, float[] out) {
        period = Math.max(period, 1);
        double sum = 0;
        for (int i = 0; i < n; i++) {
            if (i < period) {
                // The first period values form a running mean, so early bars average the values
                // there are.
                sum += in[i];
                out[i] = (float) (sum / (i + 1));
            } else {
                // With period 2, inputs 2, 4, 6 give 2, then 3, then 3 + (6 - 3) / 2 = 4.5.
                out[i] = out[i - 1] + (in[i] - out[i - 1]) / period;
            }
        }
    }

    static float highest(float[] a, int from, int to) {
        // A window that reaches before the first bar starts at bar 0; to must be a valid index.
        float max = a[Math.max(from, 0)];
        for (int i = Math.max(from, 0); i <= to; i++) max = Math.max(max, a[i]);
        return max;
    }

    static float lowest(float[] a, int from, int to) {
        float min = a[Math.max(from, 0)];
        for (int i = Math.max(from, 0); i <= to; i++) min = Math.min(min, a[i]);
        return min;
    }

    static ChartSettings cs() {
        return ChartSettings.peekInstance();
    }

    /**
     * The five price averages of the bar settings: an EMA where the bar's interval is 1, else an
     * SMA. A line that is switched off gets -1 in its first entry.
     */
    public void computeMovingAverages() {
        float[][] lines = {sma1, sma2, sma3, sma4, sma5};
        for (int i = 0; i < lines.length; i++) {
            if (!Settings.isMaEnabled(i)) {
                // Only index 0 is overwritten, as the switched-off marker; the rest of the line
                // keeps its earlier values.
                lines[i][0] = -1;
            } else if (cs().maTypes[i] == 1) {
                smoothedAverage(close, count, Settings.getMaPeriod(i), lines[i]);
            } else {
                rollingMean(close, count, Settings.getMaPeriod(i), lines[i]);
            }
        }
    }

    // ===== Oscillators =====

    static void rsi(float[] c, int n, int period, float[] out) {
        for (int i = 0; i < n; i++) {
            float d = i == 0 ? 0 : c[i] - c[i - 1];
            // The first bar counts as no change. Gains go to work1 and losses to work2, then their
            // Wilder averages go to work3 and work4, so the output must not be one of those
            // arrays.
            work1[i] = Math.max(d, 0);
            work2[i] = Math.max(-d, 0);
        }
        wilder(work1, n, period, work3);
        wilder(work2, n, period, work4);
        for (int i = 0; i < n; i++) {
            float gain = work3[i], loss = work4[i];
            // An average gain of 2 against an average loss of 1 gives 66.7; no movement at all
            // gives 50.
            out[i] = gain + loss == 0 ? 50 : 100 * gain / (gain + loss);
        }
    }

    /**
     * RSI of the first (0) or second (1) period: into rsiLine or rsiLine2.
     */
    public void computeRsi(int set) {
        // set must be 0 or 1: it picks both the period from rsiPeriods and the output line.
        rsi(close, count, (int) cs().rsiPeriods[set], set == 0 ? rsiLine : rsiLine2);
        if (set == 1) stochRsiComputed = true;
    }

    static void mfi(float[] h, float[] l, float[] c, int[] v, int n, int period, float[] out) {
        for (int i = 0; i < n; i++) {
            float tp = (h[i] + l[i] + c[i]) / 3;
            float prev = i == 0 ? tp : (h[i - 1] + l[i - 1] + c[i - 1]) / 3;
            // Typical price times volume counts as positive flow on a rise and negative flow on a
            // fall; an unchanged typical price, as on the first bar, counts as neither.
            work1[i] = tp > prev ? tp * v[i] : 0;
            work2[i] = tp < prev ? tp * v[i] : 0;
        }
        double pos = 0, neg = 0;
        for (int i = 0; i < n; i++) {
            pos += work1[i];
            neg += work2[i];
            if (i >= period) {
                pos -= work1[i - period];
                neg -= work2[i - period];
            }
            // Running sums over the last period bars; no flow in the window gives 50.
            out[i] = pos + neg <= 0 ? 50 : (float) (100 * pos / (pos + neg));
        }
    }

    /**
     * Money Flow Index of the first (0) or second (1) period: into mfiLine or mfiLine2.
     */
    public void computeMfi(int set) {
        mfi(high, low, close, volumes, count, (int) cs().mfiPeriods[set], set == 0 ? mfiLine : mfiLine2);
        if (set == 1) mfiComputed = true;
    }

    static void roc(float[] c, int n, int period, float[] out) {
        for (int i = 0; i < n; i++) {
            int j = i - Math.max(period, 1);
            // A period below 1 acts as 1; bars before the first period, and a zero base, give 0.
            // Closes of 50 and then 55 give 10.
            out[i] = j < 0 || c[j] == 0 ? 0 : 100 * (c[i] - c[j]) / c[j];
        }
    }

    /**
     * Rate of change, in percent, of the first (0) or second (1) period: into rocLine or rocLine2.
     */
    public void computeRoc(int set) {
        roc(close, count, (int) cs().rocPeriods[set], set == 0 ? rocLine : rocLine2);
        if (set == 1) neverNo = true;
    }

    static void stochastic(float[] h, float[] l, float[] c, int n, int period, float[] out) {
        for (int i = 0; i < n; i++) {
            float hh = highest(h, i - period + 1, i), ll = lowest(l, i - period + 1, i);
            // A highest high of 12, lowest low of 8 and close of 11 give 75; a flat window gives
            // 50.
            out[i] = hh == ll ? 50 : 100 * (c[i] - ll) / (hh - ll);
        }
    }

    /**
     * Fast stochastic: %K and its SMA %D.
     */
    public void computeStochastic() {
        stochastic(high, low, close, count, (int) cs().fastStochK, rawStochPercent);
        // %D is an SMA of %K over fastStochD bars, written into smoothedStochK.
        rollingMean(rawStochPercent, count, (int) cs().fastStochD, smoothedStochK);
    }

    /**
     * Full stochastic: %K smoothed by an SMA, and its SMA %D.
     */
    public void computeStochSlow() {
        stochastic(high, low, close, count, (int) cs().fullStochK, scratch);
        // The raw %K is built in scratch before it is smoothed into stochSlowK.
        rollingMean(scratch, count, (int) cs().fullStochSmooth, stochSlowK);
        rollingMean(stochSlowK, count, (int) cs().fullStochD, stochSlowD);
    }

    /**
     * Stochastic RSI, 0 to 1, with the RSI, stochastic, %K and %D periods packed a byte each in the
     * "stochrsi_param" setting.
     */
    public void computeStochRsi() {
        int p = Settings.getInt("stochrsi_param", DataUtil.packBytes(14, 14, 3, 3));
        // Byte 3 of the packed setting is the RSI period, byte 2 the stochastic window, byte 1 the
        // %K SMA and byte 0 the %D SMA.
        int period = DataUtil.getByteAt(p, 2);
        rsi(close, count, DataUtil.getByteAt(p, 3), scratch);
        for (int i = 0; i < count; i++) {
            float hh = highest(scratch, i - period + 1, i), ll = lowest(scratch, i - period + 1, i);
            // The RSI is rescaled to 0..1 within its own window; a flat RSI gives 0.5.
            scratchB[i] = hh == ll ? 0.5f : (scratch[i] - ll) / (hh - ll);
        }
        rollingMean(scratchB, count, DataUtil.getByteAt(p, 1), stochK);
        rollingMean(stochK, count, DataUtil.getByteAt(p, 0), stochD);
    }

    public void computeWilliamsR() {
        int period = (int) cs().williamsPeriod;
        for (int i = 0; i < count; i++) {
            float hh = highest(high, i - period + 1, i), ll = lowest(low, i - period + 1, i);
            // The result runs from -100 to 0: a highest high of 12, lowest low of 8 and close of
            // 11 give -25, and a flat window gives -50.
            williamsR[i] = hh == ll ? -50 : -100 * (hh - close[i]) / (hh - ll);
        }
    }

    static void trueRange(float[] h, float[] l, float[] c, int n, float[] out) {
        for (int i = 0; i < n; i++) {
            // The first bar has no earlier close, so its range is its high less its low.
            out[i] = i == 0 ? h[i] - l[i]
                    : Math.max(h[i] - l[i], Math.max(Math.abs(h[i] - c[i - 1]), Math.abs(l[i] - c[i - 1])));
        }
    }

    static void atr(float[] h, float[] l, float[] c, int n, int period, float[] out) {
        trueRange(h, l, c, n, work1);
        wilder(work1, n, period, out);
    }

    /**
     * Average True Range into atrLine.
     */
    public void computeAtr() {
        atr(high, low, close, count, cs().atrPeriod, atrLine);
    }

    static void adx(float[] h, float[] l, float[] c, int n, int dmiPeriod, int adxPeriod, float[] plusDi, float[] minusDi, float[] adx) {
        trueRange(h, l, c, n, work1);
        for (int i = 0; i < n; i++) {
            // Only the larger of the up and down moves counts, and only when it is positive: up 2
            // and down 1 give a +DM of 2 and a -DM of 0.
            float up = i == 0 ? 0 : h[i] - h[i - 1], down = i == 0 ? 0 : l[i - 1] - l[i];
            work2[i] = up > down && up > 0 ? up : 0;
            work3[i] = down > up && down > 0 ? down : 0;
        }
        // The smoothed true range goes to work4 before work1 is reused below for DX, so this order
        // must stay.
        wilder(work1, n, dmiPeriod, work4);
        wilder(work2, n, dmiPeriod, plusDi);
        wilder(work3, n, dmiPeriod, minusDi);
        for (int i = 0; i < n; i++) {
            plusDi[i] = work4[i] == 0 ? 0 : 100 * plusDi[i] / work4[i];
            minusDi[i] = work4[i] == 0 ? 0 : 100 * minusDi[i] / work4[i];
            float sum = plusDi[i] + minusDi[i];
            // DX: with +DI 30 and -DI 10, it is 100 * 20 / 40 = 50, which is then smoothed over
            // adxPeriod.
            work1[i] = sum == 0 ? 0 : 100 * Math.abs(plusDi[i] - minusDi[i]) / sum;
        }
        wilder(work1, n, adxPeriod, adx);
    }

    /**
     * ADX with +DI and -DI: into adxLine, plusDiLine and minusDiLine.
     */
    public void computeAdx() {
        adx(high, low, close, count, (int) cs().dmiPeriod, (int) cs().adxPeriod, plusDiLine, minusDiLine, adxLine);
    }

    static void cci(float[] h, float[] l, float[] c, int n, int period, float factor, float[] out) {
        for (int i = 0; i < n; i++) work1[i] = (h[i] + l[i] + c[i]) / 3;
        rollingMean(work1, n, period, work2);
        for (int i = 0; i < n; i++) {
            int start = Math.max(0, i - period + 1);
            float dev = 0;
            // The mean deviation is taken around the current mean over the same window; a window
            // with no deviation gives 0.
            for (int j = start; j <= i; j++) dev += Math.abs(work1[j] - work2[i]);
            dev /= i - start + 1;
            out[i] = dev == 0 ? 0 : (work1[i] - work2[i]) / (factor * dev);
        }
    }

    /**
     * Commodity Channel Index into cciLine; the argument is not read.
     */
    public void computeCci(float[] unused) {
        cci(high, low, close, count, (int) cs().cciPeriod, cs().cciConstant, cciLine);
    }

    static void macd(float[] in, int n, int fast, int slow, int signal, float[] line, float[] sig, float[] hist) {
        smoothedAverage(in, n, fast, work1);
        smoothedAverage(in, n, slow, work2);
        for (int i = 0; i < n; i++) line[i] = work1[i] - work2[i];
        smoothedAverage(line, n, signal, sig);
        for (int i = 0; i < n; i++) hist[i] = line[i] - sig[i];
    }

    /**
     * MACD of the closes: into macdLine, macdSignal and macdHist.
     */
    public void computeMacd(int fast, int slow, int signal) {
        macd(close, count, fast, slow, signal, macdLine, macdSignal, macdHist);
    }

    /**
     * Percentage Volume Oscillator: into pvoLine, pvoSignalLine and pvoHist.
     */
    public void computeVolumeOscillator(int signal, int fast, int slow) {
        for (int i = 0; i < count; i++) scratch[i] = volumes[i];
        smoothedAverage(scratch, count, fast, work3);
        smoothedAverage(scratch, count, slow, work4);
        // Volumes are first copied into scratch as floats; a slow average of 0 gives 0, and a fast
        // average of 110 against a slow one of 100 gives 10.
        for (int i = 0; i < count; i++) pvoLine[i] = work4[i] == 0 ? 0 : 100 * (work3[i] - work4[i]) / work4[i];
        smoothedAverage(pvoLine, count, signal, pvoSignalLine);
        for (int i = 0; i < count; i++) pvoHist[i] = pvoLine[i] - pvoSignalLine[i];
    }

    static void awesome(float[] h, float[] l, int n, int p1, int p2, float[] out) {
        // The median price goes to work3, and its two SMAs go to work1 and work2.
        for (int i = 0; i < n; i++) work3[i] = (h[i] + l[i]) / 2;
        rollingMean(work3, n, p1, work1);
        rollingMean(work3, n, p2, work2);
        for (int i = 0; i < n; i++) out[i] = work1[i] - work2[i];
    }

    /**
     * Bill Williams' Awesome Oscillator: the SMA of the median price over p1 less that over p2.
     */
    public void computeAwesome(int p1, int p2, float[] out) {
        awesome(high, low, count, p1, p2, out);
    }

    /**
     * Bill Williams' Accelerator Oscillator: the Awesome Oscillator less its SMA over p3.
     */
    public void computeAccelerator(int p1, int p2, int p3, float[] out) {
        // awesome fills work1 to work3 itself, so its result is put in work4 and its SMA in work3
        // afterwards.
        awesome(high, low, count, p1, p2, work4);
        rollingMean(work4, count, p3, work3);
        for (int i = 0; i < count; i++) out[i] = work4[i] - work3[i];
    }

    static float moneyFlowMultiplier(float h, float l, float c) {
        // 1 with the close at the high and -1 at the low: a high of 10, low of 8 and close of 9.5
        // give (1.5 - 0.5) / 2 = 0.5; a flat bar gives 0.
        return h == l ? 0 : ((c - l) - (h - c)) / (h - l);
    }

    /**
     * Chaikin Money Flow over period bars.
     */
    public void computeCmf(int period, float[] out) {
        double flow = 0, vol = 0;
        for (int i = 0; i < count; i++) {
            // work1 keeps each bar's flow so that the value leaving the window can be subtracted.
            work1[i] = moneyFlowMultiplier(high[i], low[i], close[i]) * volumes[i];
            flow += work1[i];
            vol += volumes[i];
            if (i >= period) {
                flow -= work1[i - period];
                vol -= volumes[i - period];
            }
            // Money flow and volume are summed over the last period bars; no volume gives 0.
            out[i] = vol <= 0 ? 0 : (float) (flow / vol);
        }
    }

    static void adl(float[] h, float[] l, float[] c, int[] v, int n, float[] out) {
        for (int i = 0; i < n; i++) {
            // A running total from 0, adding each bar's volume weighted by its multiplier.
            out[i] = (i == 0 ? 0 : out[i - 1]) + moneyFlowMultiplier(h[i], l[i], c[i]) * v[i];
        }
    }

    /**
     * Accumulation/Distribution line and its two EMAs.
     */
    public void computeAccumulation() {
        adl(high, low, close, volumes, count, accumLine);
        smoothedAverage(accumLine, count, (int) cs().adlEmas[0], accumSignalA);
        smoothedAverage(accumLine, count, (int) cs().adlEmas[1], accumSignalB);
    }

    /**
     * Chaikin Oscillator, the fast less the slow EMA of the A/D line, of the first (0) or second
     * (1) pair of periods: into chaikinLine or chaikinSignal.
     */
    public void computeChaikin(int set) {
        // The A/D line is built in scratch here, leaving accumLine as computeAccumulation left it.
        adl(high, low, close, volumes, count, scratch);
        smoothedAverage(scratch, count, (int) cs().chaikinEma1[set], work3);
        smoothedAverage(scratch, count, (int) cs().chaikinEma2[set], work4);
        float[] out = set == 0 ? chaikinLine : chaikinSignal;
        for (int i = 0; i < count; i++) out[i] = work3[i] - work4[i];
        if (set == 1) chaikinComputed = true;
    }

    static void obv(float[] c, int[] v, int n, float[] out) {
        for (int i = 0; i < n; i++) {
            float prev = i == 0 ? 0 : out[i - 1];
            // Starts at 0; an unchanged close carries the total over.
            out[i] = i == 0 ? 0 : c[i] > c[i - 1] ? prev + v[i] : c[i] < c[i - 1] ? prev - v[i] : prev;
        }
    }

    /**
     * On Balance Volume into obvLine.
     */
    public void computeObv() {
        obv(close, volumes, count, obvLine);
    }

    /**
     * Positive Volume Index, from 1000, and its EMA: into pviLine and pviSignal.
     */
    public void computePvi() {
        volumeIndex(true, pviLine);
        smoothedAverage(pviLine, count, (int) cs().pviEma, pviSignal);
    }

    /**
     * Negative Volume Index, from 1000, and its EMA: into nviLine and nviSignal.
     */
    public void computeNvi() {
        volumeIndex(false, nviLine);
        smoothedAverage(nviLine, count, (int) cs().nviEma, nviSignal);
    }

    void volumeIndex(boolean positive, float[] out) {
        for (int i = 0; i < count; i++) {
            if (i == 0) {
                out[i] = 1000;
            } else if (positive ? volumes[i] > volumes[i - 1] : volumes[i] < volumes[i - 1]) {
                // From 1000, a close that goes from 50 to 55 on a qualifying bar gives 1100; a
                // zero previous close keeps the index as it was.
                out[i] = close[i - 1] == 0 ? out[i - 1] : out[i - 1] * close[i] / close[i - 1];
            } else {
                out[i] = out[i - 1];
            }
        }
    }

    /**
     * Price Volume Trend and its EMA: into pvtLine and pvtSignal.
     */
    public void computePriceVolumeTrend() {
        for (int i = 0; i < count; i++) {
            // Each bar adds its volume times the fractional change of the close; a zero previous
            // close restarts the line from 0.
            pvtLine[i] = i == 0 || close[i - 1] == 0 ? 0
                    : pvtLine[i - 1] + volumes[i] * (close[i] - close[i - 1]) / close[i - 1];
        }
        smoothedAverage(pvtLine, count, (int) cs().pvtEma, pvtSignal);
    }

    /**
     * TRIX, the percent change of a triple EMA, and its signal EMA: into trixLine and trixSignal.
     */
    public void computeTrix() {
        int period = (int) cs().trixPeriods[0];
        // Three EMAs of the same period are chained through work1, work2 and work3.
        smoothedAverage(close, count, period, work1);
        smoothedAverage(work1, count, period, work2);
        smoothedAverage(work2, count, period, work3);
        for (int i = 0; i < count; i++) {
            // The percent change of the third EMA from one bar to the next; a zero previous value
            // gives 0.
            trixLine[i] = i == 0 || work3[i - 1] == 0 ? 0 : 100 * (work3[i] - work3[i - 1]) / work3[i - 1];
        }
        smoothedAverage(trixLine, count, (int) cs().trixPeriods[1], trixSignal);
    }

    /**
     * Mass Index: the sum over the second period of the ratio of the single to the double EMA, over
     * the first period, of the high-low range.
     */
    public void computeMassIndex() {
        for (int i = 0; i < count; i++) scratch[i] = high[i] - low[i];
        smoothedAverage(scratch, count, cs().massIndexDiffPeriod, work3);
        smoothedAverage(work3, count, cs().massIndexDiffPeriod, work4);
        int sum = cs().massIndexSumPeriod;
        double total = 0;
        for (int i = 0; i < count; i++) {
            // A zero double EMA counts as a ratio of 1. total keeps a running sum of the last sum
            // ratios, so the first bars sum fewer.
            scratch[i] = work4[i] == 0 ? 1 : work3[i] / work4[i];
            total += scratch[i];
            if (i >= sum) total -= scratch[i - sum];
            massIndexLine[i] = (float) total;
        }
    }

    // ===== Bands and trends =====

    static void bollinger(float[] c, int n, int period, float deviation, float[] mid, float[] upper, float[] lower) {
        rollingMean(c, n, period, mid);
        for (int i = 0; i < n; i++) {
            int start = Math.max(0, i - period + 1);
            double var = 0;
            // A population deviation about the current mean: closes of 1, 2, 3 with period 3 give
            // a mean of 2 and a deviation of 0.816, so a multiplier of 2 puts the bands at 0.37
            // and 3.63.
            for (int j = start; j <= i; j++) var += (c[j] - mid[i]) * (c[j] - mid[i]);
            float sd = (float) Math.sqrt(var / (i - start + 1));
            upper[i] = mid[i] + deviation * sd;
            lower[i] = mid[i] - deviation * sd;
        }
    }

    /**
     * Bollinger bands into bollingerUpper and bollingerLower.
     */
    public void computeBollinger() {
        bollinger(close, count, (int) cs().bollingerPeriod, cs().bollingerDeviation, scratch, bollingerUpper, bollingerLower);
    }

    /**
     * The SMA that the moving-average envelopes are drawn around, into envelopeMid.
     */
    public void computeEnvelopes() {
        rollingMean(close, count, (int) cs().envelopePeriod, envelopeMid);
    }

    static void parabolicSar(float[] h, float[] l, int n, float step, float max, float[] sar, boolean[] up) {
        // With no bars, nothing is written.
        if (n == 0) return;
        boolean rising = true;
        float af = step, ep = h[0];
        // The series starts rising, with the SAR on the first low and the extreme at the first
        // high.
        sar[0] = l[0];
        up[0] = true;
        for (int i = 1; i < n; i++) {
            float s = sar[i - 1] + af * (ep - sar[i - 1]);
            if (rising) {
                // While rising, the SAR may not go above either of the last two lows; while
                // falling, it may not go below either of the last two highs.
                s = Math.min(s, Math.min(l[i - 1], l[Math.max(i - 2, 0)]));
                if (l[i] < s) {
                    rising = false;
                    // A break reverses the trend: the SAR jumps to the old extreme, and the
                    // acceleration starts over at step.
                    s = ep;
                    ep = l[i];
                    af = step;
                } else if (h[i] > ep) {
                    ep = h[i];
                    // Each new extreme raises the factor by step, up to max: with 0.02 and 0.2, it
                    // climbs 0.02, 0.04 and so on, then stays at 0.2.
                    af = Math.min(af + step, max);
                }
            } else {
                s = Math.max(s, Math.max(h[i - 1], h[Math.max(i - 2, 0)]));
                if (h[i] > s) {
                    rising = true;
                    s = ep;
                    ep = h[i];
                    af = step;
                } else if (l[i] < ep) {
                    ep = l[i];
                    af = Math.min(af + step, max);
                }
            }
            sar[i] = s;
            up[i] = rising;
        }
    }

    /**
     * Parabolic SAR, with true where the trend is up: into sarLine and sarTrend.
     */
    public void computeSar() {
        parabolicSar(high, low, count, cs().sarStep, cs().sarMaxStep, sarLine, sarTrend);
    }

    static void volatilityStop(float[] h, float[] l, float[] c, int n, int period, float factor, float[] stop, boolean[] up) {
        // The ATR ends up in work2, after atr has used work1 for the true range.
        atr(h, l, c, n, period, work2);
        boolean rising = true;
        float extreme = c.length > 0 && n > 0 ? c[0] : 0;
        for (int i = 0; i < n; i++) {
            extreme = rising ? Math.max(extreme, c[i]) : Math.min(extreme, c[i]);
            float s = rising ? extreme - factor * work2[i] : extreme + factor * work2[i];
            // While the trend holds, the stop only moves with it: up when rising and down when
            // falling.
            if (i > 0 && up[i - 1] == rising) s = rising ? Math.max(s, stop[i - 1]) : Math.min(s, stop[i - 1]);
            if (rising ? c[i] < s : c[i] > s) {
                rising = !rising;
                extreme = c[i];
                // A close through the stop flips the trend and restarts both the extreme and the
                // stop from that close.
                s = rising ? extreme - factor * work2[i] : extreme + factor * work2[i];
            }
            stop[i] = s;
            up[i] = rising;
        }
    }

    /**
     * Volatility stop over the ATR of vstopPeriod bars times vstopMultiplier: into vstopLine and
     * vstopTrend.
     */
    public void computeVolatilityStop() {
        volatilityStop(high, low, close, count, (int) cs().vstopPeriod, cs().vstopMultiplier, vstopLine, vstopTrend);
    }

    /**
     * The bars where the price turns by at least percent: highs and lows, or closes when useClose.
     */
    public IntList computeZigZag(float percent, boolean useClose) {
        IntList points = new IntList(16);
        if (count == 0) return points;
        float[] hi = useClose ? close : high, lo = useClose ? close : low;
        // trend 0 is undecided, 1 rising and -1 falling; the first turn is measured from bar 0.
        // With percent 5 and bar 0 at 100, a low at or below 95 starts a fall, and a high at or
        // above 105 starts a rise.
        float up = 1 + percent / 100, down = 1 - percent / 100;
        int trend = 0, extreme = 0;
        points.add(0);
        for (int i = 1; i < count; i++) {
            // Within a trend, a new extreme in its direction moves the pending turning point
            // forward.
            if (trend >= 0 && hi[i] >= hi[extreme] && trend == 1) {
                extreme = i;
            } else if (trend <= 0 && lo[i] <= lo[extreme] && trend == -1) {
                extreme = i;
            } else if (trend != -1 && lo[i] <= (trend == 0 ? hi[0] : hi[extreme]) * down) {
                // A reversal confirms the previous extreme as a point and starts the opposite
                // trend from bar i.
                if (trend == 1) points.add(extreme);
                trend = -1;
                extreme = i;
            } else if (trend != 1 && hi[i] >= (trend == 0 ? lo[0] : lo[extreme]) * up) {
                if (trend == -1) points.add(extreme);
                trend = 1;
                extreme = i;
            }
        }
        // The last extreme is added as the unconfirmed end of the line.
        if (extreme > 0) points.add(extreme);
        return points;
    }

    /**
     * Aroon up, down and oscillator over period bars.
     */
    public void computeAroon(float[] up, float[] down, float[] osc, int period) {
        period = Math.max(period, 1);
        for (int i = 0; i < count; i++) {
            // The window holds period + 1 bars, and ties go to the newest bar: with period 25, a
            // high on the current bar gives 100, and one 25 bars back gives 0.
            int start = Math.max(0, i - period), hi = start, lo = start;
            for (int j = start; j <= i; j++) {
                if (high[j] >= high[hi]) hi = j;
                if (low[j] <= low[lo]) lo = j;
            }
            up[i] = 100f * (period - (i - hi)) / period;
            down[i] = 100f * (period - (i - lo)) / period;
            osc[i] = up[i] - down[i];
        }
    }

    /**
     * The change in percent of the price over period bars, and of the volume against its average
     * over period bars.
     */
    public void computeVolumeRatio(int period, float[] volumeOut, float[] priceOut) {
        // priceOut gets the percent change of the close over period bars, as computeRoc does.
        roc(close, count, period, priceOut);
        for (int i = 0; i < count; i++) scratch[i] = volumes[i];
        rollingMean(scratch, count, period, work3);
        // The volume average includes the current bar; a zero average gives 0.
        for (int i = 0; i < count; i++) volumeOut[i] = work3[i] == 0 ? 0 : 100 * (scratch[i] - work3[i]) / work3[i];
    }

    /**
     * Relative strength against an index whose last n closes end on the same day as this share:
     * 100 at the first common bar, and its SMA over avgLength bars.
     */
    public void computeRelativeStrength(float[] index, int n, int avgLength) {
        float base = 0;
        for (int i = 0; i < count; i++) {
            // The two series are aligned at their ends, so the last bar pairs with index[n - 1].
            // Bars with no index close give a ratio of 0 and show 100 until the first real ratio
            // becomes the base.
            int j = n - (count - i);
            float ratio = j >= 0 && index[j] > 0 ? close[i] / index[j] : 0;
            if (base == 0) base = ratio;
            rsLine[i] = base == 0 ? 100 : 100 * ratio / base;
        }
        rollingMean(rsLine, count, avgLength, rsAverage);
    }

    /**
     * Ichimoku: conversion and base lines, the two cloud spans shifted kijun bars ahead, and the
     * close shifted kijun bars back.
     */
    public void computeIchimoku(int tenkan, int kijun, int senkou) {
        for (int i = 0; i < count; i++) {
            // Each line is the midpoint of the highest high and the lowest low over its window,
            // with the window shortened at the start of the series.
            tenkanLine[i] = (highest(high, i - tenkan + 1, i) + lowest(low, i - tenkan + 1, i)) / 2;
            kijunLine[i] = (highest(high, i - kijun + 1, i) + lowest(low, i - kijun + 1, i)) / 2;
            work1[i] = (highest(high, i - senkou + 1, i) + lowest(low, i - senkou + 1, i)) / 2;
        }
        for (int i = 0; i < count; i++) {
            // The spans at bar i take the values of bar i - kijun, clamped to bar 0, and the
            // lagging line reads kijun bars ahead, held at the last close near the end.
            int j = Math.max(i - kijun, 0);
            spanA[i] = (tenkanLine[j] + kijunLine[j]) / 2;
            spanB[i] = work1[j];
            chikouLine[i] = close[Math.min(i + kijun, count - 1)];
        }
    }

    static void mcdx(float[] c, int n, int period, float base, float sensitivity, float[] out) {
        rsi(c, n, period, out);
        // With base 50 and sensitivity 1.5, an RSI of 60 gives 15; results stay between 0 and 20.
        for (int i = 0; i < n; i++) out[i] = Math.min(Math.max(sensitivity * (out[i] - base), 0), 20);
    }

    /**
     * MCDX: the banker and hot-money lines, 0 to 20, from the "period/base/sensitivity" settings
     * "banker_b_p_s" and "hotmoney_b_p_s".
     */
    public void computeBanker() {
        // Missing settings fall back to the same defaults that the parsing uses field by field.
        String b = Settings.getString("banker_b_p_s", "50/50/1.5"), m = Settings.getString("hotmoney_b_p_s", "40/30/0.7");
        mcdx(close, count, Settings.getPartAsInt(0, b, "[/]", 50), Settings.getPartAsInt(1, b, "[/]", 50),
                part(b, 1.5f), bankerLine);
        mcdx(close, count, Settings.getPartAsInt(0, m, "[/]", 40), Settings.getPartAsInt(1, m, "[/]", 30),
                part(m, 0.7f), hotMoneyLine);
    }

    static float part(String s, float def) {
        try {
            // The third field, the sensitivity, may have a fraction, which getPartAsInt would
            // reject.
            return Float.parseFloat(s.split("[/]")[2].trim());
        } catch (Exception ex) {
            return def;
        }
    }

    // ===== Screener rules =====

    /**
     * Whether the bars meet a screener rule, with the rule's parameters or the usual periods. A
     * cross counts within the rule's window of days, or within the last n bars when the rule has
     * none.
     */
    public boolean evaluateCondition(FilterCondition condition, int n) {
        ParamMap p = condition.getParams();
        int last = count - 1;
        // Fewer than three bars never match, since several rules read close[last - 2].
        if (last < 2) return false;
        // value2 is the window for crosses; a missing value, or one below 1, gives 1, which is the
        // last bar only.
        int days = Math.max(1, p.getInt("value2", 0));
        float c = close[last];
        switch (condition.type) {
            case 540:
                // The average volume of the last five bars, in thousands, against value.
                return average(volumes, 5) > p.getInt("value", 100);
            case 541: {
                double value = 0;
                for (int i = Math.max(0, count - 5); i < count; i++) value += close[i] * volumes[i] * 1000.0;
                // Volumes are in thousands, hence the factor of 1000: five bars with a close of 20
                // and a volume of 600 give a turnover of 12,000,000 per bar, which passes a value
                // of 10, meaning 10,000,000.
                return value / Math.min(5, count) > Math.max(10, p.getInt("value", 100)) * 1e6;
            }
            case 542: {
                double min = p.getDouble("value", 1), max = p.getDouble("value2", 1);
                // A bound of 0 or less is not applied.
                return (min <= 0 || c >= min) && (max <= 0 || c <= max);
            }
            case 210: case 211: case 213: case 310: {
                movingAverage(p.getInt("ma1", 9), p.getInt("maType", 0), scratchB);
                movingAverage(p.getInt("ma2", 15), p.getInt("maType", 0), scratchC);
                // Types 210, 211 and 213 look for the ma1 average rising through the ma2 average
                // within value2 days; type 310 looks for the reverse.
                return condition.type == 310 ? crosses(scratchC, scratchB, days) : crosses(scratchB, scratchC, days);
            }
            case 214:
                rollingMean(close, count, p.getInt("ma1", 20), scratchB);
                // The close must sit between the average and 3% above it, and below the close two
                // bars back.
                return c >= scratchB[last] && c <= scratchB[last] * 1.03f && c < close[last - 2];
            case 234:
                rollingMean(close, count, p.getInt("ma1", 20), scratchB);
                rollingMean(close, count, p.getInt("ma2", 35), scratchC);
                return c >= Math.min(scratchB[last], scratchC[last]) && c <= Math.max(scratchB[last], scratchC[last])
                        && c < close[last - 2];
            case 217:
                rollingMean(close, count, p.getInt("ma1", 20), scratchB);
                // True when the 20-bar average is flat or rising on the last bar.
                return scratchB[last] >= scratchB[last - 1];
            case 201: case 202: case 864: {
                int packed = p.getInt("value", 592922);
                // The packed value holds the signal period in bits 16 to 23, the fast one in bits
                // 8 to 15 and the slow one in bits 0 to 7; type 202 instead looks for the MACD
                // line rising through 0 within n bars.
                macd(close, count, (packed >> 8) & 0xff, packed & 0xff, (packed >> 16) & 0xff, scratchB, scratchC, scratchD);
                return condition.type == 202 ? crossesLevel(scratchB, 0, n) : crosses(scratchB, scratchC, days);
            }
            case 670: {
                int packed = p.getInt("value", 592922);
                // This writes the shared PVO arrays that the chart draws, not scratch ones.
                computeVolumeOscillator((packed >> 16) & 0xff, (packed >> 8) & 0xff, packed & 0xff);
                return crosses(pvoLine, pvoSignalLine, days);
            }
            case 231:
                adx(high, low, close, count, 14, 14, scratchB, scratchC, scratchD);
                // +DI rising through -DI within n bars; ADX itself is not checked here.
                return crosses(scratchB, scratchC, n);
            case 504:
                adx(high, low, close, count, 14, 14, scratchB, scratchC, scratchD);
                return scratchD[last] > p.getInt("value", 0);
            case 240: case 241: case 250:
                // The middle band goes in scratch, the upper in scratchB and the lower in
                // scratchC, over 20 bars at two deviations.
                bollinger(close, count, 20, 2, scratch, scratchB, scratchC);
                if (condition.type == 241) return c >= scratch[last] * 0.99f;
                // The band width in percent of the middle band; type 250 compares it with the
                // width five bars back.
                float width = 100 * (scratchB[last] - scratchC[last]) / scratch[last];
                if (condition.type == 240) return width < p.getFloat("value", 10);
                float before = 100 * (scratchB[last - 5 < 0 ? 0 : last - 5] - scratchC[last - 5 < 0 ? 0 : last - 5]) / scratch[Math.max(0, last - 5)];
                return Math.abs(width - before) < p.getFloat("value", 3);
            case 710: case 711: case 863:
                awesome(high, low, count, 5, 34, scratchB);
                // Awesome Oscillator 5/34: type 711 asks for it to be above zero, while 710 and
                // 863 ask for a rise on the last bar.
                return condition.type == 711 ? scratchB[last] > 0 : scratchB[last] > scratchB[last - 1];
            case 712:
                computeAccelerator(5, 34, 5, scratchB);
                return scratchB[last] > scratchB[last - 1];
            case 713: {
                awesome(high, low, count, 5, 34, scratchB);
                int first = -1, second = -1;
                for (int i = Math.max(1, last - n); i < last; i++) {
                    // Type 713 needs every value in the window below zero and two troughs in it,
                    // the later one higher, with the last value rising.
                    if (scratchB[i] >= 0) return false;
                    if (scratchB[i] < scratchB[i - 1] && scratchB[i] <= scratchB[i + 1]) {
                        first = second;
                        second = i;
                    }
                }
                return first >= 0 && scratchB[second] > scratchB[first] && scratchB[last] > scratchB[last - 1];
            }
            case 235:
                cci(high, low, close, count, 20, 0.015f, scratchB);
                // CCI over 20 bars rising through value, which is -70 when unset.
                return crossesLevel(scratchB, p.getInt("value", -70), days);
            case 236: case 237:
                computeCmf(20, scratchB);
                // Type 236 looks for the 20-bar CMF rising through value; type 237 looks for it
                // rising through its 3-bar SMA.
                if (condition.type == 236) return crossesLevel(scratchB, p.getFloat("value", 0), days);
                rollingMean(scratchB, count, 3, scratchC);
                return crosses(scratchB, scratchC, days);
            case 205: case 230: case 305: case 306: case 242: case 243: case 244: {
                // This fills this series' shared Ichimoku arrays, not scratch ones.
                computeIchimoku(9, 26, 52);
                // Types 205 and 305 look for one Ichimoku line crossing the other, and types 230
                // and 306 for the close crossing the base line, within n bars.
                if (condition.type == 205) return crosses(tenkanLine, kijunLine, n);
                if (condition.type == 305) return crosses(kijunLine, tenkanLine, n);
                if (condition.type == 230) return crosses(close, kijunLine, n);
                if (condition.type == 306) return crosses(kijunLine, close, n);
                float top = Math.max(spanA[last], spanB[last]), bottom = Math.min(spanA[last], spanB[last]);
                if (condition.type == 242) return 100 * (top - bottom) / c < p.getFloat("value", 10);
                if (condition.type == 244) return c >= bottom && c <= top;
                // Type 243 needs every close of the last value2 bars to be above the cloud top.
                for (int i = Math.max(0, count - Math.max(1, p.getInt("value2", 0))); i < count; i++) {
                    if (close[i] <= Math.max(spanA[i], spanB[i])) return false;
                }
                return true;
            }
            case 220: {
                float haOpen = (open[0] + close[0]) / 2, haClose = (open[0] + high[0] + low[0] + close[0]) / 4;
                for (int i = 1; i < count; i++) {
                    // Heikin-Ashi candles are rolled forward from bar 0; the result is true when
                    // the last one closes above its open.
                    haOpen = (haOpen + haClose) / 2;
                    haClose = (open[i] + high[i] + low[i] + close[i]) / 4;
                }
                return haClose > haOpen;
            }
            case 525: case 526: case 865:
                mcdx(close, count, 50, 50, 1.5f, scratchB);
                // The MCDX banker line with the defaults 50/50/1.5; type 526 compares it with
                // value, and the other types with the bar before.
                return condition.type == 526 ? scratchB[last] > p.getInt("value", 5) : scratchB[last] > scratchB[last - 1];
            case 401: case 451: case 501:
                mfi(high, low, close, volumes, count, 14, scratchB);
                return level(condition.type, scratchB, p.getInt("value", 30));
            case 400: case 450: case 500: case 862:
                rsi(close, count, 14, scratchB);
                // RSI over 14 bars: types 400 and 862 ask for a value above the threshold, 450 for
                // one below it, and 500 for a rise.
                return level(condition.type, scratchB, p.getInt("value", 45));
            case 402: case 452: case 502:
                roc(close, count, 12, scratchB);
                if (condition.type == 502) {
                    rollingMean(scratchB, count, 3, scratchC);
                    return crosses(scratchB, scratchC, days);
                }
                // Rate of change over 12 bars, checked by level.
                return level(condition.type, scratchB, p.getInt("value", 10));
            case 232: case 403: case 453:
                stochastic(high, low, close, count, 14, scratch);
                // Full stochastic 14/3/3, with the smoothed %K in scratchB and %D in scratchC.
                rollingMean(scratch, count, 3, scratchB);
                rollingMean(scratchB, count, 3, scratchC);
                if (condition.type == 232) return crosses(scratchB, scratchC, days);
                return level(condition.type, scratchB, p.getInt("value", 30));
            case 510:
                rsi(close, count, 14, scratch);
                for (int i = 0; i < count; i++) {
                    // A 14-bar stochastic of the 14-bar RSI, which is then smoothed by 3 and by 3.
                    float hh = highest(scratch, i - 13, i), ll = lowest(scratch, i - 13, i);
                    scratchD[i] = hh == ll ? 0.5f : (scratch[i] - ll) / (hh - ll);
                }
                rollingMean(scratchD, count, 3, scratchB);
                rollingMean(scratchB, count, 3, scratchC);
                return crosses(scratchB, scratchC, days);
            case 215:
                // These calls write the shared trend arrays, so the chart's SAR or stop trend is
                // replaced.
                parabolicSar(high, low, count, 0.02f, 0.2f, scratchB, sarTrend);
                return sarTrend[last];
            case 216:
                volatilityStop(high, low, close, count, 20, 2, scratchB, vstopTrend);
                return vstopTrend[last];
            case 522: {
                float hh = highest(high, last - 13, last), ll = lowest(low, last - 13, last);
                // Williams %R over 14 bars against value; a flat window never matches.
                return hh > ll && -100 * (hh - c) / (hh - ll) > p.getInt("value", -50);
            }
            case 551:
                // averageBefore gives Double.MAX_VALUE when there are no earlier bars, so this
                // fails on short series.
                return average(volumes, 5) > averageBefore(5);
            case 553:
                return average(volumes, 5) < 0.7 * average(volumes, 20);
            case 560: case 580: case 571: {
                // The span is capped at last, so a value2 of 66 on 30 bars compares with close[0].
                // Type 560 measures a fall and 580 a rise, both between value and value3; 571 asks
                // only for a rise.
                int span = Math.min(last, Math.max(1, p.getInt("value2", 66)));
                float change = 100 * (c - close[last - span]) / close[last - span];
                if (condition.type == 571) return change > 0;
                if (condition.type == 560) change = -change;
                return change >= p.getInt("value", 10) && change <= p.getInt("value3", 50);
            }
            case 558:
                // A body of at most a tenth of the day's range.
                return high[last] > low[last] && Math.abs(c - open[last]) <= 0.1f * (high[last] - low[last]);
            case 556: {
                float range = high[last] - low[last], top = Math.max(c, open[last]), bottom = Math.min(c, open[last]);
                // A body of at most 30% of the range, with each shadow at least 30% of it.
                return range > 0 && top - bottom <= 0.3f * range && high[last] - top >= 0.3f * range && bottom - low[last] >= 0.3f * range;
            }
            case 569:
                for (int i = last - 2; i <= last; i++) {
                    // Each of the last three bars must range less than 1% of its close.
                    if (high[i] - low[i] >= 0.01f * close[i]) return false;
                }
                return true;
            case 860: case 861:
                rollingMean(close, count, p.getInt("ma1", 9), scratchB);
                rollingMean(close, count, p.getInt("ma2", 15), scratchC);
                // SMAs over the ma1 and ma2 periods, with the fast one rising through the slow one
                // within n bars.
                return crosses(scratchB, scratchC, n);
            default:
                return false;
        }
    }

    void movingAverage(int period, int type, float[] out) {
        // Type 0 is an SMA; any other type is an EMA.
        if (type == 0) rollingMean(close, count, period, out);
        else smoothedAverage(close, count, period, out);
    }

    /**
     * Whether a rises through b within the last window bars.
     */
    boolean crosses(float[] a, float[] b, int window) {
        for (int i = Math.max(1, count - window); i < count; i++) {
            // A window of 1 checks only the last pair of bars; a window longer than the series
            // starts at bar 1.
            if (a[i - 1] <= b[i - 1] && a[i] > b[i]) return true;
        }
        return false;
    }

    boolean crossesLevel(float[] a, float level, int window) {
        for (int i = Math.max(1, count - window); i < count; i++) {
            if (a[i - 1] <= level && a[i] > level) return true;
        }
        return false;
    }

    /**
     * The 450s ask for a value below the threshold, 500 and 501 for a rising value, the others for
     * a value above it.
     */
    boolean level(int type, float[] a, float threshold) {
        float v = a[count - 1];
        if (type == 500 || type == 501) return v > a[count - 2];
        // With type 451 and a threshold of 30, a last value of 25 matches; with type 401, it does
        // not.
        return type >= 450 && type < 500 ? v < threshold : v > threshold;
    }

    double average(int[] values, int n) {
        // Callers pass 5 or 20 with at least three bars present, so n stays positive.
        n = Math.min(n, count);
        double sum = 0;
        for (int i = count - n; i < count; i++) sum += values[i];
        return sum / n;
    }

    double averageBefore(int n) {
        int end = count - n, start = Math.max(0, end - n);
        double sum = 0;
        for (int i = start; i < end; i++) sum += volumes[i];
        // The n bars before the last n: with count 12 and n 5, these are bars 2 to 6.
        return end > start ? sum / (end - start) : Double.MAX_VALUE;
    }
}
