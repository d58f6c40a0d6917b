// Stand-in for Google Play Services Drive, which is not served: a file on Drive.
package com.google.android.gms.drive;

public interface DriveFile extends DriveResource {
    int MODE_READ_ONLY = 268435456;
    int MODE_WRITE_ONLY = 536870912;
}
