// Stand-in for Firebase Storage, which is not served: there is no storage server here, so a stream
// download finds no object and fails.
package com.google.firebase.storage;

import java.io.FileNotFoundException;

public class StorageReference {
    private final String mPath;

    StorageReference(String path) {
        mPath = path;
    }

    public StorageReference child(String pathString) {
        return new StorageReference(mPath.isEmpty() ? pathString : mPath + "/" + pathString);
    }

    public String getPath() {
        return "/" + mPath;
    }

    public StreamDownloadTask getStream(StreamDownloadTask.StreamProcessor processor) {
        return StreamDownloadTask.failed(
                new FileNotFoundException("no storage server holds " + getPath()));
    }
}
