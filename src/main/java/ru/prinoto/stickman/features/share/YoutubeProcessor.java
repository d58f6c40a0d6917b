/*
 * Handles the YouTube sign-in step of sharing from a Fragment. make picks an account: the saved
 * preference first, else the device's only Google account, else it opens the account chooser and
 * returns null. It then builds an OAuth2 credential for the upload and read-only scopes. launch
 * runs CredentialsTask on a single-thread executor, which fetches and stores a token, posts
 * SuccessfulAuthEvent, checks that the account has a linked channel, and posts FailedAuthEvent
 * with any exception. onAuthException turns such exceptions into dialogs, recovery activities or
 * an account reset, and onTokenReceived fills the share bundle from a form dialog.
 */
package ru.prinoto.stickman.features.share;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.YouTubeRequestInitializer;
import com.google.api.services.youtube.model.Channel;
import com.google.api.services.youtube.model.ChannelListResponse;
import com.lansatro.animation2.R;
import com.lansatro.commons.utils.analytics2.Analytics2;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.Nullable;

import org.greenrobot.eventbus.EventBus;

import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.features.share.events.FailedAuthEvent;
import ru.prinoto.stickman.features.share.events.SuccessfulAuthEvent;

public class YoutubeProcessor {

    public static final String TAG = "YoutubeProcessor";

    /**
     * Request codes 993 to 995 are passed to startActivityForResult or the error dialog, so the
     * fragment's results can be told apart by them.
     */
    static final int AUTH_REQUEST = 994;

    static final int GMS_REQUEST = 993;

    static final int ACCOUNT_REQUEST = 995;

    /**
     * Base page opened by onNoChannel; the selected account name is added to it as an extra query
     * parameter.
     */
    public static final Uri CREATE_CHANNEL_URI = Uri
            .parse("https://accounts.google.com/Logout?continue=https%3A%2F%2Faccounts.google.com%2FServiceLoginAuth%3Fcontinue%3Dhttp%253A%252F%252Fm.youtube.com%252Fcreate_channel");

    public static final String PREF_ACCOUNT_NAME = "account_name";

    public static final String PREF_LAST_TOKEN = "last_token";

    /**
     * Initialised once at class load from the application instance; holds only the last token, for
     * revokeYTToken. The account name lives in ShareFragment.prefs instead.
     */
    private static SharedPreferences sPrefs = StickmanApp.sInstance.getSharedPreferences(
            "credentials", Context.MODE_PRIVATE);

    private GoogleAccountCredential mCredentials = null;

    /**
     * getToken and the channel query do network work, so they run here, off the main thread, one
     * launch after another.
     */
    private ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    private YoutubeProcessor(GoogleAccountCredential credentials) {
        mCredentials = credentials;
    }

