/*
 * Fixed integer constants: two index values and two three-element arrays of attribute ids.
 */
package app.ids;

public final class AttrIds {

    public static final int firstIndex = 0;
    public static final int secondIndex = 1;
    public static final int[] primaryAttrs = new int[] { 2130968710, 2130968873, 2130968874};
    public static final int[] secondaryAttrs = new int[] { 2130968673, 2130968739, 2130969094};

}
