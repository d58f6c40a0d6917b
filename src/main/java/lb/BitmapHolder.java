package lb;

/**
 * Holds one value, a bitmap, that can be swapped or dropped.
 */
public class BitmapHolder {

    public Object value;

    public BitmapHolder(Object value) {
        this.value = value;
    }
}
