/*
 * Tells whether the wrapped activity's app holds a permission granted in system settings; only
 * type 2, installing packages, is handled.
 */
package app.dsfile.storage;

import android.app.Activity;

// Checks the permissions the app asks the user for in the system settings.
public class PermissionChecker {

    public final Activity activity;

    public PermissionChecker(Activity activity) {
        this.activity = activity;
    }

    // type 2: the app may install packages (APK downloads)
    public boolean check(int type) {
        // Any other type answers false.
        if (type == 2) {
            return activity.getPackageManager().canRequestPackageInstalls();
        }
        return false;
    }
}
