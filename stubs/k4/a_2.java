// Stand-in under the R8 name k4.a_2: a play-services AIDL interface (such as IObjectWrapper, not served); callers
// only use the platform's IInterface.asBinder().
package k4;

import android.os.IInterface;

public interface a_2 extends IInterface {
}
