/*
 * Keeps one stock board's quotes in memory and in a binary cache file named after the board.
 * getBoard looks up or registers boards in a list held by Settings, and findRecord searches across
 * them. update either downloads fresh data (screens, then price boards) and saves the cache, or
 * loads the cache when it is recent. Each quote is a 164-byte PriceRecord slot in a growable byte
 * buffer, indexed by code, while StockEntry rows in insertion order serve search and getRows.
 */
package app.draravik;

import app.model.StockEntry;
import app.settings.Constants;
import app.settings.Settings;
import app.stock.feed.StatusCallback;
import app.stock.feed.StockApiImpl;
import app.util.DataUtil;
import app.view.BinaryReader;
import app.view.BinaryWriter;
import app.view.FileStore;
import com.selrivia.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.Vector;

public class DraraVik {

	String boardCode;
	StockApiImpl downloader;
	int capacity;
	/**
	 * Room for 1000 records of 164 bytes; bufferUsed is the offset where getRecord places the next
	 * one.
	 */
	byte buffer[] = new byte[100 * 164 * 10];
	int bufferUsed = 0;

    public HashMap<String, String> nameByCode = new HashMap<String, String>();
    public ArrayList<String> sectors = new ArrayList<String>();

	HashMap<String, PriceRecord> recordsByCode = new HashMap<String, PriceRecord>();
	HashMap<String, StockEntry> rowsByCode = new HashMap<String, StockEntry>();

	Vector<StockEntry> rows = new Vector<StockEntry>();

    /**
     * A null or empty code yields a new board that is not registered. Otherwise codes match
     * ignoring case, so "abc" and "ABC" share one board; an unknown code registers a new board,
     * creating the Settings list on first use.
     */
    public static DraraVik getBoard(String boardCode) {
        if ((boardCode == null) || boardCode.length() == 0) {
            return new DraraVik();
        }
		ArrayList<DraraVik> boards = (ArrayList<DraraVik>) Settings.getInstance().getValue("PMs");
		if (boards == null) {
			boards = new ArrayList<DraraVik>();
			Settings.getInstance().setValue(boards, "PMs");
		}
		for (DraraVik pb : boards) {
			if (pb.boardCode.equalsIgnoreCase(boardCode)) {
				return pb;
			}
		}

		DraraVik pb = new DraraVik();
		pb.boardCode = boardCode;
		boards.add(pb);
		return pb;
	}

	/**
	 * Uses peekRecord, so unlike getRecord it never creates a record; boards without a code are
	 * skipped and the first board holding the code wins, else null.
	 */
	public static PriceRecord findRecord(String code) {
		ArrayList<DraraVik> boards = (ArrayList<DraraVik>) Settings.getInstance().getValue("PMs");
		if (boards == null) {
			boards = new ArrayList<DraraVik>();
			Settings.getInstance().setValue(boards, "PMs");
		}
        for (DraraVik pb : boards) {
            if (pb.boardCode == null || pb.boardCode.length() <= 0) {
                continue;
            }
            PriceRecord rec = pb.peekRecord(code);
            if (rec != null) {
                return rec;
            }
        }

        return null;
    }

    boolean loading = false;

	/**
	 * Returns 0 without calling back while a download is running, and 1 otherwise; the callback
	 * always gets success true, whatever the downloader reports.
	 */
	public int update(final StatusCallback callback) {
        if (loading) {
            return 0;
        }

            // The steps run in order: ensureDownloaded fetches screens if the board has no
            // sectors, then price boards load, then the cache is saved before the caller hears
            // back, and loading is cleared only in that last callback.
            if (isCacheStale()) {
            loading = true;

            StatusCallback afterScreens = new StatusCallback() {

				@Override
				public void onResult(boolean success, String message) {
					downloader = new StockApiImpl(MainActivity.getInstance());
					final long startTime = System.currentTimeMillis();

					downloader.loadPriceboards(boardCode,
							new StatusCallback() {
								public void onResult(boolean success,
										String message) {

									loading = false;

									saveCache();
									callback.onResult(true, null);

									float elapsed = (System
											.currentTimeMillis() - startTime) * 1.0f / 1000.0f;
									DataUtil.logTrace(String.format(
											"draravik download: %s; elapsed: %.1f",
											boardCode, elapsed));
								}

							});
				}
			};

            ensureDownloaded(boardCode, afterScreens);
		} else {
			loadCache();
			if (rows.size() > 0) {
				callback.onResult(true, null);
			} else {
                // An empty cache is deleted and update is tried again with the file gone.
                FileStore.delete(Constants.dataDir, boardCode + ".pri");
                update(callback);
			}
		}

		return 1;
	}

	void ensureDownloaded(String boardCode, final StatusCallback cb) {
		// Reads sectors from the registered board for this code, which is this instance only when
		// it came from getBoard.
		ArrayList<String> sectors = DraraVik.getBoard(boardCode).sectors;
		if (sectors.size() == 0) {
			downloader = new StockApiImpl(MainActivity.getInstance());

			StatusCallback afterLoad = new StatusCallback() {
				public void onResult(boolean success, String message) {
					cb.onResult(true, null);
				}
			};

			downloader.loadScreens(boardCode, afterLoad);
		} else {
			cb.onResult(true, null);

		}
	}

