/*
 * Static helpers that change a picture's frames and keep the repository in step.
 */
package ru.prinoto.stickman.editor2.fingerpaint.model;

import javax.annotation.Nonnull;

import ru.prinoto.stickman.editor2.skeleton.IBonePictureRepository;

public class BonePictureOperations {

    /**
     * The source state must exist, since the null check is left to srcFrame.copy(). The copy gets
     * the new state and weight and is stored in the repository before it is added to the picture.
     */
    public static void copyFrame(@Nonnull BonePicture picture, int stateIdx, FrameState newState, @Nonnull IBonePictureRepository bonesRepo) {
        PictureFrame srcFrame = picture.getState(stateIdx);
        PictureFrame copy = srcFrame.copy();
        copy.mStateWeight = newState.weight;
        copy.mState = newState.state;
        bonesRepo.createFrame(picture.mId, copy);
        picture.addFrame(copy);
    }

	/**
	 * Writes the empty frame to the repository under the picture's mId, then adds it to the map
	 * under its new state id.
	 */
	public static void createFrame(@Nonnull BonePicture picture, FrameState newState, @Nonnull IBonePictureRepository bonesRepo) {
        PictureFrame newFrame = new PictureFrame();
		newFrame.mStateWeight = newState.weight;
		newFrame.mState = newState.state;
        bonesRepo.createFrame(picture.mId, newFrame);
        picture.addFrame(newFrame);
	}

    /**
     * Removes the state from the picture first, which refuses to lose its last frame, then from
     * the repository.
     */
    public static void deleteFrame(@Nonnull BonePicture picture, int state, @Nonnull IBonePictureRepository bonesRepo) {
        picture.deleteFrame(state);
        bonesRepo.deleteState(picture.mId, state);
    }

    /**
     * Trims every frame in place and returns the same picture, so it can be chained.
     */
    public static BonePicture trimRendered(@Nonnull BonePicture bonePic) {
        for (PictureFrame s : bonePic.mFrames.values()) {
            s.trim();
        }
        return bonePic;
    }

}
