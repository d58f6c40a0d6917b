package common;

public class MathUtil {

    public static String concat(String first, String second) {
        return first + second;
    }
}
