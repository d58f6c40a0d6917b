/*
 * Shows a dialog offering three exports of the current scene: video to storage, GIF, and YouTube.
 * A click checks install location for video and YouTube, records the destination in mShareData,
 * and starts work at once when permissions are held or requests them, in which case
 * onPermissionsGranted resumes the same flow. Video and GIF work takes a converting intent from
 * SceneManager, tags it with a format, starts FramesGeneratorService and shows a hint dialog.
 * YouTube work goes through YoutubeProcessor, whose auth results arrive as EventBus events while
 * the fragment is started and end in processVideo with the collected share data.
 */
package ru.prinoto.stickman.features.share;

import static android.Manifest.permission.GET_ACCOUNTS;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lansatro.animation2.R;
import com.lansatro.commons.utils.EnvUtils;
import com.lansatro.commons.utils.analytics2.Analytics2;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.util.List;

import javax.annotation.Nonnull;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import pub.devrel.easypermissions.EasyPermissions;

import ru.prinoto.stickman.FeatureFlags;
import ru.prinoto.stickman.SceneManager;
import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.features.share.events.FailedAuthEvent;
import ru.prinoto.stickman.features.share.events.SuccessfulAuthEvent;
import ru.prinoto.stickman.utils.Crash;

public class ShareFragment extends DialogFragment implements View.OnClickListener, EasyPermissions.PermissionCallbacks {

    private static final String TAG = "ShareFragment";
    /**
     * Destination tags stored under share.service.destination in mShareData.
     */
    public final static String SDCARD = "sdcard";
    public final static String GIF = "gif";
    public final static String YOUTUBE = "youtube";

    /**
     * Argument key for a source file; its presence makes onViewCreated start the YouTube flow
     * automatically.
     */
    private final static String EXTRA_PATH_TO_CONVERT = "path_convert";

    /**
     * Request codes that let onPermissionsGranted resume the matching export.
     */
    private static final int REQUEST_PERMISSION_VIDEO = 87;
    private static final int REQUEST_PERMISSION_GIF = 88;
    private static final int REQUEST_PERMISSION_YOUTUBE = 89;


    private static final String[] sStoragePermission = new String[]{WRITE_EXTERNAL_STORAGE};
    private static final String[] sYTPermissions = new String[]{WRITE_EXTERNAL_STORAGE, GET_ACCOUNTS};

    /**
     * Passed to FramesGeneratorService and YoutubeProcessor; it gathers the destination tag and,
     * when a path was given, the source file.
     */
    private Bundle mShareData = new Bundle();
    private View mRoot;

    private Button mExportVideo;

    private Button mExportGif;

    private Button mYt;

    /**
     * Starts from the feature flag; newInstance(boolean) can only turn it off, never on, since it
     * ANDs with this value.
     */
    private boolean mShowYoutubeBtn = FeatureFlags.USE_FEATURE_SHARE;

    /**
     * Holds converting-intent subscriptions, cleared in onStop so their callbacks do not run on a
     * stopped fragment.
     */
    private CompositeDisposable mCompDisposable = new CompositeDisposable();

    /**
     * Shown during the YouTube flow and dismissed when an auth event arrives or no processor could
     * be made.
     */
    private ProgressDialog mPd;

    /**
     * Current YouTube flow; set to null after a token arrives, so later events do not reach it.
     */
    private YoutubeProcessor mYTProcessor;


    /**
     * Returns false and shows a dialog with a shortcut to app management settings when the app is
     * not in internal memory; a failing settings launch is swallowed.
     */
    private boolean checkInstallLocation() {
        Context context = requireContext();
        // Check if we're in internal memory
        if (!EnvUtils.isInInternalMemory(context)) {

            MaterialDialog dialog = new MaterialDialog.Builder(context)
                    .title(R.string.warning)
                    .content(R.string.install_location_explanation)
                    .positiveText(R.string.open_settings)
                    .onPositive((dialog1, which) -> {
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                        try {
                            startActivity(intent);
                        }
                        catch(Exception ex) {
                        }

                    }).build();
            dialog.show();
            return false;
        }

        return true;
    }

    /**
     * Called only after a permission grant confirms storage access; mkdirs results are ignored and
     * existing directories stay as they are.
     */
    private void ensureExternalDirs() {
        new File(StickmanApp.EXTERNAL_MOVIES_DIR).mkdirs();
        new File(StickmanApp.EXTERNAL_UTIL).mkdirs();
    }

    /**
     * Sets only the path argument; the YouTube button flag keeps its feature-flag default.
     */
    public static ShareFragment newInstance(String path) {
        ShareFragment f = new ShareFragment();

        Bundle b = new Bundle();

        b.putString(ShareFragment.EXTRA_PATH_TO_CONVERT, path);

        f.setArguments(b);
        return f;

    }

