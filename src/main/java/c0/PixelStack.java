package c0;

import java.util.Arrays;

/**
 * A growable stack of pixel positions (x, y pairs) for scanline flood fills.
 */
public class PixelStack {

    private int[] mItems;
    private int mSize;

    public PixelStack(int capacity) {
        mItems = new int[Math.max(2, capacity * 2)];
    }

    public void push(int x, int y) {
        if (mSize + 2 > mItems.length) {
            mItems = Arrays.copyOf(mItems, mItems.length * 2);
        }
        mItems[mSize++] = x;
        mItems[mSize++] = y;
    }

    public boolean isEmpty() {
        return mSize == 0;
    }

    /**
     * Removes the top position and returns it packed as y * width + x.
     */
    public int pop(int width) {
        int y = mItems[--mSize];
        int x = mItems[--mSize];
        return y * width + x;
    }
}
