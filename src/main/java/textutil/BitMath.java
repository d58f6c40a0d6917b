package textutil;

/**
 * Small text helpers.
 */
public class BitMath {

    /**
     * The prefix followed by the number, e.g. concat(5, "got ") is "got 5".
     */
    public static String concat(int value, String prefix) {
        return prefix + value;
    }
}
