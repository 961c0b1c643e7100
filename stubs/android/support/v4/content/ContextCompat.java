// Replacement of the Android Support Library's ContextCompat: asks the Context itself.
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {

    public static int getColor(Context context, int id) {
        // Context.getColor needs API 23. The library's method also works on older versions.
        return context.getColor(id);
    }
}
