package ru.prinoto.stickman.editor2.skeleton;

import android.graphics.Bitmap;

import io.reactivex.Observable;
import io.reactivex.Single;

import java.util.Collection;
import java.util.List;

import javax.annotation.Nonnull;

import ru.prinoto.stickman.editor2.fingerpaint.model.BonePicture;
import ru.prinoto.stickman.editor2.fingerpaint.model.PictureFrame;

/**
 * Storage of bone pictures, their frames and thumbnails. Most methods take long ids, while some
 * take int ids.
 */
public interface IBonePictureRepository {

    void deleteState(int bonePictureId, int stateId);

    /**
     * Transfers size-independent frame data to a concrete bone picture
     */
    void createFrame(long bonePictureId, @Nonnull PictureFrame frame);

    Single<Long> clone(long srcOwnerPictureId);

    long thumbLastUpdated(int bonePictureId);

    /**
     * The gallery uses this as the signature for all thumbnails, so any change to it reloads every
     * one of them.
     */
    long thumbLastUpdated();

    Observable<PictureFrame> loadFramesOf(int bonePictureId);

    Single<PictureFrame> loadFrameOf(long bonePictureId, int state);

    void setFramesToBone(long picId, @Nonnull Collection<PictureFrame> frames);

    /**
     * Saves a frame on a cropped bitmap
     *
     * @return The frame actual id
     */
    long updateFrame(long bonePictureId, @Nonnull PictureFrame frame);

    /**
     * Saves a fully constructed {@link BonePicture}
     */
    Single<Long> saveBonePicture(BonePicture pic);

    /**
     * The gallery calls this on the io thread and shows the ids in the returned order.
     */
    List<Long> getAvailableBonePictures();

    Bitmap loadThumb(int bonePictureId);

    Bitmap loadThumb(int bonePictureId, int frameIndex);

    Single<BonePicture> loadBonePicture(long bonePictureId);

    Single<BonePicture> loadBonePicture(long bonePictureId, int frameIndex);

    DisplayFrame frontPictureOf(long bonePictureId);

    Long numberOfMultiframePictures();

    /**
     * Make sure all referred bone pictures are present. Treat any unused as deleted
     */
    void clean();

}
