/*
 * Defers reading one saved frame, chosen by picture id and state, until call runs. The caller
 * picks the thread it runs on.
 */
package qu;

import java.util.concurrent.Callable;

import ru.prinoto.stickman.editor2.fingerpaint.model.PictureFrame;

import xu.DocumentRepository;

/**
 * Loads one saved frame of a bone picture.
 */
public class BoneLoader implements Callable<PictureFrame> {

    private final DocumentRepository mRepository;
    private final long mPictureId;
    private final int mState;

    public BoneLoader(DocumentRepository repository, long pictureId, int state) {
        mRepository = repository;
        mPictureId = pictureId;
        mState = state;
    }

    @Override
    public PictureFrame call() {
        // Whatever the repository returns or throws passes straight to the caller.
        return mRepository.loadFrame(mPictureId, mState);
    }
}
