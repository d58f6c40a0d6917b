package ou;

/**
 * What a bucket fill puts down: a colour at an opacity, or an erase.
 */
public class FillSpec {

    public final int color;
    public final float opacity;
    public final boolean erase;

    public FillSpec(int color, float opacity, boolean erase) {
        this.color = color;
        this.opacity = opacity;
        this.erase = erase;
    }
}
