/*
 * Three fixed integer resource id constants.
 */
package app.ids;

public final class ResourceIds {
   public static final int primaryId = 2131099736;
   public static final int secondaryId = 2131099741;
   public static final int tertiaryId = 2131099746;
}
