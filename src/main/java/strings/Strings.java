package strings;

public class Strings {

    /**
     * The text with the suffix at its end: "Comic" and ".ttf" give "Comic.ttf", "Comic.ttf" stays.
     */
    public static String withSuffix(String text, String suffix) {
        return text.endsWith(suffix) ? text : text + suffix;
    }
}
