/*
 * Holds chart, indicator and watch-list settings in one process-wide instance, loading them from
 * three binary files and writing them back with matching writers. The first getInstance call
 * builds the object and runs init, which creates the fonts and then reads options, options0 and
 * favourites in that order. Each save method must write the same fields, in the same order and
 * with the same types, that its load method reads, because the stream has no field tags; only a
 * leading version int gates the read. Listeners are registered in pairs with the watch list they
 * follow. Per-orientation indicator choices are stored through Settings, keyed on an orientation
 * flag that getIndicatorCount records.
 */
package app.settings;

import android.app.Activity;
import android.content.Context;

import app.params.ParamMap;
import app.graphics.ChartOptions;
import app.graphics.FontFactory;
import app.model.StockEntry;
import app.util.DataUtil;
import app.util.DisplayUtil;
import app.view.BinaryReader;
import app.view.BinaryWriter;
import app.view.FileStore;
import app.view.ObjectList;

import com.lorbelix.ActivityHistoryChart;

import java.util.ArrayList;
import java.util.Vector;

public class ChartSettings {
    // ===== Singleton =====
    static ChartSettings instance;

    /**
     * Returns the current instance without creating one, so it gives null before the first
     * getInstance call or after release.
     */
    public static ChartSettings peekInstance() {
        return instance;
    }

    /**
     * Only the first call loads from disk. Later calls only replace the context, so files changed
     * on disk are not reread until release clears the instance.
     */
    public static ChartSettings getInstance(Context context) {
        if (instance == null) {
            // The constructor also assigns instance itself, so any direct construction replaces
            // the shared object.
            instance = new ChartSettings();
            instance.init(context);
        } else {
            instance.context = context;
        }
        return instance;
    }

    // ===== Constants =====
    public final int modeSingle = 2;
    /**
     * The two favourites format versions that loadFavorites accepts. saveFavorites writes 13,
     * which equals versionNew.
     */
    public final int versionOld = 11;
    public final int versionNew = 13;
    public final int maxHistory = 6;
    public final int sampleMode = 4;
    public final int defaultType = 1;
    public final int defaultStep = 1;

    ObjectList sampleBuffer = new ObjectList(10);

    // ===== Init state =====
    public static boolean initialized;

    public static void initialize() {
        initialized = true;
    }
    public boolean loaded = false;

    public String prefA = "";
    public String prefB = "";
    public String prefC = "";
    public String prefD = "";
    public String prefE = "";
    public String prefF = "";
    public String prefG = "";

    public int selectedIndex = 0;
    public boolean enabledA = false;
    public boolean enabledB = false;
    public boolean enabledC = false;

    public int lastIndex = -1;
    public Vector<WatchList> groups = new Vector<WatchList>();
    public Vector<String> groupNames = new Vector<String>();

    public int mode = 0;
    /**
     * Written and read by counts.length in options0, so changing the array size changes that
     * file's layout.
     */
    public int[] counts = {0, 0, 0, 0, 0};
    public float[] mfiPeriods = {0, 0};

    // ===== General options =====
    public float[] rsiPeriods = {0, 0};

    public int pageIndex;
    public int pageMode;

    public Vector<StockEntry> series = new Vector<StockEntry>();
    public Vector<String> seriesNames = new Vector<String>(10);

    public Vector<String> tags = new Vector<String>();

    public int savedIndicator = 0;
    public int savedIndicatorBackup = 0;

    /**
     * Starts at 12 and is overwritten by loadFonts for narrow or wide screens. It sets the size of
     * fontDigit only.
     */
    float fontScale = 12;
    /**
     * The constructor sets 1, and loadOptions0 turns a stored 0 back into 1.
     */
    public int indicatorType;

    // ===== Indicator parameters =====
    public float stochRsiPeriod = 14;
    public float williamsPeriod = 14;
    public float stochRsiSma = 5;
    public float aroonPeriod = 25;
    public float envelopePercent1 = 2.5f;
    public float envelopePercent2 = 5.0f;
    public float envelopePercent3 = 10;
    public ArrayList<String> labels;

    public float chaikinEma1[] = {0, 0};
    public float chaikinEma2[] = {0, 0};
    public float adlEmas[] = {3, 10};
    public float rocPeriods[] = {0, 0};
    public float trixPeriods[] = {15, 9};

    public float envelopePeriod = 14;
    public float rsiEma = 0;
    /**
     * Each of these one-element flag arrays is written in options.dat directly before the EMA
     * value it is paired with.
     */
    public boolean flagsA[] = {false};
    public float mfiEma = 0;
    public boolean flagsB[] = {false};
    public float rocEma = 0;
    public boolean flagsC[] = {false};
    public float chaikinEma = 5;
    public boolean flagsD[] = {true};
    public float vstopPeriod = 20;
    public float vstopMultiplier = 2;
    public float heightC = 5;
    public boolean flagsE[] = {true};
    public int atrEma = 5;
    public float zigzagStep = 6;
    public float cellTop = 9;
    public int lastHit = -1;
    public int lastMiss = -1;
    public int pivotMethod = 0;
    public int pivotPeriod = 0;
    public boolean autoScroll = false;

