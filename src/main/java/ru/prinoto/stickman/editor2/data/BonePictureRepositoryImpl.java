/*
 * Stores bone pictures, each a set of frames keyed by state, through the BonesDatabase bone DAO,
 * and converts them to and from the domain BonePicture and PictureFrame types. Bitmaps and
 * thumbnails are kept as PNG bytes and command queues as serialized SVG text, rebuilt on load by
 * the two nested mappers. Methods returning Single or Observable defer the DAO call until
 * subscription; the others query the DAO directly on the caller's thread.
 */
package ru.prinoto.stickman.editor2.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.caverock.androidsvg.SVGHelper;
import com.google.common.base.Preconditions;
import com.google.common.collect.FluentIterable;
import com.lansatro.commons.utils.Formats;

import io.reactivex.Observable;
import io.reactivex.Single;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import ru.prinoto.stickman.editor2.data.db.BoneDAO;
import ru.prinoto.stickman.editor2.data.db.BoneDTO;
import ru.prinoto.stickman.editor2.data.db.BoneWithFramesDTO;
import ru.prinoto.stickman.editor2.data.db.BonesDatabase;
import ru.prinoto.stickman.editor2.data.db.DisplayFrameDTO;
import ru.prinoto.stickman.editor2.data.db.FrameDTO;
import ru.prinoto.stickman.editor2.fingerpaint.SVGSerializer;
import ru.prinoto.stickman.editor2.fingerpaint.commands.CommandsQueue;
import ru.prinoto.stickman.editor2.fingerpaint.model.BonePicture;
import ru.prinoto.stickman.editor2.fingerpaint.model.PictureFrame;
import ru.prinoto.stickman.editor2.skeleton.DisplayThumb;
import ru.prinoto.stickman.editor2.skeleton.IBonePictureRepository;

public class BonePictureRepositoryImpl implements IBonePictureRepository {

    private BonesDatabase mBonesDatabase;
    private BoneMapper mBoneMapper = new BoneMapper();
    private FrameMapper mFrameMapper = new FrameMapper();

    public BonePictureRepositoryImpl(Context ctx) {
        mBonesDatabase = BonesDatabase.build(ctx);
    }

    /**
     * Returns null when the bytes are not a decodable image, as BitmapFactory does.
     */
    static Bitmap toBitmap(@Nonnull byte[] bm) {
        return BitmapFactory.decodeByteArray(bm, 0, bm.length);
    }

    static byte[] toBytes(@Nonnull Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        return baos.toByteArray();
    }

