/*
 * Stand-in for androidx.core's ContextCompat, which Maven Central does not serve: only the member
 * the app calls, done through the framework's own call.
 */
package androidx.core.content;

import android.content.Context;
import android.os.Process;

public class ContextCompat {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
