/*
 * Carries a unit's metadata as public fields and converts it to and from JSON through the shared
 * GSON instance; toString returns that same JSON.
 */
package ru.prinoto.stickman.editor2.skeleton.model;

import com.lansatro.commons.utils.GSON;

public class UnitMeta {

    public float scale = 1;
    public String name = "";
    public String author = "";
    public String pack = "@";
    public int appVersion = -1;
    public int face_len = 0;
    public boolean multiframed = false;
    public boolean kinematicDefault = false;

    /**
     * Fields missing from the JSON keep the defaults above, because Gson can use the class's
     * no-argument constructor.
     */
    public static UnitMeta fromJson(String json) {
        return GSON.instance.fromJson(json, UnitMeta.class);
    }

    /**
     * Copies only scale, name, author, multiframed and kinematicDefault; pack, appVersion and
     * face_len keep this object's values.
     */
    public void set(UnitMeta o) {
        scale = o.scale;
        name = o.name;
        author = o.author;
        multiframed = o.multiframed;
        kinematicDefault = o.kinematicDefault;
    }

    public String toJson() {
        return GSON.instance.toJson(this);
    }

    @Override
    public String toString() {
        return toJson();
    }

}
