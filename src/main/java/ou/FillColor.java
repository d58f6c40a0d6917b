package ou;

/**
 * Straight (not premultiplied) RGBA channels of a fill, 0..255 each.
 */
public class FillColor {

    public final int red;
    public final int green;
    public final int blue;
    public final int alpha;

    public FillColor(int red, int green, int blue, int alpha) {
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.alpha = alpha;
    }
}
