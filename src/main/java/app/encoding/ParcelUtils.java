/*
 * Writes an interface's binder into a Parcel; when the interface itself is null, it writes a null
 * binder instead of calling asBinder on it.
 */
package app.encoding;

import android.os.IInterface;
import android.os.Parcel;

public abstract class ParcelUtils {
    static {
        ParcelUtils.class.getClassLoader();
    }

    public static void writeBinder(Parcel parcel, IInterface binderHolder) {
        if (binderHolder == null) {
            parcel.writeStrongBinder(null);
        } else {
            parcel.writeStrongBinder(binderHolder.asBinder());
        }
    }
}
