/*
 * Parcelable holding one PendingIntent, written as field 1 between the o3_2.e and o3_2.f calls.
 */
package parcel;

import image.ImageMetadata2;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.internal.mlkit_vision_internal_vkp.o3_2;

import common.BaseParcelable;

public final class IntentParcel extends BaseParcelable {
    public static final Parcelable.Creator<IntentParcel> CREATOR = new ImageMetadata2(11);
    public final PendingIntent intent;
    public IntentParcel(PendingIntent intent) {
        this.intent = intent;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // The value returned by o3_2.e must be handed to o3_2.f once every field has been written.
        int start = o3_2.e(parcel, 20293);
        o3_2.a(parcel, 1, this.intent, flags);
        o3_2.f(parcel, start);
    }
}
