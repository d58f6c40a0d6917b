/*
 * Creates an empty one-frame picture, saves it, and emits it with the id returned by the save.
 */
package ru.prinoto.stickman.editor2.fingerpaint.model;

import io.reactivex.Single;

import ru.prinoto.stickman.editor2.skeleton.IBonePictureRepository;

public class BonePictureFactory {

    private IBonePictureRepository mBonesRepo;

    public BonePictureFactory(IBonePictureRepository bonesRepo) {
        mBonesRepo = bonesRepo;
    }

    public Single<BonePicture> createEmpty() {
        // Built once, when the method is called, so every subscription to the returned Single
        // updates and emits the same object.
        BonePicture bp = BonePicture.dummy();
        return mBonesRepo
                .saveBonePicture(bp)
                .map( id -> {
                    bp.mId = id.intValue();
                    return bp;
                });
    }
}
