/*
 * Static helpers built around a packed date, with the year in the high 16 bits, the month in bits
 * 8 to 15 and the day in the low 8. On that format it provides day-count conversion, day of week
 * and stepping back to a weekday. It also reads and writes big-endian ints, longs and floats in
 * byte arrays, decodes UTF-8 and NUL-terminated bytes, parses numbers leniently and formats
 * numbers for display. Several methods reuse the static scratch buffers, and each clears its
 * buffer before writing.
 */
package app.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import app.graphics.ChartOptions;

import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;

public class DataUtil {
	/**
	 * digitBuffer holds writeIntDigits' digits lowest first. textBuffer holds formatFixed's
	 * NUL-terminated text until bytesToString turns it into a String.
	 */
	static byte[] digitBuffer = new byte[50], textBuffer = new byte[50];
	/**
	 * Cleared and refilled by readCString, bytesToString and getSharedBuffer, and at times by
	 * decodeUtf8, so its contents last only until the next such call.
	 */
	public static StringBuffer sharedBuffer = new StringBuffer();
	/**
	 * Per-month offsets for dayOfWeek, indexed by month minus one.
	 */
	static int[] monthOffsets = { 0, 3, 2, 5, 0, 3, 5, 1, 4, 6, 2, 4 };
	static Random random;

	/**
	 * A null timezone keeps the device default zone.
	 */
	public static boolean isWeekday(String timezone) {
		Calendar c = Calendar.getInstance();
		if (timezone != null)
			c.setTimeZone(TimeZone.getTimeZone(timezone));
		int dow = c.get(Calendar.DAY_OF_WEEK);
		if (dow>=Calendar.MONDAY && dow<=Calendar.FRIDAY)
			return true;
		return false;
	}

	/**
	 * Expects a non-negative n. Digits are produced lowest first and copied back reversed: for n =
	 * 305, digitBuffer holds 5, 0, 3, dest gets 3, 0, 5 and the method returns 3. The do-while
	 * writes a single 0 for n = 0.
	 */
	public static int writeIntDigits(int n, byte[] dest, int start) {
		int i = 0;
		do {
			digitBuffer[i++] = (byte) (48 + (n % 10));
		} while ((n /= 10) > 0);
		for (int j = i - 1; j >= 0; j--) {
			dest[start++] = digitBuffer[j];
		}
		return i;
	}

	public static boolean isNullOrEmpty(String val) {
		return val == null || val.length() == 0;
	}

	public static float pxToDp(float px, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// DENSITY_DEFAULT is 160, so 100 px on a 320 dpi screen give 50 dp.
		return px * DisplayMetrics.DENSITY_DEFAULT / metrics.densityDpi;
	}

	// Convert dp to real pixels, according to the screen density.
	// @param dp A number of density-independent pixels.
	// @return The equivalent number of real pixels.
	public static float dpToPxRounded(float dp) {
		// Uses the system resources, so no Context is needed; the rounded value comes back as a
		// float.
		return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
	}

	public static int randomInt(int max) {
		// Created lazily on first use; nextInt throws if max is not positive.
		if (random == null)
			random = new Random();
		return random.nextInt(max);
	}

	public static float readFloat(byte[] bytes, int start) {
		return Float.intBitsToFloat(readInt(bytes, start));
	}

	/**
	 * Big-endian, so offset holds the most significant byte. Adding 256 and masking with 0xFF maps
	 * each signed byte to 0 to 255 before the shift.
	 */
	public static int readInt(byte[] encoded, int offset) {
		return (((encoded[offset] + 256) & 0xFF) << 24) | (((encoded[offset + 1] + 256) & 0xFF) << 16) | (((encoded[offset + 2] + 256) & 0xFF) << 8)
		        | ((encoded[offset + 3] + 256) & 0xFF);
	}

	public static long readLong(byte[] encoded, int start) {
		long value = 0;
		for (int i = 0; i < 8; i++) {
			int shift = (8 - 1 - i) * 8;
			value |= (long) ((encoded[start + i] + 256) & 0xFF) << shift;
		}
		return value;
	}