    static byte[] toBytes(@Nonnull CommandsQueue commandsQueue) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        SVGSerializer.save(commandsQueue, baos);
        return baos.toByteArray();
    }

    @Override
    public Single<Long> saveBonePicture(BonePicture bonePicture) {
        // Mapping, including PNG compression of every frame, happens at once on the caller's
        // thread; only the insert waits for subscription.
        BoneWithFramesDTO dto = mBoneMapper.reverseMap(bonePicture);
        return Single.fromCallable(() -> {
            return dao().insertBoneWithFrames(dto.bone, dto.frames.toArray(new FrameDTO[] {}));
        });
    }

    @Override
    public Single<BonePicture> loadBonePicture(long boneId) {
        return Single.fromCallable(() -> {
            return dao().loadBonePictureWithAllFrames(boneId);
        }).map(mBoneMapper::map);
    }

    @Override
    public Single<BonePicture> loadBonePicture(long boneId, int limitFrames) {
        return Single.fromCallable(() -> {
            return dao().loadBonePictureLimitedFrames(boneId, limitFrames);
        }).map(mBoneMapper::map);
    }

    @Override
    public Bitmap loadThumb(int boneId) {
        return toBitmap(dao().loadThumbForBone(boneId));
    }

    @Override
    public Bitmap loadThumb(int boneId, int state) {
        return toBitmap(dao().loadThumbForFrame(boneId, state));
    }

    @Override
    public long thumbLastUpdated(int boneId) {
        return dao().lastTimestampOf(boneId);
    }

    @Override
    public long thumbLastUpdated() {
        return dao().lastTimestamp();
    }

    @Override
    public List<Long> getAvailableBonePictures() {
        return dao().availableBonePictures();
    }

    @Override
    public Observable<PictureFrame> loadFramesOf(int id) {

        // Fetches all frames in one DAO call, then emits each one as its own PictureFrame.
        return Observable.fromCallable(() -> {
                return dao().getFramesOf(id);
            })
            .flatMapIterable(dtos -> dtos)
            .map(mFrameMapper::map);
    }

    @Override
    public Single<PictureFrame> loadFrameOf(long bonePicId, int state) {
        return Single.fromCallable(() -> {
            return dao().getFrame(bonePicId, state);
        }).map(mFrameMapper::map);
    }

    /**
     * Loads the bone with all its frames and inserts the same records again with bone_id and every
     * frameid set to null, so the copy does not reuse the source's ids; emits what
     * insertBoneWithFrames returns.
     */
    @Override
    public Single<Long> clone(long boneId) {
        return Single.fromCallable(() -> {
            return dao().loadBonePictureWithAllFrames(boneId);
        }).map(p -> {
            FrameDTO[] frames = new ArrayList<>(p.frames).toArray(new FrameDTO[] {});
            p.bone.bone_id = null;
            for (FrameDTO frameDTO : frames) {
                frameDTO.frameid = null;
            }
            return dao().insertBoneWithFrames(p.bone, frames);
        });
    }

    @Override
    public Long numberOfMultiframePictures() {
        return dao().numberOfMultiframedPictures();
    }

    @Override
    public void clean() {
        dao().eraseBones();
    }

    @Override
    public void setFramesToBone(long bonePicId, @Nonnull Collection<PictureFrame> frames) {
        // Hands the DAO the whole new set of frames for the bone; the mapped DTOs have no bone_id
        // set, so the bone is given only as bonePicId.
        dao().replaceFrames(bonePicId, FluentIterable.from(frames)
                .transform(mFrameMapper::reverseMap)
                .toArray(FrameDTO.class));
    }

    @Override
    public long updateFrame(long bonePicId, @Nonnull PictureFrame frame) {
        // Requires a stored frame for frame.mState; its id is reused so the update targets that
        // row, and the new DTO is bound to the bone by id.
        int frameId = dao().getFrame(bonePicId, frame.mState).frameid;

        FrameDTO dto = mFrameMapper.reverseMap(frame);
        dto.frameid = frameId;
        dto.bone_id = (int) bonePicId;

        dao().updateFrame(dto);
        return frameId;
    }

    @Override
    public void createFrame(long bonePicId, @Nonnull PictureFrame frame) {
        // The DTO gets no frameid, only the bone id.
        FrameDTO dto = mFrameMapper.reverseMap(frame);
        dto.bone_id = (int) bonePicId;
        dao().insert(dto);
    }

    @Override
    public void deleteState(int bonePicId, int state) {
        dao().deleteFrameOf(bonePicId, state);
    }

    @Override
    public DisplayThumb frontPictureOf(long bonePicId) {
        // Builds the thumb from the DAO's display frame, which supplies only padding, state and
        // the full bitmap.
        DisplayFrameDTO dto = dao().lightweightFrame(bonePicId);
        DisplayThumb thumb = new DisplayThumb();
        thumb.xpad = dto.xpad;
        thumb.ypad = dto.ypad;
        thumb.state = dto.state;
        thumb.bitmap = toBitmap(dto.bitmap);
        return thumb;
    }

    private BoneDAO dao() {
        return mBonesDatabase.boneDao();
    }


    /**
     * Converts between a bone row with its frame rows and a BonePicture whose frames are keyed by
     * state.
     */
    public static class BoneMapper implements ISimpleMapper<BoneWithFramesDTO, BonePicture> {

        private FrameMapper mFrameMapper = new FrameMapper();

        @Override
        public BonePicture map(@Nonnull BoneWithFramesDTO input) {
            BonePicture bp = new BonePicture();
            bp.mId = input.bone.bone_id;

            // uniqueIndex throws IllegalArgumentException if two frames share a state; its result
            // is immutable, so it is copied into a HashMap to let mFrames be changed later.
            Map<Integer, PictureFrame> mapped = FluentIterable.from(input.frames)
                    .transform(mFrameMapper::map)
                    .uniqueIndex(pf -> pf.mState);

            bp.mFrames = new HashMap<>(mapped);
            return bp;
        }

        /**
         * Only frames are filled in from the picture; the BoneDTO is left as freshly constructed,
         * and each frame carries the picture's mId as bone_id.
         */
        @Override
        public BoneWithFramesDTO reverseMap(@Nonnull BonePicture input) {
            BoneWithFramesDTO dto = new BoneWithFramesDTO();
            dto.bone = new BoneDTO();
            dto.frames = new LinkedList<>();

            for (Map.Entry<Integer, PictureFrame> entry : input.mFrames.entrySet()) {
                FrameDTO fdto = mFrameMapper.reverseMap(entry.getValue());
                fdto.bone_id = input.mId;
                dto.frames.add(fdto);
            }

            return dto;
        }
    }


    public static class FrameMapper implements ISimpleMapper<FrameDTO, PictureFrame> {

        @Override
        public PictureFrame map(@Nonnull FrameDTO input) {
            PictureFrame pf = new PictureFrame();
            pf.mXPad = input.xpad;
            pf.mYPad = input.ypad;
            pf.mState = input.state;
            pf.mStateWeight = input.state_weight;
            pf.mThumb = toBitmap(input.thumb);
            pf.mBitmap = toBitmap(input.bitmap);
            // A frame without stored SVG keeps mCommands as PictureFrame sets it; if the text
            // cannot be parsed, the exception is printed and the frame still loads with its
            // bitmaps.
            if (input.svg != null) {
                try {
                    String cmds = new String(input.svg, Formats.UTF_8);
                    pf.mCommands = SVGHelper.readCommandsFromString(cmds);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return pf;
        }

        @Override
        public FrameDTO reverseMap(@Nonnull PictureFrame input) {
            // A missing bitmap or thumbnail throws NullPointerException before any conversion.
            Preconditions.checkNotNull(input.mBitmap);
            Preconditions.checkNotNull(input.mThumb);
            FrameDTO dto = new FrameDTO();
            dto.xpad = input.mXPad;
            dto.ypad = input.mYPad;
            dto.state = input.mState;
            dto.state_weight = input.mStateWeight;
            dto.bitmap = toBytes(input.mBitmap);
            dto.thumb = toBytes(input.mThumb);
            // An empty or absent command queue writes no svg bytes, so on load it comes back the
            // same as a frame that never had commands.
            if (input.mCommands != null && !input.mCommands.mList.isEmpty()) {
                dto.svg = toBytes(input.mCommands);
            }
            return dto;
        }
    }

}
