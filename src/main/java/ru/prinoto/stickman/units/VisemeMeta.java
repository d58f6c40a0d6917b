/*
 * Metadata of a viseme line (text, gender and language) that round-trips through JSON. toString
 * writes it with StickmanApp.gson, while readFromString parses with JsonUtils.gson and copies the
 * parsed fields in through set.
 */
package ru.prinoto.stickman.units;

import androidx.annotation.Keep;

import ru.prinoto.stickman.StickmanApp;

import utils.JsonUtils;

@Keep
public class VisemeMeta extends BaseMeta {
    public String text = "Text";
    public String gender = "m";
    public String lang = "en";

    /**
     * Keeps the defaults "Text", "m" and "en"; defaultMeta is the public way to get such an
     * instance.
     */
    private VisemeMeta() {
    }

    public VisemeMeta(String str) {
        readFromString(str);
    }

    public VisemeMeta(String text, String gender, String lang) {
        this.text = text;
        this.gender = gender;
        this.lang = lang;
    }

    public VisemeMeta(VisemeMeta m) {
        this.set(m);
    }

    public static VisemeMeta defaultMeta() {
        return new VisemeMeta();
    }

    private void set(VisemeMeta m) {
        this.text = m.text;
        this.gender = m.gender;
        this.lang = m.lang;
    }

    @Override
    public BaseMeta copy() {
        return new VisemeMeta(this);
    }

    /**
     * Any failure, including a null parse result making set throw, is logged and changes only text
     * to "error"; gender and lang keep their earlier values.
     */
    public void readFromString(String str) {
        try {
            set(JsonUtils.gson.fromJson(str, VisemeMeta.class));
        } catch (Exception e) {
            e.printStackTrace();
            text = "error";
        }
    }

    @Override
    public String toString() {
        return StickmanApp.gson.toJson(this);
    }
}
