// Stand-in for Google Play Services Drive, which is not served: listener for changes to a resource.
package com.google.android.gms.drive.events;

public interface OnChangeListener {
    void onChange(ChangeEvent event);
}
