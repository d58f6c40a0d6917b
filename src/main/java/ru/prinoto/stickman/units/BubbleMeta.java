/*
 * Mutable metadata of a speech bubble: text, gender, language, font, scale, a hex color string and
 * a one-liner flag. toString serialises it to JSON, and readFromString parses either that JSON or
 * a colon-separated plain form. set copies every field, and both copy and the copy constructor
 * rely on it.
 */
package ru.prinoto.stickman.units;

import android.graphics.Color;
import android.text.TextUtils;

import androidx.annotation.Keep;

import org.apache.commons.lang3.StringEscapeUtils;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import utils.JsonUtils;

@Keep
public class BubbleMeta extends BaseMeta {

    public String text = "Text";
    public String gender = "m";
    public String lang = "en";

    public String font = "default";
    public float scale = 1;
    /**
     * Holds "#" followed by hex digits, written by setColor and parsed by getColor. Every
     * constructor first sets it to opaque black.
     */
    public String color;
    public boolean oneLiner = false;

    public BubbleMeta(String text) {
        this.color = setColor(0xFF000000);
        if (!TextUtils.isEmpty(text)) {
            readFromString(text);
        }
    }

    public BubbleMeta() {
        color = setColor(0xFF000000);
    }

    public BubbleMeta(BubbleMeta m) {
        color = setColor(0xFF000000);
        if (m != null) {
            set(m);
        }
    }

    /**
     * Color.parseColor throws IllegalArgumentException on a null or malformed string.
     */
    public int getColor() {
        return Color.parseColor(color);
    }

    @Override
    public String toString() {
        return JsonUtils.gson.toJson(this, BubbleMeta.class);
    }

    public void readFromString(String str) {
        if (TextUtils.isEmpty(str)) {
            return;
        }

        // Any string that does not start with "{" but contains a colon takes the plain form. A
        // string with neither goes to the JSON branch.
        if (!str.startsWith("{") && str.contains(":")) {
            // plain format: <prefix>:<text>
            Pattern gi = Pattern.compile("(.+?):(.+)");

            // The whole line is escaped first, so '.' matches across its line breaks, then the
            // part after the first colon is unescaped back into the text. Because of the lazy
            // (.+?), an escaped "a:b:c" gives prefix "a" and text "b:c".
            Matcher m = gi.matcher(StringEscapeUtils.ESCAPE_JAVA.translate(str));
            if (m.matches()) {
                String encodedText = m.group(2);
                text = StringEscapeUtils.UNESCAPE_JAVA.translate(encodedText);

            } else {
                text = "<error>";
            }
        }
        else {
            try {
                // A parse failure is only logged and leaves the fields unchanged. A null result
                // makes set throw, and that is caught the same way.
                BubbleMeta m = JsonUtils.gson.fromJson(str, BubbleMeta.class);
                set(m);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Ensures text is never null after parsing, for example when the JSON held "text": null.
        if (text == null) {
            text = "";
        }
    }

    /**
     * Shallow copy of all seven fields; m must not be null.
     */
    public void set(BubbleMeta m) {
        this.text = m.text;
        this.gender = m.gender;
        this.lang = m.lang;
        this.font = m.font;
        this.scale = m.scale;
        this.color = m.color;
        this.oneLiner = m.oneLiner;
    }

    @Override
    public BaseMeta copy() {
        return new BubbleMeta(this);
    }

    /**
     * Stores the hex string and also returns it, which is why the constructors can assign the
     * result to color again.
     */
    public String setColor(int color) {
        this.color = "#" + String.format(Locale.US, "%08x", color);
        return this.color;
    }
}
