/*
 * View contract for the simple preview, adding natural-finish notification, presenter binding and
 * overlay toggling.
 */
package ru.prinoto.stickman.features.preview;

public interface ISimplePreviewView extends IPreviewView {
    void onPlaybackFinishedNaturally();
    void setPresenter(SimplePreviewPresenter presenter);
    void showOverlay(boolean show);
}
