package ru.prinoto.stickman.widgets;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.lansatro.animation2.R;
import com.lansatro.commons.utils.Analytics;

import java.util.Locale;

import javax.annotation.Nullable;

import licensing.AESObfuscator;
import licensing.LicenseChecker;
import licensing.LicenseCheckerCallback;
import licensing.Policy;
import licensing.ServerManagedPolicy;

import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.features.help.HtmlTutorial;

public class LicensingFragment extends DialogFragment {

    private static final byte[] SALT = new byte[]{0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0};

    private Button mCheckLicenseButton;

    private LicenseChecker mChecker;

    private LicenseCheckerCallback mLicenseCheckerCallback = new MyLicenseCheckerCallback();

    /**
     * Created along with the fragment, so posted UI work runs on the thread that constructed it.
     */
    private Handler mHandler = new Handler();

    private TextView mStatusText;

    private ProgressBar mProgress;

    /**
     * May be null; each result handler checks it before calling.
     */
    public OnLicenseChecked mUnlockCallback;

    /**
     * Maps showRetry to dialog id 1, which showDialog reads as the retry variant, then re-enables
     * the check button.
     */
    private void displayDialog(final boolean showRetry) {
        mHandler.post(() -> {
            mProgress.setVisibility(View.INVISIBLE);
            showDialog(showRetry ? 1 : 0);
            mCheckLicenseButton.setEnabled(true);
        });
    }

    private void displayResult(final String result) {
        mHandler.post(() -> {
            mStatusText.setText(result);
            mProgress.setVisibility(View.INVISIBLE);
            mCheckLicenseButton.setEnabled(true);
        });
    }

    private void doCheck() {
        // The button stays disabled until a result handler re-enables it or the fragment is
        // dismissed, so no second check can be started from it meanwhile.
        mCheckLicenseButton.setEnabled(false);
        mStatusText.setText(R.string.checking_license);
        getChecker().checkAccess(mLicenseCheckerCallback);
    }

    /**
     * Builds one checker lazily and reuses it for both doCheck and quickCheck.
     */
    private LicenseChecker getChecker() {
        if (mChecker == null) {
            mChecker = createChecker();
        }

        return mChecker;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Cancelling the license dialog, for example with Back, closes the whole activity.
        getActivity().finish();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog d = super.onCreateDialog(savedInstanceState);
        d.setTitle(getString(R.string.checking_license));
        // Touches outside the dialog do not cancel it, so they cannot trigger onCancel.
        d.setCanceledOnTouchOutside(false);
        return d;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.licensing, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mChecker != null) {
            mChecker.onDestroy();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // A check runs on every start, including when the fragment becomes visible again.
        doCheck();
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        mStatusText = (TextView) v.findViewById(R.id.license_status);
        mCheckLicenseButton = (Button) v.findViewById(R.id.check_license_button);
        mProgress = (ProgressBar) v.findViewById(R.id.license_progress);

        mCheckLicenseButton.setOnClickListener(v1 -> doCheck());
    }

    /**
     * @return true if the license has already been granted
     */
    public boolean quickCheck() {
        return getChecker().quickCheckAccess();
    }

    private class MyLicenseCheckerCallback implements LicenseCheckerCallback {

        @Override
        public void allow(int reason) {
            // The callback is notified before the fragment is dismissed.
            if (mUnlockCallback != null) mUnlockCallback.onSuccess();
            LicensingFragment.this.dismissAllowingStateLoss();
        }

        @Override
        public void applicationError(int errorCode) {
            if (mUnlockCallback != null) mUnlockCallback.onSuccess();
            LicensingFragment.this.dismissAllowingStateLoss();
        }

        @Override
        public void dontAllow(int reason) {
            if (mUnlockCallback != null) mUnlockCallback.onFail(getString(R.string.unlicensed_dialog_title));
            // Only a RETRY reason offers the retry button; any other denial offers help instead.
            displayDialog(reason == Policy.RETRY);
        }

    }

    /**
     * Static and built from the application instance, so it works without an attached fragment.
     */
    public static LicenseChecker createChecker() {
        Context context = StickmanApp.sInstance;

        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        ServerManagedPolicy policy = new ServerManagedPolicy(context,
                new AESObfuscator(SALT, context.getPackageName(), deviceId));

        // Construct the LicenseChecker with a policy.
        LicenseChecker checker =
                new LicenseChecker(context, policy, "YOUR_BASE64_PUBLIC_KEY");
        return checker;
    }

    protected void showDialog(int id) {
        final boolean bRetry = id == 1;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.unlicensed_dialog_title)
                .setMessage(bRetry ? R.string.unlicensed_dialog_retry_body : R.string.unlicensed_dialog_body);

        // The positive button reruns the check in retry mode or opens help otherwise; the negative
        // Quit button finishes the activity, as cancelling does.
        builder.setPositiveButton(
                bRetry ? R.string.retry_button : R.string.help,
                new DialogInterface.OnClickListener() {

                    // The retry choice is captured in the listener so onClick can decide between
                    // rechecking and opening help.
                    boolean mRetry = bRetry;

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mRetry) {
                            doCheck();
                        } else {
                            Analytics.event("error", "license", "no_license");
                            // A Russian system language gets the Russian license tutorial; every
                            // other language gets the English one.
                            String language = Locale.getDefault().getLanguage().toLowerCase();
                            Intent intent = new Intent(getActivity(), HtmlTutorial.class);
                            intent.putExtra("tut_extra", "ru".equals(language) ? "license_ru" : "license_en");
                            startActivity(intent);
                        }
                    }

                })
                .setNegativeButton(
                        R.string.quit_button,
                        (dialog, which) -> getActivity().finish()).create().show();
    }

    /**
     * Implemented by the host to learn the outcome; onFail receives the unlicensed dialog title as
     * its message.
     */
    public interface OnLicenseChecked {
        void onSuccess();
        void onFail(String error);
    }

}
