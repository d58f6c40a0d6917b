package panel;

import style.ShapeStyle;

/**
 * What the colour panel shows: whether it is shown, the colours, and the tab (1 fill, 2 stroke).
 */
public class ColorState {
    public final boolean visible;
    public final ShapeStyle style;
    public final int target;

    public ColorState(boolean visible, ShapeStyle style, int target) {
        this.visible = visible;
        this.style = style;
        this.target = target;
    }
}
