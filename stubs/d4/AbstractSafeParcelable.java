// Stand-in under the R8 name d4.AbstractSafeParcelable: play-services-basement's
// com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable (not served): a Parcelable whose
// describeContents is 0.
package d4;

import android.os.Parcelable;

public abstract class AbstractSafeParcelable implements Parcelable {
    @Override
    public final int describeContents() {
        return 0;
    }
}
