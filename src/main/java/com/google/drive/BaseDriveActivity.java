/*
 * Signs the user in to Google with the Drive file and app-folder scopes, builds the Drive clients
 * for that account and then passes control to the subclass through onDriveClientReady. signIn
 * reuses the last signed-in account when it already holds both scopes. Otherwise it launches the
 * sign-in screen, whose result returns through onActivityResult and ends in initializeDriveClient,
 * onSignInError or onUserCancel. pickItem opens Drive's file picker and completes a pending task
 * when the picker's result arrives, so it needs the Drive client that initializeDriveClient sets.
 * The static revokeAccess signs out whichever account was last signed in.
 */
package com.google.drive;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.support.annotation.NonNull;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveClient;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DriveResourceClient;
import com.google.android.gms.drive.OpenFileActivityOptions;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.HashSet;
import java.util.Set;

import ru.prinoto.stickman.editor2.BaseActivity;

/**
 * An abstract base activity that handles authorization and connection to the Drive API.
 */
public abstract class BaseDriveActivity extends BaseActivity {

    private static final String TAG = "BaseDriveActivity";

    /**
     * Request code for the Google sign-in activity.
     */
    protected static final int REQUEST_CODE_SIGN_IN = 0;

    /**
     * Request code for opening an item using the open file activity.
     */
    protected static final int REQUEST_CODE_OPEN_ITEM = 1;

    /**
     * Handles access to the Drive API.
     */
    private DriveClient mDriveClient;

    /**
     * Handles access to Drive resources/files.
     */
    private DriveResourceClient mDriveResourceClient;

    /**
     * Task completion source for pick intent.
     */
    private TaskCompletionSource<DriveId> mOpenItemTaskSource;

    /**
     * Called when the client is ready.
     */
    protected abstract void onDriveClientReady();

    /**
     * Called when the sign-in screen returned RESULT_OK but no account could be read from its
     * result.
     */
    protected abstract void onSignInError();

    /**
     * Called for any result code other than RESULT_OK from the sign-in screen, including a
     * cancelled one.
     */
    protected abstract void onUserCancel();

    /**
     * Handles sign-in and open file results.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request codes other than the two handled here are ignored after the superclass has seen
        // them.
        switch (requestCode) {

            case REQUEST_CODE_SIGN_IN:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        // The outcome is checked at once through isSuccessful, with no completion
                        // listener attached to this task.
                        Task<GoogleSignInAccount> getAccountTask = GoogleSignIn.getSignedInAccountFromIntent(data);
                        if (getAccountTask.isSuccessful()) {
                            initializeDriveClient(getAccountTask.getResult());
                            break;

                        } else {
                            Log.e(TAG, "Sign-in failed.");
                            onSignInError();
                            break;
                        }
                    // Any result code that is not RESULT_OK, such as RESULT_CANCELED, is treated
                    // as the user backing out, and the method returns here.
                    default:
                        Log.e(TAG, "Sign-in failed.");
                        onUserCancel();
                        return;
                }
                break;

            case REQUEST_CODE_OPEN_ITEM:
                if (resultCode == Activity.RESULT_OK) {
                    // The chosen item's DriveId comes back in the picker's result extra.
                    DriveId driveId = (DriveId)
                            data.getParcelableExtra(OpenFileActivityOptions.EXTRA_RESPONSE_DRIVE_ID);
                    // Relies on pickItem having created mOpenItemTaskSource before the picker was
                    // started; completing it triggers the listeners on the task that pickItem
                    // returned.
                    mOpenItemTaskSource.setResult(driveId);
                } else {
                    // A picker closed without RESULT_OK fails the pending task, so its callers'
                    // failure listeners run instead of success ones.
                    mOpenItemTaskSource.setException(new RuntimeException("Unable to open file"));
                }
                break;
            default:
                break;
        }

    }

    /**
     * Shows a toast message.
     */
    protected void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Starts the sign-in process.
     */
    protected void signIn() {
        // Both scopes must already be granted before the cached account can be used.
        final Set<Scope> requiredScopes = new HashSet<>(2);
        requiredScopes.add(Drive.SCOPE_FILE);
        requiredScopes.add(Drive.SCOPE_APPFOLDER);
        final GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount(this);
        // An account that lacks either scope goes through the sign-in screen again, which requests
        // both scopes.
        if (signInAccount != null && signInAccount.getGrantedScopes().containsAll(requiredScopes)) {
            initializeDriveClient(signInAccount);
        } else {
            GoogleSignInOptions signInOptions =
                    new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                            .requestScopes(Drive.SCOPE_FILE)
                            .requestScopes(Drive.SCOPE_APPFOLDER)
                            .build();
            GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(this, signInOptions);
            // The result is delivered to onActivityResult under REQUEST_CODE_SIGN_IN.
            startActivityForResult(googleSignInClient.getSignInIntent(), REQUEST_CODE_SIGN_IN);
        }
    }

    /**
     * Starts the opening of an item using open file activity
     *
     * @param openOptions The options for the open file activity
     */
    private Task<DriveId> pickItem(OpenFileActivityOptions openOptions) {
        // Each call replaces the pending source, so only the most recent pick receives the
        // picker's result.
        mOpenItemTaskSource = new TaskCompletionSource<>();
        getDriveClient()
                .newOpenFileActivityIntentSender(openOptions)
                .continueWith(new Continuation<IntentSender, Void>() {
                    @Override
                    public Void then(@NonNull Task<IntentSender> task) throws Exception {
                        // The picker's result arrives in onActivityResult under
                        // REQUEST_CODE_OPEN_ITEM, which completes the source created above.
                        startIntentSenderForResult(task.getResult(), REQUEST_CODE_OPEN_ITEM,
                                null, 0, 0, 0);
                        return null;
                    }
                });
        return mOpenItemTaskSource.getTask();
    }

    /**
     * Sets up the {@link DriveClient} and {@link DriveResourceClient} instances after sign-in
     */
    private void initializeDriveClient(GoogleSignInAccount signInAccount) {
        // Both clients are built from the application context for the same signed-in account.
        mDriveClient = Drive.getDriveClient(getApplicationContext(), signInAccount);
        mDriveResourceClient =
                Drive.getDriveResourceClient(getApplicationContext(), signInAccount);
        // Runs only after both clients are assigned, so the getters return non-null values inside
        // the callback.
        onDriveClientReady();
    }

    protected DriveClient getDriveClient() {
        return mDriveClient;
    }

    protected DriveResourceClient getDriveResourceClient() {
        return mDriveResourceClient;
    }

    /**
     * Builds a client with the same options as signIn and signs out the last signed-in account.
     * When no account is cached, it only logs and returns.
     */
    public static void revokeAccess(Context context) {
        final GoogleSignInAccount signinacoount = GoogleSignIn.getLastSignedInAccount(context);
        if (signinacoount == null) {
            Log.d("BaseDriveActivity", "signinacoount is null");
            return;
        }
        GoogleSignInOptions signInOptions =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestScopes(Drive.SCOPE_FILE)
                        .requestScopes(Drive.SCOPE_APPFOLDER)
                        .build();
        GoogleSignInClient client = GoogleSignIn.getClient(context, signInOptions);
        Task<Void> task = client.signOut();
        task.addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                // The sign-out outcome is only logged; nothing else depends on it.
                Log.d("revoke", ""+task.isSuccessful());
            }
        });
    }
}
