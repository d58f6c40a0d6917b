// Stand-in for Google Play Services Drive, which is not served: there is no Drive server here, so every operation fails.
package com.google.android.gms.drive;

import com.google.android.gms.drive.events.ListenerToken;
import com.google.android.gms.drive.events.OnChangeListener;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;

/**
 * Ignores every argument and returns a Task already failed with an IOException, where the Play
 * Services client carries out the Drive request and completes the Task with its result.
 */
public class DriveResourceClient {
    DriveResourceClient() {
    }

    private static <T> Task<T> unreachable() {
        return Tasks.forException(new IOException("Drive is not reachable"));
    }

    public Task<MetadataBuffer> query(Query query) {
        return unreachable();
    }

    public Task<MetadataBuffer> queryChildren(DriveFolder folder, Query query) {
        return unreachable();
    }

    public Task<DriveFolder> getRootFolder() {
        return unreachable();
    }

    public Task<DriveFolder> createFolder(DriveFolder parent, MetadataChangeSet changeSet) {
        return unreachable();
    }

    public Task<DriveContents> createContents() {
        return unreachable();
    }

    public Task<DriveFile> createFile(DriveFolder parent, MetadataChangeSet changeSet, DriveContents contents) {
        return unreachable();
    }

    public Task<DriveContents> openFile(DriveFile file, int openMode) {
        return unreachable();
    }

    public Task<Void> discardContents(DriveContents contents) {
        return unreachable();
    }

    public Task<Void> delete(DriveResource resource) {
        return unreachable();
    }

    public Task<ListenerToken> addChangeListener(DriveResource resource, OnChangeListener listener) {
        return unreachable();
    }
}
