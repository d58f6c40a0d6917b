// Stand-in for Firebase Realtime Database, which is not served: entry point to references.
package com.google.firebase.database;

public class FirebaseDatabase {
    private static FirebaseDatabase sInstance;

    public static synchronized FirebaseDatabase getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseDatabase();
        }
        return sInstance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference("");
    }
}
