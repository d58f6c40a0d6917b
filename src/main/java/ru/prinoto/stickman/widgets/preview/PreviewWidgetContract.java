/*
 * Pairs a preview view with its presenter: the view redraws and is told when playback starts, and
 * the presenter owns the scene, the frame timer and the messages sent to an optional Handler.
 */
package ru.prinoto.stickman.widgets.preview;

import android.os.Handler;

import ru.prinoto.stickman.BasePresenter;
import ru.prinoto.stickman.BaseView;
import ru.prinoto.stickman.units.Scene;

public interface PreviewWidgetContract {
    interface View extends BaseView<Presenter> {
        boolean isActive();

        void draw();

        void onStartPlayingVideo(int videoStart);
    }

    interface Presenter extends BasePresenter<View> {

        /**
         * message.what values: UPD_SIG after each advanced frame with the new index in msg.obj,
         * and at the scene's end either REPLAY_SIG when cycled or FINISH_SIG otherwise.
         */
        int UPD_SIG = 0, FINISH_SIG = 1, REPLAY_SIG = 2;

        Scene getMovie();

        void setMovie(Scene movie);

        void setHandler(Handler handler);

        void setCycled(boolean cycled);

        void playVideo(int videoStart);

        float getProgress();

        void setProgress(int val);

        void stopAll();

        void playAll(int videoStart);
    }
}
