/*
 * Uploads a local video to YouTube with the chunked, resumable media uploader of the YouTube Data
 * API client, then reports the result as a system notification. upload does the blocking request
 * on the calling thread. It reads the access token, privacy, title, description and source path
 * from the shared ShareData, and it writes the resulting watch URL back into that object. Every
 * notification, toast and analytics call in upload is posted to the main-thread Handler given at
 * construction. Failures are sorted by exception type: a missing-channel reason gets a sign-up
 * prompt, a 401 otherwise clears the token, and the rest show an error notification tied to the
 * local file.
 */
package ru.prinoto.stickman.features.share;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoSnippet;
import com.google.api.services.youtube.model.VideoStatus;
import com.lansatro.animation2.R;
import com.lansatro.commons.utils.analytics2.Analytics2;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Random;

public class YoutubeUploader {

    // Chunk size in units of 256 KiB
    private static final int CHUNK_SIZE = 4;

    /**
     * The id returned by the insert call is appended to this to form ShareData.url.
     */
    private static final String PREFIX = "https://www.youtube.com/watch?v=";

    private static final String TAG = "youtubeuploader";

    /**
     * Every UI side effect of upload is posted to this handler's thread, so no notification or
     * toast is built on the upload thread.
     */
    private final Handler mainHandler;
    private final ShareService.ShareData data;

    YoutubeUploader(Handler mainHandler, ShareService.ShareData data) {
        this.mainHandler = mainHandler;
        this.data = data;
    }

    /**
     * Drops a token the API rejected with 401 from the auth cache, so the next token request
     * fetches a fresh one instead of reusing it. A failure to clear is only logged, because the
     * upload has already failed.
     */
    private void clearToken(Context context, String token) {
        try {
            GoogleAuthUtil.clearToken(context, token);
        } catch (GoogleAuthException | IOException e) {
            Log.e(TAG, "Failed to clean token after authentication failure.", e);
        }
    }

    private Handler getMainHandler() {
        return mainHandler;
    }

    /**
     * Prefixes the error text with the localized upload-error label and hands it, with the source
     * path, to the service's local-file notification.
     */
    private void showErrorNotification(ShareService service, String error, ShareService.ShareData data) {
        service.showLocalFileNotification(service.getString(R.string.upload_error) + ": " + error, data.src);
    }

