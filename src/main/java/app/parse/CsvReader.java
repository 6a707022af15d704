/*
 * Parses delimited text whose first line is a comma-separated header and walks the data rows from
 * the last line up to the one after the header. rewind must run before the first nextRow. Each
 * nextRow then parses one row into fields, which the typed getters read by header name.
 */
package app.parse;

import app.util.DataUtil;

import java.util.HashMap;

public class CsvReader {
	int lineIndex;
	String[] fields;
	String[] lines;
	HashMap<String, Integer> headerIndex = new HashMap<String, Integer>();
	StringBuffer buffer = new StringBuffer();
	String delimiter;

	public CsvReader(String text, String delimiter) {
		this.delimiter = delimiter;
		lines = text.split("[\n]");
		this.lineIndex = 0;
		// Header names are split on commas whatever the delimiter, then trimmed; a repeated name
		// maps to its last column.
		String[] headers = lines[0].split("[,]");
		for (int i = 0; i < headers.length; i++) {
			headerIndex.put(headers[i].trim(), i);
		}
	}
	private String stripQuotes(String text) {
		buffer.setLength(0);
		// Each quoted span loses its quotes and has its inner commas turned into semicolons, so
		// a,"1,5",b becomes a,1;5,b.
		while (text.indexOf("\"") >= 0) {
			buffer.setLength(0);
			for (int i = 0; i < text.length(); i++) {
				char ch = text.charAt(i);
				if (ch == '"') {//begin skip
					for (int j = i + 1; j < text.length(); j++, i = j) {
						char s = text.charAt(j);
						if (s == '"') {//end skip
							i = j;
							break;
						} else if (s == ',') {//replace quoted comma
							buffer.append(';');
						} else {
							buffer.append(s);
						}
					}
				} else {
					buffer.append(ch);
				}
			}
			text = buffer.toString();
		}
		return text.trim();
	}

	int columnIndex(String key) {
		if (headerIndex.containsKey(key)) {
			return headerIndex.get(key);
		}
		return -1;
	}


	String getColumn(String key) {
		int colIndex = this.columnIndex(key);
		// Unknown keys and rows shorter than the header give an empty string.
		return ((colIndex < 0) || (colIndex >= fields.length)) ? "" : fields[colIndex];
	}

	public void rewind() {
		this.lineIndex = lines.length;
	}

	public boolean nextRow() {
		this.lineIndex--;
		if ((this.lineIndex > 0) && (this.lineIndex < lines.length)) {
			String noQuotes = stripQuotes(lines[this.lineIndex]);
			this.fields = noQuotes.split(delimiter);
			return true;
		}
		return this.lineIndex > 0;
	}

	public double getDouble(String key) {
		return this.fields == null? 0 : DataUtil.parseDoubleSafe(this.getColumn(key));
	}

	public float getFloat(String key) {
		return this.fields == null? 0 : DataUtil.parseFloatSafe(this.getColumn(key));
	}

	public String getString(String key) {
		return this.fields == null? null : this.getColumn(key);
	}
}
