/*
 * Downloads the app's expansion OBB file through FirebaseDlService while a dialog is shown. In
 * onCreate the dialog fragment signs into Firebase anonymously, and on success starts the service
 * with the path "obbs/" plus the OBB file name. The service reports back through local broadcasts,
 * which the activity receives from onCreate until onDestroy. A "download_completed" broadcast
 * passes the downloaded path to Helpers.onObbFileIsReady, shows a toast and finishes. Other
 * broadcasts go to the fragment, which updates its text. Cancelling or dismissing the dialog, or a
 * failed sign-in, also finishes the activity.
 */
package ru.prinoto.stickman.remotedb;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.amplitude.api.Amplitude;
import com.expansion.downloader.Helpers;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.lansatro.animation2.R;

import java.util.Locale;

import ru.prinoto.stickman.expansion.ExpansionUtils;

public class FirebaseDlActivity extends FragmentActivity {

    private static final String TAG = "FirebaseDl";
    /**
     * For example, version 12 gives "main.12.com.lansatro.animation2.obb".
     */
    private static final int OBB_VERSION = ExpansionUtils.getVersion();
    /**
     * Locale.US keeps the version digits in ASCII whatever the device locale is.
     */
    private static final String OBB_FNAME =
            String.format(Locale.US, "main.%d.com.lansatro.animation2.obb", OBB_VERSION);

    public static final String SKIP_CHECKS = "skip_checks";
    private FirebaseDlFragment mFirebaseDlFragment;

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver gets only the actions in FirebaseDlService.getIntentFilter().
            // Completion is handled here, and every other action is forwarded to the fragment.
            if ("download_completed".equals(intent.getAction())) {
                Helpers.onObbFileIsReady(intent.getStringExtra("extra_download_path"));

                Toast.makeText(FirebaseDlActivity.this, R.string.ready, Toast.LENGTH_SHORT).show();

                Amplitude.getInstance().logEvent("firebase_expansion_completed");

                FirebaseDlActivity.this.finish();
            } else {
                if (mFirebaseDlFragment != null) {
                    mFirebaseDlFragment.onBroadcastReceived(intent);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The receiver is registered before the dialog is shown, so no broadcast is missed once
        // the download starts. It is unregistered in onDestroy.
        LocalBroadcastManager.getInstance(FirebaseDlActivity.this).registerReceiver(mReceiver, FirebaseDlService.getIntentFilter());
        // After the activity is recreated, the FragmentManager still holds the dialog under this
        // tag. Reusing it stops a second dialog from being shown.
        mFirebaseDlFragment = (FirebaseDlFragment) getSupportFragmentManager().findFragmentByTag("firebase_dl");
        if (mFirebaseDlFragment == null) {
            mFirebaseDlFragment = new FirebaseDlFragment();
            mFirebaseDlFragment.show(getSupportFragmentManager(), "firebase_dl");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(FirebaseDlActivity.this).unregisterReceiver(mReceiver);
    }

    public static class FirebaseDlFragment extends DialogFragment {

        private FirebaseAuth mAuth;
        private TextView mTitle;

        void onBroadcastReceived(Intent intent) {
            if (getView() == null) return; // not shown yet

            // The text view is looked up again on each broadcast rather than kept from
            // onCreateView.
            mTitle = (TextView) getView().findViewById(io.presage.R.id.text);

            if ("download_error".equals(intent.getAction())) {
                mTitle.setText(getString(R.string.check_conn));
                Amplitude.getInstance().logEvent("firebase_expansion_error");
            } else {
                // Any action other than the error shows the progress text the service put in the
                // "firebase.downloading.extra" extra.
                mTitle.setText(intent.getStringExtra("firebase.downloading.extra"));
            }
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            // Closing the dialog in any way ends the activity too, so the screen never stays open
            // without the dialog.
            if (getActivity() != null)
                getActivity().finish();
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            Dialog dialog = super.onCreateDialog(savedInstanceState);

            // Touching outside does not close the dialog. Back still cancels it and goes through
            // onCancel.
            dialog.setCanceledOnTouchOutside(false);

            dialog.setTitle(R.string.download_packs);

            return dialog;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);

            Amplitude.getInstance().logEvent("firebase_expansion_cancelled");
            if (getActivity() != null)
                getActivity().finish();
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Sign-in, and so the download, starts as soon as the fragment is created, before its
            // view exists. Broadcasts that arrive that early are ignored by onBroadcastReceived.
            mAuth = FirebaseAuth.getInstance();

            signInAnonymously();
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            return inflater.inflate(R.layout.firebase_dl_frag, null);
        }

        private void signInAnonymously() {
            mAuth.signInAnonymously()
                    .addOnSuccessListener(getActivity(), new OnSuccessListener<AuthResult>() {
                        @Override
                        public void onSuccess(AuthResult authResult) {
                            Log.d(TAG, "signInAnonymously:SUCCESS");

                            Intent intent = new Intent(getActivity(), FirebaseDlService.class);
                            intent.setAction("action_download");
                            // The service gets a path such as
                            // "obbs/main.<version>.com.lansatro.animation2.obb", built from
                            // OBB_FNAME.
                            intent.putExtra("extra_download_path", "obbs/"+ OBB_FNAME);
                            getActivity().startService(intent);

                            Log.d(TAG, "Starting a service to download " + "obbs/"+OBB_FNAME);
                        }
                    })
                    .addOnFailureListener(getActivity(), new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Log.e(TAG, "signInAnonymously:FAILURE", e);

                            // On failure the user sees the check-connection message and the
                            // activity closes. Nothing is retried.
                            Toast.makeText(getActivity(), getString(R.string.check_conn), Toast.LENGTH_LONG).show();
                            getActivity().finish();
                        }
                    });
        }
    }
}
