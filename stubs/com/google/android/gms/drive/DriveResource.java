// Stand-in for Google Play Services Drive, which is not served: a file or folder on Drive.
package com.google.android.gms.drive;

public interface DriveResource {
    DriveId getDriveId();
}
