// Stand-in for Google Play Services Drive, which is not served: a folder on Drive.
package com.google.android.gms.drive;

public interface DriveFolder extends DriveResource {
    String MIME_TYPE = "application/vnd.google-apps.folder";
}
