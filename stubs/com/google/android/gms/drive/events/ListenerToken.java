// Stand-in for Google Play Services Drive, which is not served: handle of a registered change listener.
package com.google.android.gms.drive.events;

public interface ListenerToken {
}
