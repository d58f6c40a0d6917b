package ru.prinoto.stickman;

import ru.prinoto.stickman.units.Scene;

/**
 * A project loaded by the ContentLoader.
 */
public class ProjectHolder {

    public final Scene scene;

    public ProjectHolder(Scene scene) {
        this.scene = scene;
    }
}
