package app.encoding;

import android.os.Parcel;

public abstract class ParcelUtils {
    static {
        ParcelUtils.class.getClassLoader();
    }

    /**
     * A null holder still writes a null binder, so the slot is always present.
     */
    public static void writeBinder(Parcel parcel, k4.a_2 binderHolder) {
        if (binderHolder == null) {
            parcel.writeStrongBinder(null);
        } else {
            parcel.writeStrongBinder(binderHolder.asBinder());
        }
    }
}
