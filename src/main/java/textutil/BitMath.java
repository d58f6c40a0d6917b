package textutil;

public class BitMath {

    /**
     * Byte index of a channel in a pixel buffer: the row start, plus the column times the bytes a
     * pixel takes, plus the channel; index(5, 4, 80, 3) is 103.
     */
    public static int index(int column, int bytesPerPixel, int rowStart, int channel) {
        return rowStart + column * bytesPerPixel + channel;
    }
}