    // ===== Moving averages =====
    public boolean dualMode = false;
    public boolean flagsF[] = {false};
    /**
     * These five MA arrays are indexed in parallel by slot 0 to 4. saveOptions writes each slot as
     * boolean, float, float, int, int.
     */
    public int maTypes[] = {0, 0, 0, 0, 0};
    public float maPeriods[] = {9, 11, 22, 50, 100};
    public float barGaps[] = {1, 1, 1, 1, 1};
    public boolean maEnabled[] = {true, true, true, true, true};
    /**
     * loadOptions reads past the stored colour, so after a load these ARGB literals remain the
     * values in use.
     */
    public int maColors[] = {0xff00ff00, 0xffffff00, 0xff00ffff, 0xffff0000, 0xffff00ff};

    // ===== Persisted indicators =====
    public boolean gridEnabled[] = new boolean[36];
    /**
     * These are the fallback indicator ids used by getIndicatorNum and are persisted in options0.
     * resetDefaults fills only slots 0 to 5.
     */
    public int indicatorNums[] = new int[10];
    public int backupNums[] = new int[10];
    public boolean showLabels = true;
    public int sampleInterval = 5000;
    public boolean useNightMode = false;
    public int maxSamples = 50000;
    public boolean useDailyLimit = true;
    public int dailyLimit = 6000;
    public boolean showDots = true;
    public boolean showAxes = true;
    public int axisColor = 0xff0000ff;
    public float borderWidth = 1.5f;
    public int chartMarginA = 5;
    public int chartMarginB = 12;
    public int cmfPeriod = 20;
    public int massIndexDiffPeriod;
    public int massIndexSumPeriod;

    /**
     * Set lazily by getSelectedGroup and otherwise replaced only by initSelectedGroup.
     */
    WatchList selectedGroup;
	public int atrPeriod;
	public float sarStep;

    /**
     * Kept parallel with listenerGroups: index i of both vectors describes one registration, so
     * every add or remove must touch both at the same index.
     */
    Vector<RefreshTarget> listeners;

    /**
     * Maps a value's sign to an ARGB colour: 0.5 gives green 0xff00ff00 and -0.5 gives red. Both 0
     * and -0.0f fail the two comparisons and give yellow, and so does NaN.
     */
    public int colorForValue(float f) {
        if (f > 0) {
            return 0xff00ff00;
        } else if (f < 0) {
            return 0xffff0000;
        } else {
            return 0xffffff00;
        }
    }

