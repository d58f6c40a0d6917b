package editor;

/**
 * One place in the editor's object order: type 1 points into the shapes, 2 into the sketches and
 * 3 into the bitmaps, at index.
 */
public class ObjectEntry {
    public int type;
    public int index;

    public static ObjectEntry ofShape(int index) {
        ObjectEntry entry = new ObjectEntry();
        entry.type = 1;
        entry.index = index;
        return entry;
    }
}
