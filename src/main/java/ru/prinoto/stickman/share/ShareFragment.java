/*
 * Presents a dialog with three export actions: save a video, save a GIF, or upload to YouTube.
 * Each button writes its destination into the shared bundle mShareData and checks runtime
 * permissions through EasyPermissions. If the permissions are already held, the action runs at
 * once; otherwise it resumes in onPermissionsGranted under the matching request code. Video and
 * GIF build a converting intent, start it as a service, and show a hint whose OK button dismisses
 * the fragment. The YouTube path shows a progress dialog, waits for auth events from EventBus
 * (received only between onStart and onStop) or for activity results, and on success ends in
 * processVideo carrying the same bundle.
 */
package ru.prinoto.stickman.share;

import static android.Manifest.permission.GET_ACCOUNTS;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.lansatro.animation2.R;
import com.lansatro.commons.utils.analytics2.Analytics2;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import pub.devrel.easypermissions.EasyPermissions;

import ru.prinoto.stickman.SceneManager;
import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.share.events.FailedAuthEvent;
import ru.prinoto.stickman.share.events.SuccessfulAuthEvent;
import ru.prinoto.stickman.utils.Constants;
import ru.prinoto.stickman.utils.Crash;

public class ShareFragment extends DialogFragment implements View.OnClickListener,
        EasyPermissions.PermissionCallbacks {

    /**
     * Request codes tell onPermissionsGranted which of the three actions to resume once the user
     * answers the permission prompt.
     */
    private static final int REQUEST_PERMISSION_VIDEO = 87;
    private static final int REQUEST_PERMISSION_GIF = 88;
    private static final int REQUEST_PERMISSION_YOUTUBE = 89;
    private static final String[] mStoragePermission = new String[] {WRITE_EXTERNAL_STORAGE};
    /**
     * YouTube needs account access on top of storage, so its check covers both permissions
     * together.
     */
    private static final String[] mYTPermissions = new String[] {WRITE_EXTERNAL_STORAGE, GET_ACCOUNTS};

    private static final String TAG = "ShareFragment";

    private View mRoot;
    private Button mYt;
    private Button mExportGif;
    private Button mExportVideo;

    /**
     * One bundle lives for the fragment's lifetime and is reused by every action, so each click
     * overwrites the destination left by the previous one. processVideo sends the whole bundle to
     * the converting service under "share_data", and the service later reads the token, title,
     * description and privacy from it.
     */
    private Bundle mShareData = new Bundle();

    private ProgressDialog mPd;

    private YoutubeProcessor mYTProcessor;

    public static final String SDCARD = "sdcard";
    public static final String YOUTUBE = "youtube";
    public static final String GIF = "gif";

    private static final String EXTRA_PATH_TO_CONVERT = "path_convert";

    public static final Uri CREATE_CHANNEL_URI = Uri.parse("https://accounts.google.com/Logout?continue=https%3A%2F%2Faccounts.google.com%2FServiceLoginAuth%3Fcontinue%3Dhttp%253A%252F%252Fm.youtube.com%252Fcreate_channel");

    public static ShareFragment newInstance() {
        ShareFragment share = new ShareFragment();
        return share;
    }

    /**
     * The path travels in the fragment arguments, which survive recreation. onViewCreated copies
     * it into mShareData and starts the YouTube flow by itself.
     */
    public static ShareFragment newInstance(String pathToConvert) {
        ShareFragment share = new ShareFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_PATH_TO_CONVERT, pathToConvert);
        share.setArguments(args);
        return share;
    }

    /**
     * Package-private so other classes in this package share the same "share" preferences file.
     * Here it stores the chosen account name from onActivityResult.
     */
    static SharedPreferences prefs() {
        return StickmanApp.sInstance.getSharedPreferences("share", Context.MODE_PRIVATE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }

    /**
     * If building the intent throws, the error is reported, a toast is shown, and nothing is
     * started. Otherwise no share bundle is attached, unlike processVideo.
     */
    private void processGif() {
        Intent i = null;
        try {
            i = SceneManager.makeConvertingIntent();
        } catch (Exception e) {
            e.printStackTrace();
            Crash.report(e);
            Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_SHORT).show();
            return;
        }
        i.putExtra("format", "format_gif");
        if (getActivity() != null)
            getActivity().startService(i);

        // The hint names the file from the intent's "name" extra: a name of "clip" is shown as
        // "clip.gif".
        String filename = i.getStringExtra("name") + ".gif";
        showVideoHint(getActivity(), ((dialog, which) -> dismiss()), filename);
    }

    private void processVideo() {
        Intent i = null;
        try {
            // A source file set through newInstance(path) selects the two-argument intent builder;
            // otherwise the default builder is used.
            if (mShareData.containsKey(ShareService.SHARE_SRC_FILE)) {
                String srcFile = mShareData.getString(ShareService.SHARE_SRC_FILE);
                i = SceneManager.makeConvertingIntent(srcFile, "ext");
            } else {
                i = SceneManager.makeConvertingIntent();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Crash.report(e);
            Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_SHORT).show();
            return;
        }
        i.putExtra("format", "format_video");
        i.putExtra("share_data", mShareData);
        if (getActivity() != null)
            getActivity().startService(i);

        String filename = i.getStringExtra("name") + ".mp4";
        showVideoHint(getActivity(), ((dialog, which) -> dismiss()), filename);
    }

    /**
     * Starts the YouTube flow. Without Google Play services it stops silently. The progress dialog
     * stays up until an auth event arrives and dismisses it, or is dismissed at once if no
     * processor is made.
     */
    private void processYoutube() {

        if (!YoutubeProcessor.checkGPSAvailable(getActivity()))
            return;

        mPd = new ProgressDialog(getActivity());
        mPd.show();


        mYTProcessor = YoutubeProcessor.make(this);
        if (mYTProcessor != null)
            mYTProcessor.launch();
        else
            mPd.dismiss();
    }

    /**
     * Returns true only when every listed permission is already held. Otherwise it asks for them
     * and returns false, and the caller's action is resumed from onPermissionsGranted with the
     * same code.
     */
    private boolean requirePermission(String[] permission, int code) {
        if (EasyPermissions.hasPermissions(getContext(), permission)) {
            return true;
        } else {
            EasyPermissions.requestPermissions(this, getString(com.lansatro.commons.R.string.rationale_ask), code,
                    permission);
            return false;
        }
    }

    /**
     * Static so it can be shown for any activity. The storage line, with the "Movies" folder and
     * the optional file name, is added only when external storage is mounted. The OK button
     * forwards to the listener only when one was given.
     */
    public static void showVideoHint(final Activity a, final DialogInterface.OnClickListener l, final String filename) {
        AlertDialog.Builder b = new AlertDialog.Builder(a);
        b.setTitle(R.string.video_can_be_long_title);
        String msg = a.getString(R.string.video_can_be_long);
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            msg += "\n" + String.format(a.getString(R.string.video_can_be_long_sd), "Movies");
            if (!TextUtils.isEmpty(filename))
                msg += String.format(" (%1$s)", filename);
        }
        b.setMessage(msg);
        ImageView notifExplain = new ImageView(a);
        notifExplain.setImageResource(R.drawable.notif_example);
        // The 15 px bottom padding separates the example notification image from the dialog
        // buttons.
        notifExplain.setPadding(0, 0, 0, 15);
        b.setView(notifExplain);

        b.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            if (l != null)
                l.onClick(dialog, which);
        });
        b.create().show();
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        Log.d(TAG, "onActivityResult: " + requestCode);
        // Any result other than OK closes the whole share dialog, whatever the request code was.
        if (resultCode != Activity.RESULT_OK) {
            dismiss();
            return;
        }
        switch (requestCode) {

            // These two result codes simply retry the YouTube flow.
            case 993:
            case 994:
                processYoutube();
                break;

            case 995:

                // A 995 result without extras returns without dismissing the dialog and without
                // retrying.
                if (data == null || data.getExtras() == null) {
                    return;
                }

                // The picked account is saved before retrying, so the next attempt can read it
                // from prefs().
                String activeAcc = data.getStringExtra("authAccount");
                prefs().edit().putString("account_name", activeAcc).apply();

                processYoutube();
                break;
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.post_prod_video) {
            mShareData.putString(ShareService.SHARE_DESTINATION, SDCARD);
            // If the permission is missing, processVideo runs later from onPermissionsGranted;
            // otherwise it runs now.
            if (requirePermission(mStoragePermission, REQUEST_PERMISSION_VIDEO))
                processVideo();
        } else if (v.getId() == R.id.post_prod_yt) {
            Analytics2.event("youtube_share_clicked", true);
            mShareData.putString(ShareService.SHARE_DESTINATION, YOUTUBE);
            if (requirePermission(mYTPermissions, REQUEST_PERMISSION_YOUTUBE))
                processYoutube();
        } else if (v.getId() == R.id.post_prod_gif) {
            mShareData.putString(ShareService.SHARE_DESTINATION, GIF);
            if (requirePermission(mStoragePermission, REQUEST_PERMISSION_GIF))
                processGif();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setTitle(getString(R.string.export));
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent means the layout root's layout params are not resolved
        // against a container.
        mRoot = inflater.inflate(R.layout.post_shoot_frag, null);
        return mRoot;
    }

    /**
     * Runs on the main thread, because it touches the progress dialog. Events that arrive after
     * the fragment has detached are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(FailedAuthEvent event) {
        if (getActivity() == null)
            return;

        if (mPd != null)
            mPd.dismiss();

        // Unlike the success path, the processor is kept after an auth failure.
        if (mYTProcessor != null)
            mYTProcessor.onAuthException(this, event.exception, event.token);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SuccessfulAuthEvent event) {
        if (getActivity() == null)
            return;

        if (mPd != null)
            mPd.dismiss();

        if (mYTProcessor != null) {
            // The processor gets the token and the live share bundle; its callback continues into
            // processVideo, which sends that bundle on to the service.
            mYTProcessor.onTokenReceived(getActivity(), event.token, mShareData, () -> {
                processVideo();
            });
            // Clearing the processor makes any later auth event for this attempt do nothing.
            mYTProcessor = null;
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        Log.d(TAG, "SOME PERMISSIONS DENIED");

        // Builds one toast that lists every denied permission on its own line. The dialog stays
        // open.
        StringBuilder sb = new StringBuilder();
        sb.append("Permission denied: ");
        for (String perm : perms) {
            sb.append(perm);
            sb.append("\n");
        }
        Toast.makeText(getContext(), sb, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        Log.d(TAG, "SOME PERMISSIONS GRANTED");

        switch (requestCode) {
            case REQUEST_PERMISSION_VIDEO:
                // EasyPermissions also reports a partial grant, so the full set is checked again.
                // For example, if GET_ACCOUNTS is granted but storage is denied, the YouTube
                // action does not start.
                if (EasyPermissions.hasPermissions(requireContext(), mStoragePermission)) {
                    processVideo();
                }
                break;
            case REQUEST_PERMISSION_GIF:
                if (EasyPermissions.hasPermissions(requireContext(), mStoragePermission)) {
                    processGif();
                }
                break;
            case REQUEST_PERMISSION_YOUTUBE:
                if (EasyPermissions.hasPermissions(requireContext(), mYTPermissions)) {
                    processYoutube();
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding here lets EasyPermissions call onPermissionsGranted or onPermissionsDenied.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The subscription matches the onStart/onStop span, so auth events posted while the
        // fragment is stopped never reach it.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {

        mExportVideo = mRoot.findViewById(R.id.post_prod_video);
        mExportGif = mRoot.findViewById(R.id.post_prod_gif);
        mYt = mRoot.findViewById(R.id.post_prod_yt);
        mExportVideo.setOnClickListener(this);
        mExportGif.setOnClickListener(this);
        // The YouTube button gets a listener only when Google Play services is available; without
        // one, callOnClick below does nothing.
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(StickmanApp.sInstance) == ConnectionResult.SUCCESS) {
            mYt.setOnClickListener(this);
        }
        // The button is only made invisible, so a listener set above is still reached through
        // callOnClick.
        if (!Constants.USE_FEATURE_SHARE) {
            mYt.setVisibility(View.INVISIBLE);
        }

        if (getArguments() != null && getArguments().containsKey(EXTRA_PATH_TO_CONVERT)) {
            mShareData.putString(ShareService.SHARE_SRC_FILE, getArguments().getString(EXTRA_PATH_TO_CONVERT));
            // Opening with a path goes straight into the YouTube flow, including its permission
            // check.
            mYt.callOnClick();
        }
    }
}
