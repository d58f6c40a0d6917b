/*
 * Dialog that unlocks content with a gift code tied to this device. It shows an identifier the
 * user can copy, and accepts a code only if it equals a shortened MD5 digest of that identifier or
 * of the device id; a match asks the manifest to reload and shows a success message.
 */
package ru.prinoto.stickman.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lansatro.animation2.R;
import com.lansatro.commons.utils.EnvUtils;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.units.manifest.Manifest;

public class GiftCodeFragment extends DialogFragment {

    private String mId;
    private EditText mInput;

    private Button mOk;

    public GiftCodeFragment() {
        super();

        // prefer the account name, fall back to the device id
        mId = getSingleAccountName();
        // An empty or null account name falls back to the device id.
        if (TextUtils.isEmpty(mId)) {
            mId = getDeviceId();
        }
    }

    private void copyId() {
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getActivity()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        android.content.ClipData clip = android.content.ClipData.newPlainText("id", mId);
        clipboard.setPrimaryClip(clip);
    }

    private String getDeviceId() {
        // First 12 characters of ANDROID_ID; a shorter value would make substring throw.
        return Settings.Secure.getString(StickmanApp.sInstance.getContentResolver(), Settings.Secure.ANDROID_ID)
                .substring(0, 12);
    }

    public static String getMd5Hash(String input) {
        try {
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            // Uses the platform default charset for the input bytes.
            byte[] messageDigest = digest.digest(input.getBytes());

            // Keeps the first 8 digest bytes, each shifted left one bit within a byte, so the top
            // bit is lost and the low bit is 0; 0x81 becomes 0x02.
            final byte[] shrinked = new byte[8];
            for (int i = 0; i < 8; i++) {
                shrinked[i] = messageDigest[i];
                shrinked[i] = (byte) (shrinked[i] << 1);
            }

            // Read as a positive number and printed in lowercase hex, up to 16 digits; leading
            // zeros are dropped by BigInteger and the loop pads back only to 8.
            BigInteger number = new BigInteger(1, shrinked);
            String md5 = number.toString(16);
            while (md5.length() < 8) {
                md5 = "0" + md5;
            }

            return md5;
        } catch (NoSuchAlgorithmException e) {
            Log.e("MD5", e.getLocalizedMessage());
            // Null when MD5 is unavailable; the OK handler then does nothing.
            return null;
        }
    }

    private String getSingleAccountName() {
        return null;
    }

    @Override
    public android.app.Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Phones get no title bar, tablets a title; the feature request works here because the
        // content view is attached after this method.
        if (!EnvUtils.isTablet()) {
            /* hide useless title bar on the phone */
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        } else {
            dialog.setTitle(getString(R.string.gift_code_enter));
        }

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the layout's root layout parameters are not applied.
        return inflater.inflate(R.layout.gift_code, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mInput = (EditText) view.findViewById(R.id.gift_input);
        mInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // mOk is assigned further down, but this runs only on later edits, so it is set by
                // then; an empty field disables OK.
                mOk.setEnabled(!TextUtils.isEmpty(s));
            }
        });

        TextView tv = (TextView) view.findViewById(R.id.gift_id);
        tv.setText(mId);

        mOk = (Button) view.findViewById(R.id.gift_ok);
        mOk.setOnClickListener(v -> {
            // Both candidate codes are computed on each tap; a null digest stops here.
            String md5 = getMd5Hash(mId); // mainId
            String md5_2 = getMd5Hash(getDeviceId()); // deviceId
            if (md5 == null) {
                return;
            }

            // Trimmed but case-sensitive, so the code must be typed in lowercase hex to match.
            String inputCode = mInput.getText().toString().trim();

            boolean isCorrectCode = md5.equals(inputCode) || md5_2.equals(inputCode);
            if (isCorrectCode) {
                // A valid code asks the manifest to reload; pressing OK on the success alert
                // closes this fragment.
                Manifest.getInstance().requestReload();

                AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
                b.setMessage(R.string.success);
                b.setPositiveButton(android.R.string.ok, (di, which) -> dismiss());
                AlertDialog dialog = b.create();

                dialog.show();
            } else {
                Toast.makeText(getActivity(), "WRONG CODE", Toast.LENGTH_SHORT).show();
            }
        });

        view.findViewById(R.id.gift_copy).setOnClickListener(v -> {
            copyId();
            Toast.makeText(getActivity(), R.string.copied, Toast.LENGTH_SHORT).show();
        });
    }
}
