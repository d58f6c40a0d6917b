/*
 * Stores the drawing frames of one picture, keyed by integer state ids, plus one active state that
 * is transient. Picture ids come from a process-wide atomic counter. A new frame id is one more
 * than the largest existing key. Each frame holds a bitmap with x/y offsets, a thumbnail and a
 * command queue. Scaling, trimming and copying are applied to every frame in turn.
 */
package ru.prinoto.stickman.editor2.skeleton.model;

import android.graphics.Bitmap;

import com.lansatro.commons.utils.BitmapUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import ru.prinoto.stickman.editor2.BitmapCropper;
import ru.prinoto.stickman.editor2.fingerpaint.commands.CommandsQueue;

public class BonePicture {

    public static final int DEFAULT_LEN = 100;

    /**
     * Shared by all instances and threads; it starts at 0 and only increases.
     */
    private static AtomicInteger BONE_PIC_GLOBAL_ID = new AtomicInteger();

    public int mId = BONE_PIC_GLOBAL_ID.getAndIncrement();

    public transient int mActiveState = -1;

    public Map<Integer, PictureFrame> mFrames = new HashMap<>();

    /**
     * The shared empty picture takes a counter id at class load, which is then overwritten with 0.
     * empty() returns this one instance, so changes to it are seen by every caller.
     */
    private static BonePicture sEmpty = new BonePicture();
    static {
        sEmpty.mId = 0;
    }

    public static BonePicture empty() {
        return sEmpty;
    }

    /**
     * Generates next frame id
     */
    private int genNextFrameId() {
        // Starting at -1 makes an empty map yield 0. For example, keys {0, 3} give 4; gaps below
        // the maximum are never reused.
        int i = -1;
        for (Map.Entry<Integer, PictureFrame> e : mFrames.entrySet()) {
            if (e.getKey() > i) {
                i = e.getKey();
            }
        }
        return i + 1;
    }

    public static int genNextPictureId() {
        return BONE_PIC_GLOBAL_ID.getAndIncrement();
    }

    /**
     * Adds a new state
     */
    public int addFrame() {
        int id = genNextFrameId();
        mFrames.put(id, new PictureFrame());

        // Only the first frame added becomes active; later frames leave the active state
        // unchanged.
        if (mFrames.size() == 1) {
            mActiveState = id;
        }
        return id;
    }

    public int copyFrameOfState(int state) {
        PictureFrame original = mFrames.get(state);
        if (original == null) {
            throw new NullPointerException();
        }
        int newState = genNextFrameId();
        // The copy is uncropped, and the new state is not made active here.
        mFrames.put(newState, original.copy(false));
        return newState;
    }

    public void deleteFrame(int state) {
        // we have only one state, so can't remove
        // it's ok for frame to not exist for the state
        if (mFrames.size() == 1)
            return;

        // Removing a state that has no frame does nothing.
        mFrames.remove(state);

        if (state == mActiveState) {
            // HashMap iteration order decides the replacement, so it is not necessarily the lowest
            // remaining state.
            mActiveState = mFrames.keySet().iterator().next();
        }
    }

    public PictureFrame first() {
        if (mFrames.isEmpty()) {
            // On an empty map this creates frame 0, which also becomes the active state.
            addFrame();
        }
        return mFrames.entrySet().iterator().next().getValue();
    }

    public int firstState() {
        // Throws NoSuchElementException when there are no frames.
        return mFrames.entrySet().iterator().next().getKey();
    }

    public void reset() {
        mActiveState = -1;
        mFrames.clear();
    }

    public void scaleBy(float s) {
        for (Map.Entry<Integer, PictureFrame> f : mFrames.entrySet()) {
            f.getValue().scaleBy(s);
        }
    }

    public static class PictureFrame {
        public float mXPad;
        public float mYPad;
        public Bitmap mBitmap = BitmapUtils.sOnePixel;
        public Bitmap mThumb = BitmapUtils.sOnePixel;
        public CommandsQueue mCommands = new CommandsQueue();

        /**
         * The bitmap is deep-copied as an immutable ARGB_8888 bitmap and the commands are cloned,
         * but the thumbnail reference is shared with the original. With crop set, only the copy is
         * trimmed.
         */
        protected PictureFrame copy(boolean crop) {
            PictureFrame copy = new PictureFrame();
            copy.mXPad = mXPad;
            copy.mYPad = mYPad;
            if (mBitmap != null) {
                copy.mBitmap = mBitmap.copy(Bitmap.Config.ARGB_8888, false);
                if (crop) {
                    copy.trim();
                }
            }
            copy.mThumb = mThumb;
            copy.mCommands = mCommands.clone();
            return copy;
        }

        void ensureThumb() {
            mThumb = mBitmap == null ? null :
                    UnitDrawingScene.makeThumb(mBitmap, (int) mXPad, (int) mYPad);
        }

        void scaleBy(float s) {
            mXPad *= s;
            mYPad *= s;
            if (mBitmap != null) {
                // Each side is kept at least 1 px. For example, a 3 px side scaled by 0.2 gives
                // 0.6, which truncates to 0 and is raised to 1.
                int w = Math.max((int) (mBitmap.getWidth() * s), 1);
                int h = Math.max((int) (mBitmap.getHeight() * s), 1);
                mBitmap = Bitmap.createScaledBitmap(mBitmap, w, h, true);
            }
            if (mCommands.mList != null) {
                // Commands are scaled about the origin (0, 0), matching the plain multiplication
                // of the pads above.
                mCommands.scaleCommands(s, new float[]{0,0});
            }
        }

        public void trim() {
            if (mBitmap == null) {
                return;
            }
            BitmapCropper.Crop res = BitmapCropper.crop(mBitmap, 0);
            mBitmap = res.mBm;
            // The pads shrink by the amount cropped from the left and top. For example, an mXPad
            // of 10 with a left crop of 4 becomes 6.
            mXPad -= res.mCropLeft;
            mYPad -= res.mCropTop;
        }
    }

    void setState(int id, PictureFrame frame) {
        mFrames.put(id, frame);
    }

    public void trim() {
        for (Map.Entry<Integer, PictureFrame> f : mFrames.entrySet()) {
            f.getValue().trim();
        }
    }

    BonePicture trimmedCopy() {
        BonePicture cropped = new BonePicture();
        for (Map.Entry<Integer, PictureFrame> f : mFrames.entrySet()) {
            cropped.mFrames.put(f.getKey(), f.getValue().copy(true));
        }
        // The copy gets a fresh picture id. Its active state is the first key in hash order, and
        // an empty source makes firstState throw.
        cropped.mActiveState = cropped.firstState();
        return cropped;
    }
}
