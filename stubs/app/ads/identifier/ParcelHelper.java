package app.ads.identifier;

import android.os.Parcel;

/**
 * Stands in for the Play-services parcel codec: a boolean travels as the int 1 or 0.
 */
public class ParcelHelper {
    public static void writeBoolean(Parcel parcel, boolean value) {
        parcel.writeInt(value ? 1 : 0);
    }

    public static boolean readBoolean(Parcel parcel) {
        return parcel.readInt() != 0;
    }
}
