/*
 * Holds a bone's pictures as a map of numbered frames, one of which is the active state, and edits
 * that map. addFrame and copyFrameOfState add frames under ids from genNextFrameId, setState
 * stores a frame under a caller's id, and deleteFrame never removes the last frame. mActiveState
 * selects the frame that activeFrame returns. trim, scaleBy and trimmedCopy walk every frame and
 * delegate to PictureFrame, which pairs padding offsets with a bitmap, a thumbnail and a command
 * stack.
 */
package ru.prinoto.stickman.editor2.vector;

import android.graphics.Bitmap;

import com.lansatro.commons.utils.BitmapUtils;

import java.util.HashMap;
import java.util.Map;

public class VectorBone {

    public final static int DEFAULT_LEN = 100;

    /**
     * Built during static initialization while BONE_PIC_GLOBAL_ID still holds its default 0, so
     * the instance initializer gives it id 1. The static block then sets its id to 0, and the next
     * bone gets 2 because the counter has no initializer that would reset it.
     */
    private static VectorBone sEmpty = new VectorBone();

    static {
        sEmpty.mId = 0;
    }

    public static VectorBone empty() {
        return sEmpty;
    }

    public int mLength = DEFAULT_LEN;

    /**
     * -1 means no frame is active, and activeFrame throws until a state is set. The field is
     * transient, so it is left out when the bone is serialized.
     */
    public transient int mActiveState = -1;

    /**
     * Keyed by frame id. A HashMap keeps no insertion order, so the "first" entry used by first(),
     * firstState() and deleteFrame is whichever entry the map iterates first.
     */
    public Map<Integer /*id*/, PictureFrame> mFrames = new HashMap<>();

    public int mId ;

    public static int genNextPictureId() {
        return ++BONE_PIC_GLOBAL_ID;
    }
    private static int BONE_PIC_GLOBAL_ID;

    {
        mId = ++BONE_PIC_GLOBAL_ID;
    }

    public PictureFrame first() {
        if (mFrames.isEmpty()) {
            addFrame();
        }
        return mFrames.entrySet().iterator().next().getValue();
    }

    /**
     * Unlike first(), this creates no frame: on an empty map, iterator().next() throws
     * NoSuchElementException.
     */
    public int firstState() {
        return mFrames.entrySet().iterator().next().getKey();
    }

    public PictureFrame activeFrame() {
        if (mActiveState == -1) {
            throw new IllegalStateException("VectorBonePic not initialized");
        }
        if (!mFrames.containsKey(mActiveState)) {
            throw new IllegalStateException("no such state " + mActiveState);
        }
        return mFrames.get(mActiveState);
    }

    public int addFrame() {
        final int id = genNextFrameId();
        mFrames.put(id, new PictureFrame());
        if (mFrames.size() == 1) {
            mActiveState = id;
        }
        return id;
    }

    /**
     * An unknown state throws NullPointerException instead of storing a null frame. The copy is
     * untrimmed, and the active state is left unchanged.
     */
    public int copyFrameOfState(int state) {
        PictureFrame sourceFrame = mFrames.get(state);
        if (sourceFrame == null) {
            throw new NullPointerException();
        }
        final int id = genNextFrameId();
        mFrames.put(id, sourceFrame.copy(false));
        return id;
    }

    /**
     * The last frame is kept so that activeFrame and first-entry lookups still have something to
     * return. Removing the active frame moves the active state to the first iterated key; an
     * unknown id changes nothing.
     */
    public void deleteFrame(int id) {
        if (mFrames.size() == 1) {
            return;
        }
        mFrames.remove(id);
        if (id == mActiveState) {
            mActiveState = mFrames.keySet().iterator().next();
        }
    }

    /**
     * Returns one more than the largest id present, or 0 for an empty map. For keys {0, 3} it
     * returns 4. Deleting the largest id lets it be issued again: keys {0, 1, 2} become {0, 1},
     * and the next id is 2.
     */
    int genNextFrameId() {
        int maxId = -1;
        for (Map.Entry<Integer, PictureFrame> entry : mFrames.entrySet()) {
            if (entry.getKey() > maxId) {
                maxId = entry.getKey();
            }
        }

        return maxId + 1;
    }

    public void reset() {
        mActiveState = -1;
        mFrames.clear();
    }

    /**
     * Replaces any frame already stored under id and leaves mActiveState untouched.
     */
    public void setState(int id, PictureFrame bp) {
        mFrames.put(id, bp);
    }

    public void trim() {
        for (Map.Entry<Integer, PictureFrame> entry : mFrames.entrySet()) {
            entry.getValue().trim();
        }
    }

    public void scaleBy(float scaleDelta) {
        for (Map.Entry<Integer, PictureFrame> entry : mFrames.entrySet()) {
            entry.getValue().scaleBy(scaleDelta);
        }
    }

    /**
     * The copy takes a fresh mId from the counter, keeps every frame id, copies frames with
     * trimmed set, and keeps the default mLength. The source needs at least one frame, because
     * firstState is read on the copy.
     */
    protected VectorBone trimmedCopy() {
        VectorBone b = new VectorBone();
        for (Map.Entry<Integer, PictureFrame> entry : mFrames.entrySet()) {
            b.mFrames.put(entry.getKey(), entry.getValue().copy(true));
        }
        b.mActiveState = b.firstState();
        return b;
    }


    public static class PictureFrame {
        public float mXPad;
        public float mYPad;
        public Bitmap mBitmap = BitmapUtils.pixel;
        public Bitmap mThumb = BitmapUtils.pixel;
        public CommandStack mCommands = new CommandStack();

        /**
         * The bitmap is copied as an immutable ARGB_8888 bitmap, but the thumbnail is assigned, so
         * the copy and the source hold the same thumbnail object.
         */
        protected PictureFrame copy(boolean trimmed) {
            PictureFrame p = new PictureFrame();
            p.mXPad = mXPad;
            p.mYPad = mYPad;
            if (mBitmap != null) {
                p.mBitmap = mBitmap.copy(Bitmap.Config.ARGB_8888, false);
                if (trimmed) {
                    p.trim();
                }
            }
            p.mThumb = mThumb;

            p.mCommands = mCommands.copy();
            return p;
        }

        public void trim() {
        }

        /**
         * Each side is clamped to at least 1 pixel: a 100 by 40 bitmap scaled by 0.02 gives 2.0
         * and 0.8, truncated to 2 and 0, so the result is 2 by 1. The thumbnail and commands are
         * not scaled.
         */
        public void scaleBy(float scale) {
            mXPad *= scale;
            mYPad *= scale;
            if (mBitmap != null) {
                mBitmap = Bitmap.createScaledBitmap(mBitmap, Math.max((int)(mBitmap.getWidth() * scale), 1), Math.max((int)(mBitmap.getHeight() * scale), 1), true);
            }
        }
    }

}