    private static void authAlert(Activity context, Exception e) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.youtube_cannot_auth)
                .setMessage(e.getLocalizedMessage()).create();
        dialog.show();
    }

    /**
     * With a null activity this returns true even when Play services are unavailable; only a
     * non-null activity gets the error dialog and false.
     */
    static boolean checkGPSAvailable(Activity activity) {
        int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(StickmanApp.sInstance);
        if (activity != null && result != ConnectionResult.SUCCESS) {
            showGPSAvailabilityError(activity, result);

            return false;
        }
        return true;
    }

    /**
     * Only exactly one Google account counts; with zero or several accounts this returns null, so
     * make falls back to the chooser.
     */
    private static String getSingleAccountName(Context context) {
        Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
        if (accounts.length == 1) {
            return accounts[0].name;
        } else {
            return null;
        }
    }

    private static void ioAlert(Activity context) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.youtube_cannot_io)
                .setMessage(R.string.youtube_cannot_io_advice).create();
        dialog.show();
    }

    /**
     * Returns null in two cases: there is no activity, or the account chooser was started and the
     * caller must wait for the ACCOUNT_REQUEST result.
     */
    static YoutubeProcessor make(Fragment fragment) {
        if (fragment.getActivity() == null) {
            return null;
        }
        Analytics2.event("youtube_share_start");

        GoogleAccountCredential credentials = GoogleAccountCredential.usingOAuth2(
                fragment.getActivity(),
                Arrays.asList("https://www.googleapis.com/auth/youtube.upload",
                        "https://www.googleapis.com/auth/youtube.readonly"));

        String theOnlyAccountName = null;
        SharedPreferences prefs = ShareFragment.prefs();
        // A saved name wins over the device's accounts until resetDefaultAccountName clears it
        // after an auth failure.
        String saved = prefs.getString(PREF_ACCOUNT_NAME, null);
        if (saved != null) {
            theOnlyAccountName = saved;
        } else {
            theOnlyAccountName = getSingleAccountName(fragment.getActivity());
        }
        if (theOnlyAccountName == null) {
            Analytics2.event("youtube_share_askforaccount");
            fragment.startActivityForResult(credentials.newChooseAccountIntent(),
                    ACCOUNT_REQUEST);
            return null;
        } else {
            Analytics2.event("youtube_share_gotaccount");

            credentials.setSelectedAccountName(theOnlyAccountName);
        }

        return new YoutubeProcessor(credentials);
    }

    private void onNoChannel(final Activity activity) {
        // The selected account name goes in a query parameter of its own, so the encoded continue
        // target stays whole.
        final Uri uri = CREATE_CHANNEL_URI.buildUpon()
                .appendQueryParameter("Email", mCredentials.getSelectedAccountName()).build();
        Dialog dialog = new AlertDialog.Builder(activity).setTitle(R.string.youtube_no_channel)
                .setMessage(R.string.youtube_no_channel_advice)
                .setPositiveButton(R.string.youtube_create_channel, (di, i) -> {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                })
                .setNegativeButton(android.R.string.cancel, (di, i) -> {
                })
                .create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Asks for the caller's own channels, requesting only the status field, and passes if any
     * channel is linked; otherwise it throws NoChannelException. Network and auth errors from
     * execute propagate to CredentialsTask.
     */
    private void requireChannelExists() throws Exception {
        YouTube youtube = new YouTube.Builder(new NetHttpTransport(), new JacksonFactory(),
                mCredentials).setYouTubeRequestInitializer(
                new YouTubeRequestInitializer(
                        "YOUR_YOUTUBE_API_KEY"))
                .setApplicationName(StickmanApp.sInstance.getPackageName()).build();
        YouTube.Channels.List channelsList = youtube.channels().list("status");
        channelsList.setMine(true);
        channelsList.setFields("items/status");

        ChannelListResponse channels = channelsList.execute();
        boolean ok = false;
        // An account that owns no channel gets a response without items.
        for (Channel channel : channels.getItems() == null ? Collections.<Channel>emptyList() : channels.getItems()) {
            if (channel.getStatus().getIsLinked()) {
                ok = true;
                break;
            }
        }

        if (!ok) {
            throw new NoChannelException();
        }
    }

    private static void resetDefaultAccountName() {
        ShareFragment.prefs().edit().remove(PREF_ACCOUNT_NAME).apply();
    }

    /**
     * Reads the last stored token; an empty or missing one is logged and nothing is sent. Volley
     * delivers its listeners on the main thread, so the toasts can be shown directly.
     */
    public static void revokeYTToken(Context context) {
        String token = sPrefs.getString(PREF_LAST_TOKEN, "");
        if (TextUtils.isEmpty(token)) {
            Log.d(TAG, "No token found in prefs");
            return;
        }

        RequestQueue queue = Volley.newRequestQueue(context);
        String url = "https://accounts.google.com/o/oauth2/revoke?token=" + token;

        StringRequest request = new StringRequest(Request.Method.GET, url,
                (String s) -> Toast.makeText(context, R.string.success, Toast.LENGTH_SHORT)
                        .show(),
                (e) -> {
                    Log.e(TAG, "creds", e);
                    Toast.makeText(context, R.string.error, Toast.LENGTH_SHORT).show();
                });
        queue.add(request);
    }

    private static void showGPSAvailabilityError(Activity context, int result) {
        Dialog dia = null;
        // trying to show the global dialog
        if (context != null) {
            dia = GooglePlayServicesUtil.getErrorDialog(result, context, GMS_REQUEST);
            dia.show();
        }
    }

    /**
     * Returns at once; the token or error arrives only through the EventBus events posted by
     * CredentialsTask.
     */
    YoutubeProcessor launch() {
        mExecutor.submit(new CredentialsTask());
        return this;
    }

    /**
     * The order of checks matters: UserRecoverableAuthException is a GoogleAuthException, so it
     * must be tested first to start the recovery activity rather than reset the account.
     * NoChannelException matches none of the chain's types, so it only gets the channel dialog.
     * For example, HTTP 401 resets the account, marks the token for invalidation and shows the
     * auth alert, while HTTP 403 only shows the IO alert.
     */
    void onAuthException(Fragment fragment, Exception e, @Nullable String tokenToInvalidate) {
        e.printStackTrace();

        FragmentActivity context = fragment.getActivity();
        if (context == null) {
            return;
        }

        boolean invalidate = false;

        if (e instanceof NoChannelException) {
            onNoChannel(context);
        }
        if (e instanceof GooglePlayServicesAvailabilityIOException) {
            showGPSAvailabilityError(fragment.getActivity(),
                    ((GooglePlayServicesAvailabilityIOException) e).getConnectionStatusCode());
        } else if (e instanceof UserRecoverableAuthException) {
            fragment.startActivityForResult(((UserRecoverableAuthException) e).getIntent(),
                    AUTH_REQUEST);
        } else if (e instanceof UserRecoverableAuthIOException) {
            fragment.startActivityForResult(((UserRecoverableAuthIOException) e).getIntent(),
                    AUTH_REQUEST);
        } else if (e instanceof GoogleAuthException) {
            resetDefaultAccountName();
            invalidate = true;
            authAlert(context, e);
        } else if (e instanceof HttpResponseException) {
            if (((HttpResponseException) e).getStatusCode() == 401) {
                resetDefaultAccountName();
                invalidate = true;
                authAlert(context, e);
            } else {
                ioAlert(context);
            }
        } else if (e instanceof IOException) {
            ioAlert(context);
        }

        // Invalidating drops the cached token, so the next getToken fetches a new one instead of
        // reusing the rejected one.
        if (invalidate && tokenToInvalidate != null) {
            mCredentials.getGoogleAccountManager().invalidateAuthToken(tokenToInvalidate);
        }
    }

    /**
     * Nothing is written to bundle until the positive button is pressed; runnable runs only after
     * all four keys are set.
     */
    void onTokenReceived(Activity activity, final String token, Bundle bundle, Runnable runnable) {
        View root = LayoutInflater.from(activity).inflate(R.layout.yt_share_dialog, null, false);
        final EditText titleField = (EditText) root.findViewById(R.id.yt_title);
        final EditText descField = (EditText) root.findViewById(R.id.yt_description);
        final CheckBox cb = (CheckBox) root.findViewById(R.id.yt_include_link);
        cb.setEnabled(true);
        String appName = activity.getResources().getString(R.string.appname);

        titleField.setText(activity.getResources().getString(R.string.yt_title));

        final Spinner privacy = (Spinner) root.findViewById(R.id.yt_privacy_mode);
        ArrayAdapter<CharSequence> spAdapter =
                ArrayAdapter.createFromResource(StickmanApp.sInstance, R.array.yt_privacy, R.layout.simple_spinner_item);
        spAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        privacy.setAdapter(spAdapter);
        privacy.setSelection(0);

        MaterialDialog.SingleButtonCallback callback =
                (MaterialDialog dia, DialogAction d) -> {
                    // The template is appended only when the checkbox is ticked; the leading " \n"
                    // separates it from the user's text, so "hi" becomes "hi \n" plus the
                    // template.
                    String descr = " \n" + StickmanApp.sInstance.getResources().getString(R.string.yt_desc_template,
                            appName, "https://goo.gl/tBiYPg");
                    if (!cb.isChecked()) {
                        descr = "";
                    }
                    bundle.putString(ShareService.SHARE_YT_AUTH_TOKEN, token);
                    bundle.putString(ShareService.SHARE_TITLE, titleField.getText().toString());
                    bundle.putString(ShareService.SHARE_DESCRIPTION, descField.getText() + descr);
                    // Stores the displayed label from the privacy array, so that text is what
                    // reaches ShareService as SHARE_PRIVACY.
                    bundle.putString(ShareService.SHARE_PRIVACY,
                            privacy.getSelectedItem().toString());
                    runnable.run();

                    Analytics2.event("youtube_share_go");
                };

        new MaterialDialog.Builder(activity)
                .titleColor(Color.WHITE)
                .customView(root, true)
                .canceledOnTouchOutside(false)
                .positiveText(R.string.yt_do_upload)
                .onPositive(callback)
                .positiveColor(activity.getResources().getColor(R.color.bright_green))
                .backgroundColor(activity.getResources().getColor(com.lansatro.commons.R.color.medium_grey))
                .show();
    }

    /**
     * Marks an account with no linked channel, so the task can log it separately and
     * onAuthException can show the create-channel dialog.
     */
    private static class NoChannelException extends Exception {

    }

    private class CredentialsTask implements Runnable {

        @Override
        public void run() {
            // Stays null if getToken throws, so the failure event then carries no token and
            // onAuthException invalidates nothing.
            String token = null;
            try {
                if ((token = mCredentials.getToken()) != null) {
                    sPrefs.edit().putString(PREF_LAST_TOKEN, token).apply();
                    // Posted before the channel check, so an account without a linked channel
                    // produces SuccessfulAuthEvent followed by FailedAuthEvent.
                    EventBus.getDefault().post(new SuccessfulAuthEvent(token));
                    requireChannelExists();
                    Analytics2.event("youtube_share_checkchannel_1");
                } else {
                    // A null token posts no event at all, so listeners hear nothing for this
                    // launch.
                    Log.e(TAG, "onPostExecute: mToken is null");
                }
            } catch (Exception e) {
                if (e instanceof NoChannelException) {
                    Analytics2.event("youtube_share_checkchannel_0");
                }
                EventBus.getDefault().post(new FailedAuthEvent(e, token));
            }
        }
    }

}
