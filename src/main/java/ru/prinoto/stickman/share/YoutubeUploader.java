/*
 * Uploads a local video file to YouTube through the Data API client, using the access token,
 * title, description and privacy carried in the share data. upload runs on a worker thread: it
 * builds the video metadata, streams the file in resumable chunks, and writes the resulting watch
 * URL back into the share data. Each user-visible result is posted to the main handler, where
 * notifications are built: a success notice linking to the video, a notice to create a channel
 * when the API asks for one, or an error notice routed through the share service. A 401 response
 * also clears the cached auth token.
 */
package ru.prinoto.stickman.share;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.WorkerThread;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.googleapis.media.MediaHttpUploader;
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
import java.util.Random;

public class YoutubeUploader {

  private static final String TAG = "youtubeuploader";

  private static final int CHUNK_SIZE = 4;

  /**
   * Prepended to the returned video id to form the link stored in the share data and opened from
   * the success notice.
   */
  private static final String PREFIX = "https://www.youtube.com/watch?v=";

  /**
   * Main-thread handler; every notification from upload is posted through it rather than built on
   * the upload thread.
   */
  private final Handler mainHandler;
  /**
   * Input for the upload; upload also writes the finished video URL into its url field.
   */
  private final ShareService.ShareData data;

  /**
   * Opened from the signup notice when the API reports that the account needs a YouTube channel.
   */
  private static final Uri CREATE_CHANNEL_URI = Uri.parse("https://accounts.google.com/Logout?continue=https%3A%2F%2Faccounts.google.com%2FServiceLoginAuth%3Fcontinue%3Dhttp%253A%252F%252Fm.youtube.com%252Fcreate_channel");

  YoutubeUploader(Handler h, ShareService.ShareData data) {
    this.mainHandler = h;
    this.data = data;
  }

  private Handler getMainHandler() {
    return mainHandler;
  }

  public ShareService.ShareData getData() {
    return data;
  }

  @WorkerThread
  public void upload(final ShareService ctx) {
    FileInputStream videoStream = null;
    // The specific catches below are all IOException subclasses, so they must stay ahead of the
    // generic IOException branch; reordering would route them to the connection-failure message.
    try {
      // The credential holds just the access token from the share data; the package name is sent
      // as the application name.
      final GoogleCredential credential = new GoogleCredential().setAccessToken(getData().ytToken);
      YouTube youTube = new YouTube.Builder(new NetHttpTransport(), new JacksonFactory(), credential)
              .setApplicationName(ctx.getPackageName()).build();

      Video videoObjectDefiningMetadata = new Video();

      VideoStatus status = new VideoStatus();
      status.setPrivacyStatus(getData().privacy);
      videoObjectDefiningMetadata.setStatus(status);

      VideoSnippet snippet = new VideoSnippet();

      snippet.setTitle(getData().title);
      snippet.setDescription(getData().desrc);

      videoObjectDefiningMetadata.setSnippet(snippet);

      videoStream = new FileInputStream(getData().src);
      InputStreamContent mediaContent = new InputStreamContent("video/*",
              videoStream);

      YouTube.Videos.Insert videoInsert = youTube.videos()
              .insert("snippet,statistics,status", videoObjectDefiningMetadata, mediaContent);

      MediaHttpUploader uploader = videoInsert.getMediaHttpUploader();
      // Disabling direct upload selects the resumable protocol, which sends the file in chunks of
      // the size set below; 1 MiB is four times the library's 256 KB chunk unit.
      uploader.setDirectUploadEnabled(false);

      uploader.setDisableGZipContent(true);
      uploader.setChunkSize(1024 * 1024);

      // Progress is only logged; no notification is updated from here.
      uploader.setProgressListener((MediaHttpUploader nextUploader) -> {
        Log.d(TAG, "State=" + nextUploader.getUploadState());
      });

      Log.d(TAG, "Inserting video...");

      // Blocks until the whole file has been sent and the API returns the created video.
      Video returnedVideo = videoInsert.execute();

      Log.d(TAG, "Upload finished, video id " + returnedVideo.getId());
      // The URL is stored even when no success notice follows.
      getData().url = PREFIX + returnedVideo.getId();

      getMainHandler().post(() -> {
        // Analytics and the success notice fire only when the share targets YouTube itself.
        if ("youtube".equals(getData().destination)) {
          Analytics2.userData().addShared();
          Analytics2.event("youtube_share_uploaded", true);
          showSuccessNotification(ctx, "youtube", getData().title, getData().url);
        }
      });

    } catch (GooglePlayServicesAvailabilityIOException availabilityException) {
      // Log the error.
      Log.e(TAG, "Error sharing video", availabilityException);
      getMainHandler().post(() -> {
        showErrorNotification(ctx, ctx.getString(R.string.gms_unavailable), getData());
      });
    } catch (UserRecoverableAuthIOException userRecoverableException) {
      // Log the error.
      Log.e(TAG, "Error sharing video", userRecoverableException);
      getMainHandler().post(() -> {
        showErrorNotification(ctx, ctx.getString(R.string.yt_auth_error), getData());
      });
    } catch (GoogleJsonResponseException jsonException) {
      // Any error entry with reason youtubeSignupRequired posts the channel-creation notice, one
      // post per matching entry, and suppresses the generic error notice.
      boolean isHandled = false;
      if (jsonException.getDetails() != null) {
        for (GoogleJsonError.ErrorInfo err : jsonException.getDetails().getErrors()) {
          if ("youtubeSignupRequired".equals(err.getReason())) {
            getMainHandler().post(() -> showYtSignupNotification(ctx));
            isHandled = true;
          }
        }
      }
      if (!isHandled) {
        // A 401 means the token was rejected, so it is cleared from GoogleAuthUtil's cache before
        // the error is reported; the call blocks, so it stays on the worker thread.
        if (jsonException.getStatusCode() == 401) {
          clearToken(ctx, getData().ytToken);
        }
        getMainHandler().post(() -> {
          showErrorNotification(ctx, ctx.getString(R.string.connection_failure), getData());
        });
        Log.e(TAG, "Error sharing video", jsonException);
      }
    } catch (IOException e) {
      // Log the error.
      Log.e(TAG, "Error sharing video", e);
      getMainHandler().post(() -> {
        showErrorNotification(ctx, ctx.getString(R.string.connection_failure), getData());
      });
    } finally {
      // The stream is opened inside the try, so it is still null if the failure came earlier.
      if (videoStream != null) {
        try {
          videoStream.close();
        } catch (IOException e) {
          Log.e(TAG, "Failed to close video file", e);
        }
      }
    }
  }