    // ===== Constructor =====
	public ChartSettings() {
		// Field initializers run before this body, so listenerGroups already exists when listeners
		// is created here.
		listeners = new Vector<RefreshTarget>();
		pendingLabels = new ArrayList<String>();
		pendingValues = new ArrayList<Integer>();
		instance = this;
		indicatorType = 1;
	}
    /**
     * Any earlier registration is removed first, so re-registering a listener with another group
     * moves it to the end with the new pairing.
     */
    public void registerListener(RefreshTarget listener,WatchList groups) {
		removeListener(listener);
		if (!listeners.contains(listener)) {
			listeners.addElement(listener);
			listenerGroups.add(groups);
		}
	}
    /**
     * Compares by reference, so a different WatchList object with the same title is not found.
     */
    public boolean containsGroup(WatchList shares) {
		for (int i = 0; i < groups.size(); i++) {
			WatchList gp = (WatchList) groups.elementAt(i);
			if (gp == shares) {
				return true;
			}
		}
		return false;
	}
	/**
	 * Matches by the symbol's string, returning true as soon as any group reports it.
	 */
	public boolean hasGroupFor(ShareData symbol) {
		for (int i = 0; i < groups.size(); i++) {
			WatchList gp = groups.elementAt(i);
			if (gp.containsSymbol(symbol.getSymbol())) {
				return true;
			}
		}
		return false;
	}
    /**
     * Writes format 5, with fields in exactly the order loadOptions reads them. Williams, CCI and
     * Aroon periods are cast to int, so a value such as 14.7 is stored as 14. The three envelope
     * percentages go through writeDecimal and are read back with readDecimal.
     */
    public void saveOptions() {
		BinaryWriter bs = new BinaryWriter(2048);
		bs.writeInt(5);
		bs.writeFloat(bollingerPeriod);
		bs.writeFloat(bollingerDeviation);
		bs.writeFloat(macdFast);
		bs.writeFloat(macdSlow);
		bs.writeFloat(macdSignal);
		bs.writeFloat(sarStep);
		bs.writeFloat(sarMaxStep);
		bs.writeFloat(mfiPeriods[0]);
		bs.writeFloat(mfiPeriods[1]);
		bs.writeFloat(rsiPeriods[0]);
		bs.writeFloat(rsiPeriods[1]);
		bs.writeFloat(adxPeriod);
		bs.writeFloat(labelSizeI);
		bs.writeFloat(labelSizeJ);
		bs.writeFloat(labelSizeK);
		bs.writeFloat(gridLeft);
		bs.writeFloat(gridTop);
		bs.writeFloat(lineWidthA);
		bs.writeFloat(lineWidthB);
		bs.writeFloat(axisLabelSize);
		bs.writeFloat(tickLabelSize);
		bs.writeFloat(legendSize);
		bs.writeFloat(ichimokuPeriod1);
		bs.writeFloat(ichimokuPeriod2);
		bs.writeFloat(ichimokuPeriod3);
		// four unused slots, always written as 0
		bs.writeFloat(0f); bs.writeFloat(0f); bs.writeFloat(0f); bs.writeFloat(0f);
		for (int i = 0; i < 5; i++) {
			bs.writeBoolean(maEnabled[i]);
			bs.writeFloat(maPeriods[i]);
			bs.writeFloat(barGaps[i]);
			bs.writeInt(maColors[i]);
			bs.writeInt(maTypes[i]);
		}
		DataUtil.logTrace("save SMA option");
		for (int i = 0; i < 36; i++) {
			bs.writeBoolean(gridEnabled[i]);
		}
		// Three reserved ints follow the 36 grid flags and are skipped by the loader.
		for (int i = 0; i < 3; i++) {
			bs.writeInt(0);
		}
		bs.writeBoolean(flagsF[0]);
		bs.writeBoolean(useNightMode);
		bs.writeInt(maxSamples);
		bs.writeBoolean(useDailyLimit);
		bs.writeInt(dailyLimit);
		bs.writeBoolean(showLabels);
		bs.writeInt(sampleInterval);
		bs.writeBoolean(showDots);
		bs.writeBoolean(showAxes);
		bs.writeInt(axisColor);
		bs.writeFloat(borderWidth);
		bs.writeFloat(chaikinEma1[0]);
		bs.writeFloat(chaikinEma1[1]);
		bs.writeFloat(chaikinEma2[0]);
		bs.writeFloat(chaikinEma2[1]);
		bs.writeFloat(rocPeriods[0]);
		bs.writeFloat(rocPeriods[1]);
		bs.writeFloat(trixPeriods[0]);
		bs.writeFloat(trixPeriods[1]);
		bs.writeBoolean(dualMode);
		bs.writeFloat(zigzagStep);
		bs.writeFloat(cellTop);
		bs.writeFloat(stochRsiPeriod);
		bs.writeFloat(stochRsiSma);
		bs.writeBoolean(flagsA[0]);
		bs.writeFloat(rsiEma);
		bs.writeBoolean(flagsB[0]);
		bs.writeFloat(mfiEma);
		bs.writeBoolean(flagsC[0]);
		bs.writeFloat(rocEma);
		bs.writeBoolean(flagsD[0]);
		bs.writeFloat(chaikinEma);
		bs.writeFloat(adlEmas[0]);
		bs.writeFloat(adlEmas[1]);
		bs.writeBoolean(flagsE[0]);
		bs.writeFloat(heightC);
		bs.writeFloat(envelopePeriod);
		// Three constant placeholder booleans that loadOptions reads and drops.
		bs.writeBoolean(false);
		bs.writeBoolean(false);
		bs.writeBoolean(false);
		bs.writeInt(chartMarginA);
		bs.writeInt(chartMarginB);
		bs.writeInt((int) williamsPeriod);
		bs.writeFloat(dmiPeriod);
		bs.writeFloat(fastStochK);
		bs.writeFloat(fastStochD);
		bs.writeFloat(fullStochK);
		bs.writeFloat(fullStochSmooth);
		bs.writeFloat(fullStochD);
		bs.writeFloat(pviEma);
		bs.writeFloat(nviEma);
		bs.writeFloat(pvtEma);
		bs.writeInt((int) cciPeriod);
		bs.writeFloat(cciConstant);
		bs.writeFloat(pvoFast);
		bs.writeFloat(pvoSlow);
		bs.writeFloat(pvoSignal);
		bs.writeFloat(vstopPeriod);
		bs.writeFloat(vstopMultiplier);
		bs.writeInt(massIndexDiffPeriod);
		bs.writeInt(massIndexSumPeriod);
		bs.writeInt(atrPeriod);
		bs.writeInt(atrEma);
		bs.writeInt((int) aroonPeriod);
		bs.writeDecimal(envelopePercent1);
		bs.writeDecimal(envelopePercent2);
		bs.writeDecimal(envelopePercent3);
		bs.writeInt(cmfPeriod);
		bs.writeInt(pivotMethod);
		bs.writeInt(pivotPeriod);
		bs.writeBoolean(autoScroll);

		// The file name follows legacyFormat, so a save in legacy mode goes to the ".wg" file.
		FileStore.writeFile(bs, Constants.dataDir, getOptionsFileName());
    }
    /**
     * Writes format 10 in this order: three ints, counts, the overlay flag, all ten indicatorNums,
     * two strings, then the alerts flag. loadOptions0 reads the same sequence.
     */
    public void saveOptions0() {
		BinaryWriter bs = new BinaryWriter(100);
		int endPos = 0;
		int startPos = 0;
		bs.writeInt(10);
		bs.writeInt(savedIndicator);
		bs.writeInt(savedIndicatorBackup);
		bs.writeInt(indicatorType);
		while (startPos < counts.length) {
			bs.writeInt(counts[startPos++]);
		}
		bs.writeBoolean(enableOverlay);
		while (endPos < 10) {
			bs.writeInt(indicatorNums[endPos++]);
		}
		bs.writeString(prefC);
		bs.writeString(prefD);
		bs.writeBoolean(enableAlerts);
		FileStore.writeFile(bs,Constants.dataDir,getOptions0FileName()) ;
	}
    /**
     * Writes version 13, then the group count, then each group through WatchList.write. The count
     * is taken from the local copy, so it always matches the number of groups written.
     */
    public void saveFavorites() {
		BinaryWriter bs = new BinaryWriter(5120);
		int count = 0;
		bs.writeInt(13);
		int groupCount = groups.size();
		Vector copy = new Vector();
		for (int i = 0; i < groupCount; i++) {
			copy.add((WatchList) groups.elementAt(i));
		}
		count = copy.size();
		bs.writeInt(count);
		for (int i = 0; i < count; i++) {
			WatchList sl = (WatchList) copy.elementAt(i);
			sl.write(bs);
		}
		FileStore.writeFile(bs,Constants.dataDir,"favorite.dat") ;
	}
    /**
     * Accepts only versions 11 or 13. A missing file or any other version leaves groups unchanged.
     * On a match the list is cleared and rebuilt, with each group's type forced to 0.
     */
    public void loadFavorites() {
		int ch = 0;
		BinaryReader stream = FileStore.readFile(Constants.dataDir, "favorite.dat");

		if (stream != null) {
			ch = stream.readInt();

			if ((ch == versionOld) || (ch == versionNew)) {
				int count = stream.readInt();

				groups.removeAllElements();
				for (int i = 0; i < count; i++) {
					WatchList sl = new WatchList();
					// The group is read before the title check, so the stream stays aligned. For
					// example, a stored count of 3 with one untitled entry loads 2 groups.
					sl.read(stream);
					sl.type = 0;
					// groups without a title are dropped
					if (DataUtil.isNullOrEmpty(sl.getTitle())) {
						continue;
					}
					groups.addElement(sl);
				}
				// old format is rewritten in the current one
				if (ch == versionOld) {
					// After this rewrite the file holds version 13 and no untitled groups, so the
					// next load takes the current-format path.
					saveFavorites();
				}
			}
		}
	}

