package xu;

import android.content.Context;

import ou.BonePaperDocument;

import ru.prinoto.stickman.editor2.data.BonePictureRepositoryImpl;
import ru.prinoto.stickman.editor2.fingerpaint.model.BonePicture;
import ru.prinoto.stickman.editor2.fingerpaint.model.PictureFrame;
import ru.prinoto.stickman.editor2.skeleton.IBonePictureRepository;

/**
 * Bone paper documents kept as frames of bone pictures in the bones database. Blocking: call off
 * the main thread.
 */
public class DocumentRepository {

    private final IBonePictureRepository mRepository;

    public DocumentRepository(Context context) {
        mRepository = new BonePictureRepositoryImpl(context.getApplicationContext());
    }

    public PictureFrame loadFrame(long pictureId, int state) {
        return mRepository.loadFrameOf(pictureId, state).blockingGet();
    }

    private boolean hasFrame(long pictureId, int state) {
        return mRepository.loadFrameOf(pictureId, state).map(f -> true).onErrorReturnItem(false).blockingGet();
    }

    /**
     * Writes the document as the given state of the picture: over the saved frame, as a new frame
     * of a saved picture, or as a new picture when there is none with that id.
     *
     * @return the picture id
     */
    public long save(long pictureId, int state, BonePaperDocument doc) {
        PictureFrame frame = doc.toFrame(state);
        if (pictureId >= 0 && mRepository.getAvailableBonePictures().contains(pictureId)) {
            if (hasFrame(pictureId, state)) {
                mRepository.updateFrame(pictureId, frame);
            } else {
                mRepository.createFrame(pictureId, frame);
            }
            return pictureId;
        }
        BonePicture picture = new BonePicture();
        picture.addFrame(frame);
        return mRepository.saveBonePicture(picture).blockingGet();
    }
}
