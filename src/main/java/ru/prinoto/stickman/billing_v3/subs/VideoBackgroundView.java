/*
 * A VideoView for a background clip stored in app files, with preparation and completion handled
 * by listener objects attached when the view is built.
 */
package ru.prinoto.stickman.billing_v3.subs;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.widget.VideoView;

import java.io.File;

import subscriptions.VideoPreparedListener;
import subscriptions.VideoCompletionListener;

import ru.prinoto.stickman.StickmanApp;

public class VideoBackgroundView extends VideoView {

    /**
     * Resolved once, when the class loads, from StickmanApp.instance, so that instance must
     * already exist before this view is first used.
     */
    public static final File	backgroundFile = new File(StickmanApp.instance.getFilesDir(), "purbg.mp4");

    public MediaPlayer mediaPlayer;

    public VideoBackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnPreparedListener(new VideoPreparedListener(this));
        setOnCompletionListener(new VideoCompletionListener());
    }
}
