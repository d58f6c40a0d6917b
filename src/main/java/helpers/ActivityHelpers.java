package helpers;

import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import permissions.PermissionCallback;

public class ActivityHelpers {

    /**
     * The view with this id under root, root included, or null.
     */
    public static View findChildViewById(int id, View root) {
        if (root == null) {
            return null;
        }
        if (root.getId() == id) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findChildViewById(id, group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Granted when every asked permission was granted; otherwise denied with the refused ones.
     */
    public static void dispatchPermissionsResult(int requestCode, String[] permissions, int[] results,
                                                 PermissionCallback callback) {
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            if (i >= results.length || results[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(permissions[i]);
            }
        }
        if (permissions.length > 0 && denied.isEmpty()) {
            callback.onPermissionsGranted(requestCode);
        } else {
            callback.onPermissionsDenied(requestCode, denied);
        }
    }
}