	public PriceRecord getRecord(String code) {
		PriceRecord rec = recordsByCode.get(code);
		if (rec == null) {

			// Grows once fewer than 1024 bytes remain, by 100 KiB or to (capacity + 100) records
			// if that is larger. From the initial 164000 bytes this first happens at the 995th
			// record (offset 163016), giving 266400 bytes.
			if (bufferUsed >= buffer.length - 1024) {

				int newLen = buffer.length + 100 * 1024;
				if (newLen < (capacity + 100) * 164) {
					newLen = (capacity + 100) * 164;
				}
				byte[] b = new byte[newLen];
				System.arraycopy(buffer, 0, b, 0, buffer.length);
				buffer = b;
			}

			rec = new PriceRecord();
			rec.attach(buffer, bufferUsed);
			bufferUsed += 164;

			rec.setCode(code);
			recordsByCode.put(code, rec);
        }
        return rec;
    }

	public StockEntry getRow(String code) {
		StockEntry row;
		row = rowsByCode.get(code);

		if (row == null) {
			row = new StockEntry(code, code, boardCode);

			rowsByCode.put(code, row);
			rows.add(row);
		}

		return row;
	}

	public void saveCache() {
		BinaryWriter w = new BinaryWriter(1024 * 32);

		// File layout: version 1, the sector count and names, the code-to-name pairs, then the
		// record count and each record's raw 164 bytes; loadCache reads it back in this order.
		w.writeInt(1);

		int n = sectors.size();
		w.writeInt(n);
		for (int i = 0; i < n; i++) {
			w.writeString(sectors.get(i));
		}

		Set<String> codes = nameByCode.keySet();
		w.writeInt(codes.size());
		for (String code : codes) {
			w.writeString(code);
			w.writeString(nameByCode.get(code));
		}

        codes = recordsByCode.keySet();
        w.writeInt(codes.size());

        for (String code : codes) {
            PriceRecord pr = recordsByCode.get(code);
            w.writeBytes(pr.getData(), pr.getOffset(), 164);
        }

        FileStore.writeFile(w, Constants.dataDir, boardCode + ".pri");
	}

	public PriceRecord peekRecord(String code) {
		PriceRecord rec;
		if (recordsByCode.containsKey(code)) {
			rec = recordsByCode.get(code);
		} else {
			rec = null;
		}

		return rec;
	}

	public ArrayList<StockEntry> search(String term, int max) {

		// Only the search term is uppercased; codes are compared as stored. Code matches fill the
		// result first, then names of the rows not yet listed fill any remaining places.
		term = term.toUpperCase();

		// With max 0 the first code match is still added before the size check, so one row can
		// return; a negative max makes the ArrayList constructor throw.
		ArrayList<StockEntry> result = new ArrayList<StockEntry>(max);

		for (StockEntry r : rows) {
			if (r.code.indexOf(term) < 0)
				continue;

			result.add(r);

			if (result.size() >= max)
				break;
		}

		if (result.size() < max) {
			for (StockEntry r : rows) {
				if (r.name.toUpperCase().indexOf(term) < 0 || r.code.indexOf(term) >= 0)
					continue;

				result.add(r);

				if (result.size() >= max)
					break;
			}
		}
		return result;
	}

	public Vector<StockEntry> getRows() {
		return rows;
	}

	public boolean isCacheTooLarge() {

		String path = String.format("%s.pri", boardCode);
		int sz = FileStore.fileSize(Constants.dataDir, path);

        return sz > 1024 * 128;
    }

	public boolean isCacheStale() {
		String path = String.format("%s.pri", boardCode);
		long age = FileStore.getAge(Constants.dataDir, path);
        // An age above 180, or exactly 0, as FileStore.getAge reports it, counts as stale.
        return (age > 180) || age == 0;
    }

	public void loadCache() {
		BinaryReader r = FileStore.readFile(Constants.dataDir, boardCode
				+ ".pri");
		// A missing file or a version other than 1 leaves the board unchanged.
		if (r == null) {
			return;
		}

		int version = r.readInt();
		if (version != 1) {
			return;
		}

        DataUtil.logTrace("------loadDraravik: " + boardCode);
        
		int n = r.readInt();
		sectors.clear();
		for (int i = 0; i < n; i++) {
			String s = r.readString();
			sectors.add(s);
		}

		n = r.readInt();

		// Names are merged into the map without clearing it, whereas sectors were cleared first.
		for (int i = 0; i < n; i++) {
			String code = r.readString();
			String categoryName = r.readString();
			nameByCode.put(code, categoryName);
		}

		n = r.readInt();

		// Sized for the n stored records plus 1024 spare 164-byte slots.
		buffer = new byte[(n + 1024) * 164];

		// Scratch record owning its own 164 bytes; each stored record is read into it to learn its
		// code, then copied into the slot getRecord returns for that code.
		PriceRecord temp = new PriceRecord(true);

		final long startTime = System.currentTimeMillis();

		for (int i = 0; i < n; i++) {
			r.readBytes(temp.getData(), 0, 164);

			String code = temp.getCode();
			PriceRecord rec = getRecord(code);

			rec.copyFrom(temp.getData(), temp.getOffset());

			// Only codes without a row get one, built by toRow from the record's code, description
			// and board field.
			StockEntry row = rowsByCode.get(code);
			if (row == null) {
				row = rec.toRow();
				rowsByCode.put(code, row);
				rows.add(row);
			}
		}

		float elapsed = (System.currentTimeMillis() - startTime) * 1.0f / 1000.0f;

		DataUtil.logTrace(String.format("draravik: %d, elapsed: %.1f", n,
				elapsed));
	}
}
