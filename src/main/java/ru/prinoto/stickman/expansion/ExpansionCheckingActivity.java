/*
 * Checks whether expansion files must be downloaded, starts the downloader service when they must,
 * and mirrors the service's state in the layout. onCreate creates the client stub, binds the views
 * and a local broadcast receiver, then runs doCheck, which either finishes the activity at once or
 * leaves it waiting for callbacks. onStart and onStop connect and disconnect the stub. Once
 * connected, onServiceConnected builds the service proxy that the cellular button uses. The
 * activity also finishes when the unpacking-ready broadcast arrives; its receiver is registered in
 * onCreate and removed in onDestroy.
 */
package ru.prinoto.stickman.expansion;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Messenger;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.amplitude.api.Amplitude;
import com.expansion.downloader.DownloadProgressInfo;
import com.expansion.downloader.DownloaderClientMarshaller;
import com.expansion.downloader.DownloaderServiceMarshaller;
import com.expansion.downloader.Helpers;
import com.expansion.downloader.IDownloaderClient;
import com.expansion.downloader.IDownloaderService;
import com.expansion.downloader.IStub;
import com.lansatro.animation2.R;
import com.lansatro.commons.utils.EnvUtils;

import java.util.Locale;

/**
 * Implements IDownloaderClient so the downloader library can deliver state, progress and
 * connection callbacks through the stub.
 */
public class ExpansionCheckingActivity extends Activity implements IDownloaderClient {
    private ProgressBar mPB;

    /**
     * Starts at Java's default of 0; setState compares against it so that repeated callbacks with
     * the same state leave the status text alone.
     */
    private int mState;

    private TextView mStatusText;

    private TextView mTitleText;

    /**
     * Assigned only in onServiceConnected; the resume-over-cellular button calls through it.
     */
    private IDownloaderService mRemoteService;

    /**
     * Created in onCreate, then connected in onStart and disconnected in onStop.
     */
    private IStub mDownloaderClientStub;

    private Button mWiFiSettingsButton;

    private View mCellMessage;

    /**
     * Preference key that QuickCheckerActivity's debug buttons read and remove.
     */
    public static final String VERSIONS_KEY = "versions_key";

    /**
     * Finishes this screen when the unpacking-ready local broadcast arrives.
     */
    private BroadcastReceiver mUnpackedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    /**
     * Builds a PendingIntent that reopens this activity with the launching intent's action and
     * categories, and hands it to the downloader so the service can return the user here.
     */
    private void doCheck() {
        try {
            Amplitude.getInstance().logEvent("expansion_launch");
            Intent inte = getIntent();
            Intent launchIntent = new Intent(this, getClass());

            // CLEAR_TOP removes any activities above an existing instance of this screen when the
            // PendingIntent fires.
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            launchIntent.setAction(inte.getAction());
            // getCategories returns null when the intent has no categories, hence the check before
            // iterating.
            if (inte.getCategories() != null) {
                for (String category : inte.getCategories()) {
                    launchIntent.addCategory(category);
                }
            }
            // Request code 0 with FLAG_UPDATE_CURRENT means repeated checks reuse one
            // PendingIntent and replace its contents instead of creating new ones.
            PendingIntent pendingIntent = PendingIntent.getActivity(this,
                    0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // A non-zero result means the service was started, and state changes will then arrive
            // through onDownloadStateChanged.
            int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(this,
                    pendingIntent, ExpansionDownloaderService.class);

            // 0 means no download is required
            if (startResult != 0) {
                Log.i("_OBB", "GP: need to download");
                Amplitude.getInstance().logEvent("expansion_need_download");
            } else {
                Log.i("_OBB", "GP: no download required");
                Amplitude.getInstance().logEvent("expansion_no_need_download");
                // Nothing to download, so the screen closes immediately.
                finish();
            }
        } catch (PackageManager.NameNotFoundException e) {
            // The lookup failure is only logged; the activity stays open with no download started.
            Log.e("_OBB", "Cannot find own package! MAYDAY!");
            e.printStackTrace();
        }
    }

    /**
     * Shows the status text for the downloader state when the state changes.
     */
    private void setState(int newState) {
        if (mState != newState) {
            mState = newState;


            // Helpers maps the state code to a string resource id.
            mStatusText.setText(Helpers.getDownloaderStringResourceIDFromState(mState));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The stub must exist before onStart runs, because onStart connects it.
        mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, ExpansionDownloaderService.class);

        setContentView(R.layout.extension_downloader);

        mTitleText = (TextView) findViewById(R.id.expansion_title);
        mPB = (ProgressBar) findViewById(R.id.extension_pb);
        mStatusText = (TextView) findViewById(R.id.extension_capture);
        mCellMessage = findViewById(R.id.extension_approve_cellular);
        mWiFiSettingsButton = (Button) findViewById(R.id.extension_wifi_btn);

        mTitleText.setText(R.string.extension_title);

        mWiFiSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the system Wi-Fi settings so the user can enable Wi-Fi instead of using
                // cellular data.
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });

