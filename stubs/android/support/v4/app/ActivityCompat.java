// Replacement of the Android Support Library's ActivityCompat: asks the Context itself.
package android.support.v4.app;

import android.content.Context;

public class ActivityCompat {

    public static int checkSelfPermission(Context context, String permission) {
        // Context.checkSelfPermission needs API 23. The library's method also answers on older
        // versions.
        return context.checkSelfPermission(permission);
    }
}