  private void showYtSignupNotification(Context ctx) {
    Intent intent = new Intent(Intent.ACTION_VIEW, CREATE_CHANNEL_URI);
    NotificationManager mNotifyMgr = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    // A random request code keeps this PendingIntent from matching and replacing an earlier one.
    PendingIntent contentIntent = PendingIntent.getActivity(ctx, new Random().nextInt(), intent, PendingIntent.FLAG_IMMUTABLE);

    // Posted on the "ready" channel like the success notice, and dismissed when tapped.
    Notification n = new NotificationCompat.Builder(ctx, "ready")
            .setSmallIcon(R.drawable.icon_gray_small)
            .setContentTitle(ctx.getString(R.string.appname))
            .setContentText(ctx.getString(R.string.no_channel))
            .setContentIntent(contentIntent)
            .setAutoCancel(true)
            .setSound(Uri.parse("android.resource://" + ctx.getPackageName() + "/2131558400"))
            .setLargeIcon(BitmapFactory.decodeResource(ctx.getResources(), R.drawable.icon_gray))
            .build();

    // Fixed id 4 makes repeated signup notices replace each other, apart from the service's
    // foreground id 3. Success notices use random ids so they stack.
    mNotifyMgr.notify(4, n);

  }

  private void clearToken(Context c, String token) {
    try {
      GoogleAuthUtil.clearToken(c, token);
    } catch (GoogleAuthException | IOException e) {
      // Failures here are only logged; the error notice is posted regardless.
      Log.e(TAG, "Failed to clean token after authentication failure.", e);
    }
  }

  private void showErrorNotification(ShareService service, String message, ShareService.ShareData data) {
    // Error text is the localized upload-error prefix plus the specific message; the source file
    // path goes to the service with it.
    service.showLocalFileNotification(service.getString(R.string.upload_error) + ": " + message, data.src);
  }

  private void showSuccessNotification(ShareService service, String destination, String title, String url) {
    // Tapping opens the video's watch URL with whatever handles ACTION_VIEW for it.
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    NotificationManager mNotifyMgr = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
    PendingIntent contentIntent = PendingIntent.getActivity(service, new Random().nextInt(), intent, PendingIntent.FLAG_IMMUTABLE);

    Notification n = new NotificationCompat.Builder(service, "ready")
            .setSmallIcon(R.drawable.icon_gray_small)
            .setContentTitle(service.getString(R.string.appname))
            .setContentText(service.getString(R.string.upload_finished, "" + title))
            .setContentIntent(contentIntent)
            .setAutoCancel(true)
            .setSound(Uri.parse("android.resource://" + service.getPackageName() + "/2131558400"))
            .setLargeIcon(BitmapFactory.decodeResource(service.getResources(), R.drawable.icon_gray))
            .build();

    mNotifyMgr.notify(new Random().nextInt(), n);
  }
}
