package permissions;

import java.util.List;

/**
 * Outcome of a runtime permission request, by request code.
 */
public interface PermissionCallback {

    void onPermissionsGranted(int requestCode);

    void onPermissionsDenied(int requestCode, List deniedPermissions);
}
