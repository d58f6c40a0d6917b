package ou;

import c0.PixelStack;

/**
 * A bucket fill worked out on copies of the layer pixels off the main thread: every pixel
 * joined to the seed through pixels of the same kind (opaque or clear) and inside the mask takes
 * the fill colour, or is cleared for an erase. A bounded fill that reaches the buffer edge leaked
 * out of the drawing and changes nothing. The result goes back to the document on the main
 * thread.
 */
public class FillTask implements Runnable {

    private final BonePaperDocument mDoc;
    private final byte[] mPixels;
    private final byte[] mMask;
    private final int mWidth;
    private final int mHeight;
    private final int mStride;
    private final int mSeedX;
    private final int mSeedY;
    private final boolean mOpaque;
    private final PixelStack mStack;
    private final boolean mBounded;
    private final int mGeneration;
    private final FillSpec mSpec;
    private final FillColor mColor;
    private final int mRepeat;

    public FillTask(BonePaperDocument doc, byte[] pixels, byte[] mask, int width, int height, int stride,
                    int seedX, int seedY, boolean opaque, PixelStack stack, boolean bounded, int generation,
                    FillSpec spec, FillColor color, int repeat) {
        mDoc = doc;
        mPixels = pixels;
        mMask = mask;
        mWidth = width;
        mHeight = height;
        mStride = stride;
        mSeedX = seedX;
        mSeedY = seedY;
        mOpaque = opaque;
        mStack = stack;
        mBounded = bounded;
        mGeneration = generation;
        mSpec = spec;
        mColor = color;
        mRepeat = repeat;
    }

    private boolean fillable(int x, int y, boolean[] seen) {
        int i = y * mWidth + x;
        if (seen[i]) return false;
        if (mMask != null && (mMask[i] & 0xff) == 0) return false;
        boolean opaque = (mPixels[y * mStride + x * 4 + 3] & 0xff) >= 26;
        return opaque == mOpaque;
    }

    @Override
    public void run() {
        boolean[] seen = new boolean[mWidth * mHeight];
        boolean leaked = false;
        mStack.push(mSeedX, mSeedY);
        seen[mSeedY * mWidth + mSeedX] = true;
        int a = mColor == null ? 0 : mColor.alpha;
        byte r = (byte) (mColor == null ? 0 : mColor.red * a / 255);
        byte g = (byte) (mColor == null ? 0 : mColor.green * a / 255);
        byte b = (byte) (mColor == null ? 0 : mColor.blue * a / 255);
        while (!mStack.isEmpty()) {
            int p = mStack.pop(mWidth);
            int x = p % mWidth, y = p / mWidth;
            if (mBounded && (x == 0 || y == 0 || x == mWidth - 1 || y == mHeight - 1)) {
                leaked = true;
                break;
            }
            int o = y * mStride + x * 4;
            mPixels[o] = r;
            mPixels[o + 1] = g;
            mPixels[o + 2] = b;
            mPixels[o + 3] = (byte) a;
            int[][] next = {{x - 1, y}, {x + 1, y}, {x, y - 1}, {x, y + 1}};
            for (int[] n : next) {
                if (n[0] >= 0 && n[1] >= 0 && n[0] < mWidth && n[1] < mHeight && fillable(n[0], n[1], seen)) {
                    seen[n[1] * mWidth + n[0]] = true;
                    mStack.push(n[0], n[1]);
                }
            }
        }
        final boolean fillLeaked = leaked;
        mDoc.mainHandler.post(() -> {
            if (mDoc.released) return;
            mDoc.filling = false;
            if (!fillLeaked) {
                mDoc.applyFill(mGeneration, mPixels, mSpec, mColor, mRepeat);
            } else if (mDoc.fillListener != null) {
                mDoc.fillListener.onFillLeaked();
            }
            mDoc.setBusy(false);
            if (mDoc.strokeSink != null) {
                mDoc.strokeSink.onFillFinished();
            }
        });
    }
}
