/*
 * Parcelable pairing an int code with a boolean flag, written as fields 1 and 2. Its creator uses
 * argument 12, where the status and intent classes use 10 and 11.
 */
package parcel;

import image.ImageMetadata2;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.internal.mlkit_vision_internal_vkp.o3_2;

import common.BaseParcelable;

public final class ModeParcel extends BaseParcelable {
    public static final Parcelable.Creator<ModeParcel> CREATOR = new ImageMetadata2(12);
    public final int code;
    public final boolean enabled;
    public ModeParcel(int code, boolean enabled) {
        this.code = code;
        this.enabled = enabled;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int start = o3_2.e(parcel, 20293);
        o3_2.g(parcel, 1, 4);
        parcel.writeInt(this.code);
        o3_2.g(parcel, 2, 4);
        // The boolean is written as the int 1 or 0, and each field is preceded by an o3_2.g call
        // with size 4.
        parcel.writeInt(this.enabled ? 1 : 0);
        o3_2.f(parcel, start);
    }
}
