package util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

public class AppUtils {

    public static void logError(Exception e) {
        Log.e("AppUtils", e.toString(), e);
    }

    // Opens this app's page in the system settings, where its permissions are granted.
    public static void openPermissionSettings(Activity activity) {
        activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null)));
    }
}
