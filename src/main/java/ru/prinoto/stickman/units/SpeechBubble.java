/*
 * Speech bubble unit whose look (text, font, scale, color, one-line flag) is kept in a BubbleMeta
 * stored as the unit state's metadata. Each setter writes one meta field and then calls update.
 * update lays the text out with a StaticLayout and derives mWidth and mHeight from it, and
 * updateBoundingBox runs update first so the bounds use the fresh size. Metadata strings are
 * either JSON for the whole meta or an older form where the text follows the first colon.
 */
package ru.prinoto.stickman.units;

import android.graphics.Color;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import com.lansatro.commons.utils.Fonts;
import com.lansatro.commons.utils.GSON;
import com.lansatro.commons.utils.ScrProps;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;

public class SpeechBubble extends Unit {
    /**
     * Fixed extra height added to the laid-out text for the bubble; unlike the widths it is not
     * passed through ScrProps.scale.
     */
    private static final int BUBBLE_ADD_HEIGHT = 60;
    /**
     * Horizontal padding added on each side of the text when mWidth is computed.
     */
    public static final int TEXT_OFFSET = 15;
    public static final int DEFAULT_WIDTH = ScrProps.scale(120);
    private static final int MIN_WIDTH = ScrProps.scale(90);
    private static final int MAX_WIDTH = ScrProps.scale(150);
    /**
     * Layout built by the last update; null until update first runs.
     */
    public StaticLayout mTextLayout;
    public int mWidth = DEFAULT_WIDTH;
    public int mHeight = 0;
    /**
     * Base text size before the meta scale is applied, recomputed from the text length in update.
     */
    public float mTextSize = 12f;

    private static class BubbleMeta extends AbstractMeta {
        String text = "Text";
        String font = "default";
        float scale = 1f;
        /**
         * Color.BLACK is 0xFF000000, so this yields "#ff000000", an alpha-first form that
         * Color.parseColor accepts.
         */
        String color = "#" + Integer.toHexString(Color.BLACK);
        boolean oneLiner = false;

        @Override
        AbstractMeta copy() {
            return new BubbleMeta(this);
        }

        BubbleMeta(String flatstring) {
            super();
            if (!TextUtils.isEmpty(flatstring)) {
                readFromString(flatstring);
            }
        }

        BubbleMeta() {
            super();
        }

        /**
         * Copy constructor; a null template keeps every default.
         */
        BubbleMeta(BubbleMeta template) {
            if (template != null) {
                set(template);
            }
        }

        @Override
        public void readFromString(String flatstring) {
            if (TextUtils.isEmpty(flatstring)) {
                return;
            }

            // Older form: no leading brace and a colon present. Java-escaping turns newlines into
            // visible escapes so that "." matches the whole text. The lazy first group stops at
            // the first colon, so "x:a:b" gives "a:b", and unescaping then restores the original
            // characters.
            if (!flatstring.startsWith("{") && flatstring.contains(":")) { // old style
                String regex = "(.+?):(.+)";
                Pattern pattern = Pattern.compile(regex);
                final Matcher matcher = pattern.matcher(StringEscapeUtils.escapeJava(flatstring));
                if (matcher.matches()) {
                    text = StringEscapeUtils.unescapeJava(matcher.group(2));
                } else {
                    text = "<error>";
                }
            } else { // JSON
                // Anything else is parsed as JSON; a failure is only printed and leaves the
                // current fields as they were.
                try {
                    BubbleMeta meta = (BubbleMeta) GSON.instance.fromJson(flatstring, BubbleMeta.class);
                    set(meta);
                } catch (Exception exc) {
                    exc.printStackTrace();
                }
            }

            // A null text becomes empty so that the length call in update does not fail.
            if (text == null) {
                text = "";
            }
        }

        /**
         * Field-by-field copy; all fields are strings or primitives, so nothing is shared mutably.
         */
        void set(BubbleMeta other) {
            this.text = other.text;
            this.font = other.font;
            this.scale = other.scale;
            this.color = other.color;
            this.oneLiner = other.oneLiner;
        }

