/*
 * Keeps the frames of one picture in a map keyed by state id, alongside the picture's repository
 * id. Callers read frames by id or take whichever entry the HashMap iterator yields first,
 * renumber states by weight, and scale every frame. Removal refuses to leave the picture without
 * frames, but reset() can empty it.
 */
package ru.prinoto.stickman.editor2.fingerpaint.model;

import android.util.Log;

import com.google.common.base.Preconditions;
import com.google.common.collect.Ordering;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

public class BonePicture {

    private static final String TAG = "BonePicture";

    public int mId;

    /**
     * Keyed by state id; addFrame keys by the frame's own mState, while putState takes the key
     * separately, so the two can differ.
     */
    public Map<Integer, PictureFrame> mFrames = new HashMap<>();

    /**
     * Starts with a single empty frame at state 0.
     */
    public static BonePicture dummy() {
        BonePicture p = new BonePicture();
        p.mFrames.put(0, new PictureFrame());
        return p;
    }

    public PictureFrame addFrame(@Nonnull PictureFrame frame) {
        mFrames.put(frame.mState, frame);
        return frame;
    }

    void deleteFrame(int state) {
        // Throws IllegalStateException when only one frame is left, so deletion never empties the
        // map.
        Preconditions.checkState(mFrames.size() > 1);

        mFrames.remove(state);
    }

    public int firstState() {
        // Returns the key the HashMap iterator yields first, which is not guaranteed to be the
        // lowest; throws NoSuchElementException on an empty map.
        return mFrames.entrySet().iterator().next().getKey();
    }

    public PictureFrame frontFrame() {
        return mFrames.entrySet().iterator().next().getValue();
    }

    public PictureFrame getSingleFrame() {
        Preconditions.checkState(mFrames.size() == 1);
        return mFrames.values().iterator().next();
    }

    public PictureFrame getState(int idx) {
        return mFrames.get(idx);
    }

    public boolean hasState(int state) {
        return mFrames.containsKey(state);
    }

    public void printStates() {
        for (int k : mFrames.keySet()) {
            Log.d(TAG, k+" -> "+mFrames.get(k).mStateWeight);
        }
    }

    public void putState(int state, PictureFrame frame) {
        mFrames.put(state, frame);
    }

    public BonePicture reassignStateByWeight() {
        // The sorted copy is taken before clear() because values() is a live view that clear()
        // would empty.
        List<PictureFrame> values = Ordering.from(new PictureFrame.WeightComparator())
                .immutableSortedCopy(mFrames.values());

        mFrames.clear();

        int counter = 0;
        // Renumbers the states 0..n-1 in weight order: weights {state 5: 3, state 2: 1} make state
        // 2 become 0 and state 5 become 1.
        for (PictureFrame frame : values) {
            frame.mState = counter;
            mFrames.put(counter, frame);
            counter += 1;
        }

        return this;
    }

    public void reset() {
        mFrames.clear();
    }

    public void scaleBy(float scale) {
        for (Map.Entry<Integer, PictureFrame> e : mFrames.entrySet()) {
            e.getValue().scaleBy(scale);
        }
    }

}
