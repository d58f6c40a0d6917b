// Stand-in for Google Play Services Drive, which is not served: identifies a Drive resource.
package com.google.android.gms.drive;

public class DriveId {
    private final String mResourceId;

    public DriveId(String resourceId) {
        mResourceId = resourceId;
    }

    public String getResourceId() {
        return mResourceId;
    }

    public String encodeToString() {
        return "DriveId:" + mResourceId;
    }

    public DriveFile asDriveFile() {
        return () -> this;
    }

    public DriveFolder asDriveFolder() {
        return () -> this;
    }
}
