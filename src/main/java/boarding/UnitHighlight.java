package boarding;

/**
 * A unit the onboarding points out: the units whose name comes from the template, the point of
 * theirs that matters, its colour and the colour of the place it should reach.
 */
public class UnitHighlight {

    public final String template;
    public final int pointId;
    public final int color;
    public final int targetColor;

    public UnitHighlight(String template, int pointId, int color, int targetColor) {
        this.template = template;
        this.pointId = pointId;
        this.color = color;
        this.targetColor = targetColor;
    }
}
