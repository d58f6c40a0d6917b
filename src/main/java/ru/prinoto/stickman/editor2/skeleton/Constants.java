/*
 * Default edge length, 200, for new bone edges and cropped pictures.
 */
package ru.prinoto.stickman.editor2.skeleton;

public interface Constants {

    public static final int DEFAULT_LENGTH = 200;
}
