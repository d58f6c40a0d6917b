// Stand-in for Firebase Realtime Database, which is not served: the error handed to onCancelled.
package com.google.firebase.database;

public class DatabaseError {
    public static final int DISCONNECTED = -4;

    private final int mCode;
    private final String mMessage;

    DatabaseError(int code, String message) {
        mCode = code;
        mMessage = message;
    }

    public int getCode() {
        return mCode;
    }

    public String getMessage() {
        return mMessage;
    }

    public DatabaseException toException() {
        return new DatabaseException("Firebase Database error: " + mMessage);
    }
}
