/*
 * Sorts the answer to a permission request into a single call, granted or denied, matching each
 * permission to the result at the same index.
 */
package helpers;

import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

import permissions.PermissionCallback;

public class ActivityHelpers {

    /**
     * Granted when every asked permission was granted; otherwise denied with the refused ones.
     */
    public static void dispatchPermissionsResult(int requestCode, String[] permissions, int[] results,
                                                 PermissionCallback callback) {
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            // A permission with no result at its index counts as refused.
            if (i >= results.length || results[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(permissions[i]);
            }
        }
        // An empty request goes to denied with an empty list; it is never reported as granted.
        if (permissions.length > 0 && denied.isEmpty()) {
            callback.onPermissionsGranted(requestCode);
        } else {
            callback.onPermissionsDenied(requestCode, denied);
        }
    }
}