    public static ShareFragment newInstance(boolean showYoutube) {
        ShareFragment f = new ShareFragment();

        f.mShowYoutubeBtn = (showYoutube) & f.mShowYoutubeBtn;

        return f;
    }

    /**
     * Always converts the current scene and leaves the dialog open; the hint names the output as
     * the intent's name plus .gif.
     */
    private void processGif() {
        Disposable d = SceneManager
                .prepareConvertingIntent()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(intent -> {
                    intent.putExtra(FramesGeneratorService.EXTRA_FORMAT, FramesGeneratorService.FORMAT_GIF);
                    requireContext().startService(intent);

                    String name = intent.getStringExtra(FramesGeneratorService.EXTRA_NAME);

                    String dst = name + ".gif";

                    showVideoHint(requireActivity(), dst);

                }, e -> {
                    e.printStackTrace();
                    Crash.report(new Exception(e));
                    Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_SHORT).show();

                });

        mCompDisposable.add(d);

    }

    /**
     * Converts the file in share.service.srcfile under the name "ext" when one is set, otherwise
     * the current scene; the share bundle travels with the intent so it can reach ShareService,
     * and both success and error dismiss the dialog.
     */
    private void processVideo() {
        // a global file on hdd is used as reference
        Disposable disposable = (mShareData.containsKey("share.service.srcfile")
                ? SceneManager.prepareConvertingIntent(mShareData.getString("share.service.srcfile"), "ext")
                : SceneManager.prepareConvertingIntent())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(intent -> {
                    intent.putExtra(FramesGeneratorService.EXTRA_FORMAT, FramesGeneratorService.FORMAT_VIDEO);
                    intent.putExtra(FramesGeneratorService.EXTRA_SHARE_DATA, mShareData);
                    requireContext().startService(intent);

                    String name = intent.getStringExtra(FramesGeneratorService.EXTRA_NAME);

                    String dst = name + ".mp4";

                    showVideoHint(requireActivity(), dst);

                    this.dismiss();

                }, e -> {
                    Crash.report(new Exception(e));
                    Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_SHORT).show();
                    this.dismiss();
                });
        mCompDisposable.add(disposable);
    }


    private void processYoutube() {

        // Returns early, with no feedback, when YoutubeProcessor.checkGPSAvailable fails.
        if (!YoutubeProcessor.checkGPSAvailable(getActivity()))
            return;

        mPd = new ProgressDialog(getActivity());
        mPd.show();
        // make may return null, in which case only the progress dialog is closed.
        mYTProcessor = YoutubeProcessor.make(this);
        if (mYTProcessor != null) {
            mYTProcessor.launch();
        } else {
            mPd.dismiss();
        }
    }

    /**
     * Returns true when every permission is held; otherwise requests them and returns false, and
     * the outcome comes back through onRequestPermissionsResult.
     */
    private boolean requirePermission(String[] perms, int code) {
        if (EasyPermissions.hasPermissions(requireActivity(), perms)) {
            return true;
        } else {
            EasyPermissions.requestPermissions(this, getString(com.lansatro.commons.R.string.rationale_ask), code, perms);
            return false;
        }
    }

    /**
     * Private preference file "share", where the chosen account name is kept.
     */
    public static SharedPreferences prefs() {
        return StickmanApp.sInstance.getSharedPreferences("share", Context.MODE_PRIVATE);
    }

    private void showVideoHint(@Nonnull Activity context, @Nonnull String dst) {
        MaterialDialog.Builder b = new MaterialDialog.Builder(context);

        // The string resource receives the folder name "Movies" and the output file name, and the
        // result is rendered as HTML.
        String html = String.format(context.getString(R.string.video_can_be_long_sd), "Movies", dst);


        View root = LayoutInflater.from(context).inflate(R.layout.info_generating_started, null);
        TextView info = root.findViewById(R.id.info_generating_started_text);
        info.setText(Html.fromHtml(html));

        b.customView(root, true);

        b.positiveText(android.R.string.ok);

        b.build().show();

    }




    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any non-OK result closes the dialog, whatever the request code.
        if (resultCode != Activity.RESULT_OK) {
            dismiss();
            return;
        }

        switch (requestCode) {
            // Codes 993 to 995 all restart processYoutube; 995 first stores the picked account
            // name, but does nothing at all when the result carries no extras.
            case 995:
                if (data == null || data.getExtras() == null) {
                    break;
                }
                String account = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                prefs().edit().putString("account_name", account).apply();
                // falls through to continue with the chosen account
            case 993:
            case 994:
                processYoutube();
                break;
        }
    }

    @Override
    public void onClick(View view) {
        // Analytics fire only when video work starts right away, not when it resumes after a
        // permission grant.
        if (view.getId() == R.id.post_prod_video) {
            if (!checkInstallLocation()) {
                return;
            }
            mShareData.putString("share.service.destination", SDCARD);
            if (requirePermission(sStoragePermission, REQUEST_PERMISSION_VIDEO)) {
                processVideo();
                Analytics2.eventOnExport(SceneManager.getInstance().getCurrentScene().getFramesNumber());
                Analytics2.event("requested_video", true);
            }
        }
        else if (view.getId() == R.id.post_prod_yt) {
            if (!checkInstallLocation()) {
                return;
            }
            Analytics2.event("youtube_share_clicked", true);
            mShareData.putString("share.service.destination", YOUTUBE);
                if (requirePermission(sYTPermissions, REQUEST_PERMISSION_YOUTUBE)) {
                    processYoutube();
                }
        }
        else if (view.getId() == R.id.post_prod_gif) {
            // GIF export skips the install-location check.
            mShareData.putString("share.service.destination", GIF);
            if (requirePermission(sStoragePermission, REQUEST_PERMISSION_GIF)) {
                processGif();
                Analytics2.event("requested_gif", true);
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog rv = super.onCreateDialog(savedInstanceState);
        rv.setTitle(getString(R.string.export));
        return rv;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with no parent and kept in mRoot, which onViewCreated reads instead of its view
        // argument.
        return mRoot = inflater.inflate(R.layout.post_shoot_frag, null);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(FailedAuthEvent event) {
        // Events arriving after the fragment is detached from its activity are ignored.
        if (getActivity() == null) {
            return;
        }
        if (mPd != null) {
            mPd.dismiss();
        }
        if (mYTProcessor != null) {
            mYTProcessor.onAuthException(this, event.exception, event.token);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SuccessfulAuthEvent event) {
        if (getActivity() == null) {
            return;
        }
        if (mPd != null) {
            mPd.dismiss();
        }
        if (mYTProcessor != null) {
            // The processor receives the share data and a callback that runs processVideo, then is
            // dropped so a repeated success event does nothing.
            mYTProcessor.onTokenReceived(getActivity(), event.token, mShareData, () -> processVideo());
            mYTProcessor = null;
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Lists each denied permission on its own line in a short toast.
        StringBuilder sb = new StringBuilder("Permission denied: ");
        for (String perm : perms) {
            sb.append(perm);
            sb.append("\n");
        }

        Toast.makeText(getContext(), sb, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Rechecks the full permission set because a grant callback can cover only part of a
        // request; output directories are created before work starts.
        switch (requestCode) {
            case REQUEST_PERMISSION_GIF:
                if (EasyPermissions.hasPermissions(requireContext(), sStoragePermission)) {
                    ensureExternalDirs();
                    processGif();
                }
                break;
            case REQUEST_PERMISSION_VIDEO:
                if (EasyPermissions.hasPermissions(requireContext(), sStoragePermission)) {
                    ensureExternalDirs();
                    processVideo();
                }
                break;
            case REQUEST_PERMISSION_YOUTUBE:
                if (EasyPermissions.hasPermissions(requireContext(), sYTPermissions)) {
                    ensureExternalDirs();
                    processYoutube();
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards results to EasyPermissions, which calls back into onPermissionsGranted or
        // onPermissionsDenied.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        /** Just a redundant save for bugfix purposes **/
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Auth events are received only between onStart and onStop.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        // clear disposes pending subscriptions but keeps the container usable after the next
        // onStart.
        mCompDisposable.clear();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mExportVideo = mRoot.findViewById(R.id.post_prod_video);
        mExportGif = mRoot.findViewById(R.id.post_prod_gif);
        mYt = mRoot.findViewById(R.id.post_prod_yt);
        mExportVideo.setOnClickListener(this);
        mExportGif.setOnClickListener(this);

        // When this check fails the YouTube button gets no listener, so tapping it, or calling
        // callOnClick below, does nothing.
        if (YoutubeProcessor.checkGPSAvailable(requireActivity())) {
            mYt.setOnClickListener(this);
        }

        if (!mShowYoutubeBtn) {
            // INVISIBLE keeps the button's space in the layout.
            mYt.setVisibility(View.INVISIBLE);
        }

        // A path to convert was given: simulate a click on the YouTube button
        if (getArguments() != null && getArguments().containsKey(EXTRA_PATH_TO_CONVERT)) {
            mShareData.putString("share.service.srcfile", getArguments().getString(EXTRA_PATH_TO_CONVERT));
            // Runs the YouTube flow for the given file, then hides the root so the dialog shows no
            // buttons.
            mYt.callOnClick();
            mRoot.setVisibility(View.GONE);
        }
    }
}
