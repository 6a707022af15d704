/*
 * Reads and writes one fixed 164-byte quote layout inside a byte array at an offset, so many
 * records can share one buffer or a record can own its array. Bytes 0–11 hold the code, 12–23 a
 * field toRow and getCategoryName treat as the board code, 24–83 a description, then high, low,
 * open, last, previous close, ask, volume, P/E, EPS, market cap, a long at 124, and 32 reserved
 * bytes.
 */
package app.draravik;

import app.model.StockEntry;
import app.util.DataUtil;

public class PriceRecord {

	final int prevCloseOffset = 100;
	final int askPriceOffset = 104;
	final int volumeOffset = 108;
	final int peRatioOffset = 112;
	final int epsOffset = 116;
	final int marketCapOffset = 120;
	final int sharesOffset = 124;
	final int reservedOffset = 132;

	byte[] data;
	int offset;

	public void attach(byte[] data, int offset) {
		this.data = data;
		this.offset = offset;
	}

	/**
	 * With own false, as with the no-argument constructor, data stays null until attach is called,
	 * and every accessor needs it set.
	 */
	public PriceRecord(boolean own) {
		if (own) {
			attach(new byte[164], 0);
		}
	}

	public PriceRecord() {
	}

	/**
	 * Encodes with the platform default charset and copies at most 12 bytes, so a longer code is
	 * cut and a multi-byte character may be split.
	 */
	public void setCode(String code) {
		byte[] bb = code.getBytes();
		int n = bb.length < 12 ? bb.length : 12;
		DataUtil.copyBytes(data, offset + 0, bb, 0, n);
	}

	public void setName(String name) {
		byte[] bb = name.getBytes();
		int n = bb.length < 12 ? bb.length : 12;
		DataUtil.copyBytes(data, offset + 12, bb, 0, n);
	}

	public void setDescription(String name) {
		byte[] bb = name.getBytes();
		int n = bb.length < 60 ? bb.length : 60;
		DataUtil.copyBytes(data, offset + 24, bb, 0, n);
	}

	public void setOpenPrice(float price) {
		DataUtil.writeFloat(data, offset + 92, price);
	}

	public void setHighPrice(float price) {
		DataUtil.writeFloat(data, offset + 84, price);
	}

	public void setLowPrice(float price) {
		DataUtil.writeFloat(data, offset + 88, price);
	}

	public void setLastPrice(float price) {
		DataUtil.writeFloat(data, offset + 96, price);
	}

	public void setPrevClose(float price) {
		DataUtil.writeFloat(data, offset + prevCloseOffset, price);
	}

	public void setAskPrice(float price) {
		DataUtil.writeFloat(data, offset + askPriceOffset, price);
	}

	public void setVolume(int volume) {
		DataUtil.writeInt(data, offset + volumeOffset, volume);
	}

	public void setPeRatio(float pe) {
		DataUtil.writeFloat(data, offset + peRatioOffset, pe);
	}

	public void setEps(float price) {
		DataUtil.writeFloat(data, offset + epsOffset, price);
	}

	public void setMarketCap(int price) {
		DataUtil.writeInt(data, offset + marketCapOffset, price);
	}

	public void setShares(long price) {
		DataUtil.writeLong(data, offset + sharesOffset, price);
	}

	public String getCode() {
		return DataUtil.readCString(data, offset + 0, 12);
	}

	public String getName() {
		return DataUtil.readCString(data, offset + 12, 12);
	}

	public String getDescription() {
		return DataUtil.readCString(data, offset + 24, 60);
	}

	public float getOpenPrice() {
		return DataUtil.readFloat(data, offset + 92);
	}

	public float getHighPrice() {
		return DataUtil.readFloat(data, offset + 84);
	}

	public float getLowPrice() {
		return DataUtil.readFloat(data, offset + 88);
	}

	public float getLastPrice() {
		return DataUtil.readFloat(data, offset + 96);
	}

	public float getPrevClose() {
		return DataUtil.readFloat(data, offset + prevCloseOffset);
	}

	public float getAskPrice() {
		return DataUtil.readFloat(data, offset + askPriceOffset);
	}

	public int getVolume() {
		return DataUtil.readInt(data, offset + volumeOffset);
	}

	public float getPeRatio() {
		return DataUtil.readFloat(data, offset + peRatioOffset);
	}

	public float getEps() {
		return DataUtil.readFloat(data, offset + epsOffset);
	}

	public double getMarketCap() {
		return DataUtil.readInt(data, offset + marketCapOffset);
	}

	/**
	 * Returns the stored long passed through DataUtil.unixToPackedDate, not the raw value
	 * setShares wrote.
	 */
	public int getShares() {
		return DataUtil.unixToPackedDate(DataUtil.readLong(data, offset + sharesOffset));
	}

	public byte[] getData() {
		return data;
	}

	public int getOffset() {
		return offset;
	}

	public float getPrice() {
		return getOpenPrice();
	}

	/**
	 * The field at offset 12 is used as a board code; getBoard registers that board if unknown,
	 * and an empty field yields an unregistered board whose empty map gives "".
	 */
	public String getCategoryName() {
		String boardCode = getName();
		String code = getCode();

		String name = DraraVik.getBoard(boardCode).nameByCode
				.get(code);

		if (name == null)
			name = "";
		return name;
	}

	/**
	 * High minus previous close, e.g. 12.5 − 12.0 = 0.5.
	 */
	public float getRange() {
		return getHighPrice() - getPrevClose();
	}

	public float getCurrentPrice() {
		return getLastPrice();
	}

	public void copyFrom(byte[] src, int srcOffs) {
		// With too few source bytes, such as offset 1 in a 164-byte array (165 > 164), only a
		// trace is logged and the record keeps its old contents.
		if (srcOffs + 164 > src.length) {
			DataUtil.logTrace("Bingo");
			return;
		} else {
			System.arraycopy(src, srcOffs, data, offset, 164);
		}
	}

	public StockEntry toRow() {
		return new StockEntry(getCode(), getDescription(), getName());
	}
}
