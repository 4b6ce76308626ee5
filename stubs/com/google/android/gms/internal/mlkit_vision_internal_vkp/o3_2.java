// Stand-in under the R8 name com.google.android.gms.internal.mlkit_vision_internal_vkp.o3_2: ML Kit's copy of
// play-services-basement's SafeParcelWriter (not served). e = beginObjectHeader, g = a field header, f =
// finishObjectHeader, a = writeParcelable, d = writeTypedList; null values are skipped, as with writeNull false.
package com.google.android.gms.internal.mlkit_vision_internal_vkp;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public final class o3_2 {
    private o3_2() {
    }

    public static int e(Parcel parcel, int id) {
        parcel.writeInt(id | 0xFFFF0000);
        parcel.writeInt(0);
        return parcel.dataPosition();
    }

    public static void g(Parcel parcel, int id, int size) {
        if (size >= 0xFFFF) {
            parcel.writeInt(id | 0xFFFF0000);
            parcel.writeInt(size);
        } else {
            parcel.writeInt(id | (size << 16));
        }
    }

    public static void f(Parcel parcel, int start) {
        int end = parcel.dataPosition();
        parcel.setDataPosition(start - 4);
        parcel.writeInt(end - start);
        parcel.setDataPosition(end);
    }

    public static void a(Parcel parcel, int id, Parcelable value, int flags) {
        if (value != null) {
            int start = e(parcel, id);
            value.writeToParcel(parcel, flags);
            f(parcel, start);
        }
    }

    public static void d(Parcel parcel, int id, List list) {
        if (list == null) {
            return;
        }
        int start = e(parcel, id);
        parcel.writeInt(list.size());
        for (Object item : list) {
            if (item == null) {
                parcel.writeInt(0);
            } else {
                int sizePosition = parcel.dataPosition();
                parcel.writeInt(1);
                int itemStart = parcel.dataPosition();
                ((Parcelable) item).writeToParcel(parcel, 0);
                int itemEnd = parcel.dataPosition();
                parcel.setDataPosition(sizePosition);
                parcel.writeInt(itemEnd - itemStart);
                parcel.setDataPosition(itemEnd);
            }
        }
        f(parcel, start);
    }
}