	/**
	 * Returns with every field untouched when the file is missing or the version is not 10. The
	 * overlay flag, indicatorNums and the two strings are read only while bytes remain, so a
	 * shorter file keeps their current values, except that a missing overlay flag becomes true.
	 */
	public void loadOptions0() {
		int i, j;
		BinaryReader bs;
		int ch;
		bs = FileStore.readFile(Constants.dataDir,getOptions0FileName());
		if (bs == null) {
			return;
		}
		ch = bs.readInt();
		if (ch != 10) {
			return;
		}
		savedIndicator = bs.readInt();
		savedIndicatorBackup = bs.readInt();
		indicatorType = bs.readInt();
		if (indicatorType == 0) {
			indicatorType = 1;
		}
		for (i = 0; i < counts.length; i++) {
			counts[i] = bs.readInt();
		}
		if (bs.available() > 0) {
			enableOverlay = bs.readBoolean();
		} else {
			enableOverlay = true;
		}
		if (bs.available() > 0) {
			for (j = 0; j < 10; j++) {
				indicatorNums[j] = bs.readInt();
			}
		}
		if (bs.available() > 0) {
			prefC = bs.readString();
			prefD = bs.readString();
		}
		// The alerts flag is the last field, matching the end of saveOptions0.
		enableAlerts = bs.readBoolean();
	}

