// Stand-in for Google Play Services Drive, which is not served: options of the Drive file picker.
package com.google.android.gms.drive;

public final class OpenFileActivityOptions {
    public static final String EXTRA_RESPONSE_DRIVE_ID = "response_drive_id";
}
