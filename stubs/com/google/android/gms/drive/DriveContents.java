// Stand-in for Google Play Services Drive, which is not served: the contents of a Drive file being read or written.
package com.google.android.gms.drive;

import java.io.InputStream;
import java.io.OutputStream;

public interface DriveContents {
    InputStream getInputStream();

    OutputStream getOutputStream();
}
