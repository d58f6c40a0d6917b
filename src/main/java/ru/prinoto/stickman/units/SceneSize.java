package ru.prinoto.stickman.units;

import java.util.Locale;

/**
 * Size of a scene in scene units. Instances are mutable: the editor fits w and h of a looked-up
 * size to the screen, so SceneSizes hands out a new instance on every lookup.
 */
public class SceneSize {

    public int w;

    public int h;

    /**
     * Id of the size in SceneSizes
     */
    public int id;

    /**
     * Name shown in the scene properties dialog
     */
    public String mName;

    public SceneSize(int id, String name, int w, int h) {
        this.id = id;
        this.mName = name;
        this.w = w;
        this.h = h;
    }

    public SceneSize(SceneSize other) {
        this(other.id, other.mName, other.w, other.h);
    }

    @Override
    public String toString() {
        return String.format(Locale.ENGLISH, "%s #%d (%d x %d)", mName, id, w, h);
    }
}
