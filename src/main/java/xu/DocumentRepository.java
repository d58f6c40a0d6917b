package xu;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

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

    /**
     * The frame of the picture in the given state; NoSuchElementException when it has none.
     */
    public PictureFrame loadFrame(long pictureId, int state) {
        return mRepository.loadFramesOf((int) pictureId).filter(f -> f.mState == state).firstOrError().blockingGet();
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
            List<PictureFrame> frames = new ArrayList<>(mRepository.loadFramesOf((int) pictureId).toList().blockingGet());
            for (Iterator<PictureFrame> it = frames.iterator(); it.hasNext(); ) {
                PictureFrame old = it.next();
                if (old.mState == state) {
                    frame.mStateWeight = old.mStateWeight;
                    it.remove();
                }
            }
            frames.add(frame);
            mRepository.setFramesToBone(pictureId, frames);
            return pictureId;
        }
        BonePicture picture = new BonePicture();
        picture.addFrame(frame);
        return mRepository.saveBonePicture(picture).blockingGet();
    }
}
