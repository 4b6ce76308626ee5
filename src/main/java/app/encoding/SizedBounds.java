/*
 * Parcelable value of two ints and two floats (count, scale, offset, flags), each fixed at
 * construction and written to a Parcel in that order.
 */
package app.encoding;

import android.os.Parcel;
import android.os.Parcelable;
import com.google.android.gms.internal.mlkit_vision_internal_vkp.o3_2;
import d4.AbstractSafeParcelable;

public final class SizedBounds extends AbstractSafeParcelable {
    public static final Parcelable.Creator<SizedBounds> CREATOR = new ParcelCreator(3);
    public final int count;
    public final float scale;
    public final float offset;
    public final int flags;

    public SizedBounds(int i, float f, float f2, int i2) {
        this.count = i;
        this.scale = f;
        this.offset = f2;
        this.flags = i2;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        // The int returned by o3_2.e goes back to o3_2.f after the fourth field, so any new field
        // must be written between those two calls. The numbers 1 to 4 in the o3_2.g calls follow
        // the order of the fields.
        int e = o3_2.e(parcel, 20293);
        o3_2.g(parcel, 1, 4);
        parcel.writeInt(this.count);
        o3_2.g(parcel, 2, 4);
        parcel.writeFloat(this.scale);
        o3_2.g(parcel, 3, 4);
        parcel.writeFloat(this.offset);
        o3_2.g(parcel, 4, 4);
        parcel.writeInt(this.flags);
        o3_2.f(parcel, e);
    }
}
