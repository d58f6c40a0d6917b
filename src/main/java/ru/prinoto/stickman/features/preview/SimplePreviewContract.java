/*
 * Declares the contract between a simple preview screen's presenter and its view. The presenter
 * gives the current frame and source scene, takes play, stop and generate commands, and reports
 * progress. The view gets callbacks as playback and movie generation start, progress and finish,
 * and exposes its embedded preview widget's view.
 */
package ru.prinoto.stickman.features.preview;

import ru.prinoto.stickman.BasePresenter;
import ru.prinoto.stickman.BaseView;
import ru.prinoto.stickman.units.Frame;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.widgets.preview.PreviewWidgetContract;

public class SimplePreviewContract {

    public interface Presenter extends BasePresenter<View> {

        Frame getCurrentFrame();

        void onPlayClicked();

        void onGenerateRequested();

        void onStopClicked();

        int getProgress();

        Scene sourceScene();
    }

    public interface View extends BaseView<SimplePreviewContract.Presenter> {

        PreviewWidgetContract.View getWidgetView();

        void onStartPlaying();

        void onFinishPlaying();

        /**
         * Playback progress is passed as a float. Generation progress comes as an int percent
         * through onGeneratingProgress.
         */
        void onPlaybackProgress(float p);

        void onPlaybackFinished();

        void onMovieGenerated();

        void onGeneratingProgress(int percent);

        void onStartedGenerating();
    }
}
