package codec;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * The two steps of reading a bubble's plain "prefix:text" line. lineCodec turns the stored line
 * into one line, with newlines, tabs and quotes as Java escapes, so that a pattern's '.' can
 * match across what were line breaks; textCodec turns the escaped text part back into the text.
 */
public final class TextCodec {

    public static final TextCodec lineCodec = new TextCodec(true);
    public static final TextCodec textCodec = new TextCodec(false);

    private final boolean mEscape;

    private TextCodec(boolean escape) {
        mEscape = escape;
    }

    public String decode(String str) {
        return mEscape ? StringEscapeUtils.escapeJava(str) : StringEscapeUtils.unescapeJava(str);
    }
}
