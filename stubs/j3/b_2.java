// Stand-in under the R8 name j3.b_2: R8's outline of the platform's Context.getString(resId).
package j3;

import android.content.Context;

public final class b_2 {
    private b_2() {
    }

    public static CharSequence m(Context context, int resId) {
        return context.getString(resId);
    }
}
