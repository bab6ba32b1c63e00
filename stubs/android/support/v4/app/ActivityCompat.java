// Stand-in for the Android support library's ActivityCompat: runtime permissions asked through the platform.
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {
    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // No API-level check, unlike the library.
        activity.requestPermissions(permissions, requestCode);
    }
}