	/**
	 * When the file is missing, resetDefaults runs and firstRun is set. ch then becomes 0, so the
	 * version check resets again and returns. Any version other than 5 also resets, and
	 * resetDefaults writes a fresh format-5 file.
	 */
	public void loadOptions() {
		int i;
		BinaryReader bs;
		int ch;
		bs = FileStore.readFile(Constants.dataDir, getOptionsFileName());
		if (bs == null) {
			resetDefaults();
			firstRun = true;
		}
		ch = bs != null ? bs.readInt() : 0;
		if (ch != 5) {
			resetDefaults();
			return;
		}
		bollingerPeriod = bs.readFloat();
		bollingerDeviation = bs.readFloat();
		macdFast = bs.readFloat();
		macdSlow = bs.readFloat();
		macdSignal = bs.readFloat();
		sarStep = bs.readFloat();
		sarMaxStep = bs.readFloat();
		mfiPeriods[0] = bs.readFloat();
		mfiPeriods[1] = bs.readFloat();
		rsiPeriods[0] = bs.readFloat();
		rsiPeriods[1] = bs.readFloat();
		adxPeriod = bs.readFloat();
		labelSizeI = bs.readFloat();
		labelSizeJ = bs.readFloat();
		labelSizeK = bs.readFloat();
		gridLeft = bs.readFloat();
		gridTop = bs.readFloat();
		lineWidthA = bs.readFloat();
		lineWidthB = bs.readFloat();
		axisLabelSize = bs.readFloat();
		tickLabelSize = bs.readFloat();
		legendSize = bs.readFloat();
		ichimokuPeriod1 = bs.readFloat();
		ichimokuPeriod2 = bs.readFloat();
		ichimokuPeriod3 = bs.readFloat();
		// Reads past the four reserved floats so that the MA slots line up.
		bs.readFloat();
		bs.readFloat();
		bs.readFloat();
		bs.readFloat();
		for (i = 0; i < 5; i++) {
			maEnabled[i] = bs.readBoolean();
			maPeriods[i] = bs.readFloat();
			barGaps[i] = bs.readFloat();
			// the stored colour is skipped
			bs.readInt();
			maTypes[i] = bs.readInt();
		}

		for (i = 0; i < 36; i++) {
			gridEnabled[i] = bs.readBoolean();
		}
		for (i = 0; i < 3; i++) {
			bs.readInt();
		}

		flagsF[0] = bs.readBoolean();
		useNightMode = bs.readBoolean();
		maxSamples = bs.readInt();
		useDailyLimit = bs.readBoolean();
		dailyLimit = bs.readInt();
		showLabels = bs.readBoolean();
		sampleInterval = bs.readInt();
		showDots = bs.readBoolean();
		showAxes = bs.readBoolean();
		axisColor = bs.readInt();
		borderWidth = bs.readFloat();
		chaikinEma1[0] = bs.readFloat();
		chaikinEma1[1] = bs.readFloat();
		chaikinEma2[0] = bs.readFloat();
		chaikinEma2[1] = bs.readFloat();
		rocPeriods[0] = bs.readFloat();
		rocPeriods[1] = bs.readFloat();
		trixPeriods[0] = bs.readFloat();
		trixPeriods[1] = bs.readFloat();
		dualMode = bs.readBoolean();
		zigzagStep = bs.readFloat();
		// A stored value of zero or below falls back to 6.
		if (zigzagStep <= 0) {
			zigzagStep = 6;
		}
		cellTop = bs.readFloat();
		stochRsiPeriod = bs.readFloat();
		stochRsiSma = bs.readFloat();
		flagsA[0] = bs.readBoolean();
		rsiEma = bs.readFloat();
		flagsB[0] = bs.readBoolean();
		mfiEma = bs.readFloat();
		flagsC[0] = bs.readBoolean();
		rocEma = bs.readFloat();
		flagsD[0] = bs.readBoolean();
		chaikinEma = bs.readFloat();
		adlEmas[0] = bs.readFloat();
		adlEmas[1] = bs.readFloat();
		flagsE[0] = bs.readBoolean();
		heightC = bs.readFloat();
		envelopePeriod = bs.readFloat();
		bs.readBoolean();
		bs.readBoolean();
		bs.readBoolean();
		chartMarginA = bs.readInt();
		chartMarginB = bs.readInt();
		// Stored as an int by saveOptions and widened back to float here. A stored 0 becomes 14.
		williamsPeriod = bs.readInt();
		if (williamsPeriod == 0f) {
			williamsPeriod = 14f;
		}
		dmiPeriod = bs.readFloat();
		if (dmiPeriod == 0f) {
			dmiPeriod = 14f;
		}
		fastStochK = bs.readFloat();
		fastStochD = bs.readFloat();
		fullStochK = bs.readFloat();
		fullStochSmooth = bs.readFloat();
		fullStochD = bs.readFloat();
		// If either K is zero, all five stochastic values reset together. For example, a stored
		// fastK of 0 with fullK 14 gives 14, 3, 14, 3, 3.
		if ((fastStochK == 0) || (fullStochK == 0)) {
			fastStochK = 14;
			fastStochD = 3;
			fullStochK = 14;
			fullStochSmooth = 3;
			fullStochD = 3;
		}
		// These five reads are guarded so that files ending here keep the current values. The
		// reads after the zero checks below are unguarded.
		if (bs.available() > 0) {
			pviEma = bs.readFloat();
		}
		if (bs.available() > 0) {
			nviEma = bs.readFloat();
		}
		if (bs.available() > 0) {
			pvtEma = bs.readFloat();
		}
		if (bs.available() > 0) {
			cciPeriod = bs.readInt();
		}
		if (bs.available() > 0) {
			cciConstant = bs.readFloat();
		}
		if (cciPeriod == 0) {
			cciPeriod = 20f;
		}
		if (cciConstant == 0) {
			cciConstant = 0.015f;
		}
		pvoFast = bs.readFloat();
		pvoSlow = bs.readFloat();
		pvoSignal = bs.readFloat();
		// A zero fast period resets the whole trio, discarding the stored slow and signal values.
		if (pvoFast == 0f) {
			pvoFast = 12f;
			pvoSlow = 26f;
			pvoSignal = 9f;
		}
		vstopPeriod = bs.readFloat();
		vstopMultiplier = bs.readFloat();
		if (vstopPeriod == 0f) {
			vstopPeriod = 20f;
			vstopMultiplier = 2f;
		}
		massIndexDiffPeriod = bs.readInt();
		massIndexSumPeriod = bs.readInt();
		// A zero difference period resets both mass-index values. The ATR and Aroon checks below
		// follow the same pattern.
		if (massIndexDiffPeriod == 0) {
			massIndexDiffPeriod = 9;
			massIndexSumPeriod = 25;
		}
		atrPeriod = bs.readInt();
		atrEma = bs.readInt();
		if (atrPeriod == 0) {
			atrPeriod = 14;
			atrEma = 5;
		}
		aroonPeriod = bs.readInt();
		if (aroonPeriod == 0f) {
			aroonPeriod = 25;
		}
		envelopePercent1 = bs.readDecimal();
		envelopePercent2 = bs.readDecimal();
		envelopePercent3 = bs.readDecimal();
		// A zero threshold or dot radius resets them together: envelopePercent1 2.5, envelopePercent2 5,
		// envelopePercent3 10, envelopePeriod 14.
		if ((envelopePercent1 == 0) || (envelopePeriod == 0)) {
			envelopePercent1 = 2.5f;
			envelopePercent2 = 5;
			envelopePercent3 = 10;
			envelopePeriod = 14;
		}
		cmfPeriod = bs.readInt();
		if (cmfPeriod == 0) {
			cmfPeriod = 20;
		}
		pivotMethod = bs.readInt();
		pivotPeriod = bs.readInt();
		autoScroll = bs.readBoolean();
	}
    /**
     * Sets the context and fonts before reading files. Each loader runs in its own try block. If a
     * loader throws, its file is deleted under its fixed non-legacy name, so the next start finds
     * no file; for options that path resets and rewrites defaults. Errors from favourites are
     * ignored, and the file is kept.
     */
    public void init(Context context) {
		pageIndex = 0;
		this.context = context;
		loadFonts(context);
		try {
			loadOptions();
		} catch (Throwable t) {
			FileStore.delete(Constants.dataDir, "options.dat");
		}
		try {
			loadOptions0();
		} catch (Throwable t) {
			FileStore.delete(Constants.dataDir, "options0.dat");
		}
		try {
			loadFavorites();
		} catch (Throwable t) {
		}
	}
    /**
     * Assigns defaults and then calls saveOptions, so every reset also rewrites the options file.
     * Fields not named here, such as the MA arrays and most flags, keep their current values.
     */
    void resetDefaults() {
		chartMarginA = 5;
		chartMarginB = 12;
		labelSizeI = 14;
		bollingerPeriod = 14;
		labelSizeJ = 2;
		bollingerDeviation = 2;
		labelSizeK = 12;
		macdFast = 12;
		gridLeft = 26;
		macdSlow = 26;
		gridTop = 9;
		macdSignal = 9;
		lineWidthA = 0.02f;
		sarStep = 0.02f;
		lineWidthB = 0.2f;
		sarMaxStep = 0.2f;
		axisLabelSize = 14;
		mfiPeriods[0] = 14;
		mfiPeriods[1] = 7;
		tickLabelSize = 14;
		rsiPeriods[0] = 14;
		rsiPeriods[1] = 7;
		legendSize = 14;
		adxPeriod = 14;
		dmiPeriod = 14;
		ichimokuPeriod1 = 9;
		ichimokuPeriod2 = 26;
		ichimokuPeriod3 = 52;
		fastStochK = 14;
		fastStochD = 3;
		fullStochK = 14;
		fullStochSmooth = 3;
		fullStochD = 3;
		// Only these six grid flags are set. The other 30 keep whatever they held.
		gridEnabled[1] = true;
		gridEnabled[2] = false;
		gridEnabled[6] = true;
		gridEnabled[8] = false;
		gridEnabled[7] = true;
		gridEnabled[4] = false;
		// Slots 6 to 9 are left alone and hold zero on a fresh object.
		indicatorNums[0] = 12;
		indicatorNums[1] = 9;
		indicatorNums[2] = 14;
		indicatorNums[3] = 15;
		indicatorNums[4] = 13;
		indicatorNums[5] = 11;
		flagsF[0] = true;
		chaikinEma1[0] = 3;
		chaikinEma1[1] = 10;
		chaikinEma2[0] = 7;
		chaikinEma2[1] = 20;
		rocPeriods[0] = 12;
		rocPeriods[1] = 6;
		trixPeriods[0] = 15;
		trixPeriods[1] = 9;
		williamsPeriod = 14;
		dmiPeriod = 14;
		pviEma = 100;
		nviEma = 100;
		pvtEma = 0;
		cciPeriod = 20;
		cciConstant = 0.015f;
		pvoFast = 12;
		pvoSlow = 26;
		pvoSignal = 9;
		vstopPeriod = 20;
		vstopMultiplier = 2;
		massIndexDiffPeriod = 9;
		massIndexSumPeriod = 25;
		atrPeriod = 14;
		atrEma = 5;
		aroonPeriod = 25;
		envelopePercent1 = 2.5f;
		envelopePercent2 = 5;
		envelopePercent3 = 10;
		cmfPeriod = 20;
		pivotPeriod = 0;
		pivotMethod = 0;
		autoScroll = true;
		saveOptions();
	}
    /**
     * Once set, the selection is kept even if that group is later removed, until initSelectedGroup
     * runs again.
     */
    public WatchList getSelectedGroup() {
		if (selectedGroup ==null){
			initSelectedGroup();
		}
		return selectedGroup;
	}
    /**
     * When there are no groups, the fresh empty WatchList is returned but is not added to groups.
     */
    public void initSelectedGroup() {
		selectedGroup = null;
		if (groups.size() > 0) {
			selectedGroup = groups.elementAt(0);
		} else {
			selectedGroup = new WatchList();
		}
	}
    public Vector<WatchList> getGroups() {
		return groups;
	}
    /**
     * Returns the first group whose titleEquals accepts the name, or null for a null name or no
     * match.
     */
    public WatchList findGroup(String name) {
		if (name == null) {
			return null;
		}
		for (int i = 0; i < groups.size(); i++) {
			WatchList group = groups.elementAt(i);
			if (group.titleEquals(name)) {
				return group;
			}
		}
		return null;
	}
    /**
     * Stores the count under a landscape or portrait key, chosen by the isLandscape flag that
     * getIndicatorCount records. Settings.putInt takes the value first and the key second.
     */
    public void setIndicatorNums(int i){
        if (Settings.getInstance().getBoolean("isLandscape", false)) {
            Settings.putInt(i, "lc_indicator_nums");
            Settings.save();
        } else {
            Settings.putInt(i, "indv_nums");
            Settings.save();
        }
    }

