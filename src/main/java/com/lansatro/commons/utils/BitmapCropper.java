/*
 * Trims uniform border rows and columns of one given colour from a bitmap. The top and bottom are
 * cut first; that stage returns absent when every row matches the colour, so a fully blank bitmap
 * gives no Crop. The left and right are then cut on the already shortened bitmap. The Crop records
 * the new bitmap, how far its origin moved down and right, and whether anything was trimmed from
 * the bottom or right edge.
 */
package com.lansatro.commons.utils;

import android.graphics.Bitmap;

import com.google.common.base.Optional;

import javax.annotation.Nonnull;

public class BitmapCropper {

    @Nonnull
    public static Optional<Crop> crop(@Nonnull Bitmap srcBm, int transparentColor) {
        return cropTopBottom(srcBm, transparentColor).transform(crop -> cropLeftRight(crop, transparentColor));
    }

    @Nonnull
    private static Crop cropLeftRight(@Nonnull Crop crop, int transparentColor) {
        Bitmap srcBm = crop.mBm;
        int cropRight = 0;
        int cropLeft = 0;
        int minX = 0;
        int maxX = srcBm.getWidth() - 1;

        // left
        for (int x = minX; x < srcBm.getWidth(); x++) {
            boolean d = true;
            for (int y = 0; y < srcBm.getHeight(); y++) {
                int pixel = srcBm.getPixel(x, y);
                if (pixel != transparentColor) {
                    d = false;
                    break;
                }
            }
            if (d) {
                cropLeft++;
            } else {
                break;
            }

        }

        // right
        for (int x = maxX; x > 0; x--) {
            boolean d = true;
            for (int y = 0; y < srcBm.getHeight(); y++) {
                int pixel = srcBm.getPixel(x, y);
                if (pixel != transparentColor) {
                    d = false;
                    break;
                }
            }
            if (d) {
                cropRight++;
            } else {
                break;
            }
        }

        int resultWidth = srcBm.getWidth() - cropLeft - cropRight;

        Bitmap resultBm = Bitmap.createBitmap(crop.mBm, cropLeft, 0, resultWidth, srcBm.getHeight(), null, false);
        crop.mBm = resultBm;
        crop.mCropLeft = cropLeft;
        // The OR keeps the true value set when the bottom was trimmed.
        crop.mCroppedEnd |= cropRight != 0;
        return crop;
    }

    @Nonnull
    private static Optional<Crop> cropTopBottom(@Nonnull Bitmap srcBm, int transparentColor) {
        int cropTop = 0;
        int cropBottom = 0;
        for (int i = 0; i < srcBm.getHeight(); i++) {
            // row at top
            int[] pixels = new int[srcBm.getWidth()];
            int y = i;
            srcBm.getPixels(pixels, 0, srcBm.getWidth(), 0, y, srcBm.getWidth(), 1);
            if (!isRowTransparent(pixels, transparentColor)) {
                break;
            }
            cropTop++;
        }

        // A zero-height bitmap also lands here, since its cropTop of 0 equals its height.
        if (cropTop == srcBm.getHeight()) {
            return Optional.absent();
        }

        for (int i = 0; i < srcBm.getHeight(); i++) {
            // row at bottom
            int[] pixels = new int[srcBm.getWidth()];
            int y = srcBm.getHeight() - 1 - i;
            srcBm.getPixels(pixels, 0, srcBm.getWidth(), 0, y, srcBm.getWidth(), 1);
            if (!isRowTransparent(pixels, transparentColor)) {
                break;
            }
            cropBottom++;
        }

        int resultHeight = srcBm.getHeight() - cropTop - cropBottom;

        Crop result = new Crop();
        result.mBm = Bitmap.createBitmap(srcBm, 0, cropTop, srcBm.getWidth(), resultHeight, null, false);
        result.mCropTop = cropTop;
        result.mCroppedEnd = cropBottom != 0;
        return Optional.of(result);
    }

    private static boolean isRowTransparent(int[] pixels, int transparentColor) {
        for (int p : pixels) {
            if (p != transparentColor) {
                return false;
            }
        }
        return true;
    }

    public static class Crop {
        public Bitmap mBm;
        public int mCropTop = 0;
        public int mCropLeft = 0;
        /**
         * Stays private because callers only need it through didCrop, which reports a trim on any
         * of the four sides.
         */
        private boolean mCroppedEnd = false;

        public boolean didCrop() {
            return mCropLeft != 0 || mCropTop != 0 || mCroppedEnd;
        }

        @Override
        public String toString() {
            return "Crop{mCropTop=" + mCropTop + ", mCropLeft=" + mCropLeft + "}";
        }
    }

}
