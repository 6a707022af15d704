/*
 * Round-trips a ParamMap through serialize and parse, then checks the typed getters: reads in
 * another number type, a long, a nested map and fallbacks to defaults.
 */
package app.params;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParamMapTest {
    @Test
    public void valuesSurviveSerializeAndParseInAnyNumberType() {
        ParamMap map = new ParamMap();
        // put takes the value first and the key second.
        map.put(12, "ma1");
        map.put(0.015f, "factor");
        map.put(1700000000000L, "time");
        map.put("NASDAQ", "market");
        ParamMap nested = new ParamMap();
        nested.put(9, "type0");
        map.put(nested, "lc_indicator_type");

        ParamMap back = ParamMap.parse(map.serialize());
        assertEquals(12, back.getInt("ma1", 0));
        assertEquals(12.0, back.getDouble("ma1", 0), 0);
        assertEquals(0.015f, back.getFloat("factor", 0), 0);
        // A stored 0.015 read as int truncates to 0 instead of returning the default 7.
        assertEquals(0, back.getInt("factor", 7));
        // The value is beyond int range, so this checks that longs keep their full width through
        // serialization.
        assertEquals(1700000000000L, back.getLong("time", 0));
        assertEquals("NASDAQ", back.getString("market", null));
        assertEquals(9, back.getMap("lc_indicator_type").getInt("type0", 0));
        assertEquals(5, back.getInt("missing", 5));
        // A key holding a string is not a map, so getMap returns null.
        assertNull(back.getMap("market"));
    }

    @Test
    public void unreadableTextGivesAnEmptyMap() {
        // Text that doesn't parse, and null, both yield an empty map, so every getter falls back
        // to its default.
        assertEquals(3, ParamMap.parse("not json").getInt("value", 3));
        assertEquals(3, ParamMap.parse(null).getInt("value", 3));
    }
}