        Button resumeOnCell = (Button) findViewById(R.id.resumeOverCellular);
        resumeOnCell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Allows the download over cellular, asks the service to resume, then hides the
                // cellular prompt.
                mRemoteService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
                mRemoteService.requestContinueDownload();

                mCellMessage.setVisibility(View.GONE);
            }
        });

        LocalBroadcastManager.getInstance(this).registerReceiver(mUnpackedReceiver,
                new IntentFilter("UnpackService.action_unpacking_ready"));

        // Runs last, after the views and the receiver are set up, because it may call finish().
        doCheck();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mUnpackedReceiver);
    }

    @Override
    public void onDownloadProgress(DownloadProgressInfo progress) {
        // Only logs the overall progress and total; the progress bar's mode is set in
        // onDownloadStateChanged.
        Log.e("_OBB", progress.mOverallProgress + " " + progress.mOverallTotal);
    }

    @Override
    public void onDownloadStateChanged(final int newState) {
        // Defaults to false, so every state except the two cellular-permission pauses hides the
        // cellular prompt.
        boolean showCellMessage = false;
        boolean indeterminate;
        // Sets the state's standard status text first; the failure branch below then overwrites
        // it.
        setState(newState);
        switch (newState) {
            case IDownloaderClient.STATE_IDLE:
                indeterminate = true;
                break;
            case IDownloaderClient.STATE_CONNECTING:
            case IDownloaderClient.STATE_FETCHING_URL:
                indeterminate = true;
                break;
            case IDownloaderClient.STATE_DOWNLOADING:
                indeterminate = false;
                break;

            case IDownloaderClient.STATE_FAILED_CANCELED:
            case IDownloaderClient.STATE_FAILED:
            case IDownloaderClient.STATE_FAILED_FETCHING_URL:
            case IDownloaderClient.STATE_FAILED_UNLICENSED:
            case IDownloaderClient.STATE_FAILED_SDCARD_FULL:
                indeterminate = false;

                Log.e("ExpansionActivity", "Error " + newState);

                // For example, a state value of 15 gives the event name "expansion_fail_15".
                final String errorId = "expansion_fail_" + newState;

                // The analytics event is logged only when EnvUtils.ensureActionForUser returns
                // true for this id.
                if (EnvUtils.ensureActionForUser(this, errorId)) {
                    Amplitude.getInstance().logEvent(errorId);
                }

                CharSequence text = getText(com.lansatro.newvp.R.string.state_failed_fetching_url);
                // Formats the text with the state code appended, such as "<text> (Error 15)".
                String statusText = String.format(Locale.getDefault(), "%s (Error %d)", text, newState);
                mStatusText.setText(statusText);
                mPB.setVisibility(View.GONE);
                mTitleText.setVisibility(View.GONE);

                Button b = (Button) findViewById(R.id.extension_error_retry);
                b.setVisibility(View.VISIBLE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // recreate() reruns onCreate, and therefore doCheck, from scratch.
                        recreate();
                    }
                });
                break;
            case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
            case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
                showCellMessage = true;
                indeterminate = false;
                break;

            case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
                indeterminate = false;
                break;

            case IDownloaderClient.STATE_PAUSED_ROAMING:
            case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
                indeterminate = false;
                break;
            case IDownloaderClient.STATE_COMPLETED:
                Amplitude.getInstance().logEvent("expansion_state_downloaded");
                // Returns early, so the cellular prompt and the progress bar keep their current
                // settings; this screen closes only through the unpacking-ready broadcast.
                return;
            default:
                // Any state not listed shows an indeterminate progress bar.
                indeterminate = true;
        }
        // update the cellular message
        int newCellMessageVisibility = !showCellMessage ?
                View.GONE : View.VISIBLE;
        // Changes the visibility only when it differs from the current value.
        if (mCellMessage.getVisibility() != newCellMessageVisibility) {
            mCellMessage.setVisibility(newCellMessageVisibility);
        }

        mPB.setIndeterminate(indeterminate);
    }

    @Override
    public void onServiceConnected(Messenger m) {
        // Wraps the service's messenger in a proxy, then gives the service this client's messenger
        // so that callbacks can reach the activity.
        mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
        mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
    }

    @Override
    protected void onStart() {
        if (null != mDownloaderClientStub) {
            // Callbacks arrive only between this connect and the disconnect in onStop.
            mDownloaderClientStub.connect(this);
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        if (null != mDownloaderClientStub) {
            mDownloaderClientStub.disconnect(this);
        }
        super.onStop();
    }
}
