/*
 * Parcelable holder of a version number and a list of items.
 */
package app.encoding;

import android.os.Parcel;
import android.os.Parcelable;
import com.google.android.gms.internal.mlkit_vision_internal_vkp.o3_2;
import d4.AbstractSafeParcelable;

import java.util.ArrayList;
import java.util.List;

public final class ItemListParcel extends AbstractSafeParcelable {
    public static final Parcelable.Creator<ItemListParcel> CREATOR = new ParcelCreator(4);
    public final int version;
    public final List items;

    /**
     * The list is stored as passed, not copied, so later changes to the caller's ArrayList show
     * through items.
     */
    public ItemListParcel(int i, ArrayList arrayList) {
        this.version = i;
        this.items = arrayList;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        // The int returned by o3_2.e is handed back to o3_2.f after both fields are written, so
        // every field write must stay between those two calls.
        int e = o3_2.e(parcel, 20293);
        o3_2.g(parcel, 1, 4);
        parcel.writeInt(this.version);
        o3_2.d(parcel, 2, this.items);
        o3_2.f(parcel, e);
    }
}
