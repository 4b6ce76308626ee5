/*
 * Parcelable with the same two values as ModeParcel but in the opposite field order: the flag is
 * field 1 and the code is field 2, and its creator uses argument 10.
 */
package parcel;

import image.ImageMetadata2;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.internal.mlkit_vision_internal_vkp.o3_2;

import common.BaseParcelable;

public final class StatusParcel extends BaseParcelable {
    public static final Parcelable.Creator<StatusParcel> CREATOR = new ImageMetadata2(10);
    public final boolean enabled;
    public final int code;
    /**
     * The arguments come code first even though the flag is written first, so match them by name,
     * not by position.
     */
    public StatusParcel(int code, boolean enabled) {
        this.enabled = enabled;
        this.code = code;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int start = o3_2.e(parcel, 20293);
        o3_2.g(parcel, 1, 4);
        parcel.writeInt(this.enabled ? 1 : 0);
        o3_2.g(parcel, 2, 4);
        parcel.writeInt(this.code);
        o3_2.f(parcel, start);
    }
}
