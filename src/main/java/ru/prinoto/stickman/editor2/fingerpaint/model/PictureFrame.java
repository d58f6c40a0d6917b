/*
 * One frame of a picture: a full bitmap and a thumbnail, their paddings, an ordering weight, its
 * state id and the drawing commands. Frames can be deep-copied, scaled and cropped to their
 * content.
 */
package ru.prinoto.stickman.editor2.fingerpaint.model;

import android.graphics.Bitmap;

import com.google.common.base.Optional;
import com.lansatro.commons.utils.BitmapCropper;
import com.lansatro.commons.utils.BitmapUtils;

import java.util.Comparator;

import javax.annotation.Nonnull;

import ru.prinoto.stickman.editor2.fingerpaint.commands.CommandsQueue;

/**
 * Represents a single frame in Fingerpainter.
 *
 */
public class PictureFrame {

    /**
     * "thumb" image, the placeholder "pixel" bitmap until set.
     */
	public Bitmap mThumb = BitmapUtils.pixel;

    /**
     * "full" image, the placeholder "pixel" bitmap until set.
     */
	public Bitmap mBitmap = BitmapUtils.pixel;

    /**
     * Horizontal padding.
     */
	public float mXPad;

    /**
     * Vertical padding.
     */
    public float mYPad;

	/**
	 * Each frame can have it's own weight, used to order frames.
	 */
	public int mStateWeight;

    /**
     * Key of this frame in BonePicture.mFrames; reassignStateByWeight overwrites it.
     */
    public int mState;

    public CommandsQueue mCommands = new CommandsQueue();

	public static class WeightComparator implements Comparator<PictureFrame> {
		@Override
		public int compare(PictureFrame left, PictureFrame right) {
			// Ascending by weight; presenter and picture use it to order frames.
			return Integer.compare(left.mStateWeight, right.mStateWeight);
		}
	};

	public PictureFrame() {
	}

	public PictureFrame copy() {
		// mState and mStateWeight are not copied and stay 0, so callers such as
		// BonePictureOperations.copyFrame set them.
		PictureFrame newState = new PictureFrame();
		newState.mXPad = mXPad;
		newState.mYPad = mYPad;
        // Both bitmaps are copied as immutable ARGB_8888.
        newState.mBitmap = mBitmap.copy(Bitmap.Config.ARGB_8888, false);
		newState.mThumb = mThumb.copy(Bitmap.Config.ARGB_8888, false);
        if (mCommands != null)
            newState.mCommands = mCommands.copy();
		return newState;
	}

	/**
	 * Scale padding, bitmap and commands here.
	 */
	void scaleBy(float scale) {
		mXPad *= scale;
		mYPad *= scale;

		if (mBitmap != null)
			mBitmap = Bitmap.createScaledBitmap(mBitmap,
					Math.max((int) (mBitmap.getWidth() * scale), 1),
					Math.max((int) (mBitmap.getHeight() * scale), 1), true);

        if (mCommands.mList != null) {
            // Commands are scaled about the origin (0,0), matching how the paddings are
            // multiplied.
            float[] pivot = new float[] {0,0};
            mCommands.scaleCommands(scale, pivot);
        }
	}

    public void setCommands(@Nonnull CommandsQueue mCommands) {
        this.mCommands = mCommands;
    }

    public PictureFrame trim() {
        Optional<BitmapCropper.Crop> croppedOptional = BitmapCropper.crop(mBitmap, 0);

        if (croppedOptional.isPresent()) {
            BitmapCropper.Crop cropped = croppedOptional.get();

            mBitmap = cropped.mBm;
            // The paddings shrink by the cropped offsets; for example, mXPad 10 with 4 columns
            // cropped on the left becomes 6.
            mXPad -= cropped.mCropLeft;
            mYPad -= cropped.mCropTop;
        } else {
            // When the crop yields nothing, the frame drops back to the 1-pixel placeholder with
            // zero padding.
            mBitmap = BitmapUtils.pixel;
            mXPad = 0;
            mYPad = 0;
        }

        return this;
    }

}
