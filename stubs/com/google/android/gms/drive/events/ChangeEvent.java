// Stand-in for Google Play Services Drive, which is not served: a change to a watched resource.
package com.google.android.gms.drive.events;

import com.google.android.gms.drive.DriveId;

public final class ChangeEvent {
    private final DriveId mDriveId;

    public ChangeEvent(DriveId driveId) {
        mDriveId = driveId;
    }

    public DriveId getDriveId() {
        return mDriveId;
    }
}