	/**
	 * In landscape, choices live in a ParamMap under "lc_indicator_type" with keys type0 to type4,
	 * seeded from indicatorNums[0..4] when absent. In portrait, slot 2 goes to "indv_2", or to
	 * "indv_snap_2" when snappedFirst is set.
	 */
	public void setIndicatorType(int index, int indicatorId, boolean snappedFirst) {
        if (Settings.getInstance().getBoolean("isLandscape", false)) {
            ParamMap parameterMap = Settings.prefs.getMap("lc_indicator_type");
            if (parameterMap == null) {
                parameterMap = new ParamMap();
                for (int idx = 0; idx < 5; idx++) {
                    parameterMap.put(indicatorNums[idx], String.format("type%d", idx));
                }
                Settings.putMap(parameterMap, "lc_indicator_type");
                Settings.save();
            }
            parameterMap.put(indicatorId, String.format("type%d", index));
            Settings.save();
        } else {
            String key = String.format("indv_%d", index);
            Settings.putInt(indicatorId, snappedFirst ? String.format("indv_snap_%d", index) : key);
            Settings.save();
        }
	}
    public void setLabels(ArrayList<String> labels){
		this.labels = labels;
	}
    /**
     * Reads the same keys that setIndicatorType writes, falling back to indicatorNums[index]. In
     * landscape, a missing map is built from the defaults for this call only. In portrait, any
     * throw returns 12.
     */
    public int getIndicatorNum(int index, boolean secondTime) {
        if (Settings.getInstance().getBoolean("isLandscape", false)) {
            ParamMap parameterMap = Settings.prefs.getMap("lc_indicator_type");
            if (parameterMap == null) {
                parameterMap = new ParamMap();
                for (int idx = 0; idx < 5; idx++) {
                    parameterMap.put(indicatorNums[idx], String.format("type%d", idx));
                }
                Settings.save();
            }
            return parameterMap.getInt(String.format("type%d", index), indicatorNums[index]);
        } else {
            try {
                String key = String.format("indv_%d", index);
                return Settings.getInt(secondTime ? String.format("indv_snap_%d", index) : key, indicatorNums[index]);
            } catch(Throwable t){
                return 12;
            }
        }
	}

