package style;

/**
 * Fill and stroke colours and stroke width of a curve.
 */
public class ShapeStyle {
    public final int fillColor;
    public final int strokeColor;
    public final float strokeWidth;

    public ShapeStyle(int fillColor, int strokeColor, float strokeWidth) {
        this.fillColor = fillColor;
        this.strokeColor = strokeColor;
        this.strokeWidth = strokeWidth;
    }

    public int getFill() {
        return fillColor;
    }

    public int getStroke() {
        return strokeColor;
    }
}
