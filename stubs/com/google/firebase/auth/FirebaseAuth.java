// Stand-in for Firebase Auth, which is not served: there is no auth server here, so every sign-in fails.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;

public class FirebaseAuth {
    private static FirebaseAuth sInstance;

    public static synchronized FirebaseAuth getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseAuth();
        }
        return sInstance;
    }

    public Task<AuthResult> signInAnonymously() {
        return Tasks.forException(new IOException("Firebase Auth server is not reachable"));
    }
}
