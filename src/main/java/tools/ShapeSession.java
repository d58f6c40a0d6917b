package tools;

/**
 * One run of editing a shape; each call to create starts a new one with the next number.
 */
public class ShapeSession {
    private static int sLastId;

    public final int id;

    private ShapeSession(int id) {
        this.id = id;
    }

    public static ShapeSession create() {
        return new ShapeSession(++sLastId);
    }
}
