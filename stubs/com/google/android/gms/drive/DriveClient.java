// Stand-in for Google Play Services Drive, which is not served: the Drive file picker is unavailable, so it fails.
package com.google.android.gms.drive;

import android.content.IntentSender;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;

public class DriveClient {
    DriveClient() {
    }

    public Task<IntentSender> newOpenFileActivityIntentSender(OpenFileActivityOptions options) {
        return Tasks.forException(new IOException("Drive is not reachable"));
    }
}
