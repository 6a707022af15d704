/*
 * Splits a JSON array of flat objects at each closing brace and keeps the text between the braces
 * of each object. Key lookups are answered by plain string search on that text. Input shorter than
 * 10 characters or not starting with '[' gives an empty list.
 */
package app.parse;

import app.util.DataUtil;

import java.util.ArrayList;

public class JsonObjectList {
	ArrayList<String> objects = new ArrayList<String>();
	
	//{"timestamp":1329252180,"close":9.377210,"volume":            0},
	//{"timestamp":1329252240,"close":9.377210,"volume":            0},
	public JsonObjectList(String json) {
		if (json.length() < 10) return;
		if (json.charAt(0) == '[') {//JSON array of flat objects
			// Example: [{"a":1},{"a":2}] splits into [{"a":1 and ,{"a":2 and ]; the last has no
			// '{' and is skipped, and the others become "a":1 and "a":2.
			String[] splits = json.split("[}]");
			StringBuffer b = new StringBuffer(2000);
			for (String obj : splits) {
				b.setLength(0);
				b.append(obj);
				b.append('}');
				int start = b.indexOf("{");
				if (start >= 0) {
					String clean = b.substring(start + 1, b.length() - 1);
					objects.add(clean);
				}
			}
		}
	}
	
	//number or string, 
	String getValue(int i, String key) {
		// A value runs from the colon after the quoted key to the next comma or the end, trimmed
		// and unquoted; a bad index or a missing key gives null.
		String result = null;
		if ((i >= 0) && (i < objects.size())) {
			String fld = objects.get(i);
			String k = "\"" + key + "\"";
			int kIndex = fld.indexOf(k);
			int kPos = kIndex + k.length();
			if (kIndex >= 0) {
				int vStart = fld.indexOf(':', kPos);
				if (vStart > 0) {
					vStart++;
					int vEndNextFld = fld.indexOf(',', vStart);
					int vEnd = (vEndNextFld == -1)? fld.length() : vEndNextFld;
					if (vEnd > vStart) {
						String v = fld.substring(vStart, vEnd).trim();
						if ((v.length() > 0) &&
							(v.charAt(0) == '"') &&
							(v.charAt(v.length() - 1) == '"')) {
							v = v.substring(1, v.length() - 1);
						}
						result = v;
					}
					
				}
			} 
		}
		return result;
	}
	
	//public methods
	public int count() {
		return objects.size();
	}

	public double getDouble(int row, String key) {
		return DataUtil.parseDoubleSafe(getValue(row, key));
	}
	public float getFloat(int row, String key) {
		return DataUtil.parseFloatSafe(getValue(row, key));
	}
	public long getLong(int row, String key) {
		return DataUtil.parseLongSafe(getValue(row, key));
	}

	public String getString(int i, String key) {
		return getValue(i, key);
	}
	
	
}
