// Stand-in for Firebase Realtime Database, which is not served: there is no database server here, so a
// read is cancelled with DISCONNECTED on the main thread.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

public class DatabaseReference {
    private final String mPath;

    DatabaseReference(String path) {
        mPath = path;
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(mPath.isEmpty() ? pathString : mPath + "/" + pathString);
    }

    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        final DatabaseError error = new DatabaseError(DatabaseError.DISCONNECTED,
                "no database server to read /" + mPath + " from");
        new Handler(Looper.getMainLooper()).post(() -> listener.onCancelled(error));
    }
}
