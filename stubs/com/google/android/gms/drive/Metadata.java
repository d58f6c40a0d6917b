// Stand-in for Google Play Services Drive, which is not served: what a query found about a resource.
package com.google.android.gms.drive;

public abstract class Metadata {
    public abstract DriveId getDriveId();

    public abstract String getTitle();

    public abstract boolean isFolder();
}