        @Override
        public String toString() {
            // Writes the JSON form that the JSON branch of readFromString reads back.
            return GSON.instance.toJson(this, BubbleMeta.class);
        }
    }

    public SpeechBubble(Frame f) {
        super(f);
        setAssetsState(0);
        mType = UnitsFactory.TYPE.SPEECH_BUBBLE;

        mState.mMeta = new BubbleMeta();
    }

    /**
     * Parses on every call, so a malformed color string throws IllegalArgumentException here.
     */
    public int getColor() {
        return Color.parseColor(getMeta().color);
    }

    @Override
    public BubbleMeta getMeta() {
        return (BubbleMeta) mState.mMeta;
    }

    public String getText() {
        return getMeta().text;
    }

    public float getTextScale() {
        return getMeta().scale;
    }

    public String getTypeface() {
        return getMeta().font;
    }

    @Override
    public SpeechBubble instance(Frame f) {
        return new SpeechBubble(f);
    }

    public boolean isOneLiner() {
        return getMeta().oneLiner;
    }

    /**
     * Pushes each field through its setter, and each setter runs update, so a full read lays the
     * text out five times.
     */
    @Override
    public void readMetadataFromState() {
        if (mState.mMeta == null) {
            return;
        }

        BubbleMeta meta = (BubbleMeta) mState.mMeta;
        setText(meta.text);
        setColor(Color.parseColor(meta.color));
        setTextScale(meta.scale);
        setTypeface(meta.font);
        setOneLiner(meta.oneLiner);
    }

    public void setColor(int aaRRGGBB) {
        // Stores eight hex digits, alpha first; opaque red 0xFFFF0000 becomes "#ffff0000".
        getMeta().color = String.format("#%08x", aaRRGGBB);
        update();
    }

    @Override
    public void setMetadata(String data) {
        // The parent sees the raw string first, then the meta is rebuilt from the same data and
        // applied.
        super.setMetadata(data);
        mState.mMeta = new BubbleMeta(data);
        readMetadataFromState();
    }

    public void setOneLiner(boolean oneLiner) {
        getMeta().oneLiner = oneLiner;
        update();
    }

    public void setText(String text) {
        getMeta().text = text;
        update();
    }

    public void setTextScale(float value) {
        getMeta().scale = value;
        update();
    }

    public void setTypeface(String typeface) {
        getMeta().font = typeface;
        update();
    }

    public void update() {
        String txt = getText();
        // Shorter text gets larger type: 30 minus a quarter point per character, floored at 22.
        // For example, 20 characters give 25 and 32 or more give 22.
        mTextSize = 30 - txt.length() / 4f;
        if (mTextSize < 22) {
            mTextSize = 22;
        }

        TextPaint p = new TextPaint();
        p.setTypeface(Fonts.getByName(getTypeface()));
        p.setColor(getColor());
        p.setAntiAlias(true);
        // The meta scale multiplies the size after the floor is applied.
        p.setTextSize(mTextSize * getTextScale());

        // Single-line width of the whole text, raised to at least MIN_WIDTH. Unless the bubble is
        // a one-liner it is also capped at MAX_WIDTH so longer text wraps; a one-liner keeps its
        // full measured width.
        int w = (int) p.measureText(txt, 0, txt.length());

        if (w < MIN_WIDTH) {
            w = MIN_WIDTH;
        } else if (!isOneLiner() && w > MAX_WIDTH) {
            w = MAX_WIDTH;
        }

        // A line spacing multiplier of 0.8 packs lines tighter than normal, and no extra font
        // padding is added.
        mTextLayout = new StaticLayout(txt, p, w, Layout.Alignment.ALIGN_NORMAL, 0.8f, 0, false);
        mHeight = mTextLayout.getHeight() + BUBBLE_ADD_HEIGHT;
        int maxWidth = mTextLayout.getWidth();
        // Adds TEXT_OFFSET on both sides, so a layout 100 px wide gives a bubble 130 px wide.
        mWidth = maxWidth + TEXT_OFFSET*2;
    }

    @Override
    public void updateBoundingBox() {
        // The size must be current before the parent computes the bounds.
        update();
        super.updateBoundingBox();
    }
}
