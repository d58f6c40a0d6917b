/*
 * Callbacks a preview screen gets for redraws, errors, and generating and playback progress.
 */
package ru.prinoto.stickman.features.preview;

public interface IPreviewView {
    void redraw();

    void showError(Throwable err);

    void showGeneratingStarted();

    void showGeneratingProgress(int percent);

    void showGeneratedFinished();

    void showPlayingStarted();

    void showPlaybackProgress(float progress);

    void showPlaybackStopped(boolean atEnd);
}
