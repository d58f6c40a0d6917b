/*
 * Posts a single notification with a big-picture image when its broadcast arrives. Tapping the
 * notification opens EntryActivity with the action "entry.pack_presentation" through a back stack
 * built by TaskStackBuilder. An analytics event is logged after posting. The fixed notification id
 * means that a repeated broadcast replaces the earlier notification instead of adding another.
 */
package ru.prinoto.stickman.experiments;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.lansatro.animation2.R;
import com.lansatro.commons.utils.analytics2.Analytics2;

import ru.prinoto.stickman.EntryActivity;

public class DownloadPackBroadcast extends BroadcastReceiver {

    /**
     * Reusing this id for every post makes a new notification replace a previous one that is still
     * showing.
     */
    private static final int NOTIF_ID = 444;

    public static void createNotification(Context context) {
        Intent showTaskIntent = new Intent(context, EntryActivity.class);
        showTaskIntent.setAction("entry.pack_presentation");

        // On Android 8 and later, the notification appears only if a channel with id "ready" has
        // been created.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "ready");
        builder.setSmallIcon(R.drawable.icon_gray);
        builder.setContentTitle("New pack just arrived!");
        builder.setContentText("Download more items for your cartoons \uD83D\uDC36");
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntent(showTaskIntent);
        // Request code 0 plus FLAG_UPDATE_CURRENT reuses any matching PendingIntent and refreshes
        // its extras. FLAG_IMMUTABLE is required when targeting Android 12 and later.
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                );
        builder.setContentIntent(resultPendingIntent);
        // The notification is dismissed once the user taps it.
        builder.setAutoCancel(true);
        builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS);

        NotificationManager mNotifyMgr =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Bitmap remote_picture = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.exp_korgi);

        NotificationCompat.BigPictureStyle s =
                new NotificationCompat.BigPictureStyle()
                        .bigPicture(remote_picture);
        s.setSummaryText("Korgi and emotions bubbles");
        builder.setStyle(s);

        mNotifyMgr.notify(NOTIF_ID, builder.build());
        Analytics2.event("notif_shown");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The incoming intent and its action are ignored; every broadcast delivered here posts the
        // notification.
        createNotification(context);
    }
}
