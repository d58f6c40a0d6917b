/*
 * Looks up bone pictures and their display frames by picture id or frame index, and evicts one or
 * all entries.
 */
package ru.prinoto.stickman.editor2.skeleton;

import ru.prinoto.stickman.editor2.fingerpaint.model.BonePicture;

public interface IBonePictureCache {

    BonePicture get(long bonePictureId);

    DisplayFrame getFrontFrame(long bonePictureId);

    DisplayFrame getFrame(long bonePictureId, int frameIndex);

    void evictAll();

    void evict(long bonePictureId);
}