    /**
     * Orientation comes from the activity when a context is given, and otherwise from the stored
     * flag. The result is written back so that the indicator getters and setters use the same
     * orientation. Full-screen landscape reports 0 indicators.
     */
    public int getIndicatorCount(Context context) {
        boolean landscape;
        if (context == null) {
            landscape = Settings.getInstance().getBoolean("isLandscape", false);
        } else {
            landscape = context instanceof Activity && ActivityHistoryChart.isLandscape((Activity) context);
        }
        if (landscape) {
            if (Settings.getInstance().getBoolean("fullscreen_chart", false)) {
                return 0;
            }
            Settings.getInstance().putBoolean(true, "isLandscape");
            return Settings.getInt("lc_indicator_nums", 1);
        }
        Settings.getInstance().putBoolean(false, "isLandscape");
        int count = Settings.getInt("indv_nums", 0);
        // first use in portrait: store four default indicators
        if (count == 0) {
            count = 4;
            Settings.putInt(4, "indv_nums");
            for (int i = 0; i < 4; i++) {
                String key = String.format("indv_%d", i);
                Settings.putInt(indicatorNums[i], key);
            }
            Settings.save();
        }
        // Out-of-range portrait counts fall back to 3. For example, 7 gives 3 and -1 gives 3,
        // while 6 is kept. The landscape count returned above is not clamped.
        return count < 0 || count > 6 ? 3 : count;
    }
	
    /**
     * Returns an error message, or null on success. The duplicate check ignores case, so "Tech" is
     * rejected when "tech" exists. A new group is saved to the favourites file at once.
     */
    public String addGroup(String groupName) {
		if ((groupName == null) || (groupName.length() == 0)) {
			return "Invalid group name";
		}
		String lowercaseName = groupName.toLowerCase();
		for (int i = 0; i < groups.size(); i++) {
			WatchList existing = (WatchList) groups.elementAt(i);
			if (lowercaseName.equals(existing.getTitle().toLowerCase())) {
				return "The group is already added.";
			}
		}
		WatchList newGroup = new WatchList(groupName);
		groups.addElement(newGroup);
		saveFavorites();
		return null;
	}
	
    /**
     * Removes only the first reference match, deleting from both parallel vectors at the same
     * index so their pairing stays aligned.
     */
    public void removeListener(RefreshTarget listener) {
		for (int i = 0; i < listeners.size(); i++) {
			RefreshTarget existing = (RefreshTarget) listeners.elementAt(i);
			if (existing == listener) {
				listeners.removeElementAt(i);
				listenerGroups.removeElementAt(i);
				break;
			}
		}
	}
	