    /**
     * Tapping the notification opens the video URL. The PendingIntent request code and the
     * notification id each come from a fresh Random, so successive uploads normally get separate
     * notifications instead of replacing each other.
     */
    private void showSuccessNotification(ShareService service, String where, String title, String videoUrl) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(videoUrl));
        NotificationManager mNotificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        int rand = new Random().nextInt();
        PendingIntent pi = PendingIntent.getActivity(service, rand, intent, PendingIntent.FLAG_IMMUTABLE);

        int id = new Random().nextInt();
        Notification n = new NotificationCompat.Builder(service, "ready")
                .setSmallIcon(R.drawable.icon_gray_small)
                .setContentTitle(service.getString(R.string.appname))
                .setContentText(service.getString(R.string.upload_finished, "" + title))
                .setContentIntent(pi)
                .setAutoCancel(true)
                .setSound(Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + service.getPackageName() + "/2131755012"))
                .setLargeIcon(BitmapFactory.decodeResource(service.getResources(), R.drawable.icon_gray))
                .build();

        mNotificationManager.notify(id, n);
    }

    private static final Uri CREATE_CHANNEL_URI = Uri.parse("https://accounts.google.com/Logout?continue=https%3A%2F%2Faccounts.google.com%2FServiceLoginAuth%3Fcontinue%3Dhttp%253A%252F%252Fm.youtube.com%252Fcreate_channel");

    /**
     * Used when the API reports that the account has no YouTube channel; tapping the notification
     * opens CREATE_CHANNEL_URI in a viewer.
     */
    private void showYtSignupNotification(Context ctx) {
        Intent intent = new Intent(Intent.ACTION_VIEW, CREATE_CHANNEL_URI);
        NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        int rand = new Random().nextInt();
        PendingIntent pi = PendingIntent.getActivity(ctx, rand, intent, PendingIntent.FLAG_IMMUTABLE);

        // The fixed id means repeated sign-up prompts replace each other rather than stacking. It
        // is not the share service's foreground id 3, which stopForeground removes.
        int ID = 4;
        Notification n = new NotificationCompat.Builder(ctx, "ready")
                .setSmallIcon(R.drawable.icon_gray_small)
                .setContentTitle(ctx.getString(R.string.appname))
                .setContentText(ctx.getString(R.string.no_channel))
                .setContentIntent(pi)
                .setAutoCancel(true)
                .setSound(Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + ctx.getPackageName() + "/2131755012"))
                .setLargeIcon(BitmapFactory.decodeResource(ctx.getResources(), R.drawable.icon_gray))
                .build();

        mNotificationManager.notify(ID, n);
    }

    public ShareService.ShareData getData() {
        return data;
    }

    /**
     * Runs the whole upload synchronously, so the caller must not be the main thread, where
     * Android rejects network I/O.
     */
    public void upload(final ShareService service) {
        FileInputStream srcStream = null;
        try {
            // The credential carries only the access token, with no refresh token, so an expired
            // token comes back as a 401 GoogleJsonResponseException and is handled below.
            YouTube youtube = new YouTube.Builder(new NetHttpTransport(), new JacksonFactory(), new GoogleCredential().setAccessToken(getData().ytToken))
                    .setApplicationName(service.getPackageName())
                    .build();

            Video videoObjectDefiningMetadata = new Video();

            VideoStatus status = new VideoStatus();
            // ShareData.privacy is passed through as is; the API accepts "public", "unlisted" or
            // "private".
            status.setPrivacyStatus(getData().privacy);
            videoObjectDefiningMetadata.setStatus(status);

            // We set a majority of the metadata with the VideoSnippet object.
            VideoSnippet snippet = new VideoSnippet();

            snippet.setTitle(getData().title);
            snippet.setDescription(getData().desrc);

            videoObjectDefiningMetadata.setSnippet(snippet);

            // Assigned to the outer variable so the finally block can close it on every exit path,
            // including a failure inside execute.
            srcStream = new FileInputStream(getData().src);
            InputStreamContent mediaContent = new InputStreamContent("video/*", srcStream);
            // The part string names which resource parts the request writes and the response
            // returns; only the id of the response is read afterwards.
            YouTube.Videos.Insert videoInsert = youtube.videos().insert("snippet,statistics,status", videoObjectDefiningMetadata, mediaContent);
            MediaHttpUploader uploader = videoInsert.getMediaHttpUploader();

            // Turning off direct upload selects the resumable protocol, which sends the file in
            // pieces of the chunk size set below; GZip is also off, so each chunk goes out as raw
            // file bytes.
            uploader.setDirectUploadEnabled(false);
            uploader.setDisableGZipContent(true);
            uploader.setChunkSize(CHUNK_SIZE * 256 * 1024);

            // Only logs state changes; no progress is shown to the user.
            MediaHttpUploaderProgressListener progressListener = progressUploader ->
                    Log.d(TAG, "State=" + progressUploader.getUploadState());
            uploader.setProgressListener(progressListener);

            // Call the API and upload the video.

            Log.d(TAG, "Inserting video...");
            // Blocks through every chunk and returns the created video resource; any HTTP or
            // transport failure leaves here as one of the IOExceptions caught below.
            Video returnedVideo = videoInsert.execute();
            Log.d(TAG, "Upload finished, video id " + returnedVideo.getId());
            getData().url = PREFIX + returnedVideo.getId();

            getMainHandler().post(() -> {
                // Success is announced and counted only when the destination is "youtube"; for any
                // other destination the URL is still stored, but nothing is shown here.
                if ("youtube".equals(getData().destination)) {
                    Analytics2.userData().addShared();
                    Analytics2.event("youtube_share_uploaded", true);
                    showSuccessNotification(service, "youtube", getData().title, getData().url);
                }
            });
        } catch (GooglePlayServicesAvailabilityIOException exc) {
            // This clause and the next two come before the IOException clause because their types
            // are subclasses of it, and Java rejects a catch that a broader one above it already
            // covers.
            Log.e(TAG, "Error sharing video", exc);
            getMainHandler().post(() -> showErrorNotification(service, service.getString(R.string.gms_unavailable), getData()));
        } catch (UserRecoverableAuthIOException exc) {
            // The token needs user action, such as granting consent, before it will work; here it
            // is only reported as an auth error.
            Log.e(TAG, "Error sharing video", exc);
            getMainHandler().post(() -> showErrorNotification(service, service.getString(R.string.yt_auth_error), getData()));
        } catch (GoogleJsonResponseException exc) {
            try {
                // getDetails returns null when the error body carries no JSON details; the
                // resulting exception falls into the inner catch, which does the generic handling
                // plus a toast.
                List<GoogleJsonError.ErrorInfo> errors = exc.getDetails().getErrors();
                boolean genericError = true;
                for (GoogleJsonError.ErrorInfo error : errors) {
                    // If any error entry has this reason, the sign-up prompt replaces the generic
                    // error; duplicate entries just post the prompt again under the same id.
                    if ("youtubeSignupRequired".equals(error.getReason())) {
                        getMainHandler().post(() -> showYtSignupNotification(service));
                        genericError = false;
                    }
                }
                if (genericError) {
                    // A 401 means the token was rejected, so it is cleared before the error is
                    // shown.
                    if (exc.getStatusCode() == 401) {
                        clearToken(service, getData().ytToken);
                    }
                    getMainHandler().post(() -> showErrorNotification(service, service.getString(R.string.connection_failure), getData()));
                    Log.e(TAG, "Error sharing video", exc);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Same 401 token clearing as above, used when the error details could not be read.
                if (exc.getStatusCode() == 401) {
                    clearToken(service, getData().ytToken);
                }
                getMainHandler().post(() -> {
                    Toast.makeText(service, R.string.error, Toast.LENGTH_SHORT).show();
                    showErrorNotification(service, service.getString(R.string.connection_failure), getData());
                });
            }
        } catch (IOException exc) {
            // Any other I/O failure ends as a connection error, including FileNotFoundException
            // thrown when the source file is opened.
            Log.e(TAG, "Error sharing video", exc);
            getMainHandler().post(() -> showErrorNotification(service, service.getString(R.string.connection_failure), getData()));
        } finally {
            // Null when the failure came before the file was opened; a close error is ignored
            // because the outcome has already been reported.
            if (srcStream != null) {
                try {
                    srcStream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
