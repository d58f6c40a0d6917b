/*
 * Extends the preview view contract with four no-argument callbacks for choosing and applying
 * sound.
 */
package ru.prinoto.stickman.features.audio;

import ru.prinoto.stickman.features.preview.IPreviewView;

public interface ISoundMaker extends IPreviewView {
    void chooseAudio();
    void onAudioReady();
    void updateWidgets();
    void onSoundApplied();
}