	/**
	 * The history files for each of the group's symbols are deleted even when the group was not in
	 * groups. Then every listener tied to the group is dropped and favourites are saved.
	 */
	public void removeGroup(WatchList groupToRemove) {
		for (int i = 0; i < groups.size(); i++) {
			WatchList gp = (WatchList) groups.elementAt(i);
			if (gp == groupToRemove) {
				groups.remove(groupToRemove);
				break;
			}
		}
		for (int j = 0; j < groupToRemove.size(); j++) {
			ShareData.deleteHistoryFiles(groupToRemove.getSymbol(j));
		}
		removeGroupRefs(groupToRemove);
		saveFavorites();
	}
    
	/**
	 * Rescans from the start after each removal, because removing shifts later indices. The loop
	 * ends on the first pass that finds no listener paired with target.
	 */
	public void removeGroupRefs(WatchList target) {
		for (;;) {
			boolean found = false;
			for (int i = 0; i < listenerGroups.size(); i++) {
				WatchList li = (WatchList) listenerGroups.elementAt(i);
				if (li == target) {
					listenerGroups.removeElementAt(i);
					listeners.removeElementAt(i);
					found = true;
					break;
				}
			}
			if (found)
				continue;
			return;
		}
	}

    /**
     * Returns true for every id.
     */
    public boolean isEnabled(int id) {
		return true;
	}
	
    public ArrayList<String> pendingLabels;
    public ArrayList<Integer> pendingValues;

	/**
	 * The two pending lists are parallel, so a label and its value share an index.
	 */
	public void addPendingItem(String key, int num) {
		pendingLabels.add(key);
		pendingValues.add(num);
	}
	
    public void clearPending() {
		pendingLabels.clear();
		pendingValues.clear();
	}
    /**
     * Clearing the instance makes the next getInstance reload every file. Exceptions from
     * releasing the share buffers are swallowed.
     */
    public static void release(){
        instance = null;
        try{
            ShareData.releaseBuffers();
        }catch(Exception ex){

        }
    }
	/**
	 * Font scale by width bucket: below 320 gives 11, exactly 320 gives 11.75, and above 480 gives
	 * 13. Buckets from 321 to 480 keep the current value, for example 400 keeps 12 on a fresh
	 * object.
	 */
	public void loadFonts(Context ctx){
		fontBase = FontFactory.create(ctx, 1, 15f);
		fontMedium = FontFactory.create(ctx, 2, 15f);
		fontLarge = FontFactory.create(ctx, 2, 28f);
		fontSmall = FontFactory.create(ctx, 1, 12f);

		int widthBucket = DisplayUtil.screenWidthBucket;
		if (widthBucket < 320) {
			fontScale = 11;
		}
		if (widthBucket == 320) {
			fontScale = 11.75f;
		}
		if (widthBucket > 480) {
			fontScale = 13;
		}
		fontDigit = FontFactory.create(ctx, 2, fontScale);
		fontHuge = FontFactory.create(ctx, 5, 16f);
	}

    Vector<WatchList> listenerGroups = new Vector<WatchList>();
	public float lineWidthA;
	public float lineWidthB;
	public float axisLabelSize;
	public float tickLabelSize;
	public float legendSize;
	public float macdSignal;
	public float sarMaxStep;
	public float bollingerPeriod;
	public float bollingerDeviation;
	public float macdFast;
	public float macdSlow;
	public float adxPeriod;
	public float dmiPeriod;
	public float labelSizeI;
	public float labelSizeJ;
	public float labelSizeK;
	public float gridLeft;
	public float gridTop;
	public float ichimokuPeriod1;
	public float ichimokuPeriod2;
	public float ichimokuPeriod3;
	public float fastStochK;
	public float fastStochD;
	public float fullStochK;
	public float fullStochSmooth;
	public float fullStochD;
	public float pviEma;
	public float nviEma;
	public float pvtEma;
	public float cciPeriod;
	public float cciConstant;
	public float pvoFast;
	public float pvoSlow;
	public float pvoSignal;
	ChartOptions fontBase;
	ChartOptions fontMedium;
	ChartOptions fontLarge;
	ChartOptions fontHuge;
	ChartOptions fontSmall;
	ChartOptions fontDigit;
	public Context context;
	public boolean finalized;
	public boolean enableOverlay = true;
	public boolean enableAlerts = true;
	/**
	 * Switches both options files to names ending in ".wg". The favourites file name does not
	 * change.
	 */
	public boolean legacyFormat;
	/**
	 * Set only when loadOptions finds no options file.
	 */
	public boolean firstRun;
	String getOptions0FileName() {
		if (legacyFormat) {
			return "options0.dat.wg";
		}
		return "options0.dat";
	}
	String getOptionsFileName() {
		if (legacyFormat) {
			return "options.dat.wg";
		}
		return "options.dat";
	}
    /**
     * The default font is the small font, created at size 12 in loadFonts.
     */
    public ChartOptions getFontDefault(){
		return getFontSmall();
	}
    public ChartOptions getFontSmall(){
		return fontSmall;
	}
    public ChartOptions getFontBase(){
		return fontBase;
	}
    public ChartOptions getFontHuge(){
		return fontHuge;
	}
}
