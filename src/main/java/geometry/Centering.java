package geometry;

public class Centering {

    /**
     * The offset that centres content of the given size, scaled, in the given space: the free
     * space divided by the divisor (2 centres it).
     */
    public static float offset(float size, float scale, float space, float divisor) {
        return (space - size * scale) / divisor;
    }
}