	public static String readCString(byte[] bytes, int pos, int valLen) {
		sharedBuffer.setLength(0);
		// Stops at a 0 byte, at the end of the array or after valLen characters, whichever comes
		// first; each byte becomes one char.
		for (int i = pos; i < bytes.length && bytes[i] != 0; i++) {
			sharedBuffer.append(((char) bytes[i]));
			if (i - pos + 1 >= valLen)
				break;
		}
		return sharedBuffer.toString();
	}

	public static void showToast(String what, Context context) {
		Toast toast = Toast.makeText(context, what, Toast.LENGTH_SHORT);
		toast.show();
	}

	/**
	 * dayOfWeek gives 0 for Sunday and 6 for Saturday. A weekend date therefore steps back one day
	 * at a time through the day count until it lands on a Friday.
	 */
	public static int previousWeekdayDate(int dateTime) {
		int dow = DataUtil.dayOfWeekPacked(dateTime);
		while (dow == 0 || dow == 6) {
			long date = DataUtil.packedDateToDays(dateTime) - 1;
			dateTime = DataUtil.daysToPackedDate(date);
			dow = DataUtil.dayOfWeekPacked(dateTime);
		}
		return dateTime;
	}

	/**
	 * The separator is a regular expression, as String.split takes. Any parse or index failure
	 * prints the stack trace and returns 0.
	 */
	public static int parsePackedDate(String raw, String separator) {
		int result = 0;
		try {
			String[] tokens = raw.split(separator);
			int year = Integer.parseInt(tokens[0]);
			int month = Integer.parseInt(tokens[1]);
			int day = Integer.parseInt(tokens[2]);
			result = (year << 16) | (month << 8) | day;
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return result;
	}

	public static double parseDoubleSafe(String val) {
		try {
			// Commas are dropped as thousands separators, so "1,234.5" parses as 1234.5. A null or
			// unparsable value returns 0, as in parseFloatSafe and parseIntSafe.
			int pos = val.indexOf(',');
			if (pos != -1) {
				val = val.replace(",", "");
			}
			return Double.parseDouble(val);
		} catch (Throwable t) {

		}
		return 0;
	}

	public static float parseFloatSafe(String val) {
		try {
			int pos = val.indexOf(',');
			if (pos != -1) {
				val = val.replace(",", "");
			}
			return Float.parseFloat(val);
		} catch (Throwable t) {

		}
		return 0;
	}

	public static int parseIntSafe(String val) {
		try {
			int pos = val.indexOf(',');
			if (pos != -1) {
				val = val.replace(",", "");
			}
			return Integer.parseInt(val);
		} catch (Throwable t) {

		}
		return 0;
	}

	public static long parseLongSafe(String val) {
		try {
			// Commas are not stripped here, so "1,000" returns 0.
			return Long.parseLong(val);
		} catch (Throwable t) {

		}
		return 0;
	}

	public static int parseShortYearPackedDate(String raw, String separator) {
		int result = 0;
		try {
			String[] tokens = raw.split(separator);
			int year = Integer.parseInt(tokens[0]);
			// Two-digit years count from 2000, so 24 becomes 2024.
			if (year < 100)
				year += 2000;
			int month = Integer.parseInt(tokens[1]);
			int day = Integer.parseInt(tokens[2]);
			result = (year << 16) | (month << 8) | day;
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return result;
	}

	public static String bytesToString(byte[] b) {
		sharedBuffer.setLength(0);
		int i = 0;
		// b must contain a 0 byte, which ends the string.
		while (b[i] != 0) {
			sharedBuffer.append((char) b[i]);
			i++;
		}
		return sharedBuffer.toString();
	}

	public static int roundToSystemPx(float inPixels) {
		return Math.round(inPixels * Resources.getSystem().getDisplayMetrics().density);
	}

	public static void logTrace(String msg) {
		Log.v("trace", msg);
	}

	/**
	 * Decodes buf[start] to buf[end-1] by lead byte: up to 0x7F is one byte, 0xC0–0xDF two,
	 * 0xE0–0xEF three, 0xF0–0xF7 four, and 0xF8–0xFD five or six. Each continuation byte adds six
	 * bits, so 0xC3 0xA9 gives 3 * 0x40 + 0x29 = 233. Other lead bytes append a 0 char. A null buf
	 * or an empty range returns "".
	 */
	public static String decodeUtf8(byte[] buf, int start, int end) {
		if (buf != null && end - start > 0) {
			// The shared buffer is used only while end is below half its current length; otherwise
			// a fresh buffer is made.
			StringBuffer sb = end < sharedBuffer.length() / 2 ? sharedBuffer : new StringBuffer();
			sb.setLength(0);
			int c = 0;
			int c2 = 0, c3 = 0, c4 = 0, c5 = 0, c6 = 0;
			for (int i = start; i < end; i++) {
				c = (buf[i] < 0) ? buf[i] + 256 : buf[i];
				if (c <= 0x7f)
					sb.append((char) c);
				else if (c >= 0xc0 && c <= 0xdf) {
					c2 = (buf[++i] < 0) ? buf[i] + 256 : buf[i];
					c = (c - 0xc0) * 0x40 + (c2 - 0x80);
					sb.append((char) c);
				} else if (c >= 0xe0 && c <= 0xef) {
					c2 = (buf[i + 1] < 0) ? buf[i + 1] + 256 : buf[i + 1];
					c3 = (buf[i + 2] < 0) ? buf[i + 2] + 256 : buf[i + 2];
					c = (c - 0xe0) * 0x1000 + (c2 - 0x80) * 0x40 + (c3 - 0x80);
					sb.append((char) c);
					i += 2;
				} else if (c >= 0xf0 && c <= 0xf7) {
					c2 = (buf[i + 1] < 0) ? buf[i + 1] + 256 : buf[i + 1];
					c3 = (buf[i + 2] < 0) ? buf[i + 2] + 256 : buf[i + 2];
					c4 = (buf[i + 3] < 0) ? buf[i + 3] + 256 : buf[i + 3];
					c = (c - 0xf0) * 0x40000 + (c2 - 0x80) * 0x1000 + (c3 - 0x80) * 0x40 + (c4 - 0x80);
					// appendCodePoint writes a surrogate pair for values above 0xFFFF, which one
					// char cannot hold.
					sb.appendCodePoint(c);
					i += 3;
				} else if (c >= 0xf8 && c <= 0xfb) {
					int c7 = (buf[i + 1] < 0) ? buf[i + 1] + 256 : buf[i + 1];
					int c8 = (buf[i + 2] < 0) ? buf[i + 2] + 256 : buf[i + 2];
					int c9 = (buf[i + 3] < 0) ? buf[i + 3] + 256 : buf[i + 3];
					int c10 = buf[i + 4];
					c = (c - 0xf8) * 0x1000000 + (c7 - 0x80) * 0x40000 + (c8 - 0x80) * 0x1000 + (c9 - 0x80) * 0x40 + (c10 - 0x80);
					sb.append((char) c);
					i += 4;
				} else if (c >= 0xfc && c <= 0xfd) {
					c2 = (buf[i + 1] < 0) ? buf[i + 1] + 256 : buf[i + 1];
					c3 = (buf[i + 2] < 0) ? buf[i + 2] + 256 : buf[i + 2];
					c4 = (buf[i + 3] < 0) ? buf[i + 3] + 256 : buf[i + 3];
					c5 = (buf[i + 4] < 0) ? buf[i + 4] + 256 : buf[i + 4];
					c6 = (buf[i + 5] < 0) ? buf[i + 5] + 256 : buf[i + 5];
					c = (c - 0xfc) * 0x40000000 + (c2 - 0x80) * 0x1000000 + (c3 - 0x80) * 0x40000 + (c4 - 0x80) * 0x1000 + (c5 - 0x80) * 0x40 + (c6 - 0x80);
					sb.append((char) c);
					i += 5;
				} else
					sb.append((char) 0);
			}
			return sb.toString();
		}
		return "";
	}

	public static int getLowByte(int val) {
		return val & 0xff;
	}

	public static int getByte2(int val) {
		return (val >> 16) & 0xff;
	}

	public static int getByte1(int val) {
		return (val >> 8) & 0xff;
	}

	public static int getMiddleByte(int val) {
		return (val >> 8) & 0xff;
	}

	/**
	 * For a packed date this is the year.
	 */
	public static int getHighWord(int val) {
		return (val >> 16);
	}

	/**
	 * Index 0 is the lowest byte, so getByteAt(0x11223344, 3) is 0x11.
	 */
	public static int getByteAt(int val, int index) {
		return (val >> index * 8) & 0xff;
	}

	/**
	 * Rebuilds a day/month/year string and parses it in the default time zone. The week number
	 * therefore follows the default Calendar's locale rules. Returns 0 if parsing fails.
	 */
	public static int weekOfYear(int packed) {
		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat format = new SimpleDateFormat("dd/M/yyyy");
		try {
			int day = packed & 0xff, m = (packed >> 8) & 0xff, y = (packed >> 16) & 0xffff;
			String dateInString = String.format("%d/%d/%d", day, m, y);
			Date date = format.parse(dateInString);
			calendar.setTime(date);
			return calendar.get(Calendar.WEEK_OF_YEAR);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * first becomes the most significant byte, the reverse of getByteAt(result, 3).
	 */
	public static int packBytes(int first, int second, int third, int fourth) {
		return ((first & 0xff) << 24) | ((second & 0xff) << 16) | ((third & 0xff) << 8) | (fourth & 0xff);
	}

	public static void copyBytes(byte[] dest, int destStart, byte[] bytes, int srcStart, int length) {
		for (int i = 0; i < length; i++)
			dest[destStart + i] = bytes[srcStart + i];
	}

	public static void writeFloat(byte[] buffer, int offset, float value) {
		try {
			int i = Float.floatToIntBits(value);
			writeInt(buffer, offset, i);
		} catch (Throwable t) {

		}
	}

	public static void writeInt(byte[] buffer, int pos, int val) {
		// write MSB first
		buffer[pos] = (byte) ((val >> 24) & 0xff);
		buffer[pos + 1] = (byte) ((val >> 16) & 0xff);
		buffer[pos + 2] = (byte) ((val >> 8) & 0xff);
		buffer[pos + 3] = (byte) ((val) & 0xff);
	}

	public static void writeLong(byte[] buffer, int pos, long val) {
		for (int i = 8 - 1; i >= 0; i--) {
			buffer[pos++] = (byte) (((val >> i * 8)) & 0xff);
		}
	}

	public static float absFloat(float val) {
		return val > 0 ? val : -val;
	}

	public static int absInt(int val) {
		return val > 0 ? val : -val;
	}

	/**
	 * Read in UTC, so the result does not depend on the device zone; Calendar.MONTH counts from 0,
	 * hence the +1.
	 */
	public static int unixToPackedDate(long unixSeconds) {
		Calendar instance = Calendar.getInstance();
		instance.setTimeZone(TimeZone.getTimeZone("UTC"));
		instance.setTimeInMillis(unixSeconds * 1000L);
		int day = instance.get(Calendar.DAY_OF_MONTH), month = instance.get(Calendar.MONTH) + 1, year = instance.get(Calendar.YEAR);
		return (year << 16) | (month << 8) | day;
	}

	public static int daysToPackedDate(long date) {
		// Inverse of packedDateToDays. era is estimated as a year by dividing by 365.2425 and is
		// stepped back one if doe comes out negative. yoe counts months from March, so month is mp
		// % 12 + 1, and year carries once mp reaches 12. Day count 730485 gives era 2000, doe 0,
		// yoe 0: month 3, day 1, year 2000.
		long era = (date * 10000 + 14780) / 3652425, doe = date - era * 365 - era / 4 + era / 100 - era / 400;
		if (doe < 0) {
			era--;
			doe = date - era * 365 - era / 4 + era / 100 - era / 400;
		}
		long yoe = (100 * doe + 52) / 3060, mp = 2 + yoe, year = era + mp / 12, doy = doe - (306 * yoe + 5) / 10, day = doy + 1, month = mp % 12 + 1;
		return ((int) month << 8) | ((int) year << 16) | (int) day;
	}

	public static String formatPackedDate(int date, String pattern) {
		// The pattern is lowercased, so "DD/MM/YYYY" also works. With yyyy the four-digit year is
		// used; otherwise yy becomes year minus 2000 in two digits, so 2007 gives 07.
		String format = pattern.toLowerCase();
		int day = getLowByte(date), month = getMiddleByte(date), year = getHighWord(date);
		String dd = String.format("%02d", day), mm = String.format("%02d", month), yy = String.format("%02d", year - 2000),
		        yyyy = String.format("%04d", year);
		if (format.indexOf("yyyy") != -1)
			return format.replace("dd", dd).replace("mm", mm).replace("yyyy", yyyy);
		return format.replace("dd", dd).replace("mm", mm).replace("yy", yy);
	}

	/**
	 * Positive when dest is after source.
	 */
	public static int daysBetween(int dest, int source) {
		return (int) (packedDateToDays(dest) - packedDateToDays(source));
	}

	public static long packedDateToDays(int date) {
		long y = date >> 16, m = (date >> 8) & 0xff, d = date & 0xff;
		// Months count from March: January maps to 10 and February to 11, and jy puts both in the
		// previous year, so the leap day ends each counted year. Year 2000, month 3, day 1 gives
		// 730485.
		long mp = (m + 9) % 12;
		long jy = y - mp / 10;
		return 365 * jy + jy / 4 - jy / 100 + jy / 400 + (mp * 306 + 5) / 10 + (d - 1);
	}

	static int dayOfWeekPacked(int packed) {
		int year = (packed >> 16) & 0xffff, month = (packed >> 8) & 0xff, day = packed & 0xff;
		return dayOfWeek(year, month, day);
	}

	/**
	 * Returns 0 for Sunday through 6 for Saturday. January and February count in the previous year
	 * so the leap terms apply after February. A month outside 1 to 12 logs and returns 0.
	 */
	public static int dayOfWeek(int year, int month, int day) {
		if (month < 1 || month > 12) {
			logTrace("bad date");
			return 0;
		}
		int y = year, m = month;
		y -= (m < 3) ? 1 : 0;
		return (y + y / 4 - y / 100 + y / 400 + monthOffsets[m - 1] + day) % 7;
	}

	public static String urlEncode(String source) {
		String out = source;
		try {
			// On failure the input comes back unencoded.
			out = URLEncoder.encode(source, "utf-8");
		} catch (Exception e) {
		}
		return out;
	}

	/**
	 * precision is a power of ten scale. For n = 1205 and precision 100, the integer part is 12
	 * and the remainder 5 is padded to "05", giving "12.05". totalDigits caps the digits kept
	 * after the point; 0 drops the point and the fraction. n = 0 gives "-".
	 */
	public static String formatFixed(int n, int precision, int totalDigits) {
		int pos = 0, i = 0, digits, n2;
		if (n == 0) {
			textBuffer[0] = '-';
			textBuffer[1] = 0;
			return bytesToString(textBuffer);
		}
		n2 = n;
		// The remainder carries n's sign, so it is made positive before it follows the point.
		n2 = n2 % precision;
		if (n2 < 0)
			n2 = -n2;
		if (n < 0) {
			digits = n / precision;
			textBuffer[pos++] = '-';
			pos += DataUtil.writeIntDigits(DataUtil.absInt(digits), textBuffer, pos);
		} else {
			digits = n / precision;
			pos += DataUtil.writeIntDigits(digits, textBuffer, pos);
		}
		textBuffer[pos++] = '.';
		// Adds one zero for each power of ten the remainder falls below, so the fraction has as
		// many digits as precision has zeros.
		for (int p = precision / 10; p > 1 && n2 < p; p /= 10)
			textBuffer[pos++] = '0';
		digits = n2;
		pos += DataUtil.writeIntDigits(digits, textBuffer, pos);
		textBuffer[pos] = 0;
		while (textBuffer[i] != '.')
			i++;
		if (totalDigits == 0) {
			textBuffer[i] = 0;
			return bytesToString(textBuffer);
		}
		i++;
		int count;
		for (count = 0; textBuffer[i + count] != 0 && count < totalDigits; count++) {
			;
		}
		textBuffer[i + count] = 0;
		return bytesToString(textBuffer);
	}

	public static String formatGrouped(double val) {
		// Rounds to a whole number and groups digits in threes.
		return new DecimalFormat("###,###,###,###").format(val);
	}

	/* values rounded */
	public static String formatAbbreviated(double vol) {
		// bn, million and thousand only pick the unit. Counts of 10 or less in that unit get two
		// decimals, larger ones one: 2,500,000 gives "2.50M" and 25,000,000 gives "25.0M". Below
		// 1,000, or for negative vol, the integer part is returned.
		int bn = (int) (vol / 1000000000), million = (int) (vol % 1000000000 / 1000000), thousand = (int) (vol % 1000000 / 1000);
		String value = "";
		if (bn > 0) {
			value = String.format("%.2fB", vol / 1000000000.0);
		} else if (million > 0) {
			if (million > 10)
				value = String.format("%.1fM", vol / 1000000.0);
			else
				value = String.format("%.2fM", vol / 1000000.0);
		} else if (thousand > 0) {
			if (thousand > 10)
				value = String.format("%.1fK", vol / 1000.0);
			else
				value = String.format("%.2fK", vol / 1000.0);
		} else
			value = "" + (int) vol;
		return value;
	}

	/**
	 * Smaller values get more decimals; zero and negative values fall to %f's six.
	 */
	static public String formatAdaptive(float value) {
		String out = "";
		if (value > 10000)
			out = String.format("%.1f", value);
		else if (value > 1000)
			out = String.format("%.2f", value);
		else if (value > 100)
			out = String.format("%.2f", value);
		else if (value > 10)
			out = String.format("%.2f", value);
		else if (value > 0.1f)
			out = String.format("%.3f", value);
		else if (value > 0.01f)
			out = String.format("%.4f", value);
		else if (value > 0.001f)
			out = String.format("%.5f", value);
		else
			out = String.format("%f", value);
		return out;
	}

	/**
	 * Precision is chosen from by but applied to value.
	 */
	static public String formatAdaptiveBy(float value, float by) {
		String out = "";
		if (by > 10000)
			out = String.format("%.1f", value);
		else if (by > 1000)
			out = String.format("%.2f", value);
		else if (by > 100)
			out = String.format("%.2f", value);
		else if (by > 10)
			out = String.format("%.2f", value);
		else if (by > 0.1f)
			out = String.format("%.3f", value);
		else if (by > 0.01f)
			out = String.format("%.4f", value);
		else if (by > 0.001f)
			out = String.format("%.5f", value);
		else
			out = String.format("%f", value);
		return out;
	}

	public static int todayPacked(String timezone) {
		Calendar c = Calendar.getInstance();
		if (timezone != null)
			c.setTimeZone(TimeZone.getTimeZone(timezone));
		c.setTime(new Date());
		int y = c.get(Calendar.YEAR), m = c.get(Calendar.MONTH), d = c.get(Calendar.DAY_OF_MONTH);
		return (y << 16) | ((m + 1) << 8) | d;
	}

	public static int daysAgoPacked(String timezone, int days) {
		Calendar c = Calendar.getInstance();
		if (timezone != null)
			c.setTimeZone(TimeZone.getTimeZone(timezone));
		// 24L makes the product long so large day counts do not overflow int; each day is taken as
		// exactly 24 hours.
		long span = days * 24L * 60L * 60L * 1000L;
		c.setTime(new Date(System.currentTimeMillis() - span));
		int y = c.get(Calendar.YEAR), m = c.get(Calendar.MONTH), d = c.get(Calendar.DAY_OF_MONTH);
		return (y << 16) | ((m + 1) << 8) | d;
	}

	public static StringBuffer getSharedBuffer() {
		sharedBuffer.setLength(0); 
		return sharedBuffer;
	}

	public static int measureText(String val, ChartOptions options) {
		return options.measure(val);
	}
}
