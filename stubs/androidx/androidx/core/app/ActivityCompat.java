/*
 * Stand-in for androidx.core's ActivityCompat, which Maven Central does not serve: only the member
 * the app calls, done through the framework's own call.
 */
package androidx.core.app;

import android.app.Activity;

public class ActivityCompat {
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
